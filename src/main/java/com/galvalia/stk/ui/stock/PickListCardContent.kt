/*
 * Renders a pick list as a card body with a title row, an order summary line, a creator and time
 * line, and a progress bar. Content extends ColumnScope, so it can only be called inside a column
 * scope. The bar's fraction divides picked by required, both declared below, which sum done and
 * remaining over item lines of every order.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.data.model.PickList
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

internal class PickListCardContent(
    private val list: PickList,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When the name is blank, the title falls back to the orders' soNo values joined
                // with commas. weight(1f) gives the title only the width the Pick tag leaves, so a
                // long title ellipsizes instead of pushing the tag out.
                Text(
                    list.name.ifBlank { list.orders.joinToString(", ") { it.soNo } },
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(tr("拣货", "Pick"), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
            // The joined soNo text is cut to 60 characters, and the ellipsis trims whatever still
            // overflows.
            Text(
                tr("${list.orders.size} 张订单", "${list.orders.size} order(s)") +
                    "  ·  ${list.orders.joinToString(", ") { it.soNo }.take(60)}",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                tr("建立 ", "by ") + list.createdBy + "  ·  " + Dates.dateTime(list.createdAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Example: remaining sums to 10 and done to 4, giving 0.4. A done of 12 gives 1.2,
            // which is clamped to 1. With r at 0 the bar stays empty rather than dividing by zero.
            val r = required(list)
            // Share of the required quantity that has been picked so far
            val progress = remember(r, list) {
                { if (r > 0.0) (picked(list) / r).toFloat().coerceIn(0f, 1f) else 0f }
            }
            // The indicator calls the remembered lambda when it reads progress. The lambda is
            // rebuilt only when r or list changes.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}

/** Quantity the list's orders ask for, over their item lines. */
private fun required(list: PickList): Double =
    list.orders.sumOf { o -> o.lines.filter { it.isItem }.sumOf { it.remaining } }

/** Quantity picked so far, over the same lines as [required]. */
private fun picked(list: PickList): Double =
    list.orders.sumOf { o -> o.lines.filter { it.isItem }.sumOf { it.done } }
