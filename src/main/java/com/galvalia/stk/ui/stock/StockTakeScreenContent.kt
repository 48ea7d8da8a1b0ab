/*
 * Draws the bottom bar of a stock-take screen, with an item count, a status line and one action
 * button. When shared is true, the button uploads the session through upload(), and the status
 * follows uploadMsg and dirty. Otherwise the button only sets confirm to start a send
 * confirmation. The caller owns all state as MutableState values, which this code reads and
 * writes.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.StockRepository
import com.galvalia.stk.util.tr
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun StockTakeScreenContent(
    shared: Boolean,
    scope: CoroutineScope,
    repository: StockRepository,
    container: AppContainer,
    user: String,
    session: TakeSession,
    uploadMsg: MutableState<Pair<Boolean, String>?>,
    dirty: MutableState<Boolean>,
    sessionState: MutableState<TakeSession?>,
    uploading: MutableState<Boolean>,
    sendErr: MutableState<String?>,
    confirm: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tr("${session.lines.size} 项", "${session.lines.size} item(s)"), fontWeight = FontWeight.Bold)
            val um = uploadMsg.value
            // An upload message shows until counts change; after that a failed upload's message
            // stays, and otherwise the "not uploaded yet" notice replaces it.
            val statusText = when {
                // For example, if uploadMsg is (false, error text) and dirty is true, this case
                // fails but the next one matches, so the error text stays.
                shared && um != null && !dirty.value -> um.second
                shared && um != null && !um.first -> um.second
                shared && dirty.value -> tr("有新点算还没上传", "New counts not uploaded yet")
                shared -> tr("按「上传」把点算存进 AutoCount 的盘点单", "Tap Upload to save your count into the Stock Take in AutoCount")
                else -> tr("自动保存在本机，可以稍后继续", "Saved on this phone - you can continue later")
            }
            Text(
                statusText,
                style = MaterialTheme.typography.bodySmall,
                color = if (shared && (dirty.value || (um != null && !um.first))) shortAmber else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (shared) {
            // remember keeps the same click lambda across recompositions until scope, repository,
            // container or user changes.
            val onUpload = remember(scope, repository, container, user) { { upload(scope, sessionState, uploading, uploadMsg, repository, container, user, dirty) } }
            // The button is disabled while uploading is true, so a second upload cannot start. It
            // is also disabled when the session has no lines.
            Button(onUpload, enabled = !uploading.value && session.lines.isNotEmpty()) { StockTakeUploadLabel(uploading) }
        } else {
            // Clears any earlier send error before confirm is set to true.
            val onSave = remember { { sendErr.value = null; confirm.value = true } }
            Button(onSave, enabled = session.lines.isNotEmpty()) { StockTakeSendLabel() }
        }
    }
}

/** The upload button's text; it shows progress while an upload runs. */
@Composable
private fun StockTakeUploadLabel(uploading: MutableState<Boolean>) {
    // Follows uploading.value, so the text switches back once the upload clears that flag.
    Text(if (uploading.value) tr("上传中…", "Uploading…") else tr("上传", "Upload"))
}

/** The send button's text. */
@Composable
private fun StockTakeSendLabel() {
    Text(tr("发送", "Send"))
}
