/*
 * Shared Compose building blocks for the stock screens: status colours, a quantity formatter, a
 * scan-ready input card and an item picker dialog. ScanBar keeps its own field text, dialog-open
 * flag and camera error in remembered state. Typed, wedge-scanned and camera-scanned codes all
 * leave through onCode, and list picks leave through onItem. Both pickers wrap SearchPickerDialog
 * with the same title, hint, search over container.repository.searchItems and item-code label.
 * They differ in row content and in the optional note shown when with2d is set.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.R
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.ui.common.SearchPickerDialog
import com.galvalia.stk.util.scanBarcode
import com.galvalia.stk.util.tr

// Status colours
val OkGreen = Color(0xFF2E7D32)
val ShortAmber = Color(0xFFB26A00)
val OverRed = Color(0xFFC62828)
@get:JvmName("okGreenColor") val okGreen = OkGreen
@get:JvmName("shortAmberColor") val shortAmber = ShortAmber
@get:JvmName("overRedColor") val overRed = OverRed

/**
 * Delegates to StockRepository.fmt so quantities on these screens are formatted the same way the
 * repository formats them.
 */
fun qty(q: Double) = StockRepository.fmt(q)

/** The same formatting as [qty], for `x.qty()`. */
@JvmName("qtyOf")
fun Double.qty() = qty(this)

// ===================== Scan-ready search bar + item lookup =====================

/**
 * Universal input control for the stock screens.
 *  - A barcode-scanner "keyboard wedge" types the code and sends Enter —
 *    the field is auto-focused so scanning works with no tap. A code can also be keyed.
 *  - 🔎 opens a searchable list (code / name / barcode) and picks an item.
 *  - 🎥 scans with the camera as a fallback.
 * A typed value ending in Enter/newline and a camera scan are delivered to [onCode];
 * an item picked from the list is delivered to [onItem].
 */
