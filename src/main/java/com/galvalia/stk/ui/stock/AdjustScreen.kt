package com.galvalia.stk.ui.stock

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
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
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.util.tr
import kotlinx.coroutines.launch

/**
 * Pending stock adjustments. Two levels:
 *  1. the list of pending counts;
 *  2. tap one → the items that differ → "Make Stock Adjustment" → confirm →
 *     AutoCount sets each item to the counted quantity.
 */
@Composable
fun AdjustScreen(
    container: AppContainer,
    user: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repo = container.repository

    // A failed fetch sets an empty list, so the loading hint clears. The err check below keeps the
    // "nothing pending" hint hidden in that case.
    var list by remember { mutableStateOf<List<PendingAdj>?>(null) } // null = loading
    var err by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }   // bump to force a re-fetch
    var open by remember { mutableStateOf<PendingAdj?>(null) }
    var picked by remember { mutableStateOf(setOf<String>()) }
    var busy by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var posted by remember { mutableStateOf<String?>(null) }

    // Pull the pending list on entry and whenever `reload` is bumped.
    LaunchedEffect(reload) {
        err = null
        repo.pendingAdjustments().onSuccess { list = it }
            .onFailure { err = it.message; list = emptyList() }
        // Runs after every fetch, whether it succeeded or failed.
        container.refreshPending(true)
    }

    // On a detail screen, Back returns to the list rather than leaving the screen.
    BackHandler(enabled = open != null) { open = null }

    Scaffold(topBar = {
        BlueTopBar(
            title = if (open == null) tr("盘点待调整", "Pending adjustment") else open!!.docNo,
            onBack = { if (open != null) open = null else onBack() },
            actions = {
                TopBarActions(open = open, reload = reload)
            },
        )
    }, bottomBar = {
        AdjustBottomBar(
            open = open,
            scope = scope,
            repo = repo,
            picked = picked,
            busy = busy,
            openItem = { open = it },
            reload = reload,
            err = err,
            askConfirm = { confirm = true },
        )
    }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (list == null) {
                item { PendingLoadingHint() }
            }
            // Local copies allow smart casts, since delegated state vars cannot be smart-cast.
            val errMsg = err; if (errMsg != null) {
                item { ErrorText(errMsg) }
            }

            val cur = open
            if (cur == null) {
                // ---- Level 1: pending count list ----
                if (list != null && list!!.isEmpty() && err == null) {
                    item { PendingEmptyHint() }
                }
                items(list ?: emptyList(), key = { it.key }) { adj ->
                    PendingItem(adj) { open = adj; picked = adj.diffs.map { d -> d.itemCode }.toSet() }
                }
                item { PendingFooterHint() }
            } else {
                // ---- Level 2: diff list for the open count ----
                item { PendingHeader(cur) }
                // Item codes must be unique within one count, because LazyColumn throws on
                // duplicate keys.
                items(cur.diffs, key = { it.itemCode }) { d ->
                    TakeDiffRow(d, d.itemCode in picked)
                }
            }
        }
    }

    // The dialog appears only while a count is open; cur pins that count for the send.
    if (confirm && open != null) {
        val cur = open!!
        ConfirmSend(
            title = tr("生成 Stock Adjustment", "Make Stock Adjustment"),
            message = tr(
                "在 AutoCount 建立 Stock Adjustment（参考 ${cur.docNo}，${picked.size} 项），库存会马上改成点算的数量。",
                "Create a Stock Adjustment in AutoCount (ref ${cur.docNo}, ${picked.size} items). The balances change to the counted quantities at once.",
            ),
            busy = busy,
            onDismiss = { confirm = false },
            onConfirm = {
                busy = true
                scope.launch {
                    // One snapshot of the picked diffs feeds both the draft and the recorded
                    // lines, so what is recorded matches what was sent.
                    val snapshot = cur.diffs.filter { it.itemCode in picked }
                    // The count is sent as a SaleDraft. Each line carries d.diff as its quantity
                    // and its sell value, the total is 0.0, the customer is empty and ref ties it
                    // to the count's document number.
                    val draft = SaleDraft(
                        lines = snapshot.map { d ->
                            beautCartLine(
                                Product(id = d.itemCode, code = d.itemCode, name = d.desc, uom = d.uom, sell = d.diff, category = ""),
                                d.diff, ""
                            )
                        },
                        total = 0.0,
                        customer = "",
                        ref = cur.docNo,
                    )
                    repo.sendStockAdjust(user, draft).onSuccess { res ->
                        val lines = snapshot.map { d ->
                            PostedLine(
                                code = d.itemCode,
                                desc = d.desc,
                                uom = d.uom,
                                counted = java.math.BigDecimal(d.diff),
                            )
                        }
                        container.recordSent(res, "ADJ", cur.docNo, lines)
                        // On success, close the dialog, clear the selection and return to the
                        // list. The reload bump re-fetches the list so the adjusted count leaves
                        // it.
                        confirm = false; picked = emptySet(); open = null
                        val no = res.docNo; posted = no
                        reload++
                    }.onFailure { err = it.message; confirm = false }
                    // Runs after either outcome, so the confirm button is released on failure too.
                    busy = false
                }
            },
        )
    }

    posted?.let { no ->
        PostedDialog(tr("库存已调整", "Stock adjusted"), no) { posted = null }
    }
}
