/*
 * Shows the order picker for the kind named in the route. Once an order is chosen, it navigates to
 * that order's route built from the same kind and drops the picker from the back stack.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.ui.stock.OrderPickScreen

class OrderPickDestination(private val container: AppContainer, private val user: String, private val nav: NavHostController) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope, e: NavBackStackEntry,
    ) { val kind = runCatching { OrderKind.valueOf(e.arguments?.getString("kind") ?: "") }.getOrDefault(OrderKind.PO)
                    OrderPickScreen(container, kind = kind, user = user,
                        onBack = { safeBack(nav) },
                        onOpen = { id -> nav.navigate(Routes.order(kind, id)) { popUpTo("pick/{kind}"){ inclusive = true } } })
                }
}
