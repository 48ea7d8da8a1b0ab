/*
 * Shows one stock-take task's counted lines for review and lets the user finish or cancel it.
 * CountReviewScreen loads the task through repo.countTask, then renders a header, two toggles and
 * a filtered list of lines. Three state flags drive the dialogs: finish confirmation, finish
 * result and cancel confirmation. Finishing sends the onlyCounted choice and the user to
 * finishCountTask and notifies the container; the result dialog goes to onAdjust when differences
 * exist and to onBack otherwise. Cancelling hands errState to cancelCountReview, so its errors
 * share the banner used for load errors.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CountLine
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
    // This scope belongs to the composition, so coroutines started from the dialog buttons are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val repo = container.repository

    var task by remember { mutableStateOf<CountTaskInfo?>(null) }
    // The MutableState object itself is kept, not just the delegate, so it can be passed to
    // cancelCountReview; err reads and writes the same state.
    val errState = remember { mutableStateOf<String?>(null) }; var err by errState
    // This is the key of the LaunchedEffect below, so any change to it starts the load again.
    var reloadSeq by remember { mutableStateOf(0) }
    var onlyCounted by remember { mutableStateOf(false) }
    var askFinish by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var finishErr by remember { mutableStateOf<String?>(null) }
    var askCancel by remember { mutableStateOf(false) }
    // Non-null only after a successful finish; it hides the bottom bar and opens the result
    // dialog.
    var done by remember { mutableStateOf<Pair<String, List<TakeDiff>>?>(null) } // docNo + 差异
    var showAll by remember { mutableStateOf(false) } // false：只看有差异或没点到的；true：整单

    // Runs on first composition and again whenever reloadSeq changes. err is cleared first so an
    // old error does not hide the loading hint. On failure, task keeps its previous value, so an
    // earlier load can stay visible under the banner.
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
                // Navigation-bar insets keep the buttons above the system navigation bar.
                Column(Modifier.windowInsetsPadding(WindowInsets.navigationBars)) {
                    // The message from a failed finish stays above the buttons, and the confirm
                    // dialog's text also starts with it.
                    finishErr?.let {
                        Text(it, color = overRed, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp))
                    }
                    // The finish button takes weight 1f, so it fills whatever width the cancel
                    // button leaves.
                    Row(Modifier.fillMaxWidth().padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only opens the confirmation; cancelling happens in that dialog's confirm
                        // button.
                        OutlinedButton(onClick = { askCancel = true }) { cancelButtonLabel() }
                        Button(
                            onClick = { askFinish = true },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = okGreen),
                        ) {
                            // The label gets the number of counted lines and the total number of
                            // lines.
                            finishButtonLabel(t.lines.count { it.isCounted }, t.lines.size)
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
            // A local copy lets the delegated task be smart-cast to non-null below.
            val t = task
            // The hint shows only while nothing has arrived; once err is set, the banner replaces
            // it.
            if (t == null && err == null) item { loadingCountHint() }
            err?.let { item { CountErrorBanner(it) } }
            if (t != null) {
                item { CountSummaryHeader(t) }
                item { OnlyCountedToggle(onlyCounted, t) { onlyCounted = it } }
                item { ShowAllToggle(showAll) { showAll = it } }
                // 只看有差异或还没点到的行
                val shown = if (showAll) t.lines else t.lines.filter { abs(it.diff) > 1e-9 || !it.isCounted }
                // With showAll off, a line stays in the list when |diff| > 1e-9 or it is not
                // counted. For example, a counted line with book 5 and count 5 (diff 0) is hidden,
                // while diff -2 or an uncounted line is shown. The hint appears when the filter
                // leaves nothing.
                if (shown.isEmpty()) item { noLinesHint() }
                // Keys in a LazyColumn must be unique, so each itemCode and batch pair must occur
                // once; the same item in two batches gets two keys.
                items(shown, key = { it.itemCode + "|" + it.batch }) { l -> CountLineRow(l) }
            }
        }
    }

    // 完成点算：先确认
    if (askFinish) task?.let { t ->
        ConfirmSend(
            title = tr("完成盘点", "Finish the count"),
            text = buildString {
                // A failure from an earlier attempt is shown first with a warning sign, so a retry
                // shows why the last one failed.
                finishErr?.let { append("⚠ ").append(it).append("\n\n") }
                // The middle sentence follows onlyCounted, which is the same value finishCountTask
                // receives when OK is pressed.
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
            busy = busy,
            onDismiss = { askFinish = false },
            onOk = {
                busy = true
                scope.launch {
                    // busy is passed to ConfirmSend while the request runs. On success the confirm
                    // dialog closes and done opens the result dialog. On failure askFinish stays
                    // true, so the dialog stays open with the new finishErr.
                    repo.finishCountTask(t.key, onlyCounted, user).fold(
                        onSuccess = { r ->
                            // The finish wrote a history line.
                            container.changed()
                            askFinish = false
                            done = r.docNo to r.diffs
                            if (r.diffs.isNotEmpty()) {
                                // Only runs when the finished count has differences: they now
                                // wait for adjustment, so the pending figures are fetched again.
                                container.refreshPending(true)
                            }
                        },
                        onFailure = { finishErr = it.message },
                    )
                    // Reset after both outcomes, so another attempt can start after a failure.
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
                    // done is cleared before navigating, so the dialog does not show again if the
                    // screen stays composed.
                    TextButton(onClick = { done = null; onAdjust() }) { adjustButtonLabel() }
                } else {
                    // With no differences there is nothing to adjust, so the only button leads
                    // back.
                    TextButton(onClick = { done = null; onBack() }) { backButtonLabel() }
                }
            },
            dismissButton = {
                if (diffs.isNotEmpty()) TextButton(onClick = { done = null; onBack() }) { closeButtonLabel() }
            },
            title = { diffDialogTitle() },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    // For example, three diffs give the document number followed by "3 item(s)
                    // differ from the book" in amber; an empty list gives the match text in green.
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
                    // On success the container is told before leaving. On failure the
                    // message goes to err and appears as a banner in the list.
                    cancelCountReview(repo, key, container, onBack, errState)
                }
            }) { cancelAskConfirmLabel() }
        },
        dismissButton = { TextButton(onClick = { askCancel = false }) { cancelAskNoLabel() } },
        title = { cancelAskTitle() },
        text = { cancelAskText() },
    )
}

@Composable
private fun cancelButtonLabel() = Text(tr("取消盘点", "Cancel count"))

/**
 * For example, 7 counted lines out of 10 give "Finish count (7 / 10 counted)".
 */
