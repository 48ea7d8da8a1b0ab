/*
 * Click handler that opens a pending adjustment and pre-selects all of its differences.
 */
package com.galvalia.stk.ui.stock

import com.galvalia.stk.data.model.PendingAdj

// 从待审核点进去：打开这一单，并默认全选。
internal class OpenAndPickAll(
    private val adj: PendingAdj,
    private val open: androidx.compose.runtime.MutableState<PendingAdj?>,
    private val picked: androidx.compose.runtime.MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        open.value = adj
        // Repeated item codes collapse in the set, so each code is selected once.
        picked.value = adj.diffs.map { it.itemCode }.toSet()
    }
}
