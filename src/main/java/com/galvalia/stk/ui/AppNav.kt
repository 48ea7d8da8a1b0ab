/*
 * Builds the app's Compose navigation graph and keeps the shown screen in step with whether a
 * session exists. AppNav creates one NavController, fixes the start route once, and registers each
 * route with a destination that receives the container, the session's username and the controller.
 * A LaunchedEffect keyed on session presence redirects between login and home and clears the back
 * stack behind it. The safeBack helpers give destinations a back action that never pops the last
 * remaining entry.
 */
package com.galvalia.stk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.ui.home.HistoryScreen
import com.galvalia.stk.ui.login.LoginScreen

/** Back that never navigates past the first screen: pops only when there is a previous entry. */
internal fun NavController.safeBack() { if (previousBackStackEntry != null) popBackStack() }

/** [safeBack] for the destinations that call it as a function. */
@JvmName("safeBackOf")
internal fun safeBack(nav: NavController) = nav.safeBack()

/**
 * startLoggedIn only picks the first route, and later login changes are handled by the effect
 * below.
 */
@Composable
fun AppNav(container: AppContainer, session: Session?, startLoggedIn: Boolean) {
    val nav = rememberNavController()
    // remember has no key, so the start route is fixed at first composition; a later change to
    // startLoggedIn does not move it.
    val start = remember { if (startLoggedIn) "home" else "login" }

    // Route guard: whenever the login state changes, move to the right screen and drop the old back stack.
    LaunchedEffect(session != null) {
        // With no current destination the effect does nothing, and it runs again only when session
        // presence flips.
        val current = nav.currentDestination?.route ?: return@LaunchedEffect
        if (session == null && current != "login") {
            // Popping up to the graph id inclusively empties the whole stack, so back from login
            // cannot reach a signed-in screen; launchSingleTop avoids stacking a second login.
            nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
        } else if (session != null && current == "login") {
            // Only leaves login when login is showing, and removes it from the stack so back from
            // home does not return to it.
            nav.navigate("home") { popUpTo("login") { inclusive = true }; launchSingleTop = true }
        }
    }

    NavHost(nav, startDestination = start) {
        composable("login") { LoginScreen(container) }
        // Read while the graph is built, so with no session every destination gets an empty
        // username.
        val user = session?.username ?: ""
        composable("settings") { with(SettingsDestination(container, user, nav)) { Content(it) } }
        composable("settings/users") { with(UsersDestination(container, user, nav)) { Content(it) } }
        composable("settings/server") { AdminSettingsContent(container, user, nav, this, it) }
        composable("settings/stock") { StockSettingsContent(container, nav, this, it) }
        composable("settings/update") { UpdateSettingsContent(container, nav, this, it) }
        composable("license") { LicenseContent(container, nav, this, it) }
        composable("home") { HomeContent(container, session, nav, this, it) }
        composable("check") { StockCheckDestination(container, nav)(this, it) }
        composable("history") { HistoryScreen(container, { nav.safeBack() }) }
        // {id} is a path placeholder: navigating to take/42 hands the destination "42" as its
        // string id argument.
        composable("take/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { StockTakeDestination(container, user, nav)(this, it) }
        composable("pick/{kind}", arguments = listOf(navArgument("kind") { type = NavType.StringType })) { OrderPickDestination(container, user, nav)(this, it) }
        composable("takes") { TakeHubDestination(container, user, nav)(this, it) }
        composable("review/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { CountReviewDestination(container, user, nav)(this, it) }
        composable("adjust") { AdjustDestination(container, user, nav)(this, it) }
        composable("picks") { with(PickHubDestination(container, user, nav)) { Content(it) } }
        composable("picklist/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(PickDestination(container, user, nav)) { Content(it) } }
        composable("pending") { with(PendingDestination(container, user, nav)) { Content(it) } }
        // Both placeholders must be filled, as in order/kind/id, for this route to match.
        composable("order/{kind}/{id}", arguments = listOf(
            navArgument("kind") { type = NavType.StringType },
            navArgument("id") { type = NavType.StringType })) { with(OrderTaskDestination(container, user, nav)) { Content(it) } }
    }
}
