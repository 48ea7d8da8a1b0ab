/*
 * Shows the stock-take screen for the task id taken from the route, and sends its back and adjust
 * actions to the navigation controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.StockTakeScreen

class StockTakeDestination(private val container: AppContainer, private val user: String, private val nav: NavHostController) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope, e: NavBackStackEntry,
    ) { val id = e.arguments?.getString("id") ?: ""
                    StockTakeScreen(container,
                        taskId = id, user = user,
                        onBack = { safeBack(nav) },
                        onAdjust = { reason -> nav.navigate("adjust") { popUpTo("take/{id}"){ inclusive = true } } })
                }
}
