/*
 * Draws one pick-list row in a horizontal line. On the left is an optional shelf label. In the
 * middle are the description and, below it, the code with its per entries. On the right are the
 * got/need quantity, coloured by the line status, and that status's tag.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.data.model.LineStatus

@Composable
internal fun PickRowContent(row: PickRow, status: LineStatus) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank shelf removes the fixed 52dp column, so the text moves left instead of leaving
        // an empty gap.
        if (row.shelf.isNotBlank()) {
            Text(row.shelf, Modifier.width(52.dp),
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        // Weight 1f gives this column all the width the other two leave, so long text is cut with
        // an ellipsis instead of pushing the quantity out.
        Column(Modifier.weight(1f)) {
            Text(row.description, fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // Code and per entries are joined with middle dots, e.g. code A1 with per [box, 12]
            // shows "A1  ·  box  ·  12".
            Text(row.code + "  ·  " + row.per.joinToString("  ·  "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // Quantity colour follows the line status; unknown statuses use the theme colour
            val statusColor = when (status) {
                LineStatus.OK -> okGreen; LineStatus.OVER -> overRed; LineStatus.SHORT -> shortAmber
                else -> MaterialTheme.colorScheme.onSurface
            }
            // Both counts go through qty, and the base unit follows the need value.
            Text("${qty(row.got)} / ${qty(row.need)} ${row.baseUom}", color = statusColor,
                fontWeight = FontWeight.Bold)
            StatusTag(status)
        }
    }
}