@Composable
fun ScanBar(
    container: AppContainer,
    onCode: (String) -> Unit,
    onItem: (StockItem) -> Unit,
    message: Pair<Boolean, String>?,
) {
    val ctx = LocalContext.current
    // Held as a TextFieldValue rather than a String so the cursor and selection survive
    // recomposition; it is reset to empty after every submission.
    var text by remember { mutableStateOf(TextFieldValue("")) }
    var searching by remember { mutableStateOf(false) }
    // Set only by scanBarcode's failure callback and cleared when a new camera scan starts; while
    // non-null it outranks the caller's message.
    var camError by remember { mutableStateOf<String?>(null) }
    // Remembered so the instance attached by focusRequester below is the same one the launch
    // effect focuses.
    val focus = remember { FocusRequester() }

    // auto-focus the field so a wedge scanner can type without a tap
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Trims before sending, so "  A100 " is delivered as "A100". Blank input sends nothing but
    // still clears the field, so a stray Enter never calls onCode.
    fun submitTyped() { val c = text.text.trim(); if (c.isNotEmpty()) { onCode(c) }; text = TextFieldValue("") }

    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clearing the old error first keeps a stale failure from showing; a successful
                // camera scan goes to onCode without touching the text field.
                FilledTonalButton(onClick = {
                    camError = null
                    scanBarcode(ctx, { onCode(it) }) { camError = it }
                }, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) { Text("🎥 " + tr("扫码", "Scan")) }
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = { v ->
                        if (v.text.contains('\n') || v.text.contains('\r')) {   // wedge sends Enter
                            // Line breaks are stripped and the state written before submitTyped
                            // runs, because submitTyped reads text; "A100\n" is submitted as
                            // "A100" and the field then empties.
                            text = TextFieldValue(v.text.replace("\r", "").replace("\n", ""))
                            submitTyped()
                        } else text = v
                    },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    singleLine = true,
                    placeholder = { Text(tr("扫码 / 键入商品代码…", "Scan / type an item code…")) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submitTyped() }),
                )
                IconButton(onClick = { searching = true }) { Text("🔎") }
            }
            // The camera error shows as a failure (false); otherwise the caller's pair is shown,
            // where true means success; with neither, no status line appears.
            val shown = when { camError != null -> false to camError!!; message != null -> message; else -> null }
            // A true flag renders in OkGreen, anything else in the theme's error colour.
            if (shown != null) Text(shown.second, color = if (shown.first) OkGreen else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 4.dp, top = 6.dp))
        }
    }

    // The dialog exists only while searching is true; both dismiss and pick reset it, and a pick
    // closes the dialog before onItem runs.
    if (searching) {
        // The search lambda is re-created only when container changes, and the label lambda is
        // never re-created.
        SearchPickerDialog(
            title = tr("选择商品", "Choose an item"),
            hint = tr("代码 / 名称 / 条码", "Code / name / barcode"),
            search = remember(container) { { q -> container.repository.searchItems(q) } },
            label = remember { { it: StockItem -> it.code } },
            onDismiss = { searching = false },
            onPick = { searching = false; onItem(it) },
            true,
        ) { item ->
            Text(item.code, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            // Falls back to the code when the name is blank, so a row always shows a readable
            // second line.
            Text(item.description.ifBlank { item.code }, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ===================== Shared item picker =====================

@Composable
fun ItemPickerDialog(container: AppContainer, with2d: Boolean, onDismiss: () -> Unit, onPick: (StockItem) -> Unit) {
    // Uses the same search and label as ScanBar's picker but passes no columns; with2d only adds a
    // note through extra.
    SearchPickerDialog(
        title = tr("选择商品", "Choose an item"),
        hint = tr("代码 / 名称 / 条码", "Code / name / barcode"),
        search = remember(container) { { q -> container.repository.searchItems(q) } },
        label = remember { { it: StockItem -> it.code } },
        onDismiss = onDismiss, onPick = onPick, columns = emptyList(),
        extra = { if (with2d) Text(tr("注：有二维信息但尚未输入二维时，请先只选商品代码保存。",
            "Note: if it has a dimension but you haven't entered it yet, just save it first."),
            fontSize = 11.sp, color = MaterialTheme.colorScheme.primary) },
    )
}

/*
 * Provides a quantity-entry dialog and the number formatting it relies on. qty turns a Double into
 * text, and QtyDialog seeds its editable field with that text. The minus and plus buttons and
 * typed input all write one TextFieldValue state, whose text is parsed again on every
 * recomposition. The parsed value enables the OK button and the keyboard Done action, and both
 * hand it to onOk. Dismissal and deletion only invoke callbacks, so showing and hiding the dialog
 * stays with the caller.
 */
/**
 * The dialog never closes itself: OK, Done, Cancel and Delete only invoke callbacks. The Delete
 * button exists only when onDelete is non-null.
 */
@Composable
fun QtyDialog(
    title: String,
    sub: String,
    unit: String,
    initial: Double,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onOk: (Double) -> Unit,
) {
    // Zero starts as an empty field. Any other initial value starts fully selected so the first
    // keystroke replaces it, e.g. 4.0 gives "4" with selection 0..1.
    var v by remember {
        mutableStateOf(
            androidx.compose.ui.text.input.TextFieldValue(
                if (initial == 0.0) "" else qty(initial),
                androidx.compose.ui.text.TextRange(0, if (initial == 0.0) 0 else qty(initial).length),
            )
        )
    }

    // Replaces the field text with the formatted quantity and puts the cursor at the end
    fun set(x: Double) {
        // Clamping keeps the minus button from going below zero, e.g. 0.5 - 1 gives -0.5, which is
        // shown as "0".
        val s = qty(x.coerceAtLeast(0.0))
        v = TextFieldValue(s, TextRange(s.length))
    }

    val focus = remember { FocusRequester() }
    // Runs once on first composition. Any exception from requestFocus is swallowed so the dialog
    // still opens without focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Null when the text is empty, "." or has several dots. A null value disables OK and makes
    // Done do nothing.
    val n = v.text.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (n != null) onOk(n) }, enabled = n != null) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                if (onDelete != null) TextButton(onClick = onDelete) {
                    Text(
                        stringResource(R.string.delete),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        },
        title = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank subtitle is skipped entirely, so its row takes no space.
                if (sub.isNotBlank()) {
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An unparseable field counts as 0, so minus on an empty field gives "0".
                    OutlinedButton(onClick = { set((n ?: 0.0) - 1) }) {
                        Text(
                            "−",
                            fontSize = 20.sp
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Edits longer than 12 characters or containing anything but digits and dots
                    // are rejected by leaving v unchanged. Repeated dots still pass this filter
                    // and only make n null.
                    OutlinedTextField(
                        value = v, onValueChange = { x ->
                            if (x.text.length <= 12 && x.text.all { it.isDigit() || it == '.' }) v = x
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focus),
                        suffix = { Text(unit) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { if (n != null) onOk(n) }),
                    )
                    Spacer(Modifier.width(8.dp))
                    // An empty or invalid field counts as 0, so plus gives "1". Any fraction is
                    // kept, e.g. 2.5 becomes "3.5".
                    OutlinedButton(onClick = { set((n ?: 0.0) + 1) }) { Text("+", fontSize = 20.sp) }
                }
            }
        },
    )
}

/*
 * Draws small pill-shaped coloured labels and maps each stock line status to a bilingual label
 * with its own text and background colours; StatusTag picks wording through tr and a colour pair,
 * then hands drawing to Tag.
 */
// Writes a non-negative quantity into the dialog field and puts the cursor at its end.
private fun setQty(v: MutableState<TextFieldValue>, x: Double) {
    // Negative input is clamped before formatting, so -2.5 writes the text of qty(0.0).
    val s = qty(x.coerceAtLeast(0.0))
    v.value = TextFieldValue(s, TextRange(s.length))
}

@Composable
fun Tag(text: String, fg: Color, bg: Color) {
    Text(
        text,
        modifier = Modifier.background(bg, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun StatusTag(s: LineStatus) {
    when (s) {
        LineStatus.PENDING -> Tag(tr("未扫", "To do"), Color(0xFF5F6676), Color(0xFFEEF1F6))
        LineStatus.SHORT   -> Tag(tr("不足", "Short"), ShortAmber, Color(0xFFFFF4E0))
        LineStatus.OK      -> Tag(tr("相符", "OK"), OkGreen, Color(0xFFE6F6EC))
        LineStatus.OVER    -> Tag(tr("超出", "Too many"), OverRed, Color(0xFFFDECEC))
    }
}

/*
 * Renders one order line as a clickable rounded card whose background, border and text colours
 * follow the line's effective status. Lines marked extra are always treated as OK: they show a
 * single quantity instead of a done/remaining pair and carry no status badge. The left column
 * stacks the description with the item code and source, and the right column holds the quantity
 * summary and badge. Clicks go straight to the caller's onClick.
 */
/** 一行:描述 + 货号 / 数量摘要 / 状态徽章。 */
@Composable
fun OrderLineRow(l: OrderLine, highlight: Boolean, onClick: () -> Unit) {
    // 订单外项始终算 OK
    val st = if (l.extra) LineStatus.OK else l.status
    // Only OK and OVER get a tint; every other status, SHORT included, falls back to the theme
    // surface.
    val bg = when (st) {
        LineStatus.OK -> Color(0xFFF3FBF6)
        LineStatus.OVER -> Color(0xFFFFF5F5)
        else -> MaterialTheme.colorScheme.surface
    }
    val border = if (highlight) MaterialTheme.colorScheme.primary else Color.Transparent
    // A highlighted row gets a 2dp primary-coloured stroke; any other row gets a 1dp light grey
    // one.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = bg,
        border = BorderStroke(if (highlight) 2.dp else 1.dp, if (highlight) border else Color(0xFFE1E5EC)),
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the leftover width, so a long description is cut
            // off after two lines instead of pushing the quantity column aside.
            Column(modifier = Modifier.weight(1f)) {
                // 描述为空时回退显示货号
                Text(
                    text = l.description.ifBlank { l.itemCode },
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Text-only lines have no item code, so a bilingual placeholder from tr is
                    // shown instead.
                    Text(
                        if (l.isItem) l.itemCode else tr("（文字行，没有商品）", "(text line, no item)"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                    )
                    if (l.extra) {
                        Spacer(Modifier.width(6.dp)); Tag(tr("订单外", "Not on order"), ShortAmber, Color(0xFFFFF4E0))
                    }
                    // The source label is appended only when it is not blank.
                    if (l.src.isNotBlank()) Text("  ·  ${l.src}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // For a regular line with done 3 and remaining 5 in pcs, this gives "3 / 5 pcs"
                // after qty formats the numbers. An extra line with done 2 gives "2 pcs", since it
                // has no ordered amount to compare against.
                val summary = (if (l.extra) "" else "${qty(l.done)} / ") + qty(if (l.extra) l.done else l.remaining) + " ${l.uom}"
                // The colour follows st rather than l.status, so extra lines always take the OK
                // colour.
                val statusColor = when (st) {
                    LineStatus.OK -> OkGreen
                    LineStatus.OVER -> OverRed
                    LineStatus.SHORT -> ShortAmber
                    else -> MaterialTheme.colorScheme.onSurface
                }
                Text(summary, color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Extra lines show the not-on-order tag beside the code instead of a status badge.
                if (!l.extra) StatusTag(st)
            }
        }
    }
}

/*
 * Turns one barcode scan into an updated order-line list, and shows the confirmation dialog after
 * posting. applyScan never changes its input list. It returns a new list, the index it touched (or
 * -1) and a success flag with a message, so the caller can swap in the new state and highlight
 * that row.
 */
/**
 * 一个条码命中了某行后，把数量累加上去。返回：
 *  - 更新后的行列表
 *  - 这次刚改的那一行的下标（没改则为 -1）
 *  - (是否成功, 提示文字)
 */
fun applyScan(
    lines: List<OrderLine>,
    hit: ScanHit,
    scanned: Double,
    allowExtra: Boolean
): Triple<List<OrderLine>, Int, Pair<Boolean, String>> {
    val baseQty = scanned * hit.rate                     // 换算成基本单位
    // Item codes are compared case-insensitively. Several lines may carry the same item, and all
    // their indices are kept in list order. Lines added off the order are left to the branch below.
    val idxs = lines.indices.filter { !lines[it].extra && lines[it].itemCode.equals(hit.item.code, ignoreCase = true) }

    if (idxs.isEmpty()) {
        // 条码不在订单里：不允许追加就拒绝，否则累加到已追加的行或新增一行
        if (!allowExtra) {
            // A rejected scan returns the original list unchanged.
            return Triple(lines, -1, false to tr(
                "${hit.item.code} 不在这张订单上", "${hit.item.code} is not on this order"))
        }
        // Only an extra line with the same unit absorbs the scan, so the same item in a different
        // unit gets its own extra line.
        val existing = lines.indexOfFirst {
            it.extra && it.itemCode.equals(hit.item.code, ignoreCase = true) && it.uom.equals(hit.uom, ignoreCase = true)
        }
        return if (existing >= 0) {
            // Extra lines add the raw scanned count in the barcode's unit, with no rate
            // conversion.
            val updated = lines[existing].copy(done = lines[existing].done + scanned)
            val list = lines.toMutableList().also { it[existing] = updated }
            Triple(list, existing, true to "${hit.item.description}  +${qty(scanned)} ${hit.uom}  = ${qty(updated.done)}")
        } else {
            val l = OrderLine(
                itemCode = hit.item.code,
                description = hit.item.description,
                uom = hit.uom,
                rate = hit.rate,
                done = scanned,
                extra = true
            )
            // The new line is appended, so its index equals the old list size.
            Triple(lines + l, lines.size, true to "${hit.item.description}  +${qty(scanned)} ${hit.uom}")
        }
    }

    // 先找还没满的，没有就落到最后一行（超出用）
    val targetIdx = idxs.firstOrNull { lines[it].done < lines[it].remaining - 1e-9 } ?: idxs.last()
    // The target is the first matching line still below remaining, with a 1e-9 tolerance for
    // floating error. When every matching line is full, the last one takes the excess.
    val old = lines[targetIdx]
    // For example, 2 scans of a rate-12 barcode onto a rate-1 line add 24. coerceAtLeast keeps a
    // zero rate from dividing by zero.
    val added = baseQty / old.rate.coerceAtLeast(1e-9)
    val newLine = old.copy(done = old.done + added)
    val msg = "${hit.item.description}  +${qty(added)} ${newLine.uom}  →  ${qty(newLine.done)} / ${qty(newLine.remaining)}"
    // When within is false, the overflow is still applied and returned. Only the flag and the
    // appended warning mark it.
    val within = newLine.done <= newLine.remaining + 1e-9
    val list = lines.toMutableList().also { it[targetIdx] = newLine }
    return Triple(list, targetIdx, within to if (within) msg else "$msg${tr("  超出！", "  too many!")}")
}

// ── 提交后的弹窗（显示 AutoCount 单号）────────────────────────────────────

@Composable
fun PostedDialog(
    title: String,
    docNo: String,
    body: @Composable () -> Unit = {},
    onDone: () -> Unit
) {
    // Dismissing and the confirm button both call onDone, so closing depends on the caller.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text(tr("確認", "OK")) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().background(Color(0xFFE6F6EC), RoundedCornerShape(10.dp)).padding(12.dp)) {
                    Text(tr("AutoCount 单号：", "AutoCount document: ") + docNo, color = okGreen, fontWeight = FontWeight.Bold)
                }
                // The caller's optional content sits below the document-number box and is empty by
                // default.
                body()
            }
        }
    )
}

/*
 * Defines one composable confirmation dialog. The caller owns the busy flag and recomposes the
 * dialog with each new value, which locks or unlocks it.
 */
/**
 * Confirmation dialog with a title and body text. While [busy], both buttons are
 * disabled, outside dismissal is ignored and a progress bar is shown.
 */
@Composable
fun ConfirmSend(title: String, text: String, busy: Boolean, onDismiss: () -> Unit, onOk: () -> Unit) {
    // The onDismissRequest lambda checks busy itself, because AlertDialog calls it for back
    // presses and outside taps, which the buttons' enabled flags do not cover.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = { TextButton(onClick = onOk, enabled = !busy) { Text(tr("确定", "OK")) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("取消", "Cancel")) } },
        title = { Text(title) },
        text = {
            Column {
                Text(text)
                // The spacer and the indeterminate bar appear only while busy, so the body grows
                // by 12 dp plus the bar's height when busy turns true.
                if (busy) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
    )
}
