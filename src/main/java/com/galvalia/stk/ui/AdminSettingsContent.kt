/*
 * Shows the server settings screen only when container.isAdmin accepts the given user; for anyone
 * else it draws nothing and navigates back, with both paths using safeBack.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.settings.ServerSettingsScreen

@Composable
fun AdminSettingsContent(container: AppContainer, user: String, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Keyed on Unit, the effect runs once while the non-admin branch stays composed, so
    // recomposition does not repeat the back navigation.
    if (container.isAdmin(user)) {
        ServerSettingsScreen(container, onBack = { safeBack(nav) })
    } else {
        // 非管理员进入时立即返回
        LaunchedEffect(Unit) { safeBack(nav) }
    }
}
