package com.galvalia.stk.ui

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.AppContainer
import com.galvalia.stk.KaidanApp
import com.galvalia.stk.MainActivity
import com.galvalia.stk.Stub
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
 * the container, then MainActivity. Licence checks go to the licence stand-in (which refuses).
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
            container.prefs.licUrl = licence.url + "crm/api/v1/app/license"
            prepare(container)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's list to [text] (a lazy list composes lower rows only then), then clicks it. */
    fun click(text: String) {
        rule.waitUntil(10_000) {
            runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess ||
                rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(text).performClick()
    }

    /** Clicks the open dialog's button [text] (a row's status tag may read the same). */
    fun dialogButton(text: String = "OK") {
        rule.waitForIdle()
        rule.onAllNodesWithText(text).filterToOne(hasAnyAncestor(isDialog())).performClick()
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

    companion object {
        /** One licence stand-in for all screen tests of this run. */
        val licence: Stub by lazy { Stub.start("licence").also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) } }
    }
}
