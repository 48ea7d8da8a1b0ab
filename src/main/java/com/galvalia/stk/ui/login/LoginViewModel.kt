/*
 * Drives the login screen's state: Compose-observed fields for the two inputs, a loading flag and
 * an error message, plus the login action. login validates the input, then either calls the remote
 * repository or, when the container is set to local auth, checks the local user table, asks the
 * cloud whether the ID or phone is stopped, and records the login. Both success paths end by
 * saving a Session; failures set error instead. The loading flag blocks overlapping attempts and
 * is cleared on every outcome.
 */
package com.galvalia.stk.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.data.users.UserStore
import com.galvalia.stk.util.tr
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class LoginViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Setters are private so the UI must go through the change handlers, which also clear any
     * shown error.
     */
    var username by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        // 有待显示的提示就带进来，并清掉，免得下次再显示。
        container.notice?.let {
            error = it
            container.notice = null
        }
        // 预填上次登录 ID（仅在用户名框还空着时）。
        viewModelScope.launch {
            val last = container.session.lastUsername.first()
            // The check keeps a value the user already typed before the stored ID arrives; first()
            // takes only one value from the flow.
            if (username.isEmpty()) username = last
        }
    }

    fun onUsernameChange(v: String) { username = v; error = null }
    fun onPasswordChange(v: String) { password = v; error = null }

    /** 清空两个框和错误提示。 */
    fun clear() { username = ""; password = ""; error = null }

    /** 做一次登录。 */
    fun login() {
        // 正在登录时忽略重复点击。
        if (loading) return

        // Only the ID is trimmed; the password is used exactly as typed.
        val u = username.trim()
        val p = password
        if (u.isEmpty() || p.isEmpty()) {
            error = tr("请输入用户名和密码", "Please enter user ID and password")
            return
        }
        // In local mode the remote repository is never called, and localLogin reads the fields
        // again itself.
        if (container.localAuth) { localLogin(); return }
        loading = true
        error = null
        viewModelScope.launch {
            // On success the stored expiry is absolute: expiresIn 3600 gives now plus 3,600,000
            // ms, and zero or less stores 0L.
            val result = container.repository.login(u, p)
            result.onSuccess { res ->
                // 保存会话；后端没回用户名时用输入的 ID。
                container.session.save(
                    Session(
                        res.token,
                        res.username?.takeIf { it.isNotBlank() } ?: u,
                        res.displayName,
                        res.refreshToken,
                        if (res.expiresIn > 0) System.currentTimeMillis() + res.expiresIn * 1000 else 0L,
                    )
                )
            }
            // A failure with no message falls back to the generic text.
            result.onFailure { e -> error = e.message ?: tr("登录失败", "Login failed") }
            // Runs after either outcome, so the button is usable again.
            loading = false
        }
    }

    /** 本地登录：在本机用户表里校验 ID+密码。 */
    private fun localLogin() {
        val u = username.trim()
        val p = password
        if (p.isEmpty()) {
            error = tr("请输入用户名和密码", "Please enter user ID and password")
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            // 校验走后台线程，不挂主线程。
            val check = withContext(Dispatchers.Default) { container.users.check(u, password) }
            when (check) {
                is UserStore.LoginCheck.Ok -> {
                    // 云端检查这个 ID 或这台手机是否被停用。
                    val why = container.cloud.checkLogin(check.user.id)
                    // A non-null reason means login is stopped, and the reason picks the message
                    // shown.
                    if (why != null) {
                        error = loginStoppedText(why)
                        password = ""; loading = false
                        return@launch
                    }
                    // The login event is sent only after the stop check passes.
                    container.cloud.loginEvent(check.user.id)
                    // The token is a fresh random value prefixed with "local-", and a blank name
                    // falls back to the ID.
                    container.session.save(
                        Session(
                            "local-${UUID.randomUUID()}",
                            check.user.id,
                            check.user.name.ifBlank { check.user.id },
                        )
                    )
                    container.cloudSoon()
                    loading = false
                }
                // 连错被锁：提示还要等的秒数。
                is UserStore.LoginCheck.Locked -> {
                    error = tr(
                        "错误次数太多，请 ${check.seconds} 秒后再试",
                        "Too many wrong tries. Try again in ${check.seconds} s.",
                    )
                    loading = false
                }
                else -> {
                    // Any other check result counts as wrong credentials, and the password box is
                    // emptied.
                    error = tr("用户名或密码不正确", "Wrong user ID or password")
                    password = ""
                    loading = false
                }
            }
        }
    }
}

/** 登录被停时落到登录页的原因提示。why: "phone" = 这台手机被停用；其它 = 登录 ID 被停用。 */
fun loginStoppedText(why: String): String = if (why == "phone")
    /**
     * Only the exact value "phone" gives the phone message; any other reason gives the login ID
     * message.
     */
    tr("这台手机的 App 登录已被暂停（客户中心）。请联系管理员。",
        "App login is stopped on this phone (customer portal). Please contact your administrator.")
else
    tr("这个登录 ID 已被暂停使用（客户中心）。请联系管理员。",
        "This login ID is stopped (customer portal). Please contact your administrator.")
