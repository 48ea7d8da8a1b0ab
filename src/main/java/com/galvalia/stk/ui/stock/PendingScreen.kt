/*
 * Builds the pending-work screen: draft GRNs, count tasks that have phones assigned, and a count
 * of adjustments awaiting approval, shown in one centred lazy list. A LaunchedEffect keyed on a
 * reload counter fetches all three from the repository. Bumping that counter reruns the fetch; the
 * refresh button, a successful reject and any card holding reloadState can bump it. Each GRN card
 * gets the screen's MutableState holders, so it can open the reject confirmation, show the
 * approval dialog, report an error or trigger a reload. Both dialogs are drawn after the Scaffold
 * whenever their state is non-null.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.util.tr
import kotlinx.coroutines.launch

/**
 * 待处理: pending GRNs + count tasks + pending adjustments.
 */
@Composable
fun PendingScreen(
    container: AppContainer,
    user: String,
    onBack: () -> Unit,
    onReview: (Long) -> Unit,
    onAdjust: () -> Unit,
) {
    // Used for the reject call and handed to the GRN cards; calls launched here are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val repo = container.repository
    // Null means the first load has not finished; reloads never set it back to null, so a refresh
    // keeps the old list on screen until new data arrives.
    var grns by remember { mutableStateOf<List<DraftGrn>?>(null) }
    var tasks by remember { mutableStateOf<List<CountTaskInfo>>(emptyList()) }
    var adjCount by remember { mutableStateOf(0) }
    // Kept as a holder plus a delegated var so the same state can be passed to PendingCardContent,
    // which writes through it, while this function uses `err`; reload, rejectAsk and approved
    // follow the same pattern.
    val errState = remember { mutableStateOf<String?>(null) }; var err by errState
    // Only used as the LaunchedEffect key: each increment, say 0 to 1, cancels any running load
    // and starts a new one.
    val reloadState = remember { mutableStateOf(0) }; var reload by reloadState
    // Key of the GRN whose approve call is in flight; the approve and reject buttons stay
    // disabled until the call returns, whatever the outcome.
    val busyKey = remember { mutableStateOf<Long?>(null) }
    val rejectAskState = remember { mutableStateOf<DraftGrn?>(null) }; var rejectAsk by rejectAskState
    val approvedState = remember { mutableStateOf<String?>(null) }; var approved by approvedState

    // Loads on entry and again whenever `reload` changes.
    LaunchedEffect(reload) {
        // Cleared first so an error from an earlier load or a failed reject does not outlive a
        // retry.
        err = null
        // Draft receipts, plus count tasks that have phones assigned.
        repo.draftGrns().onSuccess { grns = it }.onFailure { err = it.message; grns = emptyList() }
        // If the task or adjustment fetch fails, the previous values stay and no error is shown;
        // only a GRN failure sets err, and it also empties grns so the loading row goes away.
        repo.countTasks().onSuccess { tasks = it.filter { t -> t.phones.isNotEmpty() } }
        repo.pendingAdjustments().onSuccess { adjCount = it.size }
        // Called after the three fetches, in that order.
        container.refreshPending(true)
    }

    Scaffold(topBar = { BlueTopBar(tr("待处理", "Pending"), onBack, actions = { ReloadAction { reload++ } }) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // First load still in flight (grns==null): show "loading…".
            if (grns == null) item { LoadingRow() }
            // Shown above the sections; a failed reject also lands here.
            err?.let { item { ErrorRow(it) } }
            val gs = grns ?: emptyList()
            // Only claim "all clear" once the GRN load has finished without an error.
            if (grns != null && err == null && gs.isEmpty() && tasks.isEmpty() && adjCount == 0) {
                item { EmptyLine(tr("处理完了, 没有待办事项", "All clear — nothing pending.")) }
            }

            if (gs.isNotEmpty()) {
                item { Section(tr("待签收入库单 (${gs.size})", "Pending GRNs (${gs.size})")) }
                // The "g" and "t" prefixes keep GRN and task keys distinct, because LazyColumn
                // needs keys to be unique across the whole list, even when a GRN and a task share
                // a key value.
                items(gs, key = { "g" + it.key }) { g ->
                    Card(Modifier.fillMaxWidth()) {
                        // The state holders let the card's buttons drive the reject dialog, the
                        // approval dialog, reloads and the error row.
                        PendingCardContent(g, scope, repo, user, container, rejectAskState, busyKey, approvedState, reloadState, errState)
                    }
                }
            }

            if (tasks.isNotEmpty()) {
                item { Section(tr("核张任务 (${tasks.size})", "Count tasks (${tasks.size})")) }
                items(tasks, key = { "t" + it.key }) { t ->
                    Card(Modifier.fillMaxWidth()) { TakeHubCountTaskContent(t, 0, admin = true, onReview = onReview) }
                }
            }

            // Only the count is shown here; tapping the card calls onAdjust.
            if (adjCount > 0) {
                item {
                    AlertCard(
                        title = tr("有 $adjCount 条调整待批准", "$adjCount adjustment(s) pending approval"),
                        body = tr("点击 → 调整 Tab 查看并批准", "Tap → Adjust tab to review/approve."),
                        onClick = onAdjust,
                    )
                }
            }
            // Leaves a gap below the last card.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }

    // Opens when a card sets rejectAskState; rejectAsk is cleared before the delete starts, so the
    // dialog closes at once.
    rejectAsk?.let { g ->
        AlertDialog(
            onDismissRequest = { rejectAsk = null },
            confirmButton = {
                TextButton(onClick = {
                    rejectAsk = null
                    scope.launch {
                        // On success the reload reruns the load, so the deleted draft drops out of
                        // the list.
                        repo.deleteGrn(g.key).onSuccess { reload++; container.refreshPending(true) }.onFailure { err = it.message }
                    }
                }) { Text(tr("确定", "Yes")) }
            },
            dismissButton = { TextButton(onClick = { rejectAsk = null }) { Text(tr("取消", "Cancel")) } },
            title = { Text(tr("退回 ${g.docNo}？", "Reject ${g.docNo}?")) },
            text = { Text(tr("这张草稿入库单会删除，库存不变。",
                    "The draft GRN is deleted; the stock does not change.")) },
        )
    }

    // Holds the text a card set after an approval; dismissing the dialog clears it.
    approved?.let {
        PostedDialog(tr("GRN 已批准", "GRN approved"), it) { approved = null }
    }
}

/**
 * Heading above each group, carrying its item count.
 */
@Composable
private fun Section(text: String) =
    Text(text, Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)

/**
 * Top-bar refresh button.
 */
@Composable
private fun ReloadAction(onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(Icons.Filled.Refresh, tr("刷新", "Refresh")) }

/**
 * Shown only while grns is still null.
 */
@Composable
private fun LoadingRow() = Row(verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(10.dp))
    Text(tr("载入中…", "Loading…"))
}

/**
 * Error text in the theme's error colour.
 */
@Composable
private fun ErrorRow(msg: String) = Text(msg, color = MaterialTheme.colorScheme.error)

/**
 * Muted text for the all-clear line.
 */
@Composable
private fun EmptyLine(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)

/** A card that leads elsewhere: a bold title over a short body. */
@Composable
private fun AlertCard(title: String, body: String, onClick: () -> Unit) {
    // The whole card is the click target.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
