package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.CenterMessage
import com.galvalia.stk.util.tr
import kotlinx.coroutines.launch

/**
 * Receiving against a PO (or without one) and the pre-delivery check against an SO: scan the goods
 * against the order lines, correct quantities, then post a GRN (a draft GRN for review when GRN
 * approval is on and the user is not an admin) or a Delivery Order.
 */
@Composable
fun OrderTaskScreen(
    container: AppContainer,
    kind: OrderKind,
    id: String,
    user: String,
    onBack: () -> Unit,
) {
    val repo = container.repository
    val scope = rememberCoroutineScope()
    val receiving = kind == OrderKind.PO
    val rsState = remember { mutableStateOf<ReceiveSession?>(null) }
    var rs by rsState
    val csState = remember { mutableStateOf<CheckSession?>(null) }
    var cs by csState
    var loaded by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var last by remember { mutableStateOf(-1) } // row changed last, shown highlighted
    var editing by remember { mutableStateOf(-1) } // row in the quantity dialog
    val confirm = remember { mutableStateOf(false) }
    val sendErr = remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var posted by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(id) {
        val t = repo.tasks()
        if (receiving) rs = t.receives.firstOrNull { it.id == id } else cs = t.checks.firstOrNull { it.id == id }
        loaded = true
    }
    // Leaving drops a session nothing was done in.
    DisposableEffect(id) { OrderTaskDisposeEffect(container, rsState, csState, repo, id) }

    val admin = container.isAdmin(user)
    val draft = receiving && container.prefs.grnApproval && !admin
    val withoutPo = receiving && rs?.poNo?.isBlank() == true
    val lines = rs?.lines ?: cs?.lines ?: emptyList()

    // Puts the new lines into the session on screen and saves it on the phone.
    fun update(newLines: List<OrderLine>) {
        rs?.let { s -> val u = s.copy(lines = newLines); rs = u; scope.launch { repo.saveReceive(u) } }
        cs?.let { s -> val u = s.copy(lines = newLines); cs = u; scope.launch { repo.saveCheck(u) } }
    }

    // One scan counts one of the scanned unit; only receiving without a PO adds lines.
    fun onHit(hit: ScanHit) {
        val cur = rs?.lines ?: cs?.lines ?: return
        val (list, idx, m) = applyScan(cur, hit, 1.0, withoutPo)
        if (idx >= 0) update(list)
        last = idx; msg = m
    }

    fun send() {
        val r = rs
        val c = cs
        sending = true
        scope.launch {
            val res = when {
                c != null -> repo.submitDelivery(c, user, container.prefs.allowPartialDelivery)
                draft -> repo.submitDraftReceive(r!!, user, container.prefs.allowPartialReceive)
                else -> repo.submitReceive(r!!, user, container.prefs.allowPartialReceive)
            }
            sending = false; confirm.value = false
            res.onSuccess { posted = it.docNo; container.changed() }.onFailure { sendErr.value = it.message }
        }
    }

    val itemLines = lines.filter { it.isItem && !it.extra }
    val okCount = itemLines.count { it.status == LineStatus.OK }
    val allOk = itemLines.isNotEmpty() && okCount == itemLines.size
    val anyOver = lines.any { !it.extra && it.done > it.remaining + 1e-9 }
    val partial = if (receiving) withoutPo || container.prefs.allowPartialReceive else container.prefs.allowPartialDelivery
    val doneCount = lines.count { it.isItem && it.done > 1e-9 }
    val canSend = !sending && !anyOver && doneCount > 0 && (allOk || partial)

    Scaffold(
        topBar = { BlueTopBar(if (receiving) tr("进货", "Goods Receiving") else tr("出货检查", "Pre-delivery Check"), onBack) },
        bottomBar = {
            if (rs != null || cs != null) Surface(shadowElevation = 8.dp) {
                OrderTaskScreenBody(
                    withoutPo, itemLines, okCount, allOk, receiving, container, admin,
                    confirm, sendErr, canSend, lines, anyOver,
                )
            }
        },
    ) { pad ->
        when {
            !loaded -> CenterMessage(tr("载入中…", "Loading…"), Modifier.padding(pad))
            rs == null && cs == null ->
                CenterMessage(tr("找不到这个作业（可能已完成）", "This task was not found (it may be finished)"), Modifier.padding(pad))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                sendErr.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
                item { with(OrderTaskItemContent(rsState, scope, repo, csState)) { Content() } }
                item { FindScanBar(container, msg, { msg = it }, ::onHit) }
                itemsIndexed(lines) { i, l -> OrderLineRow(l, i == last) { if (l.isItem) editing = i } }
            }
        }
    }

    lines.getOrNull(editing)?.let { l ->
        QtyDialog(
            title = l.description.ifBlank { l.itemCode },
            sub = if (l.extra) l.itemCode else l.itemCode + "  ·  " + tr("订单 ", "Ordered ") + qty(l.remaining) + " " + l.uom,
            unit = l.uom,
            initial = l.done,
            onDismiss = { editing = -1 },
            // Only lines that are not on the order can be removed.
            onDelete = if (l.extra) ({ update(lines.filterIndexed { j, _ -> j != editing }); editing = -1; last = -1 }) else null,
            onOk = { q -> update(lines.mapIndexed { j, x -> if (j == editing) x.copy(done = q) else x }); last = editing; editing = -1 },
        )
    }

    if (confirm.value) {
        ConfirmSend(
            title = if (!receiving) tr("生成 Delivery Order", "Make the Delivery Order")
            else if (draft) tr("提交审查", "Send for review") else tr("生成 GRN", "Make the GRN"),
            text = if (!receiving) tr("把已检查的 $doneCount 项生成 Delivery Order？", "Make a Delivery Order of the $doneCount line(s) checked?")
            else if (draft) tr("把已收的 $doneCount 项交给管理员审查？", "Send the $doneCount line(s) received to an admin for review?")
            else tr("把已收的 $doneCount 项生成 GRN？", "Make a GRN of the $doneCount line(s) received?"),
            busy = sending,
            onDismiss = { confirm.value = false },
            onOk = { send() },
        )
    }

    posted?.let { no ->
        PostedDialog(
            title = if (!receiving) tr("Delivery Order 已生成", "Delivery Order made")
            else if (draft) tr("已提交审查", "Sent for review") else tr("GRN 已生成", "GRN made"),
            docNo = no,
            onDone = { posted = null; onBack() },
        )
    }
}

/** [ScanBar] whose codes are looked up with findScan; an item picked from the list counts in its base unit. */
@Composable
internal fun FindScanBar(
    container: AppContainer,
    message: Pair<Boolean, String>?,
    onMessage: (Pair<Boolean, String>) -> Unit,
    onHit: (ScanHit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    ScanBar(
        container,
        onCode = { code ->
            scope.launch {
                container.repository.findScan(code).onSuccess(onHit).onFailure { onMessage(false to (it.message ?: code)) }
            }
        },
        onItem = { onHit(ScanHit(it, it.baseUom, 1.0)) },
        message = message,
    )
}
