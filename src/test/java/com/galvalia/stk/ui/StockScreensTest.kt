/*
 * Drives the stock screens through the Compose test rule inherited from AppTest: each test logs
 * in, clicks its way from home and waits for texts to appear. Any state a screen starts from, such
 * as a saved take, a count task or draft GRNs, is put in place first by calling the repository
 * directly inside onWorker. Several tests end by reading repo.history() or repo.countTasks(), so
 * they check what the UI actions recorded and not only what was shown.
 */
package com.galvalia.stk.ui

import android.os.Looper.getMainLooper
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.TakeLine
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.repo.OrderKind
import com.galvalia.stk.onWorker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The stock screens, each opened from home in demo mode, where every user is admin.
 * Demo book at HQ is 70% of an item's total: Milo 60 PKT, rice 28 BAG; a count task at HQ lists
 * all 8 demo items.
 */
class StockScreensTest : AppTest() {
    /**
     * Placeholder text of the scan field; type() finds the field by it, and a trailing \n in the
     * typed text submits the code.
     */
    private val scan = "Scan / type an item code…"
    /**
     * A getter, so container is read on each use rather than when the test object is built.
     */
    private val repo get() = container.repository
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    /**
     * Builds a counted line with an empty name; only code, unit and quantity are set.
     */
    private fun line(code: String, uom: String, q: Double) = TakeLine(code, "", uom, q)

