/*
 * Draws the pre-delivery-check home-grid tile, which sends HomeAction.Deliver through onAction
 * when tapped.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galvalia.stk.util.tr

/**
 * Usable only where a lazy grid item scope is in context.
 */
context(_: LazyGridItemScope)
@Composable
fun PreDeliveryCheckItem(onAction: (HomeAction) -> Unit) {
    Tile("🚚", tr("出货检查", "Pre-delivery Check"), tr("对照 SO 检查 → DO", "Check against the SO → DO"), Color(0xFFD9822B)) { onAction(HomeAction.Deliver) }
}
