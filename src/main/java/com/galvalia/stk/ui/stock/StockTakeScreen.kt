/*
 * Runs one stock take: it loads the take for taskId or creates a new one, takes scanned or typed
 * counts, and lets the user edit or delete lines, choose a location, send the take with
 * repo.submitTake or upload counts for a shared task, and void it. Screen state lives in
 * remembered MutableState holders. The same holders are handed to the helper functions and item
 * classes, so every writer updates the one session and the one unsaved flag. Each edit goes
 * through saveTakeSession, which changes the state at once and then saves and calls
 * container.changed() in a coroutine. When the screen is disposed, a take with no lines is deleted
 * in the app scope.
 */
package com.galvalia.stk.ui.stock

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.data.model.TakeLine
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.CenterMessage
import com.galvalia.stk.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * onBack leaves the screen, both after a send and after voiding; onAdjust is called only from the
 * result dialog, only for admins, and always with "all".
 */
@Composable
fun StockTakeScreen(container: AppContainer, taskId: String, user: String, onBack: () -> Unit, onAdjust: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = container.repository

    // Each holder is kept as an object as well as a delegated var because helpers receive the
    // holder itself and write its value; a write from either side recomposes this screen.
    val sessionState = remember { mutableStateOf<TakeSession?>(null) }; var session by sessionState
    val locationsState = remember { mutableStateOf<List<CodeName>>(emptyList()) }; var locations by locationsState
    val pickState = remember { mutableStateOf(false) }; var showPickLocation by pickState
    // The Boolean is true for a counted-line message (addCount) and false for a rejected scan such
    // as a non-stock item.
    val msgState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val editingState = remember { mutableStateOf<TakeLine?>(null) }; var editing by editingState
    val askingState = remember { mutableStateOf<ScanHit?>(null) }; var asking by askingState
    val confirmingState = remember { mutableStateOf(false) }; var confirming by confirmingState
    var sending by remember { mutableStateOf(false) }
    val sendErrorState = remember { mutableStateOf<String?>(null) }; var sendError by sendErrorState
    // Holds the posted document number and its diffs from a successful submitTake; while it is
    // non-null the result dialog is shown.
    var posted by remember { mutableStateOf<Pair<String, List<TakeDiff>>?>(null) }
    var confirmDiscard by remember { mutableStateOf(false) }
    val uploadingState = remember { mutableStateOf(false) }
    val uploadMsgState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Every saveTakeSession sets this, and only a successful upload clears it; together with a
    // shared task id it decides whether leaving asks to upload.
    val hasUnsavedState = remember { mutableStateOf(false) }; var hasUnsaved by hasUnsavedState
    var confirmLeaveUpload by remember { mutableStateOf(false) }

    // Runs again only when taskId changes. If the locations fail to load, an empty list is used. A
    // new take gets the preferred location. With that blank and, for example, three locations, the
    // take exists only in memory until the picker saves a choice. With a blank preference and one
    // location, that location's code is used. With none, the location stays blank and the take is
    // saved as it is.
    LaunchedEffect(taskId) {
        locations = runCatching { repo.master().locations }.getOrDefault(emptyList())
        session = repo.tasks().takes.firstOrNull { it.id == taskId }
        if (session == null) {
            val loc = container.prefs.location
            session = TakeSession(UUID.randomUUID().toString(), loc, createdAt = System.currentTimeMillis(), user = user)
            // 没设默认仓位又有多个仓位时，先让用户选
            if (loc.isBlank() && locations.size > 1) showPickLocation = true
            else {
                if (loc.isBlank()) {
                    session = session!!.copy(location = locations.firstOrNull()?.code.orEmpty())
                }
                repo.saveTake(session!!); container.changed()
            }
        }
    }
    // onDispose reads the delegated session at dispose time, so it sees the latest take, not the
    // one from the first composition.
    DisposableEffect(Unit) {
        onDispose { releaseStockTake(container, session, repo) }
    }

    // Local shortcut so dialogs can save without passing every holder again.
    fun save(n: TakeSession) = saveTakeSession(scope, repo, container, sessionState, hasUnsavedState, n)

    // Snapshot for this composition; the lambdas below capture it, so each edit copies from the
    // take as it was when drawn.
    val s = session
    // 来自共享盘点任务的会话
    val fromTask = s?.sharedTaskId?.isNotBlank() == true
    // 共享任务有未上传的点算时，离开前先问要不要上传
    fun tryLeave() {
        if (fromTask && hasUnsaved) {
            // isEmpty() != false is also true when the session is null, so a missing or empty take
            // leaves without asking.
            if (session?.lines?.isEmpty() != false) onBack()
            else confirmLeaveUpload = true
        } else onBack()
    }
    // While enabled, the system back button always shows the upload prompt; otherwise back is not
    // intercepted here.
    BackHandler(enabled = fromTask && hasUnsaved) { confirmLeaveUpload = true }
    Scaffold(
        topBar = {
            BlueTopBar(
                if (fromTask) tr("盘点任务", "Stock take task") else tr("盘点", "Stock Take"),
                onBack = ::tryLeave,
            ) {
                StockTakeTopBarActions(s, onDiscard = { confirmDiscard = true })
            }
        },
        bottomBar = {
            if (s != null) Surface(shadowElevation = 8.dp) {
                // The bottom bar gets the upload and send-confirm holders; its writes open the
                // confirm dialog and update the upload state below.
                StockTakeScreenContent(
                    fromTask, scope, repo, container, user, s, uploadMsgState, hasUnsavedState,
                    sessionState, uploadingState, sendErrorState, confirmingState,
                )
            }
        },
    ) { pad ->
        if (s == null) {
            // The loading text takes the place of the list until the session is set; the return
            // skips the list.
            CenterMessage(tr("载入中…", "Loading…"), Modifier.padding(pad))
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad)
                .wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The card and the scan bar receive the same holders, so a location change or a
                // scan lands in this screen's session and unsaved flag.
                with(StockTakeCardItem(fromTask, s, scope, repo, container, locationsState, pickState, sessionState, hasUnsavedState)) { Item() }
            }
            item {
                with(StockTakeScanBarItem(container, scope, repo, ctx, msgState, sessionState, hasUnsavedState, askingState)) { Item() }
            }
            if (s.lines.isEmpty()) {
                item {
                    Text(tr("还没有点算，请扫描条码。", "Nothing counted yet. Scan a barcode."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The key joins item code and batch, so a line keeps its identity when addCount moves
            // it to the top; each pair must be unique within the list.
            items(s.lines, key = { "${it.itemCode}|${it.batch}" }) { l ->
                StockTakeLineItem(l, StockTakeEditAction(l, editingState))
            }
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    if (showPickLocation && s != null) {
        // If no location is chosen and nothing is counted, cancelling leaves the screen, because
        // the new take was never saved; otherwise it only closes the picker.
        fun closeLocation() { if (s.location.isBlank() && s.lines.isEmpty()) onBack() else showPickLocation = false }
        AlertDialog(
            onDismissRequest = ::closeLocation,
            confirmButton = {},
            dismissButton = { TextButton(onClick = ::closeLocation) { Text(tr("取消", "Cancel")) } },
            title = { Text(tr("选择仓位", "Choose location")) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // Tapping either the row or its radio button saves a copy of the take with
                    // that location and closes the picker.
                    locations.forEach { l ->
                        Row(
                            Modifier.fillMaxWidth().clickable { save(s.copy(location = l.code)); showPickLocation = false },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button compares location codes ignoring case.
                            RadioButton(selected = s.location.equals(l.code, true),
                                onClick = { save(s.copy(location = l.code)); showPickLocation = false })
                            Text("${l.code} · ${l.name}")
                        }
                    }
                }
            },
        )
    }

    // Opened when a scan needs a quantity, starting at 1.0; a quantity of zero or less is dropped
    // without adding a line.
    asking?.let { h ->
        QtyDialog(h.item.description, h.item.code, h.uom, 1.0, { asking = null },
            onOk = { q -> asking = null; if (q > 0) addCount(msgState, sessionState, scope, hasUnsavedState, repo, container, h, q) })
    }
    // Edits one line, found by exact item code and batch. Delete removes the line; OK replaces its
    // quantity, and zero is accepted here.
    editing?.let { line ->
        QtyDialog(line.description, line.itemCode + tr("  ·  点算数量", "  ·  counted"), line.uom, line.qty,
            { editing = null },
            onDelete = {
                editing = null
                if (s != null) {
                    save(s.copy(lines = s.lines.filterNot { it.itemCode == line.itemCode && it.batch == line.batch }))
                }
            },
            onOk = { q ->
                editing = null
                if (s != null) {
                    save(s.copy(lines = s.lines.map {
                        if (it.itemCode == line.itemCode && it.batch == line.batch) it.copy(qty = q) else it
                    }))
                }
            })
    }
    // A stored send error is shown above the usual text, so a failed send can be retried in the
    // same dialog.
    if (confirming && s != null) {
        ConfirmSend(
            tr("发送盘点", "Send stock take"),
            (sendError?.let { "⚠ $it\n\n" } ?: "") +
                tr("在 AutoCount 建立 Stock Take（仓位 ${s.location.ifBlank { "默认" }}，${s.lines.size} 项）。盘点单不会马上改变库存，AutoCount 会算出账面数和差异。",
                    "Create a Stock Take in AutoCount (location ${s.location.ifBlank { "default" }}, ${s.lines.size} item(s)). A stock take does not change the balance by itself; AutoCount works out the book quantity and the difference."),
            sending, { confirming = false }) {
            // sending is passed to ConfirmSend and is reset after either outcome, once submitTake
            // returns.
            sending = true
            scope.launch {
                // On failure the dialog stays open and shows the error above the normal text.
                repo.submitTake(s, user).onSuccess { p ->
                    confirming = false
                    // The diffs come with the posted document.
                    posted = p.docNo to p.diffs
                    // Lets other screens that watch the container reload their lists.
                    container.changed()
                }.onFailure { sendError = tr("发送失败，请重试：${it.message}", "Send failed, try again: ${it.message}") }
                sending = false
            }
        }
    }
    // Closing the result dialog also leaves the screen.
    posted?.let { (no, diffs) ->
        PostedDialog(
            tr("盘点已发送", "Stock take sent"), no,
            {
                // An empty diff list means every counted line matched the book quantity.
                if (diffs.isEmpty()) Text(tr("全部和账面相符。", "Everything matches the book."), color = okGreen)
                else {
                    Text(tr("${diffs.size} 项和账面不符：", "${diffs.size} item(s) differ from the book:"), fontWeight = FontWeight.SemiBold)
                    Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                        diffs.forEach { d ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Column(Modifier.weight(1f)) {
                                    Text(d.description.ifBlank { d.itemCode }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(tr("账面 ", "Book ") + qty(d.bal) + "  ·  " + tr("点算 ", "Counted ") + qty(d.counted),
                                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // Positive diffs get a plus sign. For example, -2 shows as "-2" in
                                // overRed and 3 as "+3" in shortAmber; zero shows in shortAmber
                                // with no sign.
                                Text("${if (d.diff > 0) "+" else ""}${qty(d.diff)} ${d.uom}",
                                    color = if (d.diff < 0) overRed else shortAmber,
                                    fontWeight = FontWeight.Bold)
                            }
                            HorizontalDivider()
                        }
                    }
                    // Admins get a button that clears the result and calls onAdjust("all"); other
                    // users only see a note.
                    if (container.isAdmin(user)) {
                        TextButton(onClick = { posted = null; onAdjust("all") }) { Text(tr("去调整库存", "Go adjust stock")) }
                    } else Text(
                        tr("已列入「盘点待调整」，由管理员审核后调整库存。",
                            "Listed under Pending adjustment: an administrator reviews it and adjusts the stock."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            },
            { posted = null; onBack() })
    }
    // Upload passes onBack as then, so the screen is left only if the upload succeeds; on failure
    // it stays, showing the upload message. Leave exits without uploading.
    if (confirmLeaveUpload) AlertDialog(
        onDismissRequest = { confirmLeaveUpload = false },
        title = { Text(tr("有未上传的点算", "Counts not uploaded")) },
        text = { Text(tr("要上传吗？", "Upload?")) },
        confirmButton = { TextButton(onClick = {
            confirmLeaveUpload = false
            upload(scope, sessionState, uploadingState, uploadMsgState, repo, container, user, hasUnsavedState) { onBack() }
        }) { Text(tr("上传", "Upload")) } },
        dismissButton = { TextButton(onClick = { confirmLeaveUpload = false; onBack() }) {
            Text(tr("离开", "Leave"))
        } },
    )
    // Void deletes the take in the screen scope, then notifies and leaves; the dispose-time
    // cleanup then finds nothing further to remove if the take was empty.
    if (confirmDiscard && s != null) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        title = { Text(tr("作废盘点", "Void stock take")) },
        text = { Text(tr("删除后不能恢复，确定作废？", "Void this stock take? This cannot be undone.")) },
        confirmButton = { TextButton(onClick = { confirmDiscard = false
            scope.launch {
                repo.deleteTask(s.id); container.changed(); onBack()
            }
        }) { Text(tr("确定", "Confirm")) } },
        dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text(tr("取消", "Cancel")) } },
    )
}

/**
 * Sets the state first so the UI updates at once, marks the take unsaved, then saves in the given
 * scope. Each call starts its own coroutine.
 */
internal fun saveTakeSession(
    scope: CoroutineScope, repo: StockRepository, container: AppContainer,
    session: MutableState<TakeSession?>, hasUnsaved: MutableState<Boolean>, n: TakeSession,
) {
    session.value = n; hasUnsaved.value = true
    scope.launch {
        repo.saveTake(n)
        container.changed()
    }
}

// 同一商品（不分大小写）的数量累加到已有行并移到最前，否则新建一行
private fun addCount(
    msg: MutableState<Pair<Boolean, String>?>, session: MutableState<TakeSession?>, scope: CoroutineScope,
    dirty: MutableState<Boolean>, repo: StockRepository, container: AppContainer, h: ScanHit, count: Double,
) {
    // With no session loaded, the scan is ignored.
    val cur = session.value ?: return
    // Converts to the base unit; for example, 2 cartons at rate 12 add 24 of the base unit.
    val base = count * h.rate
    // Matches on item code only, ignoring case and batch.
    val i = cur.lines.indexOfFirst { it.itemCode.equals(h.item.code, true) }
    val line = if (i >= 0)
        cur.lines[i].copy(qty = cur.lines[i].qty + base, at = System.currentTimeMillis())
    else TakeLine(h.item.code, h.item.description, h.item.baseUom, base, shelf = h.item.shelf, at = System.currentTimeMillis())
    // The changed or new line goes first and the old copy is dropped. For example, with [A, B, C]
    // and a scan of C, the result is [C', A, B]. When i is -1, filterIndexed keeps every line.
    saveTakeSession(scope, repo, container, session, dirty, cur.copy(lines = listOf(line) + cur.lines.filterIndexed { idx, _ -> idx != i }))
    // The message shows the added amount and the line's new total, both in base units.
    msg.value = true to "${h.item.description}  +${qty(base)} ${h.item.baseUom}  =  ${qty(line.qty)}"
}

internal fun stockTakeScreenOnHit(
    ctx: Context, container: AppContainer, msg: MutableState<Pair<Boolean, String>?>, s: MutableState<TakeSession?>,
    scope: CoroutineScope, dirty: MutableState<Boolean>, repo: StockRepository, asking: MutableState<ScanHit?>, h: ScanHit,
) {
    // The sound plays before any check, so rejected non-stock scans also give feedback.
    Feedback.play(ctx, container.prefs.scanSound, true)
    if (!h.item.stockControl) {
        msg.value = false to tr("${h.item.code} 是非库存商品，不用盘点", "${h.item.code} is a non-stock item and is not counted")
        return
    }
    // This adds one scanned unit, which becomes rate base units; otherwise the quantity dialog
    // opens.
    if (container.prefs.scanAddsOne) addCount(msg, s, scope, dirty, repo, container, h, 1.0)
    else asking.value = h
}

internal fun upload(
    scope: CoroutineScope, session: MutableState<TakeSession?>, uploading: MutableState<Boolean>,
    uploadMsg: MutableState<Pair<Boolean, String>?>, repo: StockRepository, container: AppContainer,
    user: String, hasUnsaved: MutableState<Boolean>, then: () -> Unit = {},
) {
    // Uploads the lines as they are at call time. A shared task id that is not a number is sent as
    // 0.
    val c = session.value ?: return
    uploading.value = true; uploadMsg.value = null
    scope.launch {
        repo.uploadCount(c.sharedTaskId.toLongOrNull() ?: 0L, container.who(user), c.lines)
            .onSuccess {
                // Clearing the unsaved flag turns off the back-button prompt; then runs only on
                // success.
                hasUnsaved.value = false
                uploadMsg.value = true to tr("已上传 ${c.lines.size} 项到 AutoCount", "Uploaded ${c.lines.size} item(s) to AutoCount")
                then()
            }
            .onFailure { uploadMsg.value = false to (it.message ?: "") }
        uploading.value = false
    }
}

/** On leaving the screen, drops a take with nothing counted, so no empty take stays listed. */
private fun releaseStockTake(container: AppContainer, session: TakeSession?, repo: StockRepository) {
    if (session == null || session.lines.isNotEmpty()) return
    // The screen's own scope is gone once it is disposed, so the app scope does the delete.
    container.appScope.launch { repo.deleteTask(session.id); container.changed() }
}

/** The void action in the top bar, shown once the take is loaded. */
@Composable
private fun StockTakeTopBarActions(session: TakeSession?, onDiscard: () -> Unit) {
    if (session != null) TextButton(onClick = onDiscard) { Text(tr("作废", "Void"), color = Color.White) }
}

/** One counted line: name, code and shelf, and the counted quantity; a tap opens it for editing. */
@Composable
private fun StockTakeLineItem(line: TakeLine, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Color(0xFFE1E5EC)),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(line.description.ifBlank { line.itemCode }, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The shelf suffix is added only when the shelf is not blank, for example "A100  ·
                // Shelf B2".
                Text(line.itemCode + (if (line.shelf.isNotBlank()) "  ·  " + tr("货架 ", "Shelf ") + line.shelf else ""),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("${qty(line.qty)} ${line.uom}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}
