/*
 * Renders one stock item as a card on the theme's surface colour and delegates the whole body to
 * StockBalanceContent.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.StockItem

/** 在庫品1件分のカード（背景は surface 色）。 */
@Composable
internal fun LazyItemScope.StockCheckItemContent(
    item: StockItem,
    container: AppContainer,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    bals: MutableState<List<LocBal>?>,
) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        // The MutableState holders pass through unchanged, so the caller owns the loading, error
        // and balance state and shares it with StockBalanceContent.
        StockBalanceContent(item, container, loading, err, bals)
    }
}
