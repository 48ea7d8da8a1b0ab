/*
 * Puts the shared stock item details inside a Material 3 card with the theme's surface colour,
 * passing the item and the scanned unit state through unchanged.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galvalia.stk.data.model.StockItem

@Composable
fun StockItemCard(item: StockItem, scannedUom: MutableState<String>) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        StockItemCardContent(item, scannedUom)
    }
}
