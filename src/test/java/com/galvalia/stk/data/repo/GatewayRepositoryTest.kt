package com.galvalia.stk.data.repo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvalia.stk.Stub
import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.*
import com.galvalia.stk.data.remote.GatewayClient
import com.galvalia.stk.data.session.Session
import com.galvalia.stk.data.session.SessionStore
import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.data.settings.ServerSettings
import com.galvalia.stk.util.I18n
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every stock job in gateway mode, through the repository and GatewayClient against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GatewayRepositoryTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(ctx).also { I18n.init(ctx); I18n.lang = "en" }
    private val session = SessionStore(ctx)
    private val appScope = CoroutineScope(Dispatchers.Default)
    private lateinit var stub: Stub
    private lateinit var repo: GatewayStockRepository

    @Before fun start() { stub = Stub.start("gateway", "--token", "T"); repo = repoAt(stub.url) }
    @After fun stop() = stub.close()

    /** The repository as AppContainer builds it with demo mode off; the licence's series is "A01". */
    private fun repoAt(host: String, book: String = "BOOK1", token: String = "") = ServerSettings(ctx).run {
        demoMode = false; this.host = host; accountBookId = book; clientId = "stk"; clientSecret = "s3cret"; gatewayToken = token
        val bk = accountBookId.take(40) + "_" + Integer.toHexString(this.host.lowercase(Locale.ROOT).hashCode())
        GatewayStockRepository(GatewayClient(this, session) { appScope.launch { session.clear() } }, StockStore(ctx, bk)).apply {
            numberFirst = { px -> prefs.numberFirst(px) }
            seriesProvider = { "A01" }
        }
    }

    private fun gw(block: suspend GatewayStockRepository.() -> Unit) = runBlocking { repo.block() }
    private suspend fun order(kind: OrderKind, no: String) = repo.openOrders(kind, no).getOrThrow().single()
    private suspend fun fullLines(kind: OrderKind, h: DocHead) = repo.orderLines(kind, h).getOrThrow().map { it.copy(done = it.remaining) }
    private suspend fun bal(loc: String, code: String) = repo.locationBalances(loc).getOrThrow().getValue(code)
    private fun take(vararg l: Pair<String, Double>) = TakeSession("t1", "HQ", "Shelf A", l.map { TakeLine(it.first, "", "", it.second) })
    private val freeReceipt = ReceiveSession("r1", supplierCode = "400-A001", supplierName = "ALPHA", location = "HQ",
        lines = listOf(OrderLine(1, 1, "RICE-5KG", "Jasmine Rice 5kg", "BAG", done = 3.0)))
    private fun Result<*>.err() = exceptionOrNull()!!.message!!

    @Test fun masterSyncAndScanOfAnItemNotYetCached() = gw {
        store.saveMaster(MasterCache(syncedAt = 1))
        val ctn = findScan("9556001001018").getOrThrow()
        assertEquals(Triple("MILO-1KG", "CTN", 12.0), Triple(ctn.item.code, ctn.uom, ctn.rate))
        assertEquals("RICE-5KG" to "BAG", findScan(" rice-5kg ").getOrThrow().let { it.item.code to it.uom })
        assertEquals("No item found for 123", findScan("123").err())
        assertEquals("Synced 6 items, 2 locations and 2 suppliers", syncMaster().getOrThrow())
        val m = master()
        assertEquals(listOf("HQ" to "Headquarter", "400-A001" to "ALPHA TRADING SDN BHD"), listOf(m.locations[0], m.suppliers[0]).map { it.code to it.name })
        val milo = m.items.first { it.code == "MILO-1KG" }
        assertEquals(listOf("PKT" to 1.0, "CTN" to 12.0), milo.uoms.map { it.uom to it.rate })
        assertEquals(listOf("9556001001001", "A1", "PKT"), listOf(milo.barcode, milo.shelf, milo.baseUom))
    }

    @Test fun balancesPerLocationAndTotal() = gw {
        val bals = balances(master().items.first { it.code == "MILO-1KG" }).getOrThrow()
        assertEquals(listOf(Triple("HQ", "Headquarter", 60.0), Triple("WH2", "Warehouse 2", 26.0)), bals.map { Triple(it.location, it.locationName, it.qty) })
        assertEquals(26.0, bal("WH2", "MILO-1KG"), 1e-9)
    }

    @Test fun openOrdersWithProgressAndLines() = gw {
        syncMaster().getOrThrow()
        val po = order(OrderKind.PO, "PO-00001")
        assertEquals(listOf("400-A001", "ALPHA TRADING SDN BHD", "HQ", "QT-7781"), listOf(po.partyCode, po.partyName, po.location, po.ref))
        assertEquals(OrderProgress(3, 3, 31.0, 0.0), orderProgress(OrderKind.PO, po).getOrThrow())
        assertEquals(listOf(Triple("MILO-1KG", "CTN", 12.0), Triple("NESCAFE-200", "BTL", 1.0), Triple("WATER-1.5L", "CTN", 12.0)),
            orderLines(OrderKind.PO, po).getOrThrow().map { Triple(it.itemCode, it.uom, it.rate) })
        val so = order(OrderKind.SO, "K-552")
        assertEquals(listOf("SO-00001", "300-K001", "KEDAI RUNCIT AMAN"), listOf(so.docNo, so.partyCode, so.partyName))
        assertEquals(listOf(1, 2, 3), orderLines(OrderKind.SO, so).getOrThrow().map { it.seq })
    }

    @Test fun stockTakePostsSk() = gw {
        val s = take("MILO-1KG" to 58.0, "RICE-5KG" to 28.0).also { saveTake(it) }
        val p = submitTake(s, "ANN").getOrThrow()
        assertEquals("SK-A01-00001", p.docNo)
        assertEquals(listOf("MILO-1KG" to -2.0), p.diffs.map { it.itemCode to it.diff })
        assertTrue(tasks().takes.isEmpty())
    }

    @Test fun countTaskSharedByTwoPhones() = gw {
        val t = createCountTask("Shelf count", "HQ").getOrThrow()
        assertEquals("the inactive SOAP-OLD still holds stock at HQ", "SK-A01-00001" to 7, t.docNo to t.lines.size)
        val phone = repoAt(stub.url, "BOOK2")
        uploadCount(t.key, "ANN", listOf(TakeLine("MILO-1KG", "Milo 1kg", "PKT", 40.0))).getOrThrow()
        phone.uploadCount(t.key, "BOB", listOf(TakeLine("milo-1kg", "", "PKT", 15.0), TakeLine("SUGAR-1KG", "", "PKT", 84.0))).getOrThrow()
        val milo = countTask(t.key).getOrThrow().lines.first { it.itemCode == "MILO-1KG" }
        assertEquals(mapOf("ANN" to 40.0, "BOB" to 15.0) to 55.0, milo.by to milo.counted)
        assertEquals(listOf("MILO-1KG" to -5.0), finishCountTask(t.key, true, "ADMIN").getOrThrow().diffs.map { it.itemCode to it.diff })
        val spare = createCountTask("Spare", "WH2").getOrThrow()
        assertEquals(listOf(spare.docNo), phone.countTasks().getOrThrow().map { it.docNo })
        phone.cancelCountTask(spare.key).getOrThrow()
        assertTrue(countTasks().getOrThrow().isEmpty())
    }

    @Test fun pendingAdjustmentPostsAdjOrIsIgnored() = gw {
        submitTake(take("SUGAR-1KG" to 80.0), "ANN").getOrThrow()
        submitTake(take("OIL-2KG" to 37.0), "ANN").getOrThrow()
        val (sugar, oil) = pendingAdjustments().getOrThrow()
        assertEquals(listOf("SK-A01-00001", "SK-A01-00002"), listOf(sugar.docNo, oil.docNo))
        assertEquals("ADJ-A01-00001", adjust(sugar.location, sugar.diffs, sugar.docNo, "ADMIN").getOrThrow().docNo)
        assertEquals(80.0, bal("HQ", "SUGAR-1KG"), 1e-9)
        ignoreAdjustment(oil.key).getOrThrow()
        assertTrue(pendingAdjustments().getOrThrow().isEmpty())
    }

    @Test fun receiveAgainstPoPostsGr() = gw {
        syncMaster().getOrThrow()
        val po = order(OrderKind.PO, "PO-00001")
        val s = ReceiveSession("r1", po.docNo, po.key, po.partyCode, po.partyName, location = "HQ", lines = fullLines(OrderKind.PO, po))
        saveReceive(s)
        assertEquals("GR-A01-00001", submitReceive(s, "ANN", allowPartial = false).getOrThrow().docNo)
        assertEquals(84.0, bal("HQ", "MILO-1KG"), 1e-9)
        assertEquals("PO-00001 has been fully received", orderLines(OrderKind.PO, po).err())
        assertTrue(tasks().receives.isEmpty())
    }

    @Test fun draftGrnListApproveDelete() = gw {
        syncMaster().getOrThrow()
        val po = order(OrderKind.PO, "PO-00002")
        submitDraftReceive(ReceiveSession("r1", po.docNo, po.key, po.partyCode, po.partyName, location = "WH2",
            lines = fullLines(OrderKind.PO, po)), "ANN", false).getOrThrow()
        submitDraftReceive(freeReceipt, "ANN", false).getOrThrow()
        val grns = draftGrns().getOrThrow()
        assertEquals(listOf("GR-A01-00001", "GR-A01-00002"), grns.map { it.docNo })
        assertEquals(12.0, bal("WH2", "RICE-5KG"), 1e-9)
        assertEquals(grns[0].docNo, approveGrn(grns[0], "ADMIN").getOrThrow())
        assertEquals(32.0, bal("WH2", "RICE-5KG"), 1e-9)
        deleteGrn(grns[1].key).getOrThrow()
        assertTrue(draftGrns().getOrThrow().isEmpty())
        assertEquals(28.0, bal("HQ", "RICE-5KG"), 1e-9)
    }

    @Test fun deliveryAgainstSoPostsDo() = gw {
        syncMaster().getOrThrow()
        val so = order(OrderKind.SO, "SO-00002")
        val s = CheckSession("c1", so.docNo, so.key, so.partyCode, so.partyName, "HQ", fullLines(OrderKind.SO, so))
        assertEquals("DO-A01-00001", submitDelivery(s, "ANN", false).getOrThrow().docNo)
        assertEquals(94.0, bal("HQ", "NESCAFE-200"), 1e-9)
        assertEquals("SO-00002 has been fully delivered", orderLines(OrderKind.SO, so).err())
    }

    @Test fun pickedOrdersPostOnOneDo() = gw {
        syncMaster().getOrThrow()
        val orders = listOf("SO-00001", "SO-00002").map { no ->
            order(OrderKind.SO, no).let { PickOrder(it.docNo, it.key, it.partyCode, it.partyName, "HQ", fullLines(OrderKind.SO, it)) }
        }
        assertEquals("DO-A01-00001", postPickedOrders(orders, "ANN", false).getOrThrow().docNo)
        assertTrue(openOrders(OrderKind.SO, "").getOrThrow().all { orderLines(OrderKind.SO, it).isFailure })
        assertEquals(57.0, bal("HQ", "MILO-1KG"), 1e-9)
    }

    @Test fun numbersContinueFromTheBookAndSkipTakenOnes() = gw {
        assertEquals("GR-A01-00001", submitReceive(freeReceipt, "ANN").getOrThrow().docNo)
        val other = repoAt(stub.url, "BOOK2")
        assertEquals("another device reads the last number in the book", "GR-A01-00002", other.submitReceive(freeReceipt, "BOB").getOrThrow().docNo)
        assertEquals("the taken number is skipped", "GR-A01-00003", submitReceive(freeReceipt, "ANN").getOrThrow().docNo)
        ctx.getSharedPreferences("app", 0).edit().putBoolean("number_first_GR", true).commit()
        assertEquals("GR-00004-A01", submitReceive(freeReceipt, "ANN").getOrThrow().docNo)
        assertEquals("both layouts are read", "GR-00005-A01", repoAt(stub.url, "BOOK3").submitReceive(freeReceipt, "CAT").getOrThrow().docNo)
    }

    @Test fun a401EndsTheSessionUnlessATokenCanBeFetchedAgain(): Unit = runBlocking {
        session.save(Session("tok", "ANN", "Ann"))
        // Watched from before the 401 on, as the app's screens watch it.
        val ended = async(Dispatchers.IO) { session.session.first { it == null } }
        val fixed = repoAt(stub.url, token = "T")
        assertTrue(repo.countTasks().isSuccess && fixed.countTasks().isSuccess)
        OkHttpClient().newCall(Request.Builder().url(stub.url + "_admin/revoke").post(ByteArray(0).toRequestBody()).build()).execute().close()
        assertTrue("a client-credentials token is fetched again", repo.countTasks().isSuccess && ended.isActive)
        assertEquals("Unauthorized: missing, unknown or expired token", fixed.countTasks().err())
        withTimeout(5000) { ended.await() }
    }

    @Test fun refusalsAndAnUnreachableHostComeBackAsMessages() = gw {
        assertEquals("Unknown creditor '400-X999'", submitReceive(freeReceipt.copy(supplierCode = "400-X999"), "ANN").err())
        assertEquals("a refused number stays free", "GR-A01-00001", submitReceive(freeReceipt, "ANN").getOrThrow().docNo)
        val down = repoAt("http://127.0.0.1:1/")
        assertTrue(down.syncMaster().err().startsWith("Cannot connect to the server. Check the network"))
    }
}
