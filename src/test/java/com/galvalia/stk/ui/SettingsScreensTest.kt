/*
 * Drives the settings pages and the licence screen through the UI, starting from home's settings
 * icon. Each test logs in, uses open to reach a page and fill to replace field texts, then checks
 * both the screen and the container's stores or prefs. The pages covered are users and passwords,
 * the switch to a gateway, stock-task options, update check, cloud backup and restore, and the
 * licence screen. Stubs a test starts are collected in stubs and closed after it.
 */
package com.galvalia.stk.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.Stub
import com.galvalia.stk.data.settings.AppPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 7: the settings pages and the licence screen, opened from home's settings menu. */
class SettingsScreensTest : AppTest() {
    /**
     * Every Stub a test starts goes here, so stop can close each one after the test.
     */
    private val stubs = mutableListOf<Stub>()

    private fun stub(name: String) = Stub.start(name).also { stubs += it }

    @After fun stop() = stubs.forEach { it.close() }

    /** Home → settings icon → the page titled [page]. */
    private fun open(page: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        // click scrolls the settings menu list to the page before clicking it.
        click(page)
    }

    /** Scrolls to the field labelled [label] and replaces its text. */
    private fun fill(label: String, value: String) {
        // The field may not be composed until the list scrolls to it, so the scroll comes before
        // the lookup.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        // Clearing first makes this a replacement rather than an append to the old text.
        rule.onNodeWithText(label).apply { performTextClearance(); performTextInput(value) }
    }

    /** A semantic click: the focused Login ID field may scroll back over the button after a touch scroll. */
    private fun add() = rule.onNodeWithText("Add").performSemanticsAction(SemanticsActions.OnClick)

    /** Back from a settings page to home, through the settings menu. */
    private fun backHome() {
        rule.onNodeWithContentDescription("Back").performClick()
        // The first Back leaves the page for the settings menu; waiting for one of its entries
        // makes sure the menu is shown before the second Back goes home.
        waitText("Customer-portal settings sync")
        rule.onNodeWithContentDescription("Back").performClick()
    }

    @Test fun changeOwnPassword() {
        // Demo login "admin" is the seeded ADMIN of the user store (password 1234).
        login("admin")
        open("Users & Password")
        fill("Current password", "9999")
        // "abc" has three characters, under the minimum of 4, so Change password stays disabled
        // until the "d" below makes it "abcd".
        fill("New password (min 4)", "abc")
        waitText("New password needs at least 4 characters")
        rule.onNodeWithText("Change password").assertIsNotEnabled()
        rule.onNodeWithText("New password (min 4)").performTextInput("d")
        // The current password is still the wrong 9999 at this point, so the first attempt must be
        // refused.
        fill("New password again", "abcd")
        click("Change password")
        waitText("Current password is wrong")
        fill("Current password", "1234")
        click("Change password")
        waitText("Password changed")
        // The store is queried under upper-case IDs: the typed "admin" is checked as ADMIN.
        assertTrue(container.users.verify("ADMIN", "abcd"))
        // A successful change clears the must-change flag.
        assertFalse(container.users.find("ADMIN")!!.mustChange)
    }

    @Test fun adminAddsResetsAndDeletesAUser() {
        login("admin")
        open("Users & Password")
        // One character is under the two-character minimum, so Add is refused with the rule text.
        fill("Login ID", "b")
        fill("Name (for display)", "Bob")
        fill("Initial password (min 4)", "abcd")
        add()
        waitText("Login ID: 2-20 letters, digits, . _ -")
        fill("Login ID", "bob")
        add()
        waitText("Added. Tell bob", substring = true)
        // A user added by the admin starts with the must-change flag set.
        assertTrue(container.users.find("BOB")!!.mustChange)

        // Index 1 is the second row's Reset, the new user listed after the admin.
        rule.onAllNodesWithText("Reset")[1].performScrollTo().performClick()
        waitText("Reset password of BOB")
        // The dialog's field shares its label with the page's field, so the search is narrowed to
        // the dialog.
        rule.onAllNodesWithText("New password (min 4)").filterToOne(hasAnyAncestor(isDialog())).performTextInput("wxyz")
        dialogButton("Reset")
        waitText("Password of BOB has been reset")
        assertTrue(container.users.verify("BOB", "wxyz"))

        // The admin's own Delete is disabled, so the last admin can't be removed from here.
        rule.onAllNodesWithText("Delete")[0].assertIsNotEnabled()
        rule.onAllNodesWithText("Delete")[1].performScrollTo().performClick()
        waitText("Delete login ID BOB?")
        dialogButton("Delete")
        waitText("BOB deleted")
        assertEquals(null, container.users.find("BOB"))
    }

