/*
 * Renders the body of a card for one stock count task inside a column. It shows a title row tagged
 * as a count, a line with the document number, location and date, and a counted-items summary
 * above a progress bar. Admins also get a review button that passes the task's key to the caller.
 * Every label goes through tr with Chinese and English versions.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

/**
 * The function keeps no state: the caller supplies myLines and admin, and clicks are only reported
 * through onReview.
 */
@Composable
internal fun ColumnScope.TakeHubCountTaskContent(
    task: CountTaskInfo,
    myLines: Int,
    admin: Boolean,
    onReview: (Long) -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(task.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(tr("点算", "Count"), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        // A blank location is shown as "-" so the separators still have something between them.
        Text(
            "${task.docNo}  ·  ${tr("仓位 ", "Location ")}${task.location.ifBlank { "-" }}  ·  ${Dates.date(task.date)}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The mine suffix and okGreen colour appear only when myLines is above zero, e.g. 3 of 10
        // counted with myLines 2 reads "Counted 3 / 10 items · … (mine: 2)".
        Text(
            tr("已点 ${task.countedLines} / ${task.lines.size} 项 · ${task.phones.size} 台手机",
                "Counted ${task.countedLines} / ${task.lines.size} items · ${task.phones.size} phone(s)") +
                (if (myLines > 0) tr("（我 $myLines 项）", " (mine: $myLines)") else ""),
            style = MaterialTheme.typography.bodySmall,
            color = if (myLines > 0) okGreen else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A task with no lines shows 0 instead of dividing by zero; 3 of 10 gives 0.3.
        LinearProgressIndicator(
            progress = { if (task.lines.isEmpty()) 0f else task.countedLines.toFloat() / task.lines.size },
            modifier = Modifier.fillMaxWidth(),
        )
        if (admin) {
            OutlinedButton(onClick = { onReview(task.key) }) { reviewButtonLabel() }
        }
    }
}

/** The admin's review button text. */
@Composable
private fun reviewButtonLabel() {
    Text(tr("进入核查", "Enter review"))
}
