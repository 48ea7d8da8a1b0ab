/*
 * Builds the settings menu as a list of tappable cards: one per SettingsPage in enum order,
 * skipping SERVER unless the container reports the user as admin, then a fixed card for the
 * settings sync. Page cards only pass their page to onOpen, so the actual navigation is left to
 * the caller.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galvalia.stk.AppContainer
import com.galvalia.stk.util.tr

/**
 * 设置: one card per [SettingsPage] (the server connection for admins only) and the way into the
 * customer-portal settings sync ([CloudDialog]).
 */
@Composable
fun SettingsScreen(container: AppContainer, user: String, onBack: () -> Unit, onOpen: (SettingsPage) -> Unit) {
    // Local flag for the sync dialog; remember keeps it across recompositions but not across a
    // configuration change, so a rotation closes the dialog.
    var cloud by remember { mutableStateOf(false) }
    if (cloud) CloudDialog(container) { cloud = false }

    SettingsScaffold(tr("设置", "Settings"), onBack) {
        // SERVER is left out for non-admins; its route sends them back as well.
        for (page in SettingsPage.entries) {
            if (page == SettingsPage.SERVER && !container.isAdmin(user)) continue
            // The when is used as a value, so it must cover every SettingsPage entry; a new entry
            // fails to compile until it gets a title and subtitle here.
            val (title, sub) = when (page) {
                SettingsPage.USERS -> tr("用户与密码", "Users & Password") to
                    tr("修改我的密码；管理员可添加、重设、删除用户", "Change my password; admins add, reset and delete users")
                SettingsPage.SERVER -> tr("服务器连接", "Server connection") to
                    tr("演示模式、AutoCount 网关地址、账套与凭证（管理员）", "Demo mode, AutoCount gateway, account book and credentials (admins)")
                SettingsPage.STOCK -> tr("库存作业设置", "Stock tasks") to
                    tr("本机仓位、扫描、主页显示、收货 / 出货", "This phone's location, scanning, home screen, receiving / delivery")
                SettingsPage.LICENSE -> tr("授权", "License") to
                    tr("授权状态、激活、登记", "License status, activation, registration")
                // Binary + binds tighter than infix to, so the version name is appended to the
                // subtitle: the translated "Current version v" followed by currentName.
                SettingsPage.UPDATE -> tr("应用更新", "App update") to
                    tr("当前版本 v", "Current version v") + container.updater.currentName
            }
            PageCard(title, sub) { onOpen(page) }
        }
        PageCard(
            tr("客户中心同步设置", "Customer-portal settings sync"),
            tr("备份本机设定，或从客户中心恢复", "Back up this phone's settings or restore them from the customer portal"),
        ) { cloud = true }
    }
}

/** One tappable entry of the settings menu. */
@Composable
private fun PageCard(title: String, sub: String, onClick: () -> Unit) {
    SettingsCard(Modifier.clickable(onClick = onClick)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
