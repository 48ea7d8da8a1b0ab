/*
 * Shared Compose building blocks for the stock screens: status colours, a quantity formatter, a
 * scan-ready input card and an item picker dialog. ScanBar keeps its own field text, dialog-open
 * flag and camera error in remembered state. Typed, wedge-scanned and camera-scanned codes all
 * leave through onCode, and list picks leave through onItem. Both pickers wrap SearchPickerDialog
 * with the same title, hint, search over container.repository.searchItems and item-code label.
 * They differ in row content and in the optional note shown when with2d is set.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.ui.common.SearchPickerDialog
import com.galvalia.stk.util.scanBarcode
import com.galvalia.stk.util.tr

// Status colours
val OkGreen = Color(0xFF2E7D32)
val ShortAmber = Color(0xFFB26A00)
val OverRed = Color(0xFFC62828)

/**
 * Delegates to StockRepository.fmt so quantities on these screens are formatted the same way the
 * repository formats them.
 */
fun qty(q: Double) = StockRepository.fmt(q)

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
            Text(item.itemName.ifBlank { item.code }, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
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
