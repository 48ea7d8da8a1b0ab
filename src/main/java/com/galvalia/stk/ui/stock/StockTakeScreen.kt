package com.galvalia.stk.ui.stock

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.CenterMessage
import com.galvalia.stk.util.tr
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun StockTakeScreen(container: AppContainer, taskId: String, user: String, onBack: () -> Unit, onAdjust: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = container.repository

    var session by remember { mutableStateOf<TakeSession?>(null) }
    var locations by remember { mutableStateOf<List<CodeName>>(emptyList()) }
    var showPickLocation by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var editing by remember { mutableStateOf<TakeLine?>(null) }
    var asking by remember { mutableStateOf<ScanHit?>(null) }
    var confirming by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    var posted by remember { mutableStateOf<Pair<String, List<TakeDiff>>?>(null) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }
    var uploadMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var hasUnsaved by remember { mutableStateOf(false) }
    var confirmLeaveUpload by remember { mutableStateOf(false) }

    // Runs once per taskId. A failed location load leaves an empty list rather than failing the
    // screen. A new session is stored right away only when its location is settled. Otherwise it
    // stays in memory until a location is picked through save().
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
                    // With no default and at most one location, the first location's code is used,
                    // or blank when there are none.
                    session = session!!.copy(location = locations.firstOrNull()?.code.orEmpty())
                }
                repo.saveTake(session!!); container.changed()
            }
        }
    }
    // The session is read when the screen is disposed, so release gets the latest value, not the
    // one from first composition.
    DisposableEffect(Unit) {
        onDispose { releaseStockTake(container, session, repo) }
    }

    // State changes right away, and storing runs in the background. hasUnsaved is cleared only by
    // a successful upload, not by this local save.
    fun save(n: TakeSession) {
        session = n; hasUnsaved = true
        scope.launch {
            repo.saveTake(n)
            container.changed()
        }
    }

    // 同一商品（不分大小写）的数量累加到已有行并移到最前，否则新建一行
    fun addCount(h: ScanHit, count: Double) {
        val cur = session ?: return
        // Converts to base units: scanning 2 of a unit with rate 12 adds 24.
        val base = count * h.rate
        // Matching ignores case and batch, so any batch line of the same item is the one
        // increased.
        val i = cur.lines.indexOfFirst { it.itemCode.equals(h.item.code, true) }
        val line = if (i >= 0)
            cur.lines[i].copy(qty = cur.lines[i].qty + base, updatedAt = System.currentTimeMillis())
        else TakeLine(h.item.code, h.item.description, h.item.baseUom, base, shelf = h.item.shelf, updatedAt = System.currentTimeMillis())
        // When i is -1 the filter keeps every line, so a new line is simply put in front.
        save(cur.copy(lines = listOf(line) + cur.lines.filterIndexed { idx, _ -> idx != i }))
        msg = true to "${h.item.description}  +${qty(base)} ${h.item.baseUom}  =  ${qty(line.qty)}"
    }

    fun onHit(h: ScanHit) {
        // The sound plays before the stock-control check, so non-stock scans still beep.
        Feedback.play(ctx, container.prefs.scanSound, true)
        if (!h.item.stockControl) {
            msg = false to tr("${h.item.code} 是非库存商品，不用盘点", "${h.item.code} is a non-stock item and is not counted")
            return
        }
        if (container.prefs.scanAddsOne) addCount(h, 1.0)
        else asking = h
    }

    fun upload(then: () -> Unit = {}) {
        val c = session ?: return
        uploading = true; uploadMsg = null
        scope.launch {
            // A missing or non-numeric sharedTaskId is sent as 0. The lines are those captured
            // when upload was called.
            repo.uploadCount(c.sharedTaskId?.toLongOrNull() ?: 0L, container.who(user), c.lines)
                .onSuccess {
                    hasUnsaved = false
                    uploadMsg = true to tr("已上传 ${c.lines.size} 项到 AutoCount", "Uploaded ${c.lines.size} item(s) to AutoCount")
                    // The follow-up runs only on success, so a failed upload keeps the user on the
                    // screen with the error shown.
                    then()
                }
                .onFailure { uploadMsg = false to (it.message ?: "") }
            // Cleared after both success and failure.
            uploading = false
        }
    }

    // Snapshot for this composition. Dialog callbacks below copy from it rather than from the
    // latest state.
    val s = session
    // 来自共享盘点任务的会话
    val fromTask = s?.sharedTaskId?.isNotBlank() == true
    // 共享任务有未上传的点算时，离开前先问要不要上传
    fun tryLeave() {
        if (fromTask && hasUnsaved) {
            // True when there is no session or no lines, so there is nothing to upload.
            if (session?.lines?.isEmpty() != false) onBack()
            else confirmLeaveUpload = true
        } else onBack()
    }
    // System back is intercepted only while shared-task counts are unsaved. Unlike tryLeave, it
    // asks even when the list is empty.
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
                StockTakeBottomBar(
                    fromTask = fromTask, session = s, uploading = uploading, uploadMsg = uploadMsg,
                    hasUnsaved = hasUnsaved, onUpload = { upload() },
                    onSend = { sendError = null; confirming = true },
                )
            }
        },
    ) { pad ->
        if (s == null) {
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
                StockTakeHeader(
                    fromTask = fromTask, session = s, locations = locations,
                    onPickLocation = { showPickLocation = true },
                    onSave = ::save,
                )
            }
            item {
                StockTakeScanField(container = container, msg = msg, onHit = ::onHit)
            }
            if (s.lines.isEmpty()) {
                item {
                    Text(tr("还没有点算，请扫描条码。", "Nothing counted yet. Scan a barcode."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // LazyColumn keys must be unique, so the list must never hold two lines with the same
            // code and batch.
            items(s.lines, key = { "${it.itemCode}|${it.batch}" }) { l ->
                StockTakeLineItem(l) { editing = l }
            }
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    if (showPickLocation && s != null) {
        // A new session without a location was never stored. Cancelling with nothing counted
        // leaves the screen instead of keeping a location-less take.
        fun closeLocation() { if (s.location.isBlank() && s.lines.isEmpty()) onBack() else showPickLocation = false }
        AlertDialog(
            onDismissRequest = ::closeLocation,
            confirmButton = {},
            dismissButton = { TextButton(onClick = ::closeLocation) { Text(tr("取消", "Cancel")) } },
            title = { Text(tr("选择仓位", "Choose location")) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    locations.forEach { l ->
                        Row(
                            Modifier.fillMaxWidth().clickable { save(s.copy(location = l.code)); showPickLocation = false },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = s.location.equals(l.code, true),
                                onClick = { save(s.copy(location = l.code)); showPickLocation = false })
                            Text("${l.code} · ${l.name}")
                        }
                    }
                }
            },
        )
    }

    asking?.let { h ->
        QtyDialog(h.item.description, h.item.code, h.uom, 1.0, { asking = null },
            onConfirm = { q -> asking = null; if (q > 0) addCount(h, q) })
    }
    editing?.let { line ->
        QtyDialog(line.description, line.itemCode + tr("  ·  点算数量", "  ·  counted"), line.uom, line.qty,
            { editing = null },
            onRemove = {
                editing = null
                if (s != null) {
                    // Removal and editing match the exact code and batch, unlike the
                    // case-insensitive merge in addCount.
                    save(s.copy(lines = s.lines.filterNot { it.itemCode == line.itemCode && it.batch == line.batch }))
                }
            },
            onConfirm = { q ->
                editing = null
                if (s != null) {
                    save(s.copy(lines = s.lines.map {
                        // The edited quantity replaces the count. It is not converted by any rate.
                        if (it.itemCode == line.itemCode && it.batch == line.batch) it.copy(qty = q) else it
                    }))
                }
            })
    }
    if (confirming && s != null) {
        ConfirmSend(
            tr("发送盘点", "Send stock take"),
            (sendError?.let { "⚠ $it\n\n" } ?: "") +
                tr("在 AutoCount 建立 Stock Take（仓位 ${s.location.ifBlank { "默认" }}，${s.lines.size} 项）。盘点单不会马上改变库存，AutoCount 会算出账面数和差异。",
                    "Create a Stock Take in AutoCount (location ${s.location.ifBlank { "default" }}, ${s.lines.size} item(s)). A stock take does not change the balance by itself; AutoCount works out the book quantity and the difference."),
            sending, { confirming = false }) {
            sending = true
            scope.launch {
                // Returns null on failure. The dialog then stays open and shows repo.lastError
                // above the normal text.
                val autoCountGuid = repo.sendStockTake(s, user)
                sending = false
                if (autoCountGuid != null) {
                    confirming = false
                    // The diffs are read only after a successful send.
                    posted = autoCountGuid to repo.lastTakeDiffs
                    container.changed()
                } else sendError = tr("发送失败，请重试：${repo.lastError}", "Send failed, try again: ${repo.lastError}")
            }
        }
    }
    posted?.let { (no, diffs) ->
        PostedDialog(
            tr("盘点已发送", "Stock take sent"), no,
            {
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
                                // A positive difference gets an explicit plus sign. Negatives are
                                // shown red, and everything else amber.
                                Text("${if (d.diff > 0) "+" else ""}${qty(d.diff)} ${d.uom}",
                                    color = if (d.diff < 0) overRed else shortAmber,
                                    fontWeight = FontWeight.Bold)
                            }
                            HorizontalDivider()
                        }
                    }
                    // Only admins get a direct link to adjustment. Others are told it waits for
                    // review.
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
    if (confirmLeaveUpload) AlertDialog(
        onDismissRequest = { confirmLeaveUpload = false },
        title = { Text(tr("有未上传的点算", "Counts not uploaded")) },
        text = { Text(tr("要上传吗？", "Upload?")) },
        confirmButton = { TextButton(onClick = {
            confirmLeaveUpload = false
            upload { onBack() }
        }) { Text(tr("上传", "Upload")) } },
        dismissButton = { TextButton(onClick = { confirmLeaveUpload = false; onBack() }) {
            Text(tr("离开", "Leave"))
        } },
    )
    if (confirmDiscard && s != null) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        title = { Text(tr("作废盘点", "Void stock take")) },
        text = { Text(tr("删除后不能恢复，确定作废？", "Void this stock take? This cannot be undone.")) },
        confirmButton = { TextButton(onClick = { confirmDiscard = false
            scope.launch {
                // Runs in order: discard first, then notify, then leave, so the previous screen
                // sees the take already gone.
                repo.discardTake(s); container.changed(); onBack()
            }
        }) { Text(tr("确定", "Confirm")) } },
        dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text(tr("取消", "Cancel")) } },
    )
}
