package com.galvalia.stk.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.galvalia.stk.AppContainer
import com.galvalia.stk.util.tr

/** 应用更新: the update address and a check for a newer version ([UpdateSettingsCardContent]). */
@Composable
fun UpdateSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val updateUrl = remember { mutableStateOf(container.prefs.updateUrl) }
    val updateResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val scope = rememberCoroutineScope()
    SettingsScaffold(tr("应用更新", "App update"), onBack) {
        SettingsCard { UpdateSettingsCardContent(container.updater, updateUrl, updateResult, container, scope) }
    }
}
