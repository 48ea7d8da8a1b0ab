package com.galvalia.stk.ui.stock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.PickList
import com.galvalia.stk.data.model.PickOrder
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.CenterMessage
import com.galvalia.stk.util.tr
import kotlinx.coroutines.launch

/**
 * Picks one pick list: the open orders' lines gathered per item and sorted by shelf, filled by
 * scanning (or by typing a row's quantity); orders picked in full (or in part when partial delivery
 * is allowed) are confirmed and posted as Delivery Orders.
 */
@Composable
fun PickScreen(
    container: AppContainer,
    id: String,
    user: String,
    onBack: () -> Unit,
) {
    val repo = container.repository
    val scope = rememberCoroutineScope()
    val pickListState = remember { mutableStateOf<PickList?>(null) }
    var pickList by pickListState
    var loaded by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<Map<String, StockItem>>(emptyMap()) }
    var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var last by remember { mutableStateOf("") } // item code of the row changed last
    var editing by remember { mutableStateOf<PickRow?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<String>>(emptyList()) }

    LaunchedEffect(id) {
        items = repo.master().items.associateBy { it.code.uppercase() }
        pickList = repo.tasks().picks.firstOrNull { it.id == id }
        loaded = true
    }

    val openOrders = pickList?.orders?.filter { it.doNo.isBlank() } ?: emptyList()
    val rows = pickRows(openOrders, items)
    val over = rows.any { it.got > it.need + 1e-9 }
    // An order is ready when its item lines all match, or with partial delivery once any is picked.
    val ready = openOrders.filter { o ->
        val ls = o.lines.filter { it.isItem }
        ls.none { it.status == LineStatus.OVER } &&
            (ls.all { it.status == LineStatus.OK } || (container.prefs.allowPartialDelivery && ls.any { it.done > 1e-9 }))
    }

    // Puts the changed orders into the list on screen and saves it on the phone.
    fun update(orders: List<PickOrder>) {
        val cur = pickList ?: return
        val u = cur.copy(orders = cur.orders.map { o -> orders.firstOrNull { it.soNo == o.soNo } ?: o })
        pickList = u
        scope.launch { repo.savePick(u) }
    }

    // One scan counts one of the scanned unit, on the first open order still short of the item.
    fun onHit(hit: ScanHit) {
        val open = pickList?.orders?.filter { it.doNo.isBlank() } ?: return
        val (list, idx, m) = applyScan(open.flatMap { it.lines }, hit, 1.0, false)
        msg = m
        if (idx < 0) return
        var at = 0
        update(open.map { o -> o.copy(lines = list.subList(at, at + o.lines.size).toList()).also { at += o.lines.size } })
        last = hit.item.code.uppercase()
    }

    // Spreads [total] base units of [code] over the open orders' lines in order; what is left once
    // every line is full goes to the last one.
    fun setGot(code: String, total: Double) {
        val open = pickList?.orders?.filter { it.doNo.isBlank() } ?: return
        val n = open.sumOf { o -> o.lines.count { it.itemCode.equals(code, true) } }
        var k = 0
        var left = total
        update(open.map { o ->
            o.copy(lines = o.lines.map { l ->
                if (!l.itemCode.equals(code, true)) return@map l
                k++
                val base = if (k == n) left else minOf(left, l.remaining * l.rate)
                left -= base
                l.copy(done = base / l.rate.coerceAtLeast(1e-9))
            })
        })
        last = code.uppercase()
    }

    Scaffold(
        topBar = { BlueTopBar(pickList?.name?.ifBlank { null } ?: tr("拣货", "Picking"), onBack) },
        bottomBar = {
            if (openOrders.isNotEmpty()) Surface(shadowElevation = 8.dp) {
                PickScreenInnerContent(rows, ready, over, openOrders, "", confirm, busy)
            }
        },
    ) { pad ->
        when {
            !loaded -> CenterMessage(tr("载入中…", "Loading…"), Modifier.padding(pad))
            pickList == null -> CenterMessage(tr("找不到这张拣货单", "This pick list was not found"), Modifier.padding(pad))
            openOrders.isEmpty() ->
                CenterMessage(tr("这张拣货单的订单都已出货", "Every order of this pick list has been delivered"), Modifier.padding(pad))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { FindScanBar(container, msg, { msg = it }, ::onHit) }
                items(rows, key = { it.code }) { r ->
                    Card(
                        onClick = { editing = r },
                        modifier = Modifier.fillMaxWidth(),
                        border = if (r.code.equals(last, true)) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                    ) {
                        PickRowContent(r, OrderLine(remaining = r.need, done = r.got).status)
                    }
                }
            }
        }
    }

    editing?.let { r ->
        QtyDialog(
            title = r.description,
            sub = r.code + "  ·  " + tr("需要 ", "Needed ") + qty(r.need) + " " + r.baseUom,
            unit = r.baseUom,
            initial = r.got,
            onDismiss = { editing = null },
            onOk = { q -> setGot(r.code, q); editing = null },
        )
    }

    if (confirm.value) {
        ConfirmSend(
            title = tr("生成 Delivery Order", "Make Delivery Orders"),
            text = tr("为 ${ready.size} 张订单生成 Delivery Order：", "Make Delivery Orders for ${ready.size} order(s): ") +
                ready.joinToString(", ") { it.soNo },
            busy = busy.value,
            onDismiss = { confirm.value = false },
            onOk = {
                val cur = pickList
                if (cur != null) {
                    busy.value = true
                    scope.launch { postPickedOrders(cur, container, ready, repo, user, pickListState, confirm, busy, results) }
                }
            },
        )
    }

    if (results.value.isNotEmpty()) {
        // Once every order is delivered the list is done, and OK leaves it.
        val leave = pickList?.status == "done"
        AlertDialog(
            onDismissRequest = { results.value = emptyList() },
            confirmButton = {
                TextButton(onClick = { results.value = emptyList(); if (leave) onBack() }) { Text(tr("确定", "OK")) }
            },
            title = { Text(tr("出货结果", "Delivery results")) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { results.value.forEach { Text(it) } } },
        )
    }
}

/** The orders' item lines gathered per item in base units, blank shelves last, then by shelf and code. */
private fun pickRows(orders: List<PickOrder>, items: Map<String, StockItem>): List<PickRow> =
    orders.flatMap { o -> o.lines.filter { it.isItem }.map { o to it } }
        .groupBy { it.second.itemCode.uppercase() }
        .map { (code, ls) ->
            val first = ls.first().second
            val item = items[code]
            PickRow(
                code = first.itemCode,
                description = item?.description ?: first.description,
                shelf = item?.shelf ?: "",
                baseUom = item?.baseUom ?: first.uom,
                need = ls.sumOf { (_, l) -> l.remaining * l.rate },
                got = ls.sumOf { (_, l) -> l.done * l.rate },
                per = ls.map { (o, l) -> "${o.soNo} ${qty(l.remaining)} ${l.uom}" },
            )
        }.sortedWith(compareBy({ it.shelf.isBlank() }, { it.shelf }, { it.code }))
