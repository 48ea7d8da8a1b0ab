/*
 * Hosts the license screen as a navigation destination, passing false as its second argument and
 * sending its back callback through safeBack on the controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.license.LicenseScreen

@Composable
fun LicenseContent(container: AppContainer, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    LicenseScreen(container, false, onBack = { safeBack(nav) })
}
