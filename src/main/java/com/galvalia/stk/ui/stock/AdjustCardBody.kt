/*
 * Draws the body of one pending-adjustment card inside a column. A weighted text column on the
 * left holds the document number, location, optional description and a summary line, and a bold
 * review label sits on the right.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

// 待审核卡片外观：仓位、不符数、日期、"审核"字。
@Composable
internal fun ColumnScope.AdjustCardBody(adj: PendingAdj) {
    // Children are centred vertically, so the one-line review label lines up with the middle of
    // the taller text column.
    Row(
        Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column all the width the review label leaves, which keeps the label
        // at the right edge.
        Column(
            Modifier.weight(1f)
        ) {
            Text("${adj.docNo}  ·  ${adj.location}", fontWeight = FontWeight.Bold)
            // A blank description, including one made only of spaces, adds no line at all.
            if (adj.description.isNotBlank()) {
                Text(
                    adj.description, style = MaterialTheme.typography.bodySmall,
                    // 描述过长则以单行省略号显示，不撑开卡片
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // Joins the difference count, the formatted date and the author, adding the author
            // only when it is not blank. With a blank author, the line ends after the date with no
            // trailing separator.
            Text(
                tr("${adj.diffs.size} 项不符", "${adj.diffs.size} difference(s)") +
                        "  ·  ${Dates.date(adj.date)}" +
                        (if (adj.by.isNotBlank()) "  ·  ${adj.by}" else ""),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(tr("审核", "Review"), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
}
