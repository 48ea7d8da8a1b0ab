package com.galvalia.stk.ui

import android.os.Looper.getMainLooper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.galvalia.stk.AppContainer
import com.galvalia.stk.Stub
import com.galvalia.stk.data.model.ReceiveSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Scanning and OK in the order screens (receiving, pre-delivery check, picking). */
abstract class OrderTest : AppTest() {
    fun scan(code: String) = rule.onNodeWithText("Scan / type an item code…").performTextInput("$code\n")

    /** Clicks [button], OKs the confirmation titled [confirm], then OKs the result titled [done] showing [shows]. */
    fun post(button: String, confirm: String, done: String, vararg shows: String) {
        click(button)
        waitText(confirm)
        dialogButton()
        waitText(done, timeout = 20_000)
        shows.forEach { waitText(it, substring = true) }
        dialogButton()
    }

    fun historyTypes() = runBlocking { container.repository.history() }.map { it.type }
}

/** The order screens in demo mode, each opened from the home screen. */
class OrderScreensTest : OrderTest() {
    override fun prepare(c: AppContainer) { c.prefs.allowReceiveWithoutPo = true }

    @Test fun receivesAgainstAPoAndPostsAGrn() {
        login()
        click("Goods Receiving")
        waitText("Receive")
        click("PO-DEMO-001")
        scan("9556001001018") // Milo, one carton of the two
        scan("9556001002015") // Nescafe, a carton of 24 bottles
        waitText("Matched 1 / 3")
        post("Save GRN", "Make the GRN", "GRN made", "document: GR-")
        val h = runBlocking { container.repository.history() }.single()
        assertEquals(listOf("GR", "PO-DEMO-001", "2"), listOf(h.type, h.from, "${h.lines}"))
    }

    /** An untouched session is dropped on leaving; without part receiving a short line blocks the GRN. */
    @Test fun receivingRules() {
        container.prefs.allowPartialReceive = false
        login()
        click("Goods Receiving")
        click("PO-DEMO-001")
        waitText("Matched 0 / 3")
        rule.onNodeWithContentDescription("Back").performClick()
        click("Goods Receiving")
        click("PO-DEMO-002")
        scan("MILO-1KG")
        waitText("MILO-1KG is not on this order")
        scan("RICE-5KG")
        waitText("All lines must be complete to make the GRN")
        rule.onNodeWithText("Save GRN").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Back").performClick()
        click("Goods Receiving")
        waitText("In progress here")
        waitText("Continue")
        assertEquals(listOf("PO-DEMO-002"), runBlocking { container.repository.tasks() }.receives.map { it.poNo })
    }

    /** PO-DEMO-001 is already held by a session, so merging it with PO-DEMO-003 opens PO-DEMO-003 alone. */
    @Test fun aMergeLeavesOutAnOrderThatASessionHolds() {
        container.prefs.mergePo = true
        runBlocking { container.repository.saveReceive(ReceiveSession("r1", "PO-DEMO-001", 9001, "400-A001", location = "HQ")) }
        login()
        click("Goods Receiving")
        rule.onNode(hasClickAction() and hasText("ÂêàÂπ∂ÊäïÈÄÅ", substring = true)).performClick()
        click("PO-DEMO-001")
        click("PO-DEMO-003")
        rule.onNode(hasClickAction() and hasText("Èñã„Åè", substring = true)).performClick()
        waitText("Matched 0 / 2")
        assertEquals(listOf("PO-DEMO-001", "PO-DEMO-003"), runBlocking { container.repository.tasks() }.receives.map { it.poNo }.sorted())
    }

    @Test fun receivesWithoutAPo() {
        login()
        click("Goods Receiving")
        rule.onNode(hasClickAction() and hasText("‰æõÂ∫îÂïÜÁÑ°", substring = true)).performClick()
        waitText("Choose the supplier")
        // the picker searches 250 ms after the last keystroke, on the main looper's clock
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
        click("400-B002  BESTFOOD DISTRIBUTOR SDN BHD")
        waitText("No PO (direct receiving)")
        scan("RICE-5KG")
        waitText("1 item(s)")
        post("Save GRN", "Make the GRN", "GRN made")
        val h = runBlocking { container.repository.history() }.single()
        assertEquals("GR" to "BESTFOOD DISTRIBUTOR SDN BHD", h.type to h.party)
    }

    @Test fun checksAnSoRefusesAnOverScanAndPostsADo() {
        login()
        click("Pre-delivery Check")
        waitText("Check")
        click("SO-DEMO-003")
        scan("RICE-5KG")
        scan("RICE-5KG")
        waitText("Some items are more than ordered")
        rule.onNodeWithText("Mark delivered").assertIsNotEnabled()
        click("Jasmine Rice 5kg")
        click("−")
        dialogButton()
        waitText("Matched 1 / 2")
        rule.onNodeWithText("Mark delivered").assertIsEnabled()
        post("Mark delivered", "Make the Delivery Order", "Delivery Order made")
        assertEquals(listOf("DO"), historyTypes())
    }

    @Test fun picksTwoSosByShelfAndPostsTheirDos() {
        login()
        click("Picking")
        click("New pick list")
        waitText("Choose the Sales Orders")
        click("SO-DEMO-002")
        click("SO-DEMO-003")
        click("Create (2)")
        waitText("Ready 0 / 2 order(s)")
        // rows go by shelf, not by order: Milo (SO-DEMO-003) and water (SO-DEMO-002) share DRINK
        val rows = rule.onAllNodes(hasText("  ·  SO-DEMO-00", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].take(2).joinToString() }
        assertEquals(listOf("DRINK, Milo 1kg", "DRINK, Mineral Water 1.5L"), rows.take(2))
        scan("MILO-1KG")
        scan("MILO-1KG")
        scan("RICE-5KG")
        scan("9555007001517") // water, one carton
        waitText("Ready 2 / 2 order(s)")
        post("Confirm ready", "Make Delivery Orders", "Delivery results", "SO-DEMO-002 → DO-", "SO-DEMO-003 → DO-")
        assertEquals(listOf("DO", "DO"), historyTypes())
    }
}

/**
 * Receiving in gateway mode by a non-admin while GRN approval is on: the draft GRN needs a number,
 * and the document series only comes from the licence server, which the stand-in refuses.
 */
class OrderGatewayTest : OrderTest() {
    lateinit var stub: Stub

    override fun prepare(c: AppContainer) {
        super.prepare(c)
        stub = Stub.start("gateway")
        c.settings.demoMode = false
        c.settings.host = stub.url
        c.settings.accountBookId = "B1"
        c.settings.clientId = "stk"
        c.settings.clientSecret = "s3cret"
        c.prefs.saveGrnApproval(true)
        c.users.add("CLERK", "Clerk", "abcd", false)
        c.users.setPassword("CLERK", "abcd", false)
    }

    @After fun stop() = stub.close()

    @Test fun aNonAdminsReceiptStopsAtTheLicenceGate() {
        login("clerk", "abcd")
        click("Goods Receiving")
        click("PO-00001")
        scan("9556001001018")
        waitText("Matched 0 / 3")
        click("Submit for review")
        waitText("Send for review")
        dialogButton()
        // The message heads the task's list, above the lines that the scan scrolled to.
        val gate = hasText("This device has no document series yet", substring = true)
        rule.waitUntil(20_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(gate) }.isSuccess }
        val repo = container.repository
        assertEquals(1, runBlocking { repo.tasks() }.receives.size)
        assertEquals(emptyList<String>(), historyTypes() + runBlocking { repo.draftGrns().getOrThrow() }.map { it.docNo })
    }
}
