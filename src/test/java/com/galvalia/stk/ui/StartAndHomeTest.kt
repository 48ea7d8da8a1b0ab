package com.galvalia.stk.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galvalia.stk.AppContainer
import com.galvalia.stk.data.model.TakeLine
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.onWorker
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Waits until a node described as [desc] shows ([shown]) or is gone. */
private fun AppTest.waitDesc(desc: String, shown: Boolean = true) = rule.waitUntil(10_000) {
    rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() == shown
}

/**
 * Posts a one-line stock take through the repository; its number asks the licence stand-in for a
 * series first (it refuses, so demo numbering falls back to its own).
 */
private fun AppTest.postTake(): String {
    val take = TakeSession("t1", "WH1", lines = listOf(TakeLine("MILO-1KG", "Milo 1kg", "PKT", 1.0)))
    return onWorker { container.repository.submitTake(take, "ANN").getOrThrow().docNo }
}

/** Issue 6 in demo mode: login, home and its tiles, history, logout, the language switch. */
class StartAndHomeTest : AppTest() {
    @Test fun demoLoginLandsOnHome() {
        click("Log in")
        waitText("Please enter user ID and password")
        login("ann", "pw")
        waitText("Hello, ANN")
        rule.onNodeWithText("Administrator").assertExists()
    }

    @Test fun logoutReturnsToLoginAndBackCannotReturn() {
        login()
        rule.onNodeWithContentDescription("Log out").performClick()
        waitText("Log out now?")
        rule.onAllNodesWithText("Log out").filterToOne(hasClickAction()).performClick()
        waitText("Log in")
        assertNull(onWorker { container.session.session.first() })
        waitText("ANN") // the last user ID is kept for the next login
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing || rule.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty())
        rule.onAllNodesWithText("Hello, ANN").assertCountEquals(0)
    }

    @Test fun languageSwitchTurnsTheTexts() {
        click("中文")
        waitText("登录")
        rule.onAllNodesWithText("Log in").assertCountEquals(0)
        rule.onNodeWithText("EN").assertExists()
    }

    @Test fun homeTilesOpenTheirScreens() {
        login()
        postTake() // leaves an adjustment waiting, so the approvals banner shows
        onWorker { container.refreshPending(force = true) }
        listOf(
            "Stock Check" to "Stock Check", "Stock take" to "Stock Take",
            "Goods Receiving" to "Goods Receiving · choose PO", "Pre-delivery Check" to "Pre-delivery Check · choose SO",
            "Picking" to "Picking", "Open" to "Pending",
        ).forEach { (tile, title) ->
            click(tile)
            waitDesc("Log out", shown = false)
            rule.onNodeWithText(title).assertExists()
            rule.onNodeWithContentDescription("Back").performClick()
            waitDesc("Log out")
        }
    }

    @Test fun historyListsWhatWasPosted() {
        login()
        val docNo = postTake()
        click("All")
        waitDesc("Log out", shown = false)
        waitText(docNo)
        rule.onNodeWithText("Recent documents").assertExists()
    }
}

/** Issue 6 with demo mode off: the local user store signs in. */
class LocalLoginTest : AppTest() {
    override fun prepare(c: AppContainer) { c.settings.demoMode = false }

    private fun attempt(pw: String) {
        rule.onNodeWithText("Password").performTextReplacement(pw)
        rule.onNodeWithText("Log in").performClick()
    }

    @Test fun seededAdminSignsInAndMustChangePassword() {
        waitText("Forgot password?")
        type("User ID", "admin")
        attempt("0000")
        waitText("Wrong user ID or password")
        attempt("1234")
        waitText("Hello, ADMIN")
        waitText("Please change your password")
    }

    @Test fun fiveWrongTriesLockTheId() {
        waitText("Log in")
        type("User ID", "ADMIN")
        repeat(4) { attempt("bad$it"); waitText("Wrong user ID or password") }
        attempt("bad")
        waitText("Too many wrong tries. Try again in 60 s.")
        attempt("1234") // locked: even the right password is refused
        waitText("Too many wrong tries", substring = true)
        rule.onAllNodesWithText("Hello, ADMIN").assertCountEquals(0)
    }
}

/** The licence path MainActivity owns: an expired trial blocks the app. */
class ExpiredTrialTest : AppTest() {
    override val installedDaysAgo = 31

    @Test fun expiredTrialShowsTheBlockingLicenceScreen() {
        waitText("The trial has ended")
        rule.onNodeWithText("License").assertExists()
        rule.onAllNodesWithText("Log in").assertCountEquals(0)
        rule.onAllNodes(hasContentDescription("Back")).assertCountEquals(0)
    }
}
