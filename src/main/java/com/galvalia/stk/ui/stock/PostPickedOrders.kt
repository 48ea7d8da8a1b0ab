/*
 * Posts ready orders through the repository in groups, stamps posted orders with the returned
 * document number, then saves the pick list and publishes one result line per group.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.PickList
import com.galvalia.stk.data.model.PickOrder
import com.galvalia.stk.data.repo.StockRepository

suspend fun postPickedOrders(
    pickList: PickList,
    container: AppContainer,
    ready: List<PickOrder>,
    repo: StockRepository,
    user: String,
    pickListState: MutableState<PickList?>,
    confirmState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    resultsState: MutableState<List<String>>,
) {
    val out = mutableListOf<String>()
    var cur = pickListState.value ?: pickList
    // With mergeSo, orders sharing a customer code are posted in one call; otherwise each order is
    // posted alone.
    val groups: List<List<PickOrder>> = if (container.prefs.mergeSo)
        ready.groupBy { it.customerCode }.values.map { it }
    else ready.map { listOf(it) }
    for (group in groups) {
        val soList = group.joinToString(" + ") { it.soNo }
        val r = repo.postPickedOrders(group, user, container.prefs.allowPartialDelivery)
        r.onSuccess { d ->
            out += "$soList → ${d.docNo}"
            // Matches by soNo, so every order in the group gets the same docNo.
            cur = cur.copy(orders = cur.orders.map { o -> if (group.any { it.soNo == o.soNo }) o.copy(doNo = d.docNo) else o })
        }.onFailure { e -> out += "$soList: ${e.message ?: ""}" }
    }
    // Any order whose doNo is still blank, for example from a failed group, keeps the status
    // unchanged.
    if (cur.orders.all { it.doNo.isNotBlank() }) cur = cur.copy(status = "done")
    pickListState.value = cur
    repo.savePick(cur)
    container.changed()
    confirmState.value = false
    busyState.value = false
    resultsState.value = out
}
