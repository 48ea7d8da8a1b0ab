/*
 * Shows the settings home and maps each SettingsPage choice to a literal route string, then
 * navigates there on the shared controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.settings.SettingsPage
import com.galvalia.stk.ui.settings.SettingsScreen

/** 设置主页 + 5 个二级页。 */
internal class SettingsDestination(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        SettingsScreen(container, user, { safeBack(nav) }, { page ->
            val route = when (page) {
                SettingsPage.USERS -> "settings/users"
                SettingsPage.SERVER -> "settings/server"
                SettingsPage.STOCK -> "settings/stock"
                // LICENSE is the only page whose route lies outside the settings/ prefix.
                SettingsPage.LICENSE -> "license"
                SettingsPage.UPDATE -> "settings/update"
            }
            nav.navigate(route)
        })
    }
}
