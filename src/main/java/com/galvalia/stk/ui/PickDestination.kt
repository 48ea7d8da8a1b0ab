/*
 * Renders the pick screen for one id taken from the back-stack entry, with back handled by
 * safeBack on the shared controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.PickScreen

/** 揽货作业。 */
internal class PickDestination(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Without an id argument, the screen gets an empty string rather than null.
        val id = entry.arguments?.getString("id").orEmpty()
        PickScreen(container, id, user, { safeBack(nav) })
    }
}
