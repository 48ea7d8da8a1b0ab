/*
 * Turns one barcode scan into an updated order-line list, and shows the confirmation dialog after
 * posting. applyScan never changes its input list. It returns a new list, the index it touched (or
 * -1) and a success flag with a message, so the caller can swap in the new state and highlight
 * that row.
 */
package com.galvalia.stk.ui.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.util.tr

/**
 * 一个条码命中了某行后，把数量累加上去。返回：
 *  - 更新后的行列表
 *  - 这次刚改的那一行的下标（没改则为 -1）
 *  - (是否成功, 提示文字)
 */
fun applyScan(
    lines: List<OrderLine>,
    hit: ScanHit,
    scanned: Double,
    allowExtra: Boolean
): Triple<List<OrderLine>, Int, Pair<Boolean, String>> {
    val baseQty = scanned * hit.rate                     // 换算成基本单位
    // Item codes are compared case-insensitively. Several lines may carry the same item, and all
    // their indices are kept in list order.
    val idxs = lines.indices.filter { lines[it].itemCode.equals(hit.item.code, ignoreCase = true) }

    if (idxs.isEmpty()) {
        // 条码不在订单里：不允许追加就拒绝，否则累加到已追加的行或新增一行
        if (!allowExtra) {
            // A rejected scan returns the original list unchanged.
            return Triple(lines, -1, false to tr(
                "${hit.item.code} 不在这张订单上", "${hit.item.code} is not on this order"))
        }
        // Only an extra line with the same unit absorbs the scan, so the same item in a different
        // unit gets its own extra line.
        val existing = lines.indexOfFirst {
            it.extra && it.itemCode.equals(hit.item.code, ignoreCase = true) && it.uom.equals(hit.uom, ignoreCase = true)
        }
        return if (existing >= 0) {
            // Extra lines add the raw scanned count in the barcode's unit, with no rate
            // conversion.
            val updated = lines[existing].copy(done = lines[existing].done + scanned)
            val list = lines.toMutableList().also { it[existing] = updated }
            Triple(list, existing, true to "${hit.item.description}  +${qty(scanned)} ${hit.uom}  = ${qty(updated.done)}")
        } else {
            val l = OrderLine(
                itemCode = hit.item.code,
                description = hit.item.description,
                uom = hit.uom,
                rate = hit.rate,
                done = scanned,
                extra = true
            )
            // The new line is appended, so its index equals the old list size.
            Triple(lines + l, lines.size, true to "${hit.item.description}  +${qty(scanned)} ${hit.uom}")
        }
    }

    // 先找还没满的，没有就落到最后一行（超出用）
    val targetIdx = idxs.firstOrNull { lines[it].done < lines[it].remaining - 1e-9 } ?: idxs.last()
    // The target is the first matching line still below remaining, with a 1e-9 tolerance for
    // floating error. When every matching line is full, the last one takes the excess.
    val old = lines[targetIdx]
    // For example, 2 scans of a rate-12 barcode onto a rate-1 line add 24. coerceAtLeast keeps a
    // zero rate from dividing by zero.
    val added = baseQty / old.rate.coerceAtLeast(1e-9)
    val newLine = old.copy(done = old.done + added)
    val msg = "${hit.item.description}  +${qty(added)} ${newLine.uom}  →  ${qty(newLine.done)} / ${qty(newLine.remaining)}"
    // When within is false, the overflow is still applied and returned. Only the flag and the
    // appended warning mark it.
    val within = newLine.done <= newLine.remaining + 1e-9
    val list = lines.toMutableList().also { it[targetIdx] = newLine }
    return Triple(list, targetIdx, within to if (within) msg else "$msg${tr("  超出！", "  too many!")}")
}

// ── 提交后的弹窗（显示 AutoCount 单号）────────────────────────────────────

@Composable
fun PostedDialog(
    title: String,
    docNo: String,
    body: @Composable () -> Unit = {},
    onDone: () -> Unit
) {
    // Dismissing and the confirm button both call onDone, so closing depends on the caller.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text(tr("確認", "OK")) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().background(Color(0xFFE6F6EC), RoundedCornerShape(10.dp)).padding(12.dp)) {
                    Text(tr("AutoCount 单号：", "AutoCount document: ") + docNo, color = okGreen, fontWeight = FontWeight.Bold)
                }
                // The caller's optional content sits below the document-number box and is empty by
                // default.
                body()
            }
        }
    )
}
