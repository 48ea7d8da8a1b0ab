package com.galvalia.stk.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvalia.stk.ui.common.LangSwitch

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
fun RowScope.HomeScreenTopBarActions(
    onSettings: () -> Unit,
    confirmLogout: MutableState<Boolean>,
) {
    LangSwitch()
    IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) { }
    // This only raises the confirmation flag. It does not log out by itself.
    IconButton(onClick = { confirmLogout.value = true }, modifier = Modifier.size(40.dp)) { }
}
