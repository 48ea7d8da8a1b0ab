/*
 * Shows the update prompt as a Material 3 alert dialog, driven entirely by state read from the
 * UpdateManager passed in: its available info, visibility flag, download state and
 * install-permission flag. Nothing is shown until an update with a latest version exists. A forced
 * update stays on screen whatever dialogVisible says and cannot be dismissed. The body and the
 * confirm button both switch on the same DownloadState snapshot, so the status text and the button
 * label stay in step. Every user-facing string goes through tr with a Chinese and an English
 * variant.
 */
package com.galvalia.stk.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.galvalia.stk.util.tr
import java.util.Locale

/**
 * Converts bytes to binary megabytes with one decimal, using Locale.US so the separator is always
 * a dot; e.g. 5,242,880 / 1,048,576 = 5.0, shown as "5.0 MB".
 */
private fun formatMegabytes(b: Long): String = String.format(Locale.US, "%.1f MB", b / 1048576.0)

/** 检测到可更新版本时显示；含确认 / 取消 / 强制更新文案与下载进度。 */
@Composable
fun UpdateDialog(um: UpdateManager) {
    val info = um.available ?: return
    val latest = info.latest ?: return
    // A forced update ignores dialogVisible, so clearing that flag cannot hide the dialog while
    // info.force is true.
    if (!um.dialogVisible && !info.force) return
    val forced = info.force
    val dl = um.download
    AlertDialog(
        onDismissRequest = { if (!forced) um.dialogVisible = false },
        properties = DialogProperties(
            dismissOnBackPress = !forced,
            dismissOnClickOutside = !forced,
        ),
        title = {
            Text(tr("发现新版本 v${latest.versionName}", "New version v${latest.versionName}"), fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                // A size of zero or less is treated as unknown, and the size part is left out.
                val sizeText = if (latest.size > 0) " · ${tr("大小 ", "Size ")}${formatMegabytes(latest.size)}" else ""
                Text(
                    tr("当前版本 v${um.currentName}", "Current version v${um.currentName}") + sizeText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (forced) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        tr("此版本为必须更新，更新后才能继续使用。", "This update is required before you can continue."),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (latest.notes.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(tr("更新内容", "What's new"), fontWeight = FontWeight.SemiBold)
                    // Notes are capped at 220 dp tall and scroll inside that box, so long notes do
                    // not grow the dialog.
                    Text(
                        latest.notes,
                        modifier = Modifier
                            .heightIn(max = 220.dp)
                            .verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when (dl) {
                    is DownloadState.Downloading -> {
                        Spacer(Modifier.height(12.dp))
                        // With a known total the bar is determinate and uses dl.progress;
                        // otherwise it is indeterminate.
                        if (dl.total > 0) {
                            val progress = dl.progress
                            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        // e.g. 1,572,864 of 5,242,880 bytes reads "Downloading… 1.5 MB / 5.0 MB";
                        // without a total only the downloaded amount is shown.
                        Text(
                            tr("下载中… ", "Downloading… ") +
                                formatMegabytes(dl.done) +
                                (if (dl.total > 0) " / ${formatMegabytes(dl.total)}" else ""),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    is DownloadState.Ready -> {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            if (um.needsInstallPermission) {
                                tr("请在下一页允许 CITSSTK「安装未知应用」，然后返回。", "On the next screen, allow CITSSTK to install unknown apps, then come back.")
                            } else {
                                tr("下载完成，点「安装」。", "Download complete. Tap Install.")
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    is DownloadState.Failed -> {
                        Spacer(Modifier.height(10.dp))
                        Text(dl.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    // Idle adds no status line to the body.
                    DownloadState.Idle -> Unit
                }
            }
        },
        confirmButton = {
            Button(onClick = { um.startUpdate() }, enabled = dl !is DownloadState.Downloading) {
                // The button is disabled while downloading, and its label follows the download
                // state. Every other state calls startUpdate, whether that means download, retry
                // or install.
                Text(
                    when (dl) {
                        is DownloadState.Downloading -> tr("下载中…", "Downloading…")
                        is DownloadState.Ready -> tr("安装", "Install")
                        is DownloadState.Failed -> tr("重试下载", "Retry")
                        DownloadState.Idle -> tr("下载更新", "Download")
                    },
                )
            }
        },
        dismissButton = if (forced) null else ({ TextButton(onClick = { um.dialogVisible = false }) { Text(tr("取消", "Cancel")) } }),
    )
}
