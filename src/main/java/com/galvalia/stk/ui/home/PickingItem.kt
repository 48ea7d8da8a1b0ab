/*
 * Draws the picking home-grid tile, which sends HomeAction.Picks through onAction when tapped.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galvalia.stk.util.tr

/**
 * The context parameter allows calls only within a lazy grid item.
 */
context(_: LazyGridItemScope)
@Composable
fun PickingItem(onAction: (HomeAction) -> Unit) {
    Tile("🛒", tr("拣货", "Picking"), tr("多张 SO 按货架拣货 → DO", "Pick several SOs by shelf → DO"), Color(0xFF3949AB)) { onAction(HomeAction.Picks) }
}
