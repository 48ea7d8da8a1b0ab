/*
 * Builds the home dashboard. A load from the repository, keyed on the container's sync tick, fills
 * remembered state for open tasks, recent history and the master cache. The layout reads that
 * state plus container flags on every recomposition. The grid stacks full-width rows (greeting,
 * banners, admin pending count, master data, pending tasks, history) around one-cell action tiles
 * that all report through onAction. sync runs the master-data pull on a coroutine and reports
 * through the same MutableState holders that HomeScreen hands to MasterDataItem. Banner, Tile and
 * HistoryRow are the cards drawn inside the grid.
 */
package com.galvalia.stk.ui.home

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.local.Tasks
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.license.LicStatus
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.stock.Tag
import com.galvalia.stk.ui.stock.qty
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tiles, pending cards and the history link only fire callbacks, while logout and update install
 * call the container directly from here.
 */
@Composable
fun HomeScreen(
    container: AppContainer,
    session: Session?,
    onSettings: () -> Unit,
    onChangePassword: () -> Unit,
    onLicense: () -> Unit,
    onAction: (HomeAction) -> Unit,
) {
    // Scope is handed to MasterDataItem, and coroutines started on it are cancelled when
    // HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    // These values live only in remember, so they start empty each time the screen enters
    // composition and stay empty until the effect below loads them; only the logout flag uses
    // rememberSaveable and survives configuration changes.
    var tasks by remember { mutableStateOf(Tasks()) }
    var history by remember { mutableStateOf<List<HistoryEntry>>(emptyList()) }
    // Master, syncing and message state are kept as MutableState objects rather than only
    // delegates, because MasterDataItem and sync must read and write the very same holders.
    val masterState = remember { mutableStateOf(MasterCache()) }
    var master by masterState
    val syncingState = remember { mutableStateOf(false) }
    val syncMsgState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val confirmLogoutState = rememberSaveable { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    // Keying the effect on this value reruns the whole load whenever the container exposes a new
    // tick.
    val syncTick = container.syncTick

    LaunchedEffect(syncTick) {
        val repo = container.repository
        tasks = repo.tasks()
        // Only the first eight history entries are kept for the home list; the All button opens
        // the full history.
        history = repo.history().take(8)
        master = repo.store.master()
        // Pending counts are refreshed only for admins, matching the admin check that gates the
        // pending banner below; with no session a blank name is checked.
        if (container.isAdmin(session?.username.orEmpty())) container.refreshPending()
    }

    Scaffold(
        topBar = {
            BlueTopBar("CITSSTK", null, true) { HomeScreenTopBarActions(onSettings, confirmLogoutState) }
        },
    ) { pad ->
        val pending = buildList {
            // The four kinds are merged and then sorted by updatedAt descending, so kinds
            // interleave by time. A stock take is listed only once it holds at least one line, and
            // a blank location falls back to a default label.
            tasks.takes
                .filter { it.lines.isNotEmpty() }
                .forEach {
                    add(
                        Pending(
                            tr("盘点", "Stock take"),
                            it.location.ifBlank { tr("默认仓位", "Default location") },
                            tr("${it.lines.size} 项", "${it.lines.size} item(s)"),
                            it.updatedAt,
                            HomeAction.Take(it.id),
                            owner = it.user,
                        ),
                    )
                }
            // Receiving and delivery-check tasks count as pending only after some line has done >
            // 0; a receipt with 5 lines, 2 scanned, reads "2 / 5 line(s) scanned", while one with
            // nothing scanned is not listed.
            tasks.receives
                .filter { s -> s.lines.any { it.done > 0 } }
                .forEach {
                    add(
                        Pending(
                            tr("进货", "Receiving"),
                            "${it.poNo.ifBlank { tr("没有 PO", "No PO") }} · ${it.supplierName}",
                            tr(
                                "已扫 ${it.lines.count { l -> l.done > 0 }} / ${it.lines.size} 项，GRN 未生成",
                                "${it.lines.count { l -> l.done > 0 }} / ${it.lines.size} line(s) scanned, GRN not made",
                            ),
                            it.updatedAt,
                            HomeAction.ReceiveTask(it.id),
                            owner = it.user,
                        ),
                    )
                }
            tasks.checks
                .filter { s -> s.lines.any { it.done > 0 } }
                .forEach {
                    add(
                        Pending(
                            tr("出货检查", "Delivery check"),
                            "${it.soNo} · ${it.customerName}",
                            tr(
                                "已检查 ${it.lines.count { l -> l.done > 0 }} / ${it.lines.size} 项，DO 未生成",
                                "${it.lines.count { l -> l.done > 0 }} / ${it.lines.size} line(s) checked, DO not made",
                            ),
                            it.updatedAt,
                            HomeAction.DeliverTask(it.id),
                            owner = it.user,
                        ),
                    )
                }
            // Picks are listed only when status is exactly "open". Progress counts orders with a
            // non-blank doNo, so 3 orders with one DO reads 1 / 3. An unnamed pick shows its SO
            // numbers joined, and its owner comes from createdBy rather than user.
            tasks.picks
                .filter { it.status == "open" }
                .forEach {
                    add(
                        Pending(
                            tr("拣货", "Picking"),
                            it.name.ifBlank { it.orders.joinToString(", ") { o -> o.soNo } },
                            tr(
                                "${it.orders.count { o -> o.doNo.isNotBlank() }} / ${it.orders.size} 张已出货",
                                "${it.orders.count { o -> o.doNo.isNotBlank() }} / ${it.orders.size} order(s) delivered",
                            ),
                            it.updatedAt,
                            HomeAction.PickTask(it.id),
                            owner = it.createdBy,
                        ),
                    )
                }
        }.sortedByDescending { it.updated }

        // Adaptive columns fit as many 160dp-minimum cells as remain after 16dp padding and 12dp
        // gaps: at 400dp wide, 368dp is left, giving two 178dp columns; at 360dp only one column
        // fits.
        val gridCols = GridCells.Adaptive(minSize = 160.dp)
        LazyVerticalGrid(
            columns = gridCols,
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Full-span rows use maxLineSpan so headings, banners and lists fill a row at any
            // column count; only the action tiles share rows.
            item(span = { GridItemSpan(maxLineSpan) }) {
                val name = session?.username.orEmpty()
                Column {
                    Text(
                        tr("你好，$name", "Hello, $name"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The admin label uses the same isAdmin check as the pending refresh and
                    // banner.
                    if (container.isAdmin(name)) {
                        Text(
                            tr("管理员", "Administrator"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // The password banner needs local auth, a user record found for the session name, and
            // mustChange set; when no user is found, nothing is shown.
            if (container.localAuth) {
                val user = container.users.find(session?.username.orEmpty())
                if (user != null && user.mustChange) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Banner(
                            tr("请修改初始密码", "Please change your password"),
                            tr("修改", "Change"),
                            Color(0xFFFFF3E0),
                            Color(0xFFE65100),
                            onChangePassword,
                        )
                    }
                }
            }

            val lic = container.license.state
            // Only TRIAL status adds a banner; any other license status shows none here.
            if (lic.status == LicStatus.TRIAL) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Banner(
                        tr("试用版", "Trial version"),
                        tr("激活", "Activate"),
                        Color(0xFFFFF8E1),
                        Color(0xFF8D6E00),
                        onLicense,
                    )
                }
            }

            // The update banner appears only when both available and its latest value are
            // non-null; that latest value is captured for the install call.
            container.updater.available?.latest?.let { latest ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Banner(
                        tr("有新版本可用", "A new version is available"),
                        tr("更新", "Update"),
                        Color(0xFFE3F2FD),
                        Color(0xFF0D47A1),
                    ) { container.updater.install(latest) }
                }
            }

            // Each tile has its own home preference key, so any mix from none to all five tiles
            // can appear; the last three are drawn by separate composables that receive onAction.
            val p = container.prefs
            if (p.showOnHome("CHECK")) {
                item {
                    Tile("🔍", tr("查库存", "Stock Check"), tr("扫码查看各仓位库存", "Scan to see stock per location"), Color(0xFF1565C0)) {
                        onAction(HomeAction.Check)
                    }
                }
            }
            if (p.showOnHome("TAKE")) {
                item {
                    Tile("📋", tr("盘点", "Stock take"), tr("清点库存", "Count stock"), Color(0xFF00897B)) {
                        onAction(HomeAction.NewTake)
                    }
                }
            }
            if (p.showOnHome("RECEIVE")) {
                item { GoodsReceivingItem(onAction) }
            }
            if (p.showOnHome("DELIVER")) {
                item { PreDeliveryCheckItem(onAction) }
            }
            if (p.showOnHome("PICK")) {
                item { PickingItem(onAction) }
            }

            // Pending is a triple of counts that are summed; the banner shows only for admins with
            // a total above zero, e.g. 2, 0 and 1 give 3.
            val counts = container.pending
            val pend = counts.first + counts.second + counts.third
            if (container.isAdmin(session?.username ?: "") && pend > 0) {
                item(span = { GridItemSpan(maxLineSpan) }) { PendingBannerItem(pend, container, onAction) }
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                // MasterDataItem receives the holders created above, so it and this screen share
                // one master cache, sync flag and message.
                MasterDataItem(scope, container, masterState, syncMsgState, syncingState).Item(this)
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(tr("待办", "Pending"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // The heading stays even when the list is empty; a placeholder row replaces the cards.
            if (pending.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text(tr("无待办", "Nothing pending")) }
            }
            // Each card opens its task through its stored HomeAction; the last line drops a blank
            // owner so no stray separator appears.
            items(pending, span = { GridItemSpan(maxLineSpan) }) { p ->
                Card(onClick = { onAction(p.action) }) {
                    Text(p.title)
                    Text(p.sub)
                    Text(listOf(p.type, p.owner).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("最近记录", "Recent activity"),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Opens the full history that the eight-entry list above only samples.
                    TextButton(onClick = { onAction(HomeAction.History) }) {
                        Text(tr("全部", "All"))
                    }
                }
            }
            if (history.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text(tr("暂无记录", "No history")) }
            }
            items(history, span = { GridItemSpan(maxLineSpan) }) { h -> HistoryRow(h) }
        }
    }

    // Confirming clears the flag before calling logout; Cancel or dismissing outside only clears
    // it. The top bar actions receive this same saveable state.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    container.logout()
                }) {
                    Text(tr("退出", "Log out"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) {
                    Text(tr("取消", "Cancel"))
                }
            },
            title = { Text(tr("退出登录", "Log out")) },
            text = { Text(tr("确定要退出吗？", "Log out now?")) },
        )
    }
}

// Pulls master data once; ignored while a sync is already running.
internal fun sync(
    scope: CoroutineScope,
    syncingState: MutableState<Boolean>,
    syncMsgState: MutableState<Pair<Boolean, String>?>,
    container: AppContainer,
) {
    // Delegating to the passed holders lets this plain function update state that composables
    // observe.
    var syncing by syncingState
    var syncMsg by syncMsgState
    // A call while syncing is true returns at once, so repeated taps start no extra pull; the flag
    // is set before launch, on the calling thread.
    if (syncing) return
    syncing = true
    // The previous result is cleared so no stale message shows during the new pull.
    syncMsg = null
    scope.launch {
        // Success yields true with the returned text; failure yields false with the exception
        // message, or a fixed fallback when that message is null.
        syncMsg = container.repository.syncMaster()
            .fold(
                onSuccess = { true to it },
                onFailure = { false to (it.message ?: tr("同步失败", "Sync failed")) },
            )
        // syncing is reset only after the message is written, and then changed is called on the
        // container.
        syncing = false
        container.changed()
    }
}

@Composable
internal fun Banner(text: String, action: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // The whole card is the click target; the weighted message takes the spare width, pushing the
    // action label to the right edge.
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = bg, contentColor = fg)) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(action, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun Tile(icon: String, title: String, sub: String, color: Color, onClick: () -> Unit) {
    // fillMaxWidth fills the grid cell, heightIn keeps every tile at least 120dp tall, and content
    // is drawn white on the given color.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(icon, fontSize = 30.sp)
            Spacer(Modifier.height(6.dp))
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The subtitle is slightly translucent white so it reads as secondary against the
            // title.
            Text(sub, color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun HistoryRow(h: HistoryEntry) {
    // Type codes choose label and tag color; any code other than GD, GR, SA or SK, unknown ones
    // included, is shown as Delivery.
    val (label, color) =
        when (h.type) {
            "GD" -> tr("草稿收货", "Draft GRN") to Color(0xFF8D6E63)
            "GR" -> tr("收货", "GRN") to Color(0xFF1F6FD1)
            "SA" -> tr("调整", "Adjustment") to Color(0xFF6A35B5)
            "SK" -> tr("盘点", "Stock Take") to Color(0xFF00897B)
            else -> tr("出货", "Delivery") to Color(0xFFD9822B)
        }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Tag(label, Color.White, color)
                    Spacer(Modifier.width(8.dp))
                    Text(h.docNo, fontWeight = FontWeight.Bold)
                }
                // Blank parts are dropped before joining, and a lone dash shows when all three are
                // blank; long text is cut to one line with an ellipsis.
                Text(
                    listOf(h.from, h.party, h.location).filter { it.isNotBlank() }.joinToString("  ·  ").ifBlank { "-" },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The difference count is appended only for SK entries with a non-empty diffs
                // list, e.g. three diffs add "3 difference(s)".
                Text(
                    Dates.dateTime(h.at) + "  ·  " + h.user +
                        if (h.type == "SK" && h.diffs.isNotEmpty()) {
                            tr("  ·  ${h.diffs.size} 项差异", "  ·  ${h.diffs.size} difference(s)")
                        } else {
                            ""
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Right column shows the line count above the quantity formatted by qty(),
            // right-aligned on two lines.
            Text(
                tr("${h.lines} 项", "${h.lines} line(s)") + "\n" + h.qty.qty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
