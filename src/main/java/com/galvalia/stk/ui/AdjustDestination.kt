/*
 * Shows the adjustment screen with the shared container and user, and hands its back action to
 * safeBack on the held controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.AdjustScreen

class AdjustDestination(private val container: AppContainer, private val user: String, private val nav: NavHostController) {
    /**
     * The animation scope and the back-stack entry are not read, because this screen takes no
     * route arguments.
     */
    @Composable operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) { AdjustScreen(container, user = user, onBack = { safeBack(nav) })
                }
}
