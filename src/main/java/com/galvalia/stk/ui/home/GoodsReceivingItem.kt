/*
 * Draws the goods-receiving home-grid tile, which sends HomeAction.Receive through onAction when
 * tapped.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galvalia.stk.util.tr

/**
 * Callable only inside a lazy grid item scope.
 */
context(_: LazyGridItemScope)
@Composable
fun GoodsReceivingItem(onAction: (HomeAction) -> Unit) {
    Tile("📦", tr("进货", "Goods Receiving"), tr("对照 PO 收货 → GRN", "Receive against the PO → GRN"), Color(0xFF1F6FD1)) { onAction(HomeAction.Receive) }
}
