/*
 * The sign-in form binds its fields to LoginViewModel state, and login clears focus before calling
 * vm.login(). While vm.loading is true, the fields and the button are disabled and the button
 * reads "Signing in…". In local-auth mode a link opens ResetPasswordDialog, a three-step flow
 * driven by step: it requests a code, confirms the code with the licence server, and only then
 * writes the new password to container.users.
 */
package com.galvalia.stk.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galvalia.stk.AppContainer
import com.galvalia.stk.R
import com.galvalia.stk.ui.common.BlueTopBar
import com.galvalia.stk.ui.common.LangSwitch
import com.galvalia.stk.util.tr

import kotlinx.coroutines.launch

/**
 * Sign-in with user ID and password; a saved session then moves AppNav on to home. In local-auth
 * mode a forgotten password is reset with a code the licence server emails.
 */
@Composable
fun LoginScreen(container: AppContainer) {
    // Built by the factory once per ViewModelStoreOwner and kept across recompositions and
    // configuration changes, so typed input and loading state survive rotation.
    val vm = viewModel { LoginViewModel(container) }
    val focus = LocalFocusManager.current
    var resetOpen by remember { mutableStateOf(false) }
    // Shared by the button and the keyboard's Done action; clearing focus first ends editing
    // before the sign-in starts.
    val login = { focus.clearFocus(); vm.login() }
    Scaffold(topBar = { BlueTopBar("CITSSTK", null, true) { LangSwitch() } }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(24.dp)
                .wrapContentWidth().widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null content description marks the logo as decorative for accessibility services.
            Image(painterResource(R.drawable.logo_citspos), null, Modifier.height(72.dp))
            // ImeAction.Next moves focus from the user ID to the password field.
            OutlinedTextField(
                vm.username, vm::onUsernameChange, Modifier.fillMaxWidth(), enabled = !vm.loading,
                label = { Text(tr("用户名", "User ID")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            // Done on the password keyboard signs in the same way as the button.
            OutlinedTextField(
                vm.password, vm::onPasswordChange, Modifier.fillMaxWidth(), enabled = !vm.loading,
                label = { Text(tr("密码", "Password")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { login() }),
            )
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { login() }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth()) {
                Text(if (vm.loading) tr("登录中…", "Signing in…") else tr("登录", "Log in"))
            }
            // The reset link appears only in local-auth mode.
            if (container.localAuth) {
                TextButton(onClick = { resetOpen = true }) { Text(tr("忘记密码？", "Forgot password?")) }
            }
        }
    }
    // The dialog starts from the trimmed user ID. Closing it sets resetOpen to false, which drops
    // the dialog's remembered state, so reopening it starts again at step 0.
    if (resetOpen) ResetPasswordDialog(container, vm.username.trim()) { resetOpen = false }
}

/**
 * Step 0 asks the licence server to email a code for the user; step 1 verifies the code and sets
 * the new password in the local user store; step 2 only reports the result.
 */
@Composable
private fun ResetPasswordDialog(container: AppContainer, user: String, onClose: () -> Unit) {
    val lic = container.license
    val scope = rememberCoroutineScope()
    // Copied from user once at first composition; later changes to the login field do not reach
    // it.
    var id by remember { mutableStateOf(user) }
    var code by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    // Step 0: send the code. Step 1: enter the code and new password. Step 2: done.
    var step by remember { mutableStateOf(0) }
    var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The confirm button is enabled only while no licence call is checking and the step's inputs
    // pass. Step 0 needs a non-blank ID; step 1 needs a non-blank code and a password of 4 or more
    // characters, so "123" keeps it disabled. At step 2 it just closes.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("重设密码", "Reset password")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editable only at step 0, so the code is confirmed for the same ID it was sent
                // to.
                if (step < 2) OutlinedTextField(id, { id = it }, label = { Text(tr("用户名", "User ID")) },
                    singleLine = true, enabled = step == 0)
                // The code and new-password fields exist only at step 1.
                if (step == 1) {
                    OutlinedTextField(code, { code = it }, label = { Text(tr("验证码", "Code")) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(pw, { pw = it }, label = { Text(tr("新密码（至少 4 位）", "New password (at least 4)")) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
                // A true flag shows green, false shows the theme's error colour.
                msg?.let { (ok, m) -> Text(m, color = if (ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !lic.checking && when (step) { 0 -> id.isNotBlank(); 1 -> code.isNotBlank() && pw.length >= 4; else -> true },
                onClick = {
                    if (step == 2) onClose() else scope.launch {
                        if (step == 0) {
                            // On success, the returned text follows "Code sent:" and the step
                            // advances. On failure, the text alone is the error and the step stays
                            // at 0.
                            val (ok, text) = lic.requestPasswordReset(id)
                            msg = ok to if (ok) tr("验证码已发送：$text", "Code sent: $text") else text
                            if (ok) step = 1
                        } else {
                            // The server confirms the code before anything local changes, so a
                            // wrong code leaves the local user store untouched.
                            val (ok, text) = lic.confirmPasswordReset(id, code)
                            msg = when {
                                !ok -> false to text
                                // A false result from setPassword reports that the user is not on
                                // this phone, and the step stays at 1.
                                container.users.setPassword(id, pw, false) -> { step = 2; true to tr("密码已更改，请登录", "Password changed. Please log in.") }
                                else -> false to tr("这台手机没有这个用户", "This user is not on this phone")
                            }
                        }
                    }
                },
            ) { Text(when (step) { 0 -> tr("发送验证码", "Send code"); 1 -> tr("确定", "OK"); else -> tr("关闭", "Close") }) }
        },
        dismissButton = { if (step < 2) TextButton(onClick = onClose) { Text(tr("取消", "Cancel")) } },
    )
}
