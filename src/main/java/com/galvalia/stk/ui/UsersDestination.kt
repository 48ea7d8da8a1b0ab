/*
 * Renders user management as its own destination, passing on the container and current user and
 * routing back through safeBack.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.settings.UsersScreen

/** 用户管理（独立二级页）。 */
internal class UsersDestination(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Nothing is read from the entry, and the back callback is the only navigation this
        // destination wires.
        UsersScreen(container, user, { safeBack(nav) })
    }
}
