/*
 * Lists open orders of one kind from the repository under a debounced search, and turns a chosen
 * order into a saved receive or check session whose id goes to onOpen. A tap goes through tap:
 * outside multi mode, open either resumes a session whose joined doc numbers already contain the
 * order or fetches its lines and saves a new session. In multi mode, OrderPickToggle gathers picks
 * from one party, and openMany fetches them in turn and saves them as one session. Several state
 * holders are passed whole to helpers outside this function, so those helpers read and write the
 * same values. opening lets only one open run at a time, and bumping reload re-runs both the task
 * scan and the list fetch.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.SearchPickerDialog
import com.galvalia.stk.util.tr
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pick an open order (PO to receive, or a Sales Order to pre-delivery-check).
 * Search the list, then open the chosen order as a session (or resume the session
 * that already holds it). Several orders can be merged into one session.
 */
@Composable
fun OrderPickScreen(
    container: AppContainer,
    kind: OrderKind,
    user: String, // who the new session is logged against
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val repo = container.repository
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // null means nothing has loaded yet, which differs from an empty result: the empty-list
    // message below shows only for a non-null empty list.
    var list by remember { mutableStateOf<List<DocHead>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Kept as a holder, not only a delegate, because OrderPickToggle and OrderPickCardContent
    // receive the MutableState itself and must see and set the same value.
    val openingState = remember { mutableStateOf<String?>(null) }
    var opening by openingState // docNo being fetched
    val openErrState = remember { mutableStateOf<String?>(null) }
    var openErr by openErrState
    var pickSupplier by remember { mutableStateOf(false) }
    // A counter whose only job is to change: the refresh button increments it, which restarts both
    // LaunchedEffects keyed on it.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState

    // doc numbers already held by one of my open sessions (merged sessions list them joined by " + ")
    val busyHereState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var busyHere by busyHereState
    // Runs on first composition and again on each reload. Example: a session with poNo "PO1 + PO2"
    // contributes PO1 and PO2, and an empty doc number splits to "" and is dropped.
    LaunchedEffect(reload) {
        val tk = repo.tasks()
        val mine = if (kind == OrderKind.PO) tk.receives.map { it.poNo } else tk.checks.map { it.soNo }
        busyHere = mine.flatMap { it.split(" + ") }.filter { it.isNotBlank() }.toSet()
    }

    // merge several POs/SOs into one session; multi-select is off until toggled on
    val canMerge = if (kind == OrderKind.PO) container.prefs.mergePo else container.prefs.mergeSo
    // canMerge is read from prefs on each composition and only gates the merge button; multi mode
    // always starts off.
    val multiState = remember { mutableStateOf(false) }
    var multi by multiState
    val pickedState = remember { mutableStateOf<List<DocHead>>(emptyList()) }
    var picked by pickedState
    // keys of orders left out of the list
    val doneKeysState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var doneKeys by doneKeysState

    // supplier search for the receive-without-PO picker
    suspend fun searchSuppliers(q: String): Result<List<CodeName>> = runCatching {
        // Matches code or name case-insensitively, a blank query matches every supplier, and at
        // most 300 are returned; runCatching turns a failing master() into a failed Result for the
        // dialog.
        repo.master().suppliers.filter {
            q.isBlank() || it.code.contains(q, true) || it.name.contains(q, true)
        }.take(300)
    }

    fun open(h: DocHead) {
        // While a docNo is held, later taps are ignored; openMany checks the same flag, and the
        // bottom Open button is disabled by it.
        if (opening != null) return // one open at a time
        opening = h.docNo; openErr = null
        scope.launch {
            // resume the session that already holds this order instead of starting a new one
            val tk = repo.tasks()
            // Matching on split parts is exact, so "PO1" does not match a session holding "PO12 +
            // PO3".
            val existing = if (kind == OrderKind.PO)
                tk.receives.firstOrNull { h.docNo in it.poNo.split(" + ") }?.id
            else tk.checks.firstOrNull { h.docNo in it.soNo.split(" + ") }?.id
            if (existing != null) {
                // Cleared here because return@launch skips the reset at the end of the coroutine.
                opening = null
                onOpen(existing)
                return@launch
            }
            // On failure no session is saved and the error names the doc number, for example "PO7:
            // timeout".
            repo.orderLines(kind, h).onSuccess { lines ->
                val id = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                if (kind == OrderKind.PO) {
                    // start the session at the preferred location; fall back to the PO's own
                    val loc = container.prefs.location.ifBlank { h.location }
                    // A receive session takes the preferred location, or the PO's own when that is
                    // blank; a check session below always uses the SO's location.
                    repo.saveReceive(
                        ReceiveSession(
                            id, h.docNo, h.key, h.partyCode, h.partyName, "",
                            loc, lines, now, now, user,
                        )
                    )
                } else {
                    repo.saveCheck(
                        CheckSession(
                            id, h.docNo, h.key, h.partyCode, h.partyName,
                            h.location, lines, now, now, user,
                        )
                    )
                }
                // Called after the save and before navigation, so any listener sees the new
                // session before onOpen runs.
                container.changed()
                onOpen(id)
            }.onFailure { openErr = "${h.docNo}: ${it.message}" }
            // Reached after both outcomes; on success onOpen has already been called by this
            // point.
            opening = null
        }
    }

    // Open several orders as one session; their doc numbers are joined with " + " when saved.
    fun openMany(heads: List<DocHead>) {
        // An empty pick list, or an open already running, does nothing.
        if (opening != null || heads.isEmpty()) return
        // A single pick goes through open, so it still resumes an existing session; multi mode and
        // the picks are reset first.
        if (heads.size == 1) { multi = false; picked = emptyList(); open(heads[0]); return }
        // The first doc number only marks that an open is running; it is not the session's number.
        opening = heads.first().docNo; openErr = null
        scope.launch {
            val allLines = mutableListOf<OrderLine>()
            val done = mutableListOf<DocHead>()
            val failed = mutableListOf<String>()
            // Orders are fetched one after another, and a failure is recorded without stopping the
            // rest. An order that an open session already holds (busyHere) is left out with a note,
            // so it is never in two sessions.
            for (h in heads) {
                // Uses busyHere as the tasks effect last loaded it, so a session saved after that
                // scan is not seen here.
                if (h.docNo in busyHere) { failed += "${h.docNo}: " + tr("已在进行中的作业里", "already in an open session"); continue }
                // Each line is tagged with its source doc number so merged lines keep their
                // origin.
                repo.orderLines(kind, h).onSuccess { ls ->
                    allLines += ls.map { it.copy(src = h.docNo) }; done += h
                }.onFailure { failed += "${h.docNo}: ${it.message}" }
            }
            // When every order fails or is skipped, all notes are joined one per line and no
            // session is saved.
            if (done.isEmpty()) { openErr = failed.joinToString("\n"); opening = null; return@launch }
            // The first order that loaded supplies key, party and location. Example: picks PO1,
            // PO2, PO3 with PO2 failing give docNo "PO1 + PO3", anchor PO1, and a note for PO2.
            val anchor = done.first()
            val docNo = done.joinToString(" + ") { it.docNo }
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            if (kind == OrderKind.PO) {
                val loc = container.prefs.location.ifBlank { anchor.location }
                repo.saveReceive(
                    ReceiveSession(id, docNo, anchor.key, anchor.partyCode, anchor.partyName, "", loc, allLines, now, now, user)
                )
            } else {
                repo.saveCheck(
                    CheckSession(id, docNo, anchor.key, anchor.partyCode, anchor.partyName, anchor.location, allLines, now, now, user)
                )
            }
            container.changed()
            multi = false; picked = emptyList(); opening = null
            // carry a partial-failure note out so the operator knows some orders were skipped
            if (failed.isNotEmpty()) openErr = failed.joinToString("\n")
            onOpen(id)
        }
    }

    // single-tap handler: in multi mode toggles selection; otherwise opens the order
    fun tap(h: DocHead) {
        if (!multi) { open(h); return }
        // A fresh toggle is built and invoked on every tap; its Boolean argument is ignored.
        OrderPickToggle(h, kind, multiState, scope, openingState, openErrState, repo, onOpen, container, user, pickedState)(true)
    }

    // refetch whenever the (debounced) search text changes or a reload is asked for
    LaunchedEffect(query, reload) {
        // Each new query restarts this effect and cancels a pending delay or fetch, so only text
        // that stays unchanged for 300 ms is sent; an empty query, including one cleared with the
        // clear button, is fetched at once.
        if (query.isNotEmpty()) delay(300)
        loading = true; err = null
        repo.openOrders(kind, query)
            .onSuccess { list = it }
            .onFailure { err = it.message }
        // Reset after success and failure alike; the list keeps its previous value when a fetch
        // fails.
        loading = false
    }

    val title = if (kind == OrderKind.PO) tr("进货 \u00b7 选择采购订单", "Goods Receiving \u00b7 choose PO")
    else tr("出货检查 \u00b7 选择销售订单", "Pre-delivery Check \u00b7 choose SO")

    Scaffold(
        topBar = {
            BlueTopBar(title = title, onBack = onBack, actions = {
                TextButton(onClick = { reload++ }) {
                    Text(tr("ÊÝ∑\u00a6", "Ê§ú\u00a6"), color = com.galvalia.stk.ui.theme.StkWhite, fontWeight = FontWeight.Medium)
                }
            })
        },
        bottomBar = {
            if (multi) Surface(shadowElevation = 8.dp) {
                Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Leaving multi mode drops all picks.
                    TextButton(onClick = { multi = false; picked = emptyList() }) { Text(tr("ÂÆå\u00bb„Åí", "ÂÆå\u00bb„Åí")) }
                    Spacer(Modifier.weight(1f))
                    // With no picks the button stays enabled, but openMany returns at once.
                    Button(
                        enabled = opening == null,
                        onClick = { openMany(picked) },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    ) {
                        Text(if (picked.isEmpty()) tr("Èñã„Åè", "Èñã„Åè") else "${tr("Èñã„Åè", "Èñã„Åè")}\u00bb${picked.size}")
                    }
                }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    label = { Text(if (kind == OrderKind.PO) tr("Êêú\u00a6 PO No. / ‰æõÂ∫îÂïÜ / Ë¥ßÂè∑", "Êêú\u00a6 PO No. / ‰æõÂ∫îÂïÜ / Ë¥ßÂè∑") else tr("Êêú\u00a6 SO No. / ÂÆ¢Êà∑ / Ë¥ßÂè∑", "Êêú\u00a6 SO No. / ÂÆ¢Êà∑ / Ë¥ßÂè∑")) },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Outlined.Close, "clear") } },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // PO only: receive without choosing a PO — opens a supplier picker
            if (kind == OrderKind.PO && container.prefs.allowReceiveWithoutPo) {
                item {
                    TextButton(onClick = { pickSupplier = true }) { Text(tr("‰æõÂ∫îÂïÜÁÑ°„ÅÆÂèó\u00bb ‚Äî ‰æõÂ∫îÂïÜ„ÇíÈÅ∏Êäû", "‰æõÂ∫îÂïÜÁÑ°„ÅÆÂèó\u00bb ‚Äî ‰æõÂ∫îÂïÜ„ÇíÈÅ∏Êäû")) }
                }
            }
            // Entering multi mode starts from no picks and clears any earlier open error.
            if (canMerge && !multi) {
                item {
                    TextButton(onClick = { multi = true; picked = emptyList(); openErr = null }) {
                        Text(if (kind == OrderKind.PO) tr("ÂêàÂπ∂ÊäïÈÄÅ \u00b7 Âêå‰æõÂ∫îÂïÜ„ÅÆË§áÊï∞PO", "ÂêàÂπ∂ÊäïÈÄÅ \u00b7 Âêå‰æõÂ∫îÂïÜ„ÅÆË§áÊï∞PO") else tr("ÂêàÂπ∂ÊäïÈÄÅ \u00b7 Âêå‰∏ÄÂÆ¢Êà∑„ÅÆË§áÊï∞SO", "ÂêàÂπ∂ÊäïÈÄÅ \u00b7 Âêå‰∏ÄÂÆ¢Êà∑„ÅÆË§áÊï∞SO"))
                    }
                }
            }
            if (loading) item { Box(Modifier.fillMaxWidth().padding(vertical = 30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            openErr?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            err?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            // Shown only when a load finished without error and returned nothing.
            if (list != null && err == null && !loading && list!!.isEmpty()) {
                item { Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    Text(if (kind == OrderKind.PO) tr("ËØ•‰æõÂ∫îÂïÜÊöÇÊóÝÊú™ÊâÄPO", "ËØ•‰æõÂ∫îÂïÜÊöÇÊóÝÊú™ÊâÄPO") else tr("ÊöÇÊóÝÊú™ÊãÖSO", "ÊöÇÊóÝÊú™ÊãÖSO")) } }
            }
            // Orders whose keys are in doneKeys are hidden without refetching the list.
            val filtered = (list ?: emptyList()).filter { it.key !in doneKeys }
            // Keyed by order key so rows keep their identity while the list is filtered or
            // reloaded.
            items(filtered, key = { it.key }) { h ->
                // A tap opens the order, or toggles it in multi mode.
                Card(onClick = { tap(h) }, modifier = Modifier.fillMaxWidth()) {
                    // The selected flag compares keys, not objects, so a reloaded DocHead still
                    // shows as picked; the returned content is applied to the card's content
                    // scope.
                    OrderPickCardContent(
                        h, picked.any { it.key == h.key }, scope, repo, kind, onOpen, container, user, reloadState,
                        doneKeysState, busyHereState, openingState, multiState, openErrState, pickedState,
                    )(this)
                }
            }
            item {
                Text(
                    if (kind == OrderKind.PO) tr("Ë¥ßÂè∑\u00a6ÅÊ,Ê≠£Á°ÆÊâÄÊãÖPOÈô§Â§ñÂèØÁî¢Ëæâ\u00bfÞ ’ËøõË¥ß", "Ë¥ßÂè∑\u00a6ÅÊ,Ê≠£Á°ÆÊâÄÊãÖPOÈô§Â§ñÂèØÁî¢Ëæâ\u00bfÞ ’ËøõË¥ß")
                    else tr("ÂêâÂéÇÊúÝÊ£ÄÊü•ÊóÝËá™ÂàÜSOÔºàÂêåSOÊúâË¥ßÂè∑Êú¨Êù°Êú™ÊãÖÊüí\u00bf", "ÂêâÂéÇÊúÝÊ£ÄÊü•ÊóÝËá™ÂàÜSOÔºàÂêåSOÊúâË¥ßÂè∑Êú¨Êù°Êú™ÊãÖÊüí\u00bf"),
                    color = com.galvalia.stk.ui.theme.Ink46, fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
        }
    }

    if (pickSupplier) {
        // Picking a supplier closes the dialog first and then creates the session in the screen's
        // scope.
        SearchPickerDialog(
            title = tr("选择供应商", "Choose the supplier"),
            hint = tr("代码 / 名称", "Code / name"),
            search = ::searchSuppliers,
            label = { it.code },
            onDismiss = { pickSupplier = false },
            onPick = { supplier ->
                pickSupplier = false
                scope.launch { createReceiveSession(repo, supplier, container, user, onOpen) }
            },
        ) { c ->
            Text("${c.code}  ${c.name}")
        }
    }
}

/**
 * A tap on an order in multi mode: picks or unpicks [head]. The holders are read when it runs, so
 * one built earlier still sees the current picks.
 */
internal fun OrderPickToggle(
    head: DocHead, kind: OrderKind, multi: MutableState<Boolean>, scope: CoroutineScope,
    opening: MutableState<String?>, openErrState: MutableState<String?>, repo: StockRepository,
    onOpen: (String) -> Unit, container: AppContainer, user: String, pickedState: MutableState<List<DocHead>>,
): (Boolean) -> Unit = { _ ->
    var picked by pickedState
    var openErr by openErrState
    if (picked.any { it.key == head.key }) picked = picked.filter { it.key != head.key }
    else if (picked.isNotEmpty() && !picked.first().partyCode.equals(head.partyCode, true)) {
        // A tapped pick is removed by key. A new pick whose partyCode differs, ignoring case, from
        // the first pick's is refused, and the picks are left unchanged. Example: after picking
        // party S01, an order for s01 joins but one for S02 sets this error, which names the first
        // pick's party. Otherwise the order is appended and the error is cleared.
        openErr = if (kind == OrderKind.PO) {
            tr("只能合并同一供应商的 PO\uff08${picked.first().partyName}\uff09",
                "Only POs of the same supplier can go together (${picked.first().partyName})")
        } else {
            tr("只能合并同一客户的 SO\uff08${picked.first().partyName}\uff09",
                "Only SOs of the same customer can go together (${picked.first().partyName})")
        }
    } else { picked = picked + head; openErr = null }
}
