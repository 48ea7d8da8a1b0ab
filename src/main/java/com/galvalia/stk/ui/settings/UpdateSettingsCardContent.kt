/*
 * Renders the update part of a settings card inside a column: a version heading, a URL field, and
 * a row with a check button and the latest result. The URL and result are MutableState values
 * owned by the caller, so changes made here also update the caller's view. Typing clears the
 * result. Pressing the button saves the URL to container prefs, reloads the stored value and
 * clears the result. It then launches checkForUpdate in the caller's scope and stores the returned
 * pair.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.update.UpdateManager
import com.galvalia.stk.util.tr

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.UpdateSettingsCardContent(
    um: UpdateManager,
    updateUrl: MutableState<String>,
    updateResult: MutableState<Pair<Boolean, String>?>,
    container: AppContainer,
    scope: CoroutineScope
) {
    Text(
        tr(
            "\u5f53\u524d\u7248\u672c v" + um.currentName + " (" + um.currentCode + ")",
            "Current version v" + um.currentName + " (" + um.currentCode + ")"
        ),
        fontWeight = FontWeight.SemiBold
    )
    // Every edit resets updateResult to null, so a result from an earlier URL never stays beside a
    // changed one.
    OutlinedTextField(
        value = updateUrl.value,
        onValueChange = {
            updateUrl.value = it
            updateResult.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("\u66f4\u65b0\u5730\u5740", "Update URL")) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The button is disabled while um.checking is true, which blocks a second launch
        // mid-check. Its label switches on the same flag.
        Button(
            onClick = {
                container.prefs.saveUpdateUrl(updateUrl.value)
                // Show the URL as it was actually stored
                updateUrl.value = container.prefs.updateUrl
                updateResult.value = null
                scope.launch {
                    // The assignment happens only after checkForUpdate returns. If the call
                    // throws, updateResult keeps the null set just before launch.
                    updateResult.value = um.checkForUpdate()
                }
            },
            enabled = !um.checking
        ) {
            Text(
                if (um.checking) tr("\u68c0\u67e5\u4e2d\u2026", "Checking\u2026")
                else tr("\u68c0\u67e5\u66f4\u65b0", "Check for updates")
            )
        }
        Spacer(Modifier.width(12.dp))
        // ResultText gets null after any edit and from a button press until the check finishes.
        ResultText(updateResult.value)
    }
}
