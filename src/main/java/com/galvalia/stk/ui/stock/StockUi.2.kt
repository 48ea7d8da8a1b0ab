/*
 * Provides a quantity-entry dialog and the number formatting it relies on. qty turns a Double into
 * text, and QtyDialog seeds its editable field with that text. The minus and plus buttons and
 * typed input all write one TextFieldValue state, whose text is parsed again on every
 * recomposition. The parsed value enables the OK button and the keyboard Done action, and both
 * hand it to onOk. Dismissal and deletion only invoke callbacks, so showing and hiding the dialog
 * stays with the caller.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvalia.stk.R

/**
 * Whole numbers lose their fraction, so 3.0 becomes "3", while 2.5 keeps Double's own text "2.5".
 */
fun qty(q: Double): String = if (q % 1.0 == 0.0) "%.0f".format(q) else q.toString()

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
