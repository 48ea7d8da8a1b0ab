/*
 * A reusable click handler: invoking it marks its take line as the one being edited.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.runtime.MutableState
import com.galvalia.stk.data.model.TakeLine

class StockTakeEditAction(
    private val line: TakeLine,
    private val editing: MutableState<TakeLine?>
) : () -> Unit {
    override fun invoke() {
        editing.value = line
    }
}
