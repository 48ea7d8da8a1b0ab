/*
 * Checks the rules in StockRepository through a DemoStockRepository over the store "demo". It
 * covers master search, pending counts, and document numbers built from series, counter and
 * number-first setting. It also covers merging of counts from several users and the partial and
 * whole-unit checks on receipts and deliveries. BookRepo, a subclass with only the numbering hook
 * and postTake filled in, tests retries on a number already taken. Messages are compared in
 * English.
 */
package com.galvalia.stk.data.repo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.*
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the stock jobs rest on, through the demo repository as AppContainer builds it (the screen tests drive the jobs). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StockRepositoryTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(ctx).also { I18n.init(ctx); I18n.lang = "en" }
    private val repo = DemoStockRepository(StockStore(ctx, "demo")).apply {
        numberFirst = { px -> prefs.numberFirst(px) }
        // The series is A01, so numbers come out as GR-A01-00001 unless a prefix is set
        // number-first.
        seriesProvider = { "A01" }
    }

    private fun demo(block: suspend DemoStockRepository.() -> Unit) = runBlocking { repo.block() }
    private suspend fun order(kind: OrderKind, no: String) = repo.openOrders(kind, no).getOrThrow().single()
    /**
     * Builds a take at HQ, shelf A, with every line in PCS.
     */
    private fun take(vararg l: Pair<String, Double>) = TakeSession("t1", "HQ", "Shelf A", l.map { TakeLine(it.first, "", "PCS", it.second) })
    /**
     * A receipt with no order behind it: 3 BAG of RICE-5KG.
     */
    private val freeReceipt = ReceiveSession("r1", supplierCode = "400-A001", supplierName = "ALPHA", location = "HQ",
        lines = listOf(OrderLine(1, 1, "RICE-5KG", "Jasmine Rice 5kg", "BAG", done = 3.0)))
    private fun Result<*>.err() = exceptionOrNull()!!.message!!

    @Test fun masterDataAndItemSearch() = demo {
        // The demo master holds 8 items and 2 locations.
        assertTrue(syncMaster().getOrThrow().startsWith("Synced 8 items, 2 locations"))
        assertEquals("MILO-1KG", searchItems("milo").getOrThrow().first().code)
        // The query's words need not stand together: "2kg cooking" finds only OIL-2KG.
        assertEquals(listOf("OIL-2KG"), searchItems("2kg cooking").getOrThrow().map { it.code })
        assertEquals(listOf("RICE-5KG"), searchItems("9555002000105").getOrThrow().map { it.code })
    }

    @Test fun pendingSummaryCounts() = demo {
        submitDraftReceive(freeReceipt, "ANN", true).getOrThrow()
        val t = createCountTask("Count", "WH2").getOrThrow()
        uploadCount(t.key, "ANN", listOf(TakeLine("SOAP-3", "", "PACK", 1.0))).getOrThrow()
        submitTake(take("SOAP-3" to 1.0), "ANN").getOrThrow()
        // One draft receipt, one count task with an upload and one take give 1 in each slot.
        assertEquals(Triple(1, 1, 1), pendingSummary().getOrThrow())
    }

    @Test fun documentNumbersFollowSeriesCounterAndFormat() = demo {
        // The series " b02 " is trimmed and upper-cased to B02 in the numbers below.
        seriesProvider = { " b02 " }
        // With GR set number-first, the counter comes before the series: GR-00001-B02, then
        // GR-00002-B02. SK keeps series-first and its own counter, giving SK-B02-00001.
        prefs.setNumberFirst("GR", true)
        assertEquals("GR-00001-B02", submitReceive(freeReceipt, "ANN").getOrThrow().docNo)
        assertEquals("GR-00002-B02", submitReceive(freeReceipt, "ANN").getOrThrow().docNo)
        assertEquals("SK-B02-00001", submitTake(take("SOAP-3" to 1.0), "ANN").getOrThrow().docNo)
        // An empty series refuses to number the document at all.
        seriesProvider = { "" }
        assertTrue(submitReceive(freeReceipt, "ANN").err().startsWith("This device has no document series yet"))
    }

    /**
     * BookRepo reports 41 as the book's last SK number, so numbering starts at 42. The two
     * duplicate errors move it on to 43 and 44, and the network error at 44 stops the loop and
     * returns that message.
     */
    @Test fun numberingSkipsTakenNumbersAndStopsAfter30Retries() = runBlocking {
        val errors = ArrayDeque(listOf("Duplicate DocNo", "Violation of PRIMARY KEY", "Network down"))
        val r = BookRepo(StockStore(ctx, "book"), errors).apply { seriesProvider = { "A01" } }
        val s = take("X" to 1.0)
        assertEquals("Network down", r.submitTake(s, "U").err())
        assertEquals(listOf("SK-A01-00042", "SK-A01-00043", "SK-A01-00044"), r.tried)
        // 44 was never stored, so the next post takes it and succeeds.
        assertEquals("a failed number stays free", "SK-A01-00044", r.submitTake(s, "U").getOrThrow().docNo)
        // One post uses all 31 duplicate answers, trying 45 up to 75 (the first try plus 30
        // retries), and then fails. The next post gets 75.
        errors += List(31) { "already exists" }
        assertTrue(r.submitTake(s, "U").isFailure)
        assertTrue(errors.isEmpty())
        assertEquals("SK-A01-00075", r.submitTake(s, "U").getOrThrow().docNo)
    }

    /**
     * Merging replaces a user's own earlier lines, keeps other users' lines and adds items the
     * task lacked.
     */
    @Test fun countMergeKeepsOthersReplacesOwnAndAddsNewLines() = demo {
        val t = createCountTask("C", "HQ").getOrThrow()
        uploadCount(t.key, "ANN", listOf(TakeLine("MILO-1KG", "", "PKT", 10.0), TakeLine("SOAP-3", "", "PACK", 4.0))).getOrThrow()
        uploadCount(t.key, "BOB", listOf(TakeLine("milo-1kg", "", "PKT", 5.0))).getOrThrow()
        // ANN's second upload replaces her first. MILO-1KG becomes 7 and her SOAP-3 count drops,
        // while NEW-1, absent from the task, is added with book 0 and batch B1.
        val r = uploadCount(t.key, "ANN", listOf(TakeLine("MILO-1KG", "", "PKT", 7.0), TakeLine("NEW-1", "New", "PCS", 2.0, batch = "B1"))).getOrThrow()
        val line = r.lines.associateBy { it.itemCode }
        assertEquals(mapOf("ANN" to 7.0, "BOB" to 5.0), line.getValue("MILO-1KG").by)
        // ANN's 7 plus BOB's 5 is 12, since BOB's lower-case code merged into MILO-1KG.
        assertEquals(12.0, line.getValue("MILO-1KG").counted, 1e-9)
        assertFalse("ANN's count dropped when not sent again", line.getValue("SOAP-3").isCounted)
        assertEquals(Triple(0.0, 2.0, "B1"), line.getValue("NEW-1").let { Triple(it.book, it.counted, it.batch) })
        assertEquals(2, finishCountTask(t.key, true, "ADMIN").getOrThrow().diffs.size)
        // An upload after the task is finished fails.
        assertTrue(uploadCount(t.key, "ANN", emptyList()).isFailure)
    }

    @Test fun partialAndWholeUnitChecks() = demo {
        val po = order(OrderKind.PO, "PO-DEMO-001")
        val poLines = orderLines(OrderKind.PO, po).getOrThrow()
        fun rcv(vararg d: Double) = ReceiveSession("r", po.docNo, po.key, po.partyCode, po.partyName, location = "HQ",
            lines = poLines.mapIndexed { i, l -> l.copy(done = d[i]) })
        // With false as the last argument, receiving 1 of the 2 CTN ordered is refused. The same 1
        // CTN passes below when that argument is left out.
        assertTrue(submitReceive(rcv(1.0, 24.0, 5.0), "U", false).err().startsWith("MILO-1KG: only 1 of 2 CTN received"))
        // 1.5 CTN is refused as not whole, even though 1.5 × 12 gives 18 whole base units.
        assertTrue(submitReceive(rcv(1.5, 24.0, 5.0), "U").err().startsWith("MILO-1KG: 1.5 CTN (= 18 base units) is not a whole"))
        // 3 CTN is more than the 2 ordered, so the line is refused.
        assertTrue(submitReceive(rcv(3.0, 24.0, 5.0), "U").err().startsWith("MILO-1KG: received 3 is more than the 2"))
        // A second line left at 0 is accepted, and this is the first GR number in series A01.
        assertEquals("GR-A01-00001", submitReceive(rcv(1.0, 0.0, 5.0), "U").getOrThrow().docNo)

        val so = order(OrderKind.SO, "SO-DEMO-002")
        val soLines = orderLines(OrderKind.SO, so).getOrThrow()
        fun chk(vararg d: Double) = CheckSession("c", so.docNo, so.key, so.partyCode, so.partyName, "HQ",
            soLines.mapIndexed { i, l -> l.copy(done = d[i]) })
        // With false, every line must match the order. SOAP-3 at 4 matches (the next check shows 4
        // is its ordered amount), and WATER-1.5L at 1 does not, so one line is reported.
        assertTrue(submitDelivery(chk(1.0, 4.0), "U", false).err().startsWith("1 line(s) do not match"))
        // With true, short lines pass, but 5 SOAP-3 against the 4 ordered is one too many.
        assertTrue(submitDelivery(chk(2.0, 5.0), "U", true).err().startsWith("SOAP-3: 1 too many"))
        // A fraction of a CTN is refused on a delivery as well.
        assertTrue(submitDelivery(chk(1.5, 4.0), "U", true).err().startsWith("WATER-1.5L: 1.5 CTN"))
        // Short lines, even at 0, pass with true, and this is the first DO number.
        assertEquals("DO-A01-00001", submitDelivery(chk(1.0, 0.0), "U", true).getOrThrow().docNo)
    }

    /** A backend whose book holds SK numbers up to 41 and whose posts fail with [errors], one per post, while any are left. */
    private class BookRepo(store: StockStore, val errors: ArrayDeque<String>) : StockRepository(store) {
        /**
         * Records every number postTake was called with, in order.
         */
        val tried = mutableListOf<String>()
        override suspend fun lastNumberInBook(prefix: String, series: String, numberFirst: Boolean) = 41
        override suspend fun postTake(s: TakeSession): Posted {
            // pendingDocNo is set by the base class before postTake runs. Each post takes one
            // queued error while any remain, so the queue's length decides how many tries fail.
            tried += pendingDocNo!!
            errors.removeFirstOrNull()?.let { throw ApiException(it, 400) }
            return Posted(pendingDocNo!!)
        }
        override suspend fun login(username: String, password: String) = TODO()
        override suspend fun loadMaster(): MasterCache = TODO()
        override suspend fun loadOrders(kind: OrderKind): List<DocHead> = TODO()
        override suspend fun loadOrderLines(kind: OrderKind, head: DocHead): List<OrderLine> = TODO()
        override suspend fun loadLocationBalances(location: String): Map<String, Double> = TODO()
        override suspend fun loadCountTasks(): List<CountTaskInfo> = TODO()
        override suspend fun loadCountTask(key: Long): CountTaskInfo? = TODO()
        override suspend fun loadPendingAdjustments(): List<PendingAdj> = TODO()
        override suspend fun markNoAdjustment(key: Long) = TODO()
        override suspend fun postReceive(s: ReceiveSession): Posted = TODO()
        override suspend fun postDelivery(s: CheckSession): Posted = TODO()
        override suspend fun postDraftReceive(s: ReceiveSession): Posted = TODO()
        override suspend fun deleteGrnDoc(key: Long) = TODO()
        override suspend fun approveGrnDoc(key: Long): String = TODO()
        override suspend fun loadDraftGrns(): List<DraftGrn> = TODO()
        override suspend fun postAdjustment(location: String, lines: List<TakeDiff>, ref: String, description: String): Posted = TODO()
        override suspend fun saveCountTaskDoc(key: Long, lines: List<CountLine>, ref: String?): CountTaskInfo = TODO()
        override suspend fun createCountTaskDoc(name: String, location: String, lines: List<CountLine>): CountTaskInfo = TODO()
        override suspend fun loadBalances(item: StockItem): List<LocBal> = TODO()
        override suspend fun deleteCountTaskDoc(key: Long) = TODO()
    }
}
