/*
 * Shows pending stock adjustments as two levels within one composable: a list of counts fetched
 * from the repository and, once one is opened, that count's differing items with tick boxes. All
 * state lives in AdjustScreen and is handed to the bottom bar and rows as values and callbacks,
 * while the `reload` counter drives re-fetching through LaunchedEffect. Making an adjustment goes
 * through a confirmation dialog, then calls repo.adjust with a snapshot of the ticked diffs. On
 * success it clears the selection, closes the count and shows the posted document number. "No
 * adjustment" calls ignoreAdjustment and returns to the list.
 */
package com.galvalia.stk.ui.stock

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.util.tr
import kotlinx.coroutines.CoroutineScope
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
    // Coroutines started from click handlers run in this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val repo = container.repository

    // Null means loading and is distinct from an empty result; a failed fetch sets an empty list
    // so the loading hint goes away and only the error shows.
    var list by remember { mutableStateOf<List<PendingAdj>?>(null) } // null = loading
    var err by remember { mutableStateOf<String?>(null) }
    // LaunchedEffect is keyed on this counter, so any increment (0 → 1, say) cancels a running
    // fetch and starts a new one.
    var reload by remember { mutableStateOf(0) }   // bump to force a re-fetch
    // The State object is kept next to the delegate so the helper handlers can be given it and
    // write the open count themselves.
    val openState = remember { mutableStateOf<PendingAdj?>(null) }; var open by openState
    // Holds the item codes ticked in the open count; it is kept as a State object for the same
    // reason as openState.
    val pickedState = remember { mutableStateOf(setOf<String>()) }; var picked by pickedState
    // Stays true while repo.adjust runs and disables both bottom-bar buttons.
    var busy by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Holds the document number returned by a successful adjustment; while it is non-null the
    // posted dialog stays on screen.
    var posted by remember { mutableStateOf<String?>(null) }

    // Pull the pending list on entry and whenever `reload` is bumped.
    LaunchedEffect(reload) {
        // Clears any earlier failure before fetching, so an old message does not outlive a
        // successful retry.
        err = null
        repo.pendingAdjustments().onSuccess { list = it }
            .onFailure { err = it.message; list = emptyList() }
        // Runs after either outcome of the fetch.
        container.refreshPending(true)
    }

    // On a detail screen, Back returns to the list rather than leaving the screen.
    BackHandler(enabled = open != null) { open = null }

    // The title and back arrow depend on the level: the list shows a fixed title and leaves the
    // screen, while an open count shows its docNo and returns to the list.
    Scaffold(topBar = {
        BlueTopBar(
            title = if (open == null) tr("盘点待调整", "Pending adjustment") else open!!.docNo,
            onBack = { if (open != null) open = null else onBack() },
            actions = {
                TopBarActions(open = open, reload = { reload++ })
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
            reload = { reload++ },
            err = { err = it },
            askConfirm = { confirm = true },
        )
    }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).wrapContentWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error line below can appear together with this hint, since `err` and `list` are
            // set independently.
            if (list == null) {
                item { PendingLoadingHint() }
            }
            // The delegated state is copied to a local so the value is smart-cast to non-null
            // inside the item lambda.
            val errMsg = err; if (errMsg != null) {
                item { ErrorText(errMsg) }
            }

            // The local copy of `open` gives a stable non-null count for the branch, which the
            // delegated property cannot be smart-cast to.
            val cur = open
            if (cur == null) {
                // ---- Level 1: pending count list ----
                if (list != null && list!!.isEmpty() && err == null) {
                    item { PendingEmptyHint() }
                }
                // Rows are keyed by adj.key, so each key must be unique in the list, because
                // LazyColumn rejects duplicate keys.
                items(list ?: emptyList(), key = { it.key }) { adj ->
                    PendingItem(adj, OpenAndPickAll(adj, openState, pickedState))
                }
                item { PendingFooterHint() }
            } else {
                // ---- Level 2: diff list for the open count ----
                item { PendingHeader(cur) }
                // itemCode keys the rows, so each count's diffs must not repeat an item code.
                items(cur.diffs, key = { it.itemCode }) { d ->
                    TakeDiffRow(d, d.itemCode in picked, TogglePickedItem(d, pickedState), SetPickedItem(d, pickedState))
                }
            }
        }
    }

    // The dialog shows only while a count is open, so closing the count hides it even if `confirm`
    // is still true.
    if (confirm && open != null) {
        // Captures the count now, so the launched coroutine keeps using it even if `open` changes
        // before the call returns.
        val cur = open!!
        ConfirmSend(
            title = tr("生成 Stock Adjustment", "Make Stock Adjustment"),
            text = tr(
                "在 AutoCount 建立 Stock Adjustment（参考 ${cur.docNo}，${picked.size} 项），库存会马上改成点算的数量。",
                "Create a Stock Adjustment in AutoCount (ref ${cur.docNo}, ${picked.size} items). The balances change to the counted quantities at once.",
            ),
            busy = busy,
            onDismiss = { confirm = false },
            onOk = {
                busy = true
                scope.launch {
                    // One snapshot of the picked diffs is sent, so what is recorded matches
                    // what was ticked when the user confirmed.
                    val snapshot = cur.diffs.filter { it.itemCode in picked }
                    // The adjustment refers to the count's document number; the repository
                    // records it in the history (SA).
                    repo.adjust(cur.location, snapshot, cur.docNo, user).onSuccess { res ->
                        container.changed()
                        // The selection is cleared here so the next count opened does not start
                        // with these item codes ticked.
                        confirm = false; picked = emptySet(); open = null
                        posted = res.docNo
                        // Re-fetches the list so the adjusted count is shown in its new state.
                        reload++
                    }.onFailure { err = it.message; confirm = false }
                    // Runs after both success and failure, which re-enables the buttons either
                    // way.
                    busy = false
                }
            },
        )
    }

    // The dialog stays until it is dismissed, which resets `posted` to null.
    posted?.let { no ->
        PostedDialog(tr("库存已调整", "Stock adjusted"), no) { posted = null }
    }
}

