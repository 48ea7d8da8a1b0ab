/*
 * Lays out a stock item as a vertical column: a bold description, a secondary line joining the
 * code with an optional group and shelf, flags for non-stock, batch and serial items, then one row
 * per unit of measure. Each unit row shows its conversion to the base unit and its barcode. The
 * scannedUom state is only read here, so changing its value recomposes the rows and bolds the
 * matching unit.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.util.tr

// 商品卡片共用内容（描述/编号/分组/货架/单位/条码）。
@Composable
fun StockItemCardContent(item: StockItem, scannedUom: MutableState<String>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.description, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // A blank group or shelf is dropped together with its separator, so code A1 with only
        // shelf B2 reads "A1  ·  Shelf B2" in English.
        Text(
            item.code +
                (if (item.group.isNotBlank()) "  ·  ${item.group}" else "") +
                (if (item.shelf.isNotBlank()) "  ·  ${tr("货架 ", "Shelf ")}${item.shelf}" else ""),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!item.stockControl) {
            Text(
                tr("非库存商品（AutoCount 不计库存）", "Non-stock item (AutoCount keeps no balance)"),
                color = shortAmber,
            )
        }
        if (item.hasBatch) {
            Text(tr("批号管理商品", "Batch-controlled item"), style = MaterialTheme.typography.bodySmall)
        }
        if (item.hasSerial) {
            Text(tr("序号管理商品", "Serial-controlled item"), style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.width(1.dp))
        Text(tr("单位 / 条码", "Units / barcodes"), modifier = Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold)
        item.uoms.forEach { u ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Only a rate of exactly 1.0 shows the bare unit name; a BOX with rate 12 and base
                // unit PCS shows "BOX = ", then qty(12), then " PCS".
                val tag = u.uom + if (u.rate != 1.0) " = ${qty(u.rate)} ${item.baseUom}" else ""
                // The unit name is compared ignoring case, so a scanned "box" bolds the BOX row.
                Text(
                    tag,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (u.uom.equals(scannedUom.value, ignoreCase = true)) FontWeight.Bold else FontWeight.Normal,
                )
                // A blank barcode is shown as a dash so that no row leaves its right column empty.
                Text(u.barcode.ifBlank { "-" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
