/*
 * Builds the order-task screen from one back-stack entry. It reads the kind and id string
 * arguments and routes back through safeBack on the shared controller.
 */
package com.galvalia.stk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.ui.stock.OrderTaskScreen

/** 订单作业中心；无法识别的 kind 参数按 PO 处理。 */
internal class OrderTaskDestination(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing kind becomes an empty string, which valueOf rejects just like any unknown
        // name. runCatching turns that exception into PO, so kind "XYZ" opens a PO task.
        val kind = runCatching { OrderKind.valueOf(entry.arguments?.getString("kind") ?: "") }
            .getOrDefault(OrderKind.PO)
        // A missing id reaches the screen as an empty string, not null.
        val id = entry.arguments?.getString("id").orEmpty()
        OrderTaskScreen(container, kind, id, user, { safeBack(nav) })
    }
}
