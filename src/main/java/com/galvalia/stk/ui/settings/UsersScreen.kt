/*
 * Builds the account settings screen. Every signed-in user can change their own password, and
 * users whose record has admin set also get a list of accounts with reset and delete actions, plus
 * a form for adding accounts. Form fields, result messages and the reset or delete target live in
 * remembered Compose state. Button handlers call UserStore and turn its boolean or error-code
 * results into a (success, text) pair shown under the matching card. Setting resetFor or deleteFor
 * opens the matching dialog, and clearing it closes that dialog.
 */
package com.galvalia.stk.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.users.AppUser
import com.galvalia.stk.data.users.UserStore
import com.galvalia.stk.util.tr

/** User-facing message for a UserStore error code. */
private fun userErr(code: String?): String? = when (code) {
    // A null code means no error, so callers get null back. Any code not listed here falls back to
    // the generic failure text.
    null -> null
    "ID" -> tr(
        "登录 ID 只能用 2-20 个英文字母、数字、. _ -",
        "Login ID: 2-20 letters, digits, . _ -"
    )
    "SHORT" -> tr("密码至少 4 位", "Password needs at least 4 characters")
    "LASTADMIN" -> tr("至少要保留一个管理员", "At least one administrator must remain")
    "EXISTS" -> tr("这个登录 ID 已经存在", "This login ID already exists")
    else -> tr("操作失败", "Failed")
}

/** A single-line, masked password text field. */
@Composable
internal fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    // Used for every password entry on this screen. Masking is visual only: the raw text still
    // reaches onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
}

/**
 * 用户与密码: change own password; admins also get a user list
 * (reset a password / delete) and can add new users.
 */
