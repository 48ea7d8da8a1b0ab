/*
 * Draws the bottom bar of an order-task screen: a progress bar and a matched-line count, a
 * one-line status hint picked from overage and partial-send settings, and a send button. All state
 * belongs to the caller. The function reads counts, flags and container.prefs, and a button tap
 * writes only to sendErr and confirm.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.util.tr

/**
 * Two lists come in: lines is counted only when withoutPo is true, and itemLines only when
 * withoutPo is false.
 */
@Composable
internal fun OrderTaskScreenBody(
    withoutPo: Boolean,
    itemLines: List<OrderLine>,
    okCount: Int,
    allOk: Boolean,
    receiving: Boolean,
    container: AppContainer,
    admin: Boolean,
    confirm: MutableState<Boolean>,
    sendErr: MutableState<String?>,
    canSend: Boolean,
    lines: List<OrderLine>,
    anyOver: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // When withoutPo is true, no bar is drawn and the label shows lines.size instead of a
        // matched ratio.
        if (!withoutPo) {
            // Progress is okCount divided by itemLines.size, so 3 of 4 gives 0.75. An empty list
            // gives 0 rather than a float division by zero, which would give NaN.
            LinearProgressIndicator(
                progress = { if (itemLines.isEmpty()) 0f else okCount.toFloat() / itemLines.size },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                color = if (allOk) okGreen else MaterialTheme.colorScheme.primary
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (withoutPo) tr("${lines.size} 项", "${lines.size} item(s)")
                    else tr("相符 $okCount / ${itemLines.size}", "Matched $okCount / ${itemLines.size}"),
                    fontWeight = FontWeight.Bold,
                    color = if (allOk) okGreen else MaterialTheme.colorScheme.onSurface
                )
                // The checks run in order, so an overage hint wins over all others. For example,
                // anyOver true with allOk false shows the overage text in overRed. The receive
                // hint needs an order and allowPartialReceive off. The deliver hint needs
                // allowPartialDelivery off. In every other case the text is the saved-locally
                // note.
                Text(
                    if (anyOver) tr("有商品超出订单数量", "Some items are more than ordered")
                    else if (receiving && !withoutPo && !allOk && !container.prefs.allowPartialReceive)
                        tr("全部收齐才能生成 GRN", "All lines must be complete to make the GRN")
                    else if (!receiving && !allOk && !container.prefs.allowPartialDelivery)
                        tr("全部相符才能出货", "All lines must match to deliver")
                    else tr("自动保存在本机", "Saved on this phone"),
                    color = if (anyOver) overRed else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Only a non-admin who is receiving with grnApproval on gets the review button.
            // Admins, delivery, and receiving without approval use the other button.
            if (receiving && container.prefs.grnApproval && !admin) {
                // Clearing sendErr before raising confirm means an earlier error is not shown with
                // the new confirmation.
                Button(onClick = { sendErr.value = null; confirm.value = true }, enabled = canSend) {
                    Icon(Icons.Filled.Description, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr("提交审查", "Submit for review"), fontWeight = FontWeight.Bold)
                }
            } else {
                // This does the same as the review button. Only the icon and label change, and
                // both follow receiving.
                Button(onClick = { sendErr.value = null; confirm.value = true }, enabled = canSend) {
                    Icon(
                        if (receiving) Icons.Filled.Description else Icons.AutoMirrored.Filled.OpenInNew,
                        contentDescription = null, modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (receiving) tr("生成 GRN 单据", "Save GRN") else tr("标记已出货", "Mark delivered"),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