/** Refresh of the pending list, shown on the list level. */
@Composable
private fun TopBarActions(open: PendingAdj?, reload: () -> Unit) {
    // Refresh is offered only on the list level; an open count shows no actions.
    if (open == null) IconButton(onClick = reload) { Icon(Icons.Filled.Refresh, tr("刷新", "Refresh")) }
}

/**
 * On an open count: how many lines are ticked, "No adjustment" (the count leaves the list
 * without changing stock) and "Make Stock Adjustment", which asks for confirmation first.
 */
@Composable
private fun AdjustBottomBar(
    open: PendingAdj?,
    scope: CoroutineScope,
    repo: StockRepository,
    picked: Set<String>,
    busy: Boolean,
    openItem: (PendingAdj?) -> Unit,
    reload: () -> Unit,
    err: (String?) -> Unit,
    askConfirm: () -> Unit,
) {
    // At list level nothing is emitted, so the Scaffold has no bottom bar.
    if (open == null) return
    Surface(shadowElevation = 8.dp) {
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // For example, with 3 of 5 diffs ticked the English text reads "3 / 5 ticked".
            Text(tr("已选 ${picked.size} / ${open.diffs.size}", "${picked.size} / ${open.diffs.size} ticked"), Modifier.weight(1f))
            // This path has no confirmation step and does not set `busy` while the call runs.
            OutlinedButton(enabled = !busy, onClick = {
                scope.launch {
                    // On success the count is closed and the list reloaded; on failure the message
                    // is reported through the screen's error line.
                    repo.ignoreAdjustment(open.key).onSuccess { openItem(null); reload() }.onFailure { err(it.message) }
                }
            }) { Text(tr("不调整", "No adjustment")) }
            // The button needs at least one ticked line and no adjustment in progress.
            Button(onClick = askConfirm, enabled = !busy && picked.isNotEmpty()) { Text(tr("生成调整单", "Make Stock Adjustment")) }
        }
    }
}

/**
 * These small hints are plain texts in muted or error colours, placed by AdjustScreen according to
 * loading, error and empty state.
 */
@Composable
private fun PendingLoadingHint() = Text(tr("载入中…", "Loading…"), color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun ErrorText(msg: String) = Text(msg, color = MaterialTheme.colorScheme.error)

@Composable
private fun PendingEmptyHint() = Text(tr("没有待调整的盘点。", "No count is waiting for adjustment."),
    color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun PendingFooterHint() = Text(
    tr("完成的盘点有差异时会列在这里；点一张查看差异并调整库存。",
        "Finished counts with differences are listed here; tap one to see them and adjust the stock."),
    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

/** One pending count as a card; a tap opens it. */
@Composable
private fun PendingItem(adj: PendingAdj, onClick: () -> Unit) {
    // The whole card is the tap target, and AdjustCardBody draws its contents.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) { AdjustCardBody(adj) }
}

/** The open count's description (if any) and how to tick the lines. */
@Composable
private fun LazyItemScope.PendingHeader(adj: PendingAdj) {
    Column {
        // A blank description is left out, so only the review hint shows.
        if (adj.description.isNotBlank()) Text(adj.description, fontWeight = FontWeight.SemiBold)
        ReviewHintItem(adj)
    }
}

/** One difference with its tick box; tapping the row toggles it as well. */
@Composable
private fun TakeDiffRow(diff: TakeDiff, checked: Boolean, onToggle: () -> Unit, onCheck: (Boolean) -> Unit) {
    // A tap on the row calls onToggle, while the checkbox itself reports its new value through
    // onCheck.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheck)
        Column(Modifier.weight(1f)) {
            // Falls back to the item code when the description is blank, and long names are cut to
            // one line.
            Text(diff.description.ifBlank { diff.itemCode }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(diff.itemCode + "  ·  " + tr("账面 ", "Book ") + qty(diff.bal) + "  ·  " + tr("点算 ", "Counted ") + qty(diff.counted),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A "+" is added only for a positive difference; the colour is red only below zero, so a
        // zero difference shows in green without a sign.
        Text("${if (diff.diff > 0) "+" else ""}${qty(diff.diff)} ${diff.uom}", fontWeight = FontWeight.Bold,
            color = if (diff.diff < 0) overRed else okGreen)
    }
}