    @Test fun serverSettingsSwitchToTheGateway() {
        // The stub starts before login so its URL can be typed into the form.
        val gw = stub("gateway")
        login("admin")
        open("Server connection")
        // Clicking the switch turns demo mode off, which the check below confirms.
        click("Demo mode")
        fill("Gateway address", gw.url)
        fill("Account book ID", "B1")
        fill("Client ID", "stk")
        fill("Client secret", "s3cret")
        click("Save and sync")
        waitText("Saved. Synced", substring = true)
        assertFalse(container.settings.demoMode)

        backHome()
        click("Stock Check")
        // The IME action submits the typed code as the lookup.
        rule.onNode(hasSetTextAction()).apply { performTextInput("MILO-1KG"); performImeAction() }
        // Both quantities must come from the gateway stub's reply.
        waitText("60")
        rule.onNodeWithText("26").assertExists()
    }

    @Test fun stockSettingsSetLocationAndHomeTiles() {
        login()
        // Goods Receiving is checked as shown before its tile is turned off.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Pre-delivery Check"))
        rule.onNodeWithText("Goods Receiving").assertExists()
        open("Stock tasks")
        waitText("Not set")
        // Choosing the row stores its code, HQ, as the location.
        click("HQ · Headquarter")
        assertEquals("HQ", container.prefs.location)
        // Clicking this row turns the Goods Receiving home tile off, so after going back home no
        // node reads Goods Receiving.
        click("📦 Goods Receiving  进货")
        backHome()
        waitText("Pre-delivery Check")
        assertTrue(rule.onAllNodesWithText("Goods Receiving").fetchSemanticsNodes().isEmpty())
    }

    @Test fun numberBeforeTheSeriesFormatsTheGrn() {
        login()
        open("Stock tasks")
        // With this option on, the GRN posted below must read GR-00001-A01.
        click("GR: number before the series")
        backHome()
        click("Goods Receiving")
        click("PO-DEMO-001")
        // The trailing newline submits the code as a scan.
        type("Scan / type an item code…", "9556001001018\n")
        click("Save GRN")
        waitText("Make the GRN")
        dialogButton()
        // Posting the GRN can take longer, so this waits 20 s.
        waitText("document: GR-00001-A01", substring = true, timeout = 20_000)
    }

    @Test fun updateCheckFindsTheNewerVersion() {
        val portal = stub("portal")
        login()
        open("App update")
        // The portal stub is given as the update URL, and it offers v1.5.0.
        fill("Update URL", portal.url)
        click("Check for updates")
        waitText("New version v1.5.0")
    }

    @Test fun cloudBackupAndRestore() {
        val portal = stub("portal")
        // Both prefs are set before login, so the backup holds WH2.
        container.prefs.saveUpdateUrl(portal.url)
        container.prefs.saveLocation("WH2")
        login()
        rule.onNodeWithContentDescription("Settings").performClick()
        click("Customer-portal settings sync")
        dialogButton("Back up now")
        waitText("Backed up to the customer portal (", substring = true)
        // The location changes to HQ after the backup, so a successful restore shows as a return
        // to WH2.
        container.prefs.saveLocation("HQ")
        dialogButton("Restore from the customer portal")
        dialogButton("Overwrite and restore")
        waitText("Restored (", substring = true)
        // A new AppPrefs reads what was stored, so this shows the restore reached storage.
        assertEquals("WH2", AppPrefs(ApplicationProvider.getApplicationContext()).location)
    }

    @Test fun licenceShowsTrialAndRefusals() {
        login()
        open("License")
        val days = container.license.state.daysLeft
        // The app was installed 0 days ago, so the trial shows 30 days, or 29 depending on how the
        // remaining time rounds.
        assertTrue(days in 29..30)
        waitText("Trial: $days days left")
        rule.onNodeWithText("Refresh Status").assertExists()
        fill("PID", "ABC-123")
        fill("Email used for the purchase", "a@b.c")
        click("Activate")
        // The licence stub refuses the PID, and registration then fails with the server-problem
        // text.
        waitText("This PID is not valid. Please check it and try again.")
        fill("Name", "Ann")
        fill("Company", "Shop")
        fill("Email", "a@b.c")
        fill("Phone", "0123")
        click("Register")
        waitText("The license server has a problem. Please try again later.")
    }
}
