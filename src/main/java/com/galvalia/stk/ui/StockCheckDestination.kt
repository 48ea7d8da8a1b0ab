/*
 * Adapts StockCheckScreen to the call shape of a navigation destination. Neither the scope nor the
 * entry is read, and the screen gets the container and a back action.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.StockCheckScreen

/**
 * The stock-check destination: shows [StockCheckScreen] with a back lambda that is remembered
 * per nav controller.
 */
internal class StockCheckDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keying remember on nav reuses one lambda across recompositions and builds a new one only
        // when the controller changes.
        val onBack: () -> Unit = remember(nav) { { nav.safeBack() } }
        StockCheckScreen(container, onBack)
    }
}
