/*
 * Renders a settings section with a heading, a hint and one toggle row for each home-screen task,
 * reading and writing each task's visibility through AppPrefs. Each row recounts how many tasks
 * are shown, so that at least one task always stays on the home screen.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.tr

/**
 * Per-task switches that choose which tasks are shown on the home screen.
 */
@Composable
internal fun ColumnScope.HomeScreenTaskSwitches(prefs: AppPrefs) {
    Text(tr("主页显示", "Home screen"), fontWeight = FontWeight.SemiBold)
    Text(
        tr("关掉的作业不在主页出现（例如这台手机只用来收货）。",
            "Tasks switched off are not shown on the home screen (e.g. a phone used only for receiving)."),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // One row per task; disable the switch if it's currently the only one left ON.
    val opts = listOf(
        "CHECK" to tr("🔍 查库存  Stock Check", "🔍 Stock Check  查库存"),
        "TAKE" to tr("📋 盘点  Stock Take", "📋 Stock Take  盘点"),
        "RECEIVE" to tr("📦 进货  Goods Receiving", "📦 Goods Receiving  进货"),
        "DELIVER" to tr("🚚 出货检查  Pre-delivery Check", "🚚 Pre-delivery Check  出货检查"),
        "PICK" to tr("🛒 拣货  Picking", "🛒 Picking  拣货"),
    )
    opts.forEach { (task, label) ->
        val on = prefs.showOnHome(task)
        // This is true only when this task is on and the count over all five keys is 1. For
        // example, if only "PICK" is on, its row is locked, while rows that are off stay enabled.
        val isLastOn = on && opts.count { prefs.showOnHome(it.first) } == 1
        // Tapping anywhere on the row toggles the same preference as the Switch, and both use the
        // same isLastOn guard.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = !isLastOn) { prefs.setShowOnHome(task, !on) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f))
            Switch(checked = on, onCheckedChange = { prefs.setShowOnHome(task, it) }, enabled = !isLastOn)
        }
    }
}
