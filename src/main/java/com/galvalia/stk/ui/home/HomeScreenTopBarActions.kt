/*
 * Adds the home top bar's trailing actions to a row: the language switch, a settings button that
 * calls onSettings, and a logout button.
 */
package com.galvalia.stk.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvalia.stk.ui.common.LangSwitch
import com.galvalia.stk.util.tr

@Composable
fun RowScope.HomeScreenTopBarActions(
    onSettings: () -> Unit,
    confirmLogout: MutableState<Boolean>,
) {
    LangSwitch()
    IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.Settings, tr("设置", "Settings")) }
    // Logout does not log out here; it only sets confirmLogout to true, leaving the confirmation
    // to the code that reads that state.
    IconButton(onClick = { confirmLogout.value = true }, modifier = Modifier.size(40.dp)) { Icon(Icons.AutoMirrored.Filled.Logout, tr("退出", "Log out")) }
}
