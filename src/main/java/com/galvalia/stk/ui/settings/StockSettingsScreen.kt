/*
 * Lays out the stock-task settings page as cards, each bound to AppPrefs so a change is saved and
 * shown at once. The location list is loaded from the repository's master data in a coroutine
 * keyed on the container's sync tick. The receiving and delivery switches go through Switches with
 * property references, and the number-format rows call numberFirst and setNumberFirst per prefix.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.util.tr

import kotlin.reflect.KMutableProperty0

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 库存作业设置 of this phone: its stock location (from the repository's master data), scanning,
 * the home-screen tiles, the receiving / delivery rules the task screens read from AppPrefs and
 * the document-number format.
 */
@Composable
fun StockSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val prefs = container.prefs
    // Starts empty and stays empty when loading fails, so the location card has to cope with
    // having no choices.
    val locations = remember { mutableStateOf<List<CodeName>>(emptyList()) }
    // Reloaded after every sync, so locations pulled meanwhile appear.
    LaunchedEffect(container.syncTick) {
        // runCatching turns any failure of the master-data read into an empty list instead of
        // crashing the screen; the read runs on Dispatchers.IO, off the main thread.
        locations.value = runCatching {
            withContext(Dispatchers.IO) { container.repository.master().locations }
        }.getOrDefault(emptyList())
    }

    SettingsScaffold(tr("库存作业设置", "Stock tasks"), onBack) {
        SettingsCard { with(StockLocationContent(locations, prefs)) { Content() } }
        SettingsCard {
            Text(tr("扫描", "Scanning"), fontWeight = FontWeight.SemiBold)
            with(ScanSettingsContent(prefs)) { Content() }
        }
        SettingsCard { HomeScreenTaskSwitches(prefs) }
        SettingsCard {
            Text(tr("收货", "Goods receiving"), fontWeight = FontWeight.SemiBold)
            GrnApprovalSwitch(prefs)
            // Property references let one helper both read each flag for its switch and write it
            // back; the AppPrefs setters save the value and update its Compose state.
            Switches(
                Triple(tr("允许部分收货", "Allow part receiving"),
                    tr("关掉：采购单的每一项都收齐才能生成 GRN。", "Off: every PO line must be complete to make the GRN."), prefs::allowPartialReceive),
                Triple(tr("合并采购单", "Merge POs"),
                    tr("同一供应商的几张采购单可以一起收货。", "Several open POs of one supplier can be received together."), prefs::mergePo),
                Triple(tr("不按采购单收货", "Receive without a PO"),
                    tr("收货时可以只选供应商，不选采购单。", "Goods can be received from a supplier without choosing a PO."), prefs::allowReceiveWithoutPo),
            )
        }
        SettingsCard {
            Text(tr("出货", "Delivery"), fontWeight = FontWeight.SemiBold)
            Switches(
                Triple(tr("允许部分出货", "Allow part delivery"),
                    tr("关掉：销售单的每一项都相符才能出货。", "Off: every SO line must match before delivery."), prefs::allowPartialDelivery),
                Triple(tr("合并销售单", "Merge SOs"),
                    tr("同一客户的几张销售单一起检查，出一张 DO。", "Several SOs of one customer are checked together and go out on one DO."), prefs::mergeSo),
            )
        }
        SettingsCard {
            Text(tr("单号格式", "Document numbers"), fontWeight = FontWeight.SemiBold)
            // Each prefix has its own stored flag, number_first_ plus the prefix; with GR switched
            // on the sample reads GR-00007-A01, and with it off GR-A01-00007.
            for (px in listOf("GR", "DO", "SK", "ADJ")) {
                SwitchRow(tr("$px：号码在系列前", "$px: number before the series"),
                    tr("例如 $px-00007-A01，而不是 $px-A01-00007", "e.g. $px-00007-A01 instead of $px-A01-00007"),
                    prefs.numberFirst(px)) { prefs.setNumberFirst(px, it) }
            }
        }
    }
}

/** One [SwitchRow] per (title, explanation, AppPrefs flag). */
@Composable
private fun Switches(vararg rows: Triple<String, String, KMutableProperty0<Boolean>>) {
    // flag.get() is read during composition, so the Compose state behind it makes the row redraw
    // after flag.set.
    for ((title, sub, flag) in rows) SwitchRow(title, sub, flag.get()) { flag.set(it) }
}
