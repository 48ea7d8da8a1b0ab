/*
 * Click handler that flips one item's membership in the shared picked set.
 */
package com.galvalia.stk.ui.stock

import com.galvalia.stk.data.model.TakeDiff

import kotlin.collections.minus
import kotlin.collections.plus

// 勾选 / 取消某一行。
internal class TogglePickedItem(
    private val diff: TakeDiff,
    private val picked: androidx.compose.runtime.MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // The result depends on the current contents, so two calls restore the original selection.
        picked.value =
            if (diff.itemCode in picked.value) picked.value - diff.itemCode
            else picked.value + diff.itemCode
    }
}