    @Test fun stockCheckByTypedCodeAndBySearch() {
        login()
        click("Stock Check")
        type(scan, "9556001001018\n") // Milo's carton barcode
        waitText("Balance (PKT)"); waitText("HQ · Headquarter"); waitText("WH2 · Warehouse 2")
        // Total 86 PKT is HQ's 60 plus WH2's 26, and 7 CTN + 2 PKT = 86 means a carton holds 12
        // PKT here.
        waitText("Total"); waitText("86 PKT"); waitText("= 7 CTN + 2 PKT")
        type(scan, "NOPE"); rule.onNodeWithText("NOPE").performImeAction() // the keyboard's Done
        waitText("No item found for NOPE")
        click("🔎"); waitText("Choose an item")
        type("Code / name / barcode", "rice")
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300)) // the picker searches 250 ms after typing
        click("Jasmine Rice 5kg")
        // Rice's total of 40 BAG fits the demo book: HQ holds 28, which is 70% of 40.
        waitText("Balance (BAG)"); waitText("40 BAG")
    }

    /** Two users on one phone join the task the admin made; each counts one item and uploads. */
    @Test fun adminCreatesCountTaskAndTwoUsersCountIntoIt() {
        login("ann")
        click("Stock take")
        click("New Stock Take"); waitText("Create stock take")
        click("Create")
        // A new task at HQ lists all 8 demo items, none of them counted yet.
        waitText("Counted 0 / 8 items · 0 phone(s)")
        countInto("MILO-1KG")
        back(); waitText("Stock take")
        rule.onNodeWithContentDescription("Log out").performClick()
        // After the icon is pressed, more than one node reads Log out; only the clickable one is
        // pressed to confirm.
        rule.onAllNodesWithText("Log out").filterToOne(hasClickAction()).performClick()
        waitText("ANN") // the last user ID is filled in
        // The field still holds ANN from the last login, so it is emptied before bob's ID is
        // typed.
        rule.onNodeWithText("User ID").performTextClearance()
        login("bob")
        click("Stock take")
        countInto("RICE-5KG")
        // Each user counted a different item, so the task shows 2 of 8 items counted from 2
        // phones, one of them the current user's.
        waitText("Counted 2 / 8 items · 2 phone(s) (mine: 1)")
    }

    /**
     * Joins the open task and counts one item by its code, then uploads. It scans the item again
     * to check that the new count is flagged as not uploaded until a second upload, and returns to
     * the stock take list.
     */
    private fun countInto(code: String) {
        click("Continue"); waitText("Stock take task")
        type(scan, "$code\n"); waitText("+1 ", true)
        click("Upload"); waitText("Uploaded 1 item(s) to AutoCount")
        type(scan, "$code\n"); waitText("New counts not uploaded yet")
        click("Upload"); waitText("Uploaded 1 item(s) to AutoCount")
        back(); waitText("New Stock Take")
    }

    @Test fun stockTakeSentAsSkShowsItsDifferences() {
        onWorker { repo.saveTake(TakeSession("t1", "WH2", "Shelf A", listOf(TakeLine("MILO-1KG", "Milo 1kg", "PKT", 10.0)), user = "ANN")) }
        login()
        click("1 item(s)") // the saved take under Pending on home
        type(scan, "9556001001018\n")
        // The saved 10 PKT plus one scanned carton of 12 PKT gives 22.
        waitText("Milo 1kg  +12 PKT  =  22")
        click("Send"); waitText("Send stock take"); dialogButton()
        waitText("Stock take sent"); waitText("1 item(s) differ from the book:"); waitText("-4 PKT") // WH2 holds 26
        dialogButton(); waitText("Nothing pending") // back on home, the take is gone
        val h = onWorker { repo.history() }.single()
        // The sent take is recorded as one SK entry at WH2 holding the counted 22 PKT.
        assertEquals(listOf("SK", "WH2", "22.0"), listOf(h.type, h.location, "${h.qty}"))
    }

    @Test fun countReviewFinishesWithOnlyCountedLinesAndLeadsToAdjust() {
        // Builds a task at HQ and uploads two lines under one phone: Milo 50 PKT against a book of
        // 60, and rice 28 BAG, which matches its book, so only Milo differs.
        val t = onWorker {
            repo.createCountTask("Shelf count", "HQ").getOrThrow().also {
                repo.uploadCount(it.key, "ANN.0001", listOf(line("MILO-1KG", "PKT", 50.0), line("RICE-5KG", "BAG", 28.0))).getOrThrow()
            }
        }
        login()
        click("Stock take")
        click("Enter review")
        click("Only the 2 counted item(s)")
        click("Finish count (2 / 8 counted)")
        // Choosing only the counted items leaves 6 of the 8 uncounted, and the dialog warns that
        // those are removed.
        waitText("Items not counted are removed.", true); dialogButton()
        waitText("Count finished"); waitText("${t.docNo}  ·  1 item(s) differ from the book")
        click("Go adjust stock")
        waitText("Pending adjustment"); waitText("1 difference(s)", true)
        val h = onWorker { repo.history() }.single()
        // History keeps one SK entry under the task's document number with only the 2 counted
        // lines, and the finished task is gone from countTasks().
        assertEquals(listOf("SK", t.docNo, "2"), listOf(h.type, h.docNo, "${h.lines}"))
        assertTrue(onWorker { repo.countTasks().getOrThrow() }.isEmpty())
    }

    /** Both lines come ticked; unticking rice leaves only Milo in the adjustment. */
    @Test fun adjustmentIsPostedForTheTickedLines() {
        // Milo 50 against a book of 60 gives -10 PKT and rice 30 against 28 gives +2 BAG, so both
        // lines differ.
        onWorker { repo.submitTake(TakeSession("t1", "HQ", lines = listOf(line("MILO-1KG", "PKT", 50.0), line("RICE-5KG", "BAG", 30.0))), "ANN").getOrThrow() }
        login()
        click("Stock take")
        click("Adjust stock")
        click("Review"); waitText("2 / 2 ticked")
        // Clicking a line's code toggles its tick.
        click("RICE-5KG"); waitText("1 / 2 ticked")
        click("Make Stock Adjustment"); dialogButton()
        waitText("Stock adjusted")
        dialogButton(); waitText("No count is waiting for adjustment.")
        val sa = onWorker { repo.history() }.first()
        // The first history entry is the adjustment, holding only Milo's line and its -10
        // difference.
        assertEquals(listOf("SA", "1", "-10.0"), listOf(sa.type, "${sa.lines}", "${sa.qty}"))
    }

    /** Finishing only the counted lines of a task nobody counted is refused; it is then cancelled. */
    @Test fun cancelACountTask() {
        onWorker { repo.createCountTask("Shelf count", "HQ").getOrThrow() }
        login()
        click("Stock take")
        click("Enter review")
        click("Only the 0 counted item(s)")
        // With nothing counted, finishing is refused even after its dialog is confirmed, so the
        // task stays until it is cancelled through its own confirmation.
        click("Finish count (0 / 8 counted)"); dialogButton()
        waitText("Nothing has been counted yet", true)
        rule.onNodeWithText("Cancel").performClick()
        click("Cancel count"); waitText("Cancel this count task?")
        click("Yes, cancel it")
        waitText("No stock take yet. Create one above with New Stock Take.")
        assertTrue(onWorker { repo.countTasks().getOrThrow() }.isEmpty())
    }

    @Test fun pendingApprovalsApproveOneDraftGrnAndRejectAnother() {
        onWorker {
            // Each draft receives every line of the single open PO in full, with done set to the
            // line's remaining quantity.
            val po = repo.openOrders(OrderKind.PO, "demo-001").getOrThrow().single()
            val s = ReceiveSession("r1", po.docNo, po.key, po.partyCode, po.partyName, location = "HQ",
                lines = repo.orderLines(OrderKind.PO, po).getOrThrow().map { it.copy(done = it.remaining) })
            repo.submitDraftReceive(s, "ANN", true).getOrThrow()
            // A second draft from the same session under a new id gives two GRNs waiting for
            // approval.
            repo.submitDraftReceive(s.copy(id = "r2"), "ANN", true).getOrThrow()
        }
        login()
        click("Open") // the approvals banner
        waitText("Pending GRNs (2)")
        // Both rows carry an Approve button, so only the first is pressed.
        rule.onAllNodesWithText("Approve").onFirst().performClick()
        waitText("GRN approved"); dialogButton()
        waitText("Pending GRNs (1)")
        click("Reject"); waitText("Reject GR-", true)
        click("Yes")
        waitText("All clear — nothing pending.")
        assertEquals(listOf("GR", "GD", "GD"), onWorker { repo.history() }.map { it.type })
    }
}
