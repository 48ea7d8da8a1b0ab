/*
 * Shows two switch rows inside the caller's column. Each row reads its current value from AppPrefs
 * and writes the new value back through the matching save method when toggled.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.tr

/** Scanning behaviour: the scan-adds-1 shortcut + the beep/vibrate cue. */
class ScanSettingsContent(private val prefs: AppPrefs) {
    /**
     * Declared as a ColumnScope extension, so it must be called from inside a Column's content,
     * and its rows stack in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        SwitchRow(
            tr("扫一次加 1", "Each scan adds 1"),
            tr(
                "关掉：每次扫码都输入数量。箱 / 盒的条码会按单位换算（例如 1 CTN = 12 PKT）。",
                "Off: enter the quantity after every scan. Box / carton barcodes are converted by their unit (e.g. 1 CTN = 12 PKT).",
            ),
            prefs.scanAddsOne, { prefs.saveScanAddsOne(it) },
        )
        SwitchRow(
            tr("扫码提示音", "Scan beep"),
            tr("扫码成功响一声并震动；找不到商品响两声。", "Beep and vibrate on a good scan; two beeps when the item is not found."),
            prefs.scanSound, { prefs.saveScanSound(it) },
        )
    }
}
