/*
 * Lists the shared stock-count tasks, lets each user open or start their own local take for a
 * task, and gives admins a dialog to create a new task and a card showing counts that wait for
 * adjustment. TakeHubScreen loads locations and tasks in a LaunchedEffect keyed on a refresh
 * counter; the toolbar button and a successful create both bump that counter to reload. The tasks
 * state also serves as the loading flag: null until the first load ends, then the list, which is
 * empty on failure while err holds the message. Opening a task reuses a saved TakeSession linked
 * by sharedTaskId, or saves a new one through the repository before navigating with its id.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.TakeLine
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.launch

/** Stock take hub: lists the count tasks and lets an admin create a new one. */
@Composable
fun TakeHubScreen(
    container: AppContainer,
    user: String,
    onBack: () -> Unit,
    onOpenTake: (String) -> Unit,
    onReview: (Long) -> Unit,
    onAdjust: () -> Unit,
) {
    // The screen-level scope runs the open-take and create-task coroutines, so they keep going
    // even after the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val repo = container.repository
    val leader = container.isAdmin(user)
    // Null means no load has finished yet. tasks is never set back to null, so on a refresh the
    // old list stays shown until the new result replaces it.
    var tasks by remember { mutableStateOf<List<CountTaskInfo>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var authoring by remember { mutableStateOf(false) }
    // Only its changes matter: it is the LaunchedEffect key, so each increment reruns the load.
    var refresh by remember { mutableStateOf(0) }
    var locs by remember { mutableStateOf<List<CodeName>>(emptyList()) }
    // `me` is the key looked up in each line's `by` map, while `user` is what saved takes are
    // matched on, so the code needs both identities.
    val me = container.who(user)

    // Runs once on first composition and again on every increment of refresh; it clears the
    // previous error first.
    LaunchedEffect(refresh) {
        err = null
        // A failed location fetch is swallowed into an empty list, so the create dialog then has
        // no location rows to pick from.
        locs = runCatching { repo.master().locations }.getOrDefault(emptyList())
        repo.countTasks()
            .onSuccess { tasks = it }
            .onFailure { err = it.message; tasks = emptyList() }
        // Admins also call refreshPending(true) on every load.
        if (leader) container.refreshPending(true)
    }

    Scaffold(
        topBar = {
            BlueTopBar(tr("盘点", "Stock Take"), onBack) {
                IconButton(onClick = { refresh++ }) { Icon(Icons.Filled.Refresh, tr("重新整理", "Refresh")) }
            }
        }
    ) { pad ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .wrapContentWidth()
                .widthIn(max = 720.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    tr(
                        "每个盘点任务对应一个仓位：admin 按「新建盤點」建立，各手机加入点算并上传，admin 再审核差异、调整库存。",
                        "Each count task covers one location: admin creates it with New Stock Take, the phones join, count and upload, then admin reviews the differences and adjusts the stock."
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            item {
                if (leader) AdminWorkCard(tr("建立盤點", "Start stock take")) {
                    HorizontalDivider()
                    Text(
                        tr(
                            "按「新建盤點」会列出该仓位所有有库存的商品（数量 0，等手机点算）。",
                            "New Stock Take lists every item in stock at the location (0 until the phones count it)."
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                    )
                    Button(onClick = { authoring = true }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Filled.Add, null); Spacer(Modifier.width(6.dp))
                        Text(tr("新建盤點", "New Stock Take"))
                    }
                }
            }
            // Shown only before the first load finishes.
            if (tasks == null) item { Card(Modifier.fillMaxWidth()) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.height(18.dp)); Spacer(Modifier.width(10.dp)); Text(tr("載入盤點中…", "Loading stock take…")) } } }
            err?.let { item { Card(Modifier.fillMaxWidth()) { Text(it, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error) } } }
            val allTasks = tasks.orEmpty()
            // All three checks are needed; for example, a failed load leaves an empty list
            // together with an error, and that case must show the error rather than "no stock take
            // yet".
            if (tasks != null && err == null && allTasks.isEmpty())
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Text(
                            if (leader) {
                                tr("目前没有盘点任务，可由上方「新建盤點」建立。", "No stock take yet. Create one above with New Stock Take.")
                            } else {
                                tr("目前没有盘点任务，请等 admin 建立。", "No stock take yet. Wait for admin to create one.")
                            },
                            Modifier.padding(14.dp)
                        )
                    }
                }

            // Keys must be unique per task, because LazyColumn rejects duplicate keys.
            items(allTasks, key = { it.key }) { t ->
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (t.countedLines < t.lines.size) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // The card body shows the task's progress, and admins get its review button there.
                    TakeHubCountTaskContent(t, t.lines.count { me in it.by }, leader, onReview)
                    // The card colour and the button label both follow the same test. For example,
                    // with 3 of 5 lines counted the card uses primaryContainer and shows Continue.
                    // A task with no lines tests 0 < 0, which is false, so it gets surfaceVariant
                    // and View progress.
                    Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
                        // A newly seeded session gets a random UUID id, the task's location and
                        // name, the current time for both of its time arguments and the task key
                        // as a string. Each seeded line copies the item fields and takes this
                        // user's quantity from by[me].
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Admins open the review screen from the card body. Everyone counts
                            // through this button, admins too (in demo mode every user is one).
                            // It first looks for a local take already linked to this task,
                            // matching sharedTaskId against the key as a string and the user (two
                            // users may share a phone). If none exists, it seeds a new session
                            // holding only the lines where this user has a quantity in `by`, then
                            // saves it and calls `changed()` before opening it. Lines without an
                            // entry for this user are dropped from the new session.
                            Button(onClick = { scope.launch { val mine = repo.tasks().takes.firstOrNull { s -> s.sharedTaskId == "${t.key}" && s.user == user }; if (mine != null) onOpenTake(mine.id) else { val lines = t.lines.mapNotNull { l -> l.by[me]?.let { q -> TakeLine(l.itemCode, l.description, l.uom, q, l.batch, l.shelf, System.currentTimeMillis()) } }; val s = TakeSession(UUID.randomUUID().toString(), t.location, t.name, lines, System.currentTimeMillis(), System.currentTimeMillis(), user, "${t.key}"); repo.saveTake(s); container.changed(); onOpenTake(s.id) } } }) {
                                Text(if (t.countedLines < t.lines.size) tr("繼續", "Continue") else tr("查看進度", "View progress"))
                            }
                        }
                    }
                }
            }
            // Only admins see the adjustment summary, placed after all task cards.
            if (leader) item { AdjustmentSummaryCard(container, onAdjust) }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }

    // These states are remembered inside the branch, so they reset each time the dialog opens, and
    // locs is read as it stands at that moment.
    if (authoring) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is what Dates.date receives.
        var name by remember { mutableStateOf(tr("盘点 ", "Stock take ") + Dates.date(LocalDate.now().toString())) }
        // The saved preference wins. Without one, the first loaded location is used; with no
        // locations either, loc stays blank and Create stays disabled until a row is picked.
        var loc by remember { mutableStateOf(container.prefs.location.ifBlank { locs.firstOrNull()?.code.orEmpty() }) }
        var busy by remember { mutableStateOf(false) }
        var actErr by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { if (!busy) authoring = false },
            title = { Text(tr("建立盤點", "Create stock take")) },
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it.take(90) },
                        label = { Text(tr("盤點名稱", "Stock take name")) }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Text(tr("仓位", "Location"), fontWeight = FontWeight.SemiBold)
                    locs.forEach { lc ->
                        Row(Modifier.fillMaxWidth().clickable { loc = lc.code }, verticalAlignment = Alignment.CenterVertically) {
                            // The comparison ignores case, so a preference stored in a different
                            // case still marks its row.
                            RadioButton(selected = loc.equals(lc.code, true), onClick = { loc = lc.code })
                            Text("${lc.code} · ${lc.name}")
                        }
                    }
                    Text(
                        tr(
                            "会在 AutoCount 建立一张盘点单，列出这个仓位里所有有库存的商品（数量 0，等手机点算）。",
                            "A Stock Take is made in AutoCount listing every item in stock at this location (0 until the phones count it)."
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                    )
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    actErr?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && loc.isNotBlank() && name.isNotBlank(),
                    onClick = {
                        busy = true; actErr = null
                        scope.launch {
                            // The name is trimmed before sending. On success the dialog closes and
                            // the refresh bump reloads the list so the new task appears. On
                            // failure the dialog stays open with the message, or a fallback when
                            // the exception has none.
                            repo.createCountTask(name.trim(), loc).fold(
                                onSuccess = { authoring = false; refresh++ },
                                onFailure = { actErr = it.message ?: tr("建立失敗", "Create failed") }
                            )
                            // Runs after either outcome. After a success the dialog is already
                            // gone, so this only matters when the create failed and the user may
                            // retry.
                            busy = false
                        }
                    }
                ) { Text(tr("建立", "Create")) }
            },
            dismissButton = { TextButton(onClick = { authoring = false }, enabled = !busy) { Text(tr("取消", "Cancel")) } }
        )
    }
}

/** An admin-only card: a bold title over the caller's content. */
@Composable
private fun AdminWorkCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // The 8dp spacing applies between the title and each child the caller adds.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** How many finished counts wait for a stock adjustment, with the way to the adjustment screen. */
@Composable
private fun AdjustmentSummaryCard(container: AppContainer, onAdjust: () -> Unit) {
    // The third figure of the pending summary is the number of counts waiting for adjustment.
    val n = container.pending.third
    // The figure is read as it stands whenever this card composes.
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text take the remaining width and pushes the button to the row's
            // end.
            Text(tr("盘点待调整：$n 张", "Pending adjustment: $n"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onAdjust) { Text(tr("调整库存", "Adjust stock")) }
        }
    }
}