@Composable
private fun finishButtonLabel(counted: Int, total: Int) =
    Text(tr("完成盘点（已点 $counted / $total）", "Finish count ($counted / $total counted)"))

@Composable
private fun loadingCountHint() =
    Text(tr("载入盘点中…", "Loading the count…"), color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun noLinesHint() =
    Text(tr("没有差异，也没有未点的商品。", "No differences and nothing left uncounted."),
        color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun adjustButtonLabel() = Text(tr("去调整库存", "Go adjust stock"))

@Composable
private fun backButtonLabel() = Text(tr("完成", "Done"))

@Composable
private fun closeButtonLabel() = Text(tr("关闭", "Close"))

@Composable
private fun diffDialogTitle() = Text(tr("盘点已完成", "Count finished"))

@Composable
private fun cancelAskConfirmLabel() = Text(tr("确定取消", "Yes, cancel it"))

@Composable
private fun cancelAskNoLabel() = Text(tr("不取消", "Keep it"))

@Composable
private fun cancelAskTitle() = Text(tr("取消这个盘点任务？", "Cancel this count task?"))

/**
 * Body of the cancel dialog; it states the outcome before the user confirms.
 */
@Composable
private fun cancelAskText() = Text(tr("盘点单和已上传的点算都会删除，库存不变。",
    "The count document and every uploaded count are deleted; the stock does not change."))

/** A failed load or cancel, shown at the top of the list. */
@Composable
private fun CountErrorBanner(msg: String) {
    // Uses the theme's error container colours, so load and cancel errors look the same.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Text(msg, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/** The task's name, document, location and how far the counting has come. */
@Composable
private fun CountSummaryHeader(task: CountTaskInfo) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        // The shared task content is passed 0, admin = false and an empty onReview; this card only
        // supplies the surface colour around it.
        TakeHubCountTaskContent(task, 0, admin = false, onReview = {})
    }
}

/** Whether only the counted lines are finished; the rest are then removed from the count. */
@Composable
private fun OnlyCountedToggle(v: Boolean, task: CountTaskInfo, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle and the Switch has no handler of its own, so a tap anywhere
    // in the row, the switch included, flips the value once.
    Row(Modifier.fillMaxWidth().toggleable(value = v, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        // The number here comes from task.countedLines, while the finish button counts lines whose
        // isCounted is true.
        Text(tr("只提交已点算的 ${task.countedLines} 项", "Only the ${task.countedLines} counted item(s)"), Modifier.weight(1f))
        Switch(checked = v, onCheckedChange = null)
    }
}

/** Whether every line is listed, or only those that differ or are not counted yet. */
@Composable
private fun ShowAllToggle(v: Boolean, onChange: (Boolean) -> Unit) {
    // Same row-toggle pattern as OnlyCountedToggle, but this value only changes which lines the
    // list shows.
    Row(Modifier.fillMaxWidth().toggleable(value = v, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(tr("显示全部商品", "Show all items"), Modifier.weight(1f))
        Switch(checked = v, onCheckedChange = null)
    }
}

/** One line of the count: book and counted quantity, and the difference or "not counted". */
@Composable
private fun CountLineRow(l: CountLine) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Color(0xFFE1E5EC))) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank description falls back to the item code, so the title is never empty.
                Text(l.description.ifBlank { l.itemCode }, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The counted quantity is added only for counted lines; uncounted lines show just
                // the book figure.
                Text(l.itemCode + "  ·  " + tr("账面 ", "Book ") + qty(l.book) + " ${l.uom}" +
                    (if (l.isCounted) "  ·  " + tr("点算 ", "Counted ") + qty(l.counted) else ""),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when {
                // Not counted is checked first, so an uncounted line shows the grey tag even when
                // its diff is 0. Otherwise a positive diff shows with a leading "+" in amber and a
                // negative diff in red.
                !l.isCounted -> Tag(tr("未点", "Not counted"), Color(0xFF5F6676), Color(0xFFEEF1F6))
                // Uses the same 1e-9 tolerance as the list filter, so a line hidden as matching
                // never shows as differing when shown.
                abs(l.diff) <= 1e-9 -> Tag(tr("相符", "Matches"), okGreen, Color(0xFFE6F6EC))
                else -> Text("${if (l.diff > 0) "+" else ""}${qty(l.diff)}", fontWeight = FontWeight.Bold,
                    color = if (l.diff < 0) overRed else shortAmber)
            }
        }
    }
}
