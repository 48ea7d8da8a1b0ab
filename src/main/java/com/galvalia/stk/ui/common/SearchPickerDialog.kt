/*
 * A generic pick-from-search dialog: text typed in the field drives a debounced search, whose
 * results fill a list of tappable rows and whose failures show as error text above the list. The
 * query, the current hits and the error are remembered state. Each keystroke changes q, and that
 * restarts the effect keyed on q, so only a query left unchanged for 250 ms reaches search. The
 * dialog has no confirm button and never closes itself: closing on a pick or on Cancel is up to
 * the caller's onPick and onDismiss.
 */
package com.galvalia.stk.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.stk.util.tr
import kotlinx.coroutines.delay

/**
 * A search field over a result list; tapping a row calls [onPick]. [search] runs 250 ms after the
 * last keystroke (an empty query lists the first results). [autoFocus] puts the cursor in the
 * field at once; [columns] are optional headings above the rows; [extra] shows under the field.
 */
@Composable
fun <T> SearchPickerDialog(
    title: String,
    hint: String,
    search: suspend (String) -> Result<List<T>>,
    label: (T) -> String,
    onDismiss: () -> Unit,
    onPick: (T) -> Unit,
    autoFocus: Boolean = false,
    columns: List<String> = emptyList(),
    extra: @Composable () -> Unit = {},
    row: @Composable (T) -> Unit = { Text(label(it)) },
) {
    // Holds the raw text as typed; search receives it trimmed, so "  ab " is searched as "ab".
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<T>>(emptyList()) }
    // Null after a successful search and before any search finishes; otherwise it holds the last
    // failure's message.
    var err by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Runs once while the dialog stays in composition; runCatching keeps a failed focus request
    // from throwing out of the effect.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Keyed on q, so a keystroke cancels the pending effect, delay included, and starts a new one.
    // Typing "a", "ab" and "abc" less than 250 ms apart runs search only for "abc". On first
    // composition q is "", so the opening list comes from search("").
    LaunchedEffect(q) {
        delay(250)
        // Success replaces hits and clears the error. Failure keeps the previous hits and stores
        // the message; a failure without a message sets err to null, so no error text shows.
        search(q.trim()).onSuccess { hits = it; err = null }.onFailure { err = it.message }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("取消", "Cancel")) } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = q, onValueChange = { q = it }, singleLine = true,
                    placeholder = { Text(hint) }, modifier = Modifier.fillMaxWidth().focusRequester(focus),
                )
                extra()
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The headings take equal widths through weight 1f. They line up with the rows
                // only if row lays out its cells the same way.
                if (columns.isNotEmpty()) Row(Modifier.padding(top = 8.dp)) {
                    columns.forEach { Text(it, Modifier.weight(1f), fontWeight = FontWeight.SemiBold) }
                }
                // The list is capped at 360 dp and scrolls inside that height, so the dialog does
                // not keep growing with the result count.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(hits) { h ->
                        Column(Modifier.fillMaxWidth().clickable { onPick(h) }.padding(vertical = 8.dp)) { row(h) }
                        HorizontalDivider()
                    }
                }
                // The hint shows only for a non-blank query with no hits and no error. During the
                // 250 ms wait, hits still belong to the previous query, so the hint reflects the
                // last finished search.
                if (hits.isEmpty() && q.isNotBlank() && err == null)
                    Text(tr("没有结果", "No results"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}
