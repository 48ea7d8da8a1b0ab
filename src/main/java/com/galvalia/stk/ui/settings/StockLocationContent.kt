/*
 * Draws a radio list of stock locations: a "Not set" entry first, then every location in the
 * caller's MutableState. Tapping a row or its radio button saves that entry's code to AppPrefs.
 * The row whose code matches prefs.location is shown as selected. Because the list is read through
 * locations.value during composition, the rows are rebuilt when the caller replaces the list.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.tr

/** Default stock location for this phone: stock takes and goods receiving
 *  pre-select it (change per task when needed). "Not set" = pick per task
 *  (no default). */
class StockLocationContent(
    private val locations: MutableState<List<CodeName>>,
    private val prefs: AppPrefs,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(tr("本机仓位 (Stock Location)", "This phone's stock location"), fontWeight = FontWeight.SemiBold)
        Text(
            tr(
                "盘点和收货默认用这个仓位，开始作业时仍可更换。不设定 = 每次选择 / AutoCount 默认仓位。",
                "Stock takes and goods receiving start with this location (you can still change it on each task). Not set = choose each time / AutoCount default.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The first entry is built here with a blank code, so picking it saves a blank location.
        // Putting it ahead of the synced list means it shows even when nothing has been synced.
        for (loc in listOf(CodeName("", tr("不设定", "Not set"))) + locations.value) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { prefs.saveLocation(loc.code) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = prefs.location.equals(loc.code, ignoreCase = true),
                    onClick = { prefs.saveLocation(loc.code) },
                )
                // Blank codes show only the name; otherwise code and name are joined, e.g. "WH1 ·
                // Main".
                Text(if (loc.code.isBlank()) loc.name else "${loc.code} · ${loc.name}")
            }
        }
        // When this shows, the "Not set" row is the only choice above it.
        if (locations.value.isEmpty()) {
            Text(
                tr("还没有仓位资料：请先在首页点「同步」。", "No locations yet: tap Sync on the home screen first."),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
