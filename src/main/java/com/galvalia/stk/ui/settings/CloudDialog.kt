/*
 * Shows a Compose dialog that backs up or restores this phone's settings through the container's
 * cloud object, with a second dialog that must confirm a restore before it starts. Both actions
 * run as coroutines in the composition's scope and share remembered state: working disables the
 * buttons and blocks dismissal while a call runs, message holds the outcome text, askRestore shows
 * the confirmation dialog, and restored reveals the restart button. Each call's result or
 * exception becomes text, with errors worded by err and the last-backup time formatted by fmt.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.cloud.CloudSync
import com.galvalia.stk.util.tr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Customer-portal settings sync. "Back up now" pushes this phone's synced settings to the
 * customer portal; the restore button pulls that backup over this phone (after confirmation).
 * Failures just show a message in the dialog.
 */
@Composable
fun CloudDialog(container: AppContainer, onClose: () -> Unit) {
    val cloud = container.cloud
    // Coroutines launched here are tied to this composable, so a backup or restore still running
    // is cancelled if the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Stays true from a button press until that coroutine finishes, so a second call cannot be
    // started from the main dialog's buttons while one runs.
    var working by remember { mutableStateOf(false) }
    // Null hides the result line, and each action clears it first so an old result is not shown
    // beside the spinner.
    var message by remember { mutableStateOf<String?>(null) }
    var askRestore by remember { mutableStateOf(false) }
    // Set once a restore wrote settings; they fully apply only after the app restarts.
    var restored by remember { mutableStateOf(false) }

    // Taps outside or back are ignored while working, so the dialog stays open until the running
    // call reports its result.
    AlertDialog(
        onDismissRequest = { if (!working) onClose() },
        title = { Text(tr("客户中心同步设置", "Customer-portal settings sync")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    tr(
                        "用户与密码、本机仓位、扫描方式、主页显示、收货 / 出货设定、单号格式等设定会" +
                            "自动备份到客户中心 " + container.prefs.updateUrl + "，可复制到新手机。（不含服务器连接" +
                            "资料和授权；单据本来就在 AutoCount）",
                        "Users and passwords, this phone's location, scanning, home screen, receiving / " +
                            "delivery settings and document numbers are backed up to the customer portal " +
                            container.prefs.updateUrl + " and can be copied to a new phone. (Not the server " +
                            "connection or the licence; documents are in AutoCount anyway.)",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // backupAt is read as epoch milliseconds, and any value of zero or below shows
                // "none yet" instead of a formatted time.
                Text(
                    tr("最后备份：", "Last backup: ") +
                        if (cloud.backupAt > 0) fmt(cloud.backupAt) else tr("还没有", "none yet"),
                    fontWeight = FontWeight.SemiBold,
                )
                // Shown only when pendingFrom is non-null, with its text appended to the notice;
                // the same null check relabels the restore button below.
                cloud.pendingFrom?.let {
                    Text(
                        tr("有从另一台手机复制过来的设定：" + it, "Settings sent from another phone are waiting: " + it),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (working) {
                    CircularProgressIndicator()
                }
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The restart button appears only after a restore that reported more than zero
                // bytes.
                if (restored) {
                    Button(onClick = { cloud.restart() }, modifier = Modifier.fillMaxWidth()) {
                        Text(tr("重新启动应用", "Restart the app"))
                    }
                }
                OutlinedButton(
                    enabled = !working,
                    onClick = {
                        working = true
                        message = null
                        scope.launch {
                            // runCatching turns any exception from backupNow into err's text, so a
                            // failed backup still reaches the line that clears working.
                            message = runCatching {
                                val r = cloud.backupNow()
                                tr("已备份到客户中心（", "Backed up to the customer portal (") + r.bytes +
                                    tr(" 字节）", " bytes)")
                            }.getOrElse { err(it) }
                            working = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(tr("立即备份", "Back up now")) }
                // This button only opens the confirmation dialog; the restore itself starts from
                // that dialog's confirm button.
                Button(
                    enabled = !working,
                    onClick = { askRestore = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (cloud.pendingFrom != null) tr("应用这份设定", "Apply this settings")
                        else tr("从客户中心恢复", "Restore from the customer portal"),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, enabled = !working) { Text(tr("关闭", "Close")) } },
    )

    // Confirmation dialog, shown over the main one; Cancel or dismissal just clears askRestore
    // without calling the cloud object.
    if (askRestore) {
        AlertDialog(
            onDismissRequest = { askRestore = false },
            title = { Text(tr("恢复设定？", "Restore settings?")) },
            text = {
                Text(
                    tr(
                        "会用客户中心的备份覆盖这台手机上对应的设定（用户、密码、仓位、扫描、主页、收 / 出货、" +
                            "单号格式等）。不影响授权与服务器连接。",
                        "This overwrites this phone's matching settings (users, passwords, location, " +
                            "scanning, home screen, receiving / delivery, document numbers…) with the " +
                            "backup. The licence and server connection are not affected.",
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    askRestore = false
                    working = true
                    message = null
                    scope.launch {
                        message = runCatching {
                            val r = cloud.restoreNow()
                            // Reassigned on every successful restore: 0 bytes gives "Restored (0
                            // bytes)." with no restart button, while 512 bytes shows it.
                            restored = r.bytes > 0
                            tr("已恢复（", "Restored (") + r.bytes + tr(" 字节）。", " bytes).")
                        }.getOrElse { err(it) }
                        working = false
                    }
                }) { Text(tr("覆盖恢复", "Overwrite and restore")) }
            },
            dismissButton = { TextButton(onClick = { askRestore = false }) { Text(tr("取消", "Cancel")) } },
        )
    }
}

/**
 * Only a CloudSync.CloudError with code unknown_device or try_later gets a fixed explanation; any
 * other throwable, including a CloudError with a different code, falls back to its message, or "?"
 * when that is null.
 */
private fun err(e: Throwable): String = tr("失败：", "Failed: ") + when ((e as? CloudSync.CloudError)?.code) {
    "unknown_device" -> tr("这台手机还没有授权（请先激活或开始试用）", "this phone has no licence yet (activate it or start the trial first)")
    "try_later" -> tr("授权服务器暂时连不上，请稍后再试", "the licence server cannot be reached, try again later")
    else -> e.message ?: "?"
}

/**
 * A new formatter is built on each call in the device's default locale and time zone, giving a
 * zero-padded day/month/four-digit-year date and 24-hour time, so a backup one minute past two in
 * the afternoon ends in 14:01.
 */
private fun fmt(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ms))
