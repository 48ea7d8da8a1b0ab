/*
 * Defines one composable confirmation dialog. The caller owns the busy flag and recomposes the
 * dialog with each new value, which locks or unlocks it.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
        confirmButton = { TextButton(onClick = onOk, enabled = !busy) { Text("N") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("취소") } },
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
