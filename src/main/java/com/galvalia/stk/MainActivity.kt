package com.galvalia.stk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.galvalia.stk.ui.AppNav
import com.galvalia.stk.ui.common.CenterMessage
import com.galvalia.stk.ui.license.LicenseScreen
import com.galvalia.stk.ui.theme.KaidanTheme
import com.galvalia.stk.update.UpdateDialog
import com.galvalia.stk.util.tr
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The launcher. Waits for the saved session, then hosts [AppNav]; a locked licence shows the
 * blocking licence screen in place of the app's screens.
 */
class MainActivity : ComponentActivity() {
    private val container get() = (application as KaidanApp).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by remember { container.session.session.map { SessionState.Ready(it) } }
                .collectAsState(SessionState.Loading)
            KaidanTheme {
                val s = state
                when {
                    container.license.state.locked -> LicenseScreen(container, true, onBack = {})
                    s is SessionState.Ready -> AppNav(container, s.session, s.session != null)
                    else -> CenterMessage(tr("请稍候…", "Please wait…"))
                }
                UpdateDialog(container.updater)
            }
        }
    }

    /** Each return to the foreground: a throttled background sync and the licence re-check. */
    override fun onResume() {
        super.onResume()
        container.backgroundSync()
        lifecycleScope.launch { container.license.onResume(container.session.session.first()?.username.orEmpty()) }
    }
}
