/*
 * Shows the pick hub and turns a chosen id into navigation to the pick-list route that
 * Routes.pickList builds.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.PickHubScreen

/** 揽货中心。 */
internal class PickHubDestination(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Choosing an id pushes the pick list onto the same controller, so going back from it
        // returns to this hub.
        PickHubScreen(
            container, user, { safeBack(nav) },
            { id -> nav.navigate(Routes.pickList(id)) }
        )
    }
}
