/*
 * Checkbox handler that adds or removes one item's code in the shared picked set, depending on the
 * new checked value.
 */
package com.galvalia.stk.ui.stock

import com.galvalia.stk.data.model.TakeDiff

import kotlin.collections.minus
import kotlin.collections.plus

// 复选框状态变化时，按勾选与否加入或移出该行。
internal class SetPickedItem(
    private val diff: TakeDiff,
    private val picked: androidx.compose.runtime.MutableState<Set<String>>,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // Checking an already picked code, or unchecking an absent one, leaves the contents
        // unchanged.
        picked.value =
            if (checked) picked.value + diff.itemCode else picked.value - diff.itemCode
    }
}
