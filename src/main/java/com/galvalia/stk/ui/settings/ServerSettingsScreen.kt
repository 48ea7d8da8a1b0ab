/*
 * Server-connection settings. Remembered fields start from container.settings and stay local while
 * edited; each edit clears the last result. Save copies all six values into settings before the
 * sync starts, then launches syncMaster and shows its folded result. After that it calls
 * container.changed(). busy disables the button until the whole sequence finishes.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import com.galvalia.stk.AppContainer
import com.galvalia.stk.util.tr

import kotlinx.coroutines.launch

/**
 * 服务器连接 (admins only, which the route enforces): demo mode and the AutoCount gateway of
 * [AppContainer.settings]. Saving writes every field and syncs the master data through the
 * repository they select, so the result also tells whether the gateway answers.
 */
@Composable
fun ServerSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val s = container.settings
    val scope = rememberCoroutineScope()
    // The values are copied once when the screen enters composition; edits stay here until Save
    // writes them.
    var demo by remember { mutableStateOf(s.demoMode) }
    var host by remember { mutableStateOf(s.host) }
    var book by remember { mutableStateOf(s.accountBookId) }
    var clientId by remember { mutableStateOf(s.clientId) }
    var secret by remember { mutableStateOf(s.clientSecret) }
    var token by remember { mutableStateOf(s.gatewayToken) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    SettingsScaffold(tr("服务器连接", "Server connection"), onBack) {
        SettingsCard {
            // Flipping demo mode clears the shown result, so it never describes settings that have
            // since changed.
            SwitchRow(
                tr("演示模式", "Demo mode"),
                tr("开启：用演示资料，不连接 AutoCount。关闭：连接下面的网关，用本机的登录 ID 登录。",
                    "On: demo data, no AutoCount connection. Off: connects to the gateway below; sign in with this phone's login IDs."),
                demo, { demo = it; result = null },
            )
        }
        SettingsCard {
            Text(tr("AutoCount 网关", "AutoCount gateway"), fontWeight = FontWeight.SemiBold)
            // Each edit clears the result, as with the demo switch.
            SettingsField(host, tr("网关地址", "Gateway address"), KeyboardType.Uri) { host = it; result = null }
            SettingsField(book, tr("账套 ID", "Account book ID")) { book = it; result = null }
            SettingsField(clientId, "Client ID") { clientId = it; result = null }
            // The secret and the token are masked through PasswordField.
            PasswordField(secret, "Client secret") { secret = it; result = null }
            PasswordField(token, tr("访问令牌（可留空）", "Access token (optional)")) { token = it; result = null }
        }
        ResultText(result)
        // The settings are written before the sync launches, so they stay saved even when the sync
        // fails. The failure text says so and uses "?" when the error has no message.
        Button(
            enabled = !busy,
            onClick = {
                s.demoMode = demo; s.host = host; s.accountBookId = book
                s.clientId = clientId; s.clientSecret = secret; s.gatewayToken = token
                busy = true
                result = null
                scope.launch {
                    // The repository is picked anew from the saved settings; its master data is
                    // pulled so every screen reads from the new source.
                    result = container.repository.syncMaster().fold(
                        { true to tr("已保存。", "Saved. ") + it },
                        { false to tr("已保存，但同步失败：", "Saved, but the sync failed: ") + (it.message ?: "?") },
                    )
                    // Runs after the sync whether it succeeded or failed.
                    container.changed()
                    // Re-enables Save only after changed() returns.
                    busy = false
                }
            },
        ) { Text(tr("保存并同步", "Save and sync")) }
    }
}
