/*
 * Builds the count review screen from a back-stack entry by reading its id argument, and wires the
 * screen's back and adjust actions to the navigation controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.CountReviewScreen

class CountReviewDestination(private val container: AppContainer, private val user: String, private val nav: NavHostController) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope, e: NavBackStackEntry,
    ) { val id = e.arguments?.getString("id")?.toLongOrNull() ?: 0L
                    CountReviewScreen(container, key = id, user = user,
                        onBack = { safeBack(nav) },
                        onAdjust = { nav.navigate("adjust") { popUpTo("review/{id}"){ inclusive = true } } })
                }
}
