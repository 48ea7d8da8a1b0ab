/*
 * Hosts the stock-take hub and maps each of its four callbacks to a navigation call: going back,
 * opening a take, opening a review, or opening adjust.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.ui.stock.TakeHubScreen

class TakeHubDestination(private val container: AppContainer, private val user: String, private val nav: NavHostController) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) { TakeHubScreen(container, user = user,
                        onBack = { safeBack(nav) },
                        onOpenTake = { id -> nav.navigate(Routes.take(id)) },
                        onReview = { id -> nav.navigate(Routes.review(id.toString())) },
                        onAdjust = { nav.navigate("adjust") })
                }
}
