package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
    val scope = rememberCoroutineScope()
    val repo = container.repository
    // Null means the first GRN load has not finished, which shows the loading row; a failed load
    // sets an empty list so the loading row still goes away.
    var grns by remember { mutableStateOf<List<DraftGrn>?>(null) }
    var tasks by remember { mutableStateOf<List<CountTaskInfo>>(emptyList()) }
    var adjCount by remember { mutableStateOf(0) }
    var err by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // Key of the GRN whose approve call is in flight; that card's approve and reject buttons stay
    // disabled until the call returns, whatever the outcome.
    var busyKey by remember { mutableStateOf<Long?>(null) }
    // Non-null opens the reject confirmation dialog for that GRN.
    var rejectAsk by remember { mutableStateOf<DraftGrn?>(null) }
    // Holds the result of a successful approval; non-null shows the posted dialog until it is
    // dismissed.
    var approved by remember { mutableStateOf<String?>(null) }

    // Loads on entry and again whenever `reload` changes.
    LaunchedEffect(reload) {
        // Clears any previous error so a successful reload does not keep showing it.
        err = null
        // Draft receipts, plus count tasks that have phones assigned.
        repo.draftGrns().onSuccess { grns = it }.onFailure { err = it.message; grns = emptyList() }
        // Failures of the task and adjustment loads are not reported and leave the previous values
        // in place.
        repo.countTasks().onSuccess { tasks = it.filter { t -> t.phones.isNotEmpty() } }
        repo.pendingAdjustments().onSuccess { adjCount = it.size }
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
            err?.let { item { ErrorRow(it) } }
            val gs = grns ?: emptyList()
            // Only claim "all clear" once the GRN load has finished.
            if (grns != null && gs.isEmpty() && tasks.isEmpty() && adjCount == 0) {
                item { EmptyLine(tr("处理完了, 没有待办事项", "All clear — nothing pending.")) }
            }

            if (gs.isNotEmpty()) {
                item { Section(tr("待签收入库单 (${gs.size})", "Pending GRNs (${gs.size})")) }
                // The "g" and "t" prefixes keep GRN and task keys distinct, since both kinds of
                // item share one LazyColumn, which requires unique keys.
                items(gs, key = { "g" + it.key }) { g ->
                    GrnCard(
                        num = g.docNo, from = g.from, next = g.next,
                        approveLabel = tr("批准", "Approve"),
                        onApprove = {
                            scope.launch {
                                busyKey = g.key
                                repo.approveGrn(g, user, container.session.token?.deviceId)
                                    .onSuccess {
                                        approved = it
                                        container.refreshPending(true)
                                    }
                                    .onFailure { e -> err = "approve: ${e.message}" }
                                // Runs after both success and failure, so the list reflects the
                                // server state either way.
                                reload++ // refresh the list after the action
                                busyKey = null
                            }
                        },
                        approveEnabled = busyKey != g.key,
                        onReject = { rejectAsk = g },
                        rejectEnabled = busyKey != g.key,
                        thumbUrl = container.repository.stampUrl(g.docNo, tickMs = 0L),
                        topRight = g.threeWay?.let { risk3wmChip(it, true) },
                    )
                }
            }

            if (tasks.isNotEmpty()) {
                item { Section(tr("核张任务 (${tasks.size})", "Count tasks (${tasks.size})")) }
                items(tasks, key = { "t" + it.key }) { t ->
                    TaskCard(
                        id = t.id, items = t.items, creator = t.creator,
                        reviewLabel = tr("进入核查", "Enter review"),
                        onReview = { onReview(t.id) },
                    )
                }
            }

            // Adjustments appear as a single summary card that sends the user to the Adjust tab
            // rather than being listed here.
            if (adjCount > 0) {
                item {
                    AlertCard(
                        title = tr("有 $adjCount 条调整待批准", "$adjCount adjustment(s) pending approval"),
                        body = tr("点击 → 调整 Tab 查看并批准", "Tap → Adjust tab to review/approve."),
                        onClick = onAdjust,
                    )
                }
            }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }

    // The dialog is cleared before the reject call starts, so it closes at once; the captured GRN
    // is still used by the call.
    rejectAsk?.let { g ->
        AlertDialog(
            onDismissRequest = { rejectAsk = null },
            confirmButton = {
                TextButton(onClick = {
                    rejectAsk = null
                    scope.launch { rejectDraftGrn(repo, g, { reload++ }, { err = it }) }
                }) { BText(tr("确定", "Yes")) }
            },
            dismissButton = { TextButton(onClick = { rejectAsk = null }) { BText(tr("取消", "Cancel")) } },
            title = { Text(tr("退回 ${g.docNo}？", "Reject ${g.docNo}?")) },
            text = { BText(tr("将销毁该入库单的图章图片, 并退回已核张的条码, 在仓库中释放出来。",
                    "The GRN stamp image is destroyed and its counted barcodes are released back into stock.")) },
        )
    }

    approved?.let {
        PostedDialog(tr("GRN 已批准", "GRN approved"), it) { approved = null }
    }
}

@Composable
private fun Section(text: String) =
    Text(text, Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
