/*
 * Connects HomeScreen to navigation by turning each of its callbacks into a route on the given
 * controller. Settings, password change and license open fixed routes. Each HomeAction becomes
 * either a fixed string or a route built by Routes, with an id for task actions.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.ui.home.HomeAction
import com.galvalia.stk.ui.home.HomeScreen

@Composable
fun HomeContent(container: AppContainer, session: Session?, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The password change callback opens the user settings route; there is no separate password
    // destination.
    HomeScreen(
        container, session,
        onSettings = { nav.navigate("settings") },
        onChangePassword = { nav.navigate("settings/users") },
        onLicense = { nav.navigate("license") },
        onAction = { a ->
            nav.navigate(when (a) {
                // The when has no else branch, so it must be exhaustive: any new HomeAction case
                // needs its own route here before this compiles.
                HomeAction.Check -> "check"
                HomeAction.NewTake -> "takes"
                HomeAction.Picks -> "picks"
                HomeAction.Pending -> "pending"
                // Receive and Deliver share Routes.pick and differ only by OrderKind, PO for
                // receiving and SO for delivering.
                HomeAction.Receive -> Routes.pick(OrderKind.PO)
                HomeAction.Deliver -> Routes.pick(OrderKind.SO)
                HomeAction.History -> "history"
                is HomeAction.Take -> Routes.take(a.id)
                is HomeAction.ReceiveTask -> Routes.order(OrderKind.PO, a.id)
                is HomeAction.DeliverTask -> Routes.order(OrderKind.SO, a.id)
                is HomeAction.PickTask -> Routes.pickList(a.id)
            })
        },
    )
}
