/*
 * Shows the pending list and turns its three callbacks into navigation: back, review of a chosen
 * id, and the adjust page.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.PendingScreen

/** 待确认列表（可进入复核与调整页）。 */
internal class PendingDestination(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The id is turned into a string with toString before Routes.review builds the route.
        // Adjust takes no argument and is reached by its literal route name.
        PendingScreen(container, user, { safeBack(nav) },
            { id -> nav.navigate(Routes.review(id.toString())) },
            { nav.navigate("adjust") })
    }
}
