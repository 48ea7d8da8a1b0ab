/*
 * Renders the body of one draft GRN card: a bold header, a metadata line, up to eight item lines
 * and a row with reject and approve buttons. Reject only stores the GRN in rejectAsk for the
 * caller to act on. Approve launches a coroutine on the given scope that calls
 * repository.approveGrn. busyKey disables both buttons while an approval runs, and ApproveLabel
 * shows progress only when busyKey matches this GRN's key. On success the code refreshes pending
 * data, increments reload and stores the returned document number in approved; on failure it puts
 * the error message in err.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card body for one pending GRN. The MutableStates belong to the caller; this composable only
 * reads and writes them.
 */
@Composable
internal fun ColumnScope.PendingCardContent(
    grn: DraftGrn,
    scope: CoroutineScope,
    repository: StockRepository,
    user: String,
    container: AppContainer,
    rejectAsk: MutableState<DraftGrn?>,
    busyKey: MutableState<Long?>,
    approved: MutableState<String?>,
    reload: MutableState<Int>,
    err: MutableState<String?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // When the supplier name is blank, the supplier code is shown instead.
        Text(
            grn.docNo + "  ·  " + grn.supplierName.ifBlank { grn.supplierCode },
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Null or blank parts are dropped before joining, so a blank ref and blank DO number leave
        // only "by · date" with no empty separators.
        val meta = listOf(
            grn.ref,
            grn.supplierDoNo.takeIf { it.isNotBlank() }?.let { "DO $it" },
            grn.by,
            Dates.date(grn.date),
        ).filter { !it.isNullOrBlank() }.joinToString("  ·  ")
        Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Only the first eight lines are listed, so the card height stays bounded.
        grn.lines.take(8).forEach { l ->
            Text("• $l", style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // With 12 lines, eight are listed and this adds "… 12 lines".
        if (grn.lines.size > 8) {
            Text(tr("…共 ${grn.lines.size} 项", "… ${grn.lines.size} lines"),
                style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { rejectAsk.value = grn },
                enabled = busyKey.value == null,
            ) { Text(tr("退回", "Reject")) }
            // This empty weighted row takes the spare width and pushes the approve button to the
            // right end.
            Row(Modifier.weight(1f)) {}
            Button(
                onClick = {
                    scope.launch {
                        // busyKey is set before the repository call, so both buttons disable and
                        // the label switches while the call is in progress.
                        busyKey.value = grn.key
                        err.value = null
                        // The finally block clears busyKey after success, failure, a thrown
                        // exception or cancellation, so the buttons always enable again.
                        try {
                            repository.approveGrn(grn, user).onFailure { e ->
                                err.value = e.message
                            }.onSuccess { docNo ->
                                // The pending figures drop by one; reload and approved
                                // run after that.
                                container.refreshPending(true)
                                reload.value++
                                approved.value = docNo
                            }
                        } finally { busyKey.value = null }
                    }
                },
                enabled = busyKey.value == null,
            ) {
                ApproveLabel(grn, busyKey)
            }
        }
    }
}

/** The approve button's text; it shows progress while this GRN's approval runs. */
@Composable
private fun ApproveLabel(grn: DraftGrn, busyKey: MutableState<Long?>) =
    Text(if (busyKey.value == grn.key) tr("批准中…", "Approving…") else tr("批准", "Approve"))
