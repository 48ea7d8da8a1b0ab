package com.galvalia.stk.ui

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.AppContainer
import com.galvalia.stk.KaidanApp
import com.galvalia.stk.MainActivity
import com.galvalia.stk.data.session.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a phone does: the host's install step (Robolectric reports the package's
 * first-install time as 0, so it is set to [installedDaysAgo] days before now), then [prepare] on
 * the container, then MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    open val installedDaysAgo = 0
    open fun prepare(c: AppContainer) {}

    val container: AppContainer get() = ApplicationProvider.getApplicationContext<KaidanApp>().container

    @get:Rule(order = 0)
    val installed = object : ExternalResource() {
        override fun before() {
            val ctx: Application = ApplicationProvider.getApplicationContext()
            shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).firstInstallTime =
                System.currentTimeMillis() - installedDaysAgo * 86_400_000L
            // The session DataStore is one per process and outlives each test's app: sign out and
            // forget the last user ID, which the login screen would put before the typed one.
            runBlocking { container.session.save(Session("", "", "")) }
            prepare(container)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's list to [text] when there is one, then clicks it. */
    fun click(text: String) {
        waitText(text)
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
        rule.onNodeWithText(text).performClick()
    }

    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    /** Signs in from the login screen and waits for home. */
    fun login(user: String = "ann", password: String = "pw") {
        waitText("Log in")
        type("User ID", user)
        type("Password", password)
        rule.onNodeWithText("Log in").performClick()
        waitText("Hello", substring = true)
    }
}
