/*
 * Hosts the stock settings screen as a navigation destination, and its back callback goes through
 * safeBack on the controller rather than popping the back stack directly.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.settings.StockSettingsScreen

@Composable
fun StockSettingsContent(container: AppContainer, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    StockSettingsScreen(container, onBack = { safeBack(nav) })
}
