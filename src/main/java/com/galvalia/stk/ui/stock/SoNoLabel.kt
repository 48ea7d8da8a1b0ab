/*
 * Maps a PickOrder to its soNo as a CharSequence label function.
 */
package com.galvalia.stk.ui.stock

import com.galvalia.stk.data.model.PickOrder

private object SoNoLabel : (PickOrder) -> CharSequence {
    override fun invoke(order: PickOrder): CharSequence = order.soNo
}
