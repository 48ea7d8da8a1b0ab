/*
 * Shows one item's stock per location from three states the caller owns: a progress bar while
 * loading, an error with the last synced total, then a row for each balance, a total row and
 * conversions into larger units. This block only reads loading, err and bals, so the caller must
 * fetch the balances and set these states. Each change to them redraws the block. No balance rows
 * appear until bals is non-null.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.util.tr

import kotlin.math.floor

/** 各仓位置与库存 + 按转换率的大单位换算提示 */
@Composable
internal fun ColumnScope.StockBalanceContent(
    item: StockItem,
    container: AppContainer,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    bals: MutableState<List<LocBal>?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            tr("库存（${item.baseUom}）", "Balance (${item.baseUom})"),
            fontWeight = FontWeight.SemiBold,
        )
        // The parameter is shadowed by a delegate, so reading loading here subscribes this block
        // to the state.
        var loading by loading
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        var err by err
        // The error shows even when bals is also set, so the error and a stale list can appear
        // together.
        err?.let {
            Text(it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            // 出错时显示上次同步的总库存作为参考
            item.totalBal?.let { cached ->
                Text(tr("上次同步的总库存：", "Total at the last sync: ") + cached.qty() + " ${item.baseUom}")
            }
        }
        val bals = bals.value
        if (bals != null) {
            // An empty list still falls through, so the total is 0 and each larger unit shows "= 0
            // <uom>".
            if (bals.isEmpty()) {
                Text(tr("所有仓位都没有库存", "No stock at any location"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The user's location matches each row ignoring case, and a match is drawn in bold.
            val myLoc = container.prefs.location
            bals.forEach { b ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            b.location + (if (b.locationName.isNotBlank()) " · ${b.locationName}" else ""),
                            fontWeight = if (b.location.equals(myLoc, true)) FontWeight.Bold
                                         else FontWeight.Normal,
                        )
                        // Only the non-blank parts are joined, so a blank shelf leaves just the
                        // batch label with no separator.
                        if (b.batch.isNotBlank() || b.shelf.isNotBlank()) {
                            val sub = listOfNotNull(
                                b.batch.takeIf { it.isNotBlank() }?.let { tr("批号 ", "Batch ") + it },
                                b.shelf.takeIf { it.isNotBlank() }?.let { tr("货架 ", "Shelf ") + it },
                            ).joinToString("  ·  ")
                            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Negative balances are drawn in overRed to stand out from normal amounts.
                    Text(
                        b.qty.qty(),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (b.qty < 0) overRed
                                else MaterialTheme.colorScheme.onSurface,
                    )
                }
                HorizontalDivider()
            }
            // 多仓位时给一个合计行
            if (bals.size > 1) {
                // Negative rows reduce this sum, so the total can be lower than some single row.
                val sum = bals.sumOf { it.qty }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(tr("合计", "Total"), Modifier.weight(1f),
                        fontWeight = FontWeight.Bold)
                    Text((sum).qty() + " ${item.baseUom}", fontWeight = FontWeight.Bold)
                }
            }
            // 总库存按转换率算给大单位看
            val total = bals.sumOf { it.qty }
            item.uoms.filter { it.rate > 1 }.forEach { u ->
                val big = floor(total / u.rate)
                val remain = total - big * u.rate
                // A remainder at or below 1e-9 is treated as zero, which hides the tiny leftovers
                // that double arithmetic produces.
                val tail = if (remain > 1e-9) " + ${remain.qty()} ${item.baseUom}" else ""
                Text(
                    "= ${big.qty()} ${u.uom}$tail",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
