/*
 * Renders one order line as a clickable rounded card whose background, border and text colours
 * follow the line's effective status. Lines marked extra are always treated as OK: they show a
 * single quantity instead of a done/remaining pair and carry no status badge. The left column
 * stacks the description with the item code and source, and the right column holds the quantity
 * summary and badge. Clicks go straight to the caller's onClick.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.util.tr

/** 一行:描述 + 货号 / 数量摘要 / 状态徽章。 */
@Composable
fun OrderLineRow(l: OrderLine, highlight: Boolean, onClick: () -> Unit) {
    // 订单外项始终算 OK
    val st = if (l.extra) LineStatus.OK else l.status
    // Only OK and OVER get a tint; every other status, SHORT included, falls back to the theme
    // surface.
    val bg = when (st) {
        LineStatus.OK -> Color(0xFFF3FBF6)
        LineStatus.OVER -> Color(0xFFFFF5F5)
        else -> MaterialTheme.colorScheme.surface
    }
    val border = if (highlight) MaterialTheme.colorScheme.primary else Color.Transparent
    // A highlighted row gets a 2dp primary-coloured stroke; any other row gets a 1dp light grey
    // one.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = bg,
        border = BorderStroke(if (highlight) 2.dp else 1.dp, if (highlight) border else Color(0xFFE1E5EC)),
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the leftover width, so a long description is cut
            // off after two lines instead of pushing the quantity column aside.
            Column(modifier = Modifier.weight(1f)) {
                // 描述为空时回退显示货号
                Text(
                    text = l.description.ifBlank { l.itemCode },
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Text-only lines have no item code, so a bilingual placeholder from tr is
                    // shown instead.
                    Text(
                        if (l.isItem) l.itemCode else tr("（文字行，没有商品）", "(text line, no item)"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                    )
                    if (l.extra) {
                        Spacer(Modifier.width(6.dp)); Tag(tr("订单外", "Not on order"), ShortAmber, Color(0xFFFFF4E0))
                    }
                    // The source label is appended only when it is not blank.
                    if (l.src.isNotBlank()) Text("  ·  ${l.src}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // For a regular line with done 3 and remaining 5 in pcs, this gives "3 / 5 pcs"
                // after qty formats the numbers. An extra line with done 2 gives "2 pcs", since it
                // has no ordered amount to compare against.
                val summary = (if (l.extra) "" else "${qty(l.done)} / ") + qty(if (l.extra) l.done else l.remaining) + " ${l.uom}"
                // The colour follows st rather than l.status, so extra lines always take the OK
                // colour.
                val statusColor = when (st) {
                    LineStatus.OK -> OkGreen
                    LineStatus.OVER -> OverRed
                    LineStatus.SHORT -> ShortAmber
                    else -> MaterialTheme.colorScheme.onSurface
                }
                Text(summary, color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Extra lines show the not-on-order tag beside the code instead of a status badge.
                if (!l.extra) StatusTag(st)
            }
        }
    }
}