@Composable
fun UsersScreen(
    container: AppContainer,
    username: String,
    onBack: () -> Unit
) {
    val store = container.users
    // me is null when no stored user matches username. Then the admin cards and the
    // default-password warning stay hidden, and the me?.id comparisons below never match.
    val me = store.find(username)
    val isAdmin = me?.admin == true

    // --- my own password ---
    var cur by remember { mutableStateOf("") }
    var new1 by remember { mutableStateOf("") }
    var new2 by remember { mutableStateOf("") }
    // Each message pairs a success flag with its text. The flag picks the primary or error colour
    // when shown, and null shows nothing.
    var pwMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) } // ok, text

    // --- add user ---
    var nid by remember { mutableStateOf("") }
    var nname by remember { mutableStateOf("") }
    var npass by remember { mutableStateOf("") }
    var nadmin by remember { mutableStateOf(false) }
    var addMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // --- admin: reset / delete target ---
    var resetFor by remember { mutableStateOf<AppUser?>(null) }
    var deleteFor by remember { mutableStateOf<AppUser?>(null) }
    // resetFor and deleteFor hold the account a dialog is open for. listMsg reports the outcome of
    // either action under the user list.
    var listMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // --- dialogs ---
    resetFor?.let { target ->
        var np by remember(target.id) { mutableStateOf("") }
        // np is keyed on target.id, so opening the dialog for another account starts with an empty
        // field. Confirm stays disabled until 4 characters are typed. The third argument to
        // setPassword is true when the target is not the signed-in user and false when an admin
        // resets their own. A false return is always reported with the SHORT message. Confirm and
        // dismiss both clear resetFor, which closes the dialog.
        AlertDialog(
            onDismissRequest = { resetFor = null },
            title = { Text(tr("重设 ${target.id} 的密码", "Reset password of ${target.id}")) },
            text = {
                PasswordField(np, tr("新密码（至少 4 位）", "New password (min 4)")) { np = it }
            },
            confirmButton = {
                Button(
                    enabled = np.length >= 4,
                    onClick = {
                        val ok = store.setPassword(target.id, np, target.id != me?.id)
                        listMsg = if (ok) true to tr(
                            "${target.id} 的密码已重设",
                            "Password of ${target.id} has been reset"
                        ) else false to userErr("SHORT")!!
                        resetFor = null
                    }
                ) { Text(tr("重设", "Reset")) }
            },
            dismissButton = { TextButton(onClick = { resetFor = null }) { Text(tr("取消", "Cancel")) } }
        )
    }
    // Confirming calls store.delete, which returns null on success or an error code such as
    // LASTADMIN. The result goes to listMsg, and deleteFor is cleared either way.
    deleteFor?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            title = { Text(tr("删除登录 ID ${target.id}？", "Delete login ID ${target.id}?")) },
            text = {
                Text(
                    tr(
                        "删除后该账号无法再登录。该 ID 之后可以重新添加。",
                        "After deleting, this account can no longer sign in. The ID can be added again later."
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val err = store.delete(target.id)
                    listMsg = if (err == null) true to tr("已删除 ${target.id}", "${target.id} deleted")
                    else false to userErr(err)!!
                    deleteFor = null
                }) { Text(tr("删除", "Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleteFor = null }) { Text(tr("取消", "Cancel")) } }
        )
    }

    SettingsScaffold(tr("用户与密码", "Users & Password"), onBack) {
        // Shown only when the signed-in user's record has mustChange set.
        if (me?.mustChange == true) {
            Text(
                tr(
                    "你还在使用默认密码，请立即更改。",
                    "You are still using the default password. Please change it now."
                ),
                color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold
            )
        }

        // ---- change own password (everyone) ----
        SettingsCard {
            Text(tr("修改我的密码", "Change my password"))
            PasswordField(cur, tr("当前密码", "Current password")) { cur = it }
            PasswordField(new1, tr("新密码（至少 4 位）", "New password (min 4)")) { new1 = it }
            PasswordField(new2, tr("再输一次新密码", "New password again")) { new2 = it }
            pwMsg?.let { (ok, text) ->
                Text(text, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
            // Enabled only when the current password is non-empty and the new one has at least 4
            // characters and is typed the same twice. For example, new1 "abcd" with new2 "abce"
            // keeps it disabled. The current password is checked with verify before setPassword is
            // called with false as its third argument.
            Button(
                enabled = cur.isNotEmpty() && new1.length >= 4 && new1 == new2,
                onClick = {
                    if (!store.verify(username, cur)) {
                        pwMsg = false to tr("当前密码不对", "Current password is wrong")
                    } else {
                        // If setPassword returns false, the message is cleared rather than set to
                        // an error, and the fields keep their contents. Only a success empties all
                        // three fields.
                        pwMsg = if (store.setPassword(username, new1, false))
                            true to tr("密码已更改", "Password changed") else null
                        if (pwMsg != null) { cur = ""; new1 = ""; new2 = "" }
                    }
                }
            ) { Text(tr("更改密码", "Change password")) }
            // These hints explain why the button is disabled. They appear only once something has
            // been typed, so empty fields show no error.
            if (new1.isNotEmpty() && new1.length < 4) {
                Text(tr("新密码至少 4 位", "New password needs at least 4 characters"), color = MaterialTheme.colorScheme.error)
            }
            if (new2.isNotEmpty() && new1 != new2) {
                Text(tr("两次输入的新密码不一样", "The two new passwords do not match"), color = MaterialTheme.colorScheme.error)
            }
        }

        if (isAdmin) {
            // ---- admin: user list → reset / delete ----
            SettingsCard {
                Text(tr("用户列表", "User list"))
                Text(
                    tr(
                        "点用户可以重设密码；管理员不能删除自己。",
                        "Tap a user to reset their password; an admin cannot delete himself."
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Rows are built from store.users each time this content recomposes. ★ marks
                // admins, and the second line adds a note when mustChange is set.
                for (u in store.users) {
                    val isMe = u.id == me?.id
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                u.displayName + if (u.admin) " ★" else "",
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                u.id + if (u.mustChange) " · " +
                                    tr("还在用默认密码", "still on default password") else "",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Reset is offered on every row, including the admin's own. Tapping it
                        // only sets resetFor, which makes the dialog above appear.
                        TextButton(onClick = { resetFor = u }) { Text(tr("重设密码", "Reset")) }
                        // Disabled on the admin's own row, so an admin cannot delete their own
                        // account here. For other rows, store.delete may still refuse, for example
                        // with LASTADMIN.
                        TextButton(
                            onClick = { deleteFor = u },
                            enabled = !isMe
                        ) { Text(tr("删除", "Delete")) }
                    }
                }
                listMsg?.let { (ok, text) ->
                    Text(text, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
            }

            // ---- admin: add user ----
            SettingsCard {
                Text(tr("添加登录 ID", "Add login ID"))
                OutlinedTextField(
                    value = nid, onValueChange = { nid = it }, label = { Text(tr("登录 ID", "Login ID")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = nname, onValueChange = { nname = it }, label = { Text(tr("姓名（显示用）", "Name (for display)")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                PasswordField(npass, tr("初始密码（至少 4 位）", "Initial password (min 4)")) { npass = it }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Switch(checked = nadmin, onCheckedChange = { nadmin = it })
                    Spacer(Modifier.width(8.dp))
                    Text(tr("设为管理员", "Make administrator"))
                }
                addMsg?.let { (ok, text) ->
                    Text(text, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
                // Requires a non-blank ID and name and an initial password of at least 4
                // characters. ID format (ID) and duplicates (EXISTS) are left to store.add, whose
                // error code is shown through userErr.
                Button(
                    enabled = nid.isNotBlank() && nname.isNotBlank() && npass.length >= 4,
                    onClick = {
                        val err = store.add(nid, nname, npass, nadmin)
                        if (err == null) {
                            // The confirmation quotes the trimmed ID. It is built before the
                            // fields are cleared, because clearing nid first would leave the
                            // quoted ID empty.
                            addMsg = true to tr(
                                "添加好了，请告诉 ${nid.trim()} 第一次登录用这个密码，会要求他重设。",
                                "Added. Tell ${nid.trim()} to sign in with this password the first time; they will be asked to set a new one."
                            )
                            nid = ""; nname = ""; npass = ""; nadmin = false
                        } else {
                            // err is non-null in this branch, and userErr maps every non-null code
                            // to some text, including the generic fallback. The fields are kept so
                            // the input can be corrected.
                            addMsg = false to userErr(err)!!
                        }
                    }
                ) { Text(tr("添加", "Add")) }
            }
        }

        // Shown below the cards for every user, admin or not.
        Text(
            tr(
                "登录 ID 和密码只保存在这台设备上（密码经过加密）。",
                "Login IDs and passwords are kept only on this device (passwords are encrypted)."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
