package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.util.tr
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 盘点汇总：查看点算结果，确认后结束盘点；有差异时转去调整。
 */
@Composable
fun CountReviewScreen(
    container: AppContainer,
    key: Long,
    user: String,
    onBack: () -> Unit,
    onAdjust: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repo = container.repository

    var task by remember { mutableStateOf<CountTaskInfo?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var reloadSeq by remember { mutableStateOf(0) }
    var onlyCounted by remember { mutableStateOf(false) }
    var askFinish by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var finishErr by remember { mutableStateOf<String?>(null) }
    var askCancel by remember { mutableStateOf(false) }
    // When non-null, the bottom bar is hidden and the result dialog is shown in place of the
    // screen's actions.
    var done by remember { mutableStateOf<Pair<String, List<TakeDiff>>?>(null) } // docNo + 差异
    var showAll by remember { mutableStateOf(false) } // false：只看有差异或没点到的；true：整单

    // Keyed on reloadSeq, so changing it refetches the task. err is cleared first, but the old
    // task stays on screen until the new one arrives.
    LaunchedEffect(reloadSeq) {
        err = null
        repo.countTask(key).onSuccess { task = it }.onFailure { err = it.message }
    }

    Scaffold(
        topBar = { BlueTopBar(title = tr("盘点汇总", "Stock take review"), onBack = onBack) },
        bottomBar = {
            // 底栏：取消 / 完成盘点
            val t = task
            if (t != null && done == null) Surface(shadowElevation = 8.dp) {
                // Keeps the error text and buttons above the system navigation bar.
                Column(Modifier.windowInsetsPadding(WindowInsets.navigationBars)) {
                    finishErr?.let {
                        Text(it, color = heldRed, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp))
                    }
                    Row(Modifier.fillMaxWidth().padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { askCancel = true }) { cancelButtonLabel() }
                        Button(
                            onClick = { askFinish = true },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = okGreen),
                        ) {
                            // The label gets the number of counted lines, the total number of
                            // lines, and scannedCount.
                            finishButtonLabel(t.lines.count { it.isCounted }, t.lines.size, t.scannedCount)
                        }
                    }
                }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad)
                .wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val t = task
            // The hint shows only while nothing has loaded and there is no error.
            if (t == null && err == null) item { emptyCountHint() }
            err?.let { item { CountErrorBanner(it) } }
            if (t != null) {
                item { CountSummaryHeader(t) }
                item { OnlyCountedToggle(onlyCounted, t) { onlyCounted = it } }
                item { ShowAllToggle(showAll) { showAll = it } }
                // 只看有差异或还没点到的行
                val shown = if (showAll) t.lines else t.lines.filter { abs(it.diff) > 1e-9 || !it.isCounted }
                // With showAll off, a counted line is hidden only when |diff| ≤ 1e-9, so
                // floating-point noise such as 0.0000000001 still counts as a match. Uncounted
                // lines always stay visible.
                if (shown.isEmpty()) item { noLinesHint() }
                // The key is itemCode and batch joined by "|", e.g. "A1|B2". Compose requires keys
                // to be unique, so two lines with the same item and batch would fail here.
                items(shown, key = { it.itemCode + "|" + it.batch }) { l -> CountLineRow(l) }
            }
        }
    }

    // 完成点算：先确认
    if (askFinish) task?.let { t ->
        ConfirmSend(
            title = tr("完成盘点", "Finish the count"),
            message = buildString {
                // A failure from the last finish attempt is shown at the top of the confirm text,
                // so a retry shows why the previous one failed.
                finishErr?.let { append("⚠ ").append(it).append("\n\n") }
                append(
                    tr(
                        "盘点单 ${t.docNo} 会结束点算，AutoCount 里的数量以现在为准。" +
                            "${if (onlyCounted) "没点到的商品会删除。" else "没点到的商品以 0 结算。"}" +
                            "之后在「盘点待调整」审核差异、生成 Stock Adjustment。",
                        "Stock Take ${t.docNo} is closed with the counts it has now. " +
                            "${if (onlyCounted) "Items not counted are removed. " else "Items not counted stay at 0. "}" +
                            "Then review the differences under Pending adjustment and make the Stock Adjustment.",
                    ),
                )
            },
            sending = busy,
            onDismiss = { askFinish = false },
            onConfirm = {
                busy = true
                scope.launch {
                    // onlyCounted decides how uncounted items are settled: removed when true,
                    // settled at 0 when false, as the confirm message tells the user.
                    repo.finishCountTask(t, user, onlyCounted).fold(
                        onSuccess = { r ->
                            container.setActiveCount(null)
                            askFinish = false
                            done = r.docNo to r.diffs
                            if (r.diffs.isNotEmpty()) {
                                // Only runs when the finished count has differences, with their
                                // number.
                                container.notifAdjustReady(r.docNo, r.diffs.size)
                            }
                        },
                        onFailure = { finishErr = it.message },
                    )
                    // Runs after both success and failure. While busy is true, the dialog is in
                    // its sending state.
                    busy = false
                }
            },
        )
    }

    // 完成对话框：有差异 → 去调整；全平 → 关
    done?.let { (docNo, diffs) ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (diffs.isNotEmpty()) {
                    // done is cleared before navigating, so the dialog isn't still up when the
                    // screen is shown again.
                    TextButton(onClick = { done = null; onAdjust() }) { adjustButtonLabel() }
                } else {
                    TextButton(onClick = { done = null; onBack() }) { backButtonLabel() }
                }
            },
            dismissButton = {
                if (diffs.isNotEmpty()) TextButton(onClick = { done = null; onBack() }) { closeButtonLabel() }
            },
            title = { diffDialogTitle() },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        "$docNo  ·  " + if (diffs.isEmpty()) tr("全部和账面相符", "everything matches the book")
                        else tr("${diffs.size} 项和账面不符", "${diffs.size} item(s) differ from the book"),
                        color = if (diffs.isEmpty()) okGreen else shortAmber,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
        )
    }

    // 取消盘点——先确认
    if (askCancel) AlertDialog(
        onDismissRequest = { askCancel = false },
        confirmButton = {
            TextButton(onClick = {
                askCancel = false
                scope.launch {
                    // On success the active count is cleared before leaving. On failure the
                    // message goes to err and appears as a banner in the list.
                    repo.cancelCountTask(key).fold(
                        onSuccess = { container.setActiveCount(null); onBack() },
                        onFailure = { err = it.message },
                    )
                }
            }) { cancelAskConfirmLabel() }
        },
        dismissButton = { TextButton(onClick = { askCancel = false }) { cancelAskNoLabel() } },
        title = { cancelAskTitle() },
        text = { cancelAskText() },
    )
}
