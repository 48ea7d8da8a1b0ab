/*
 * Exercises GatewayStockRepository against the gateway stub, which is started with token T before
 * each test and closed after it. It covers item lookup and master sync, balances, open orders, a
 * count task shared by two phones, token renewal after a 401, and refusals turned into messages.
 * repoAt builds the repository the way the app does in gateway mode. It uses its own
 * ServerSettings, a GatewayClient whose session-end callback clears the shared SessionStore, and a
 * StockStore per book and host. Messages are compared in English.
 */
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
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The gateway-mode reads, through the repository and GatewayClient against the gateway stand-in. A
 * posting needs the document series that only the licence server grants, so it stops at that gate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GatewayRepositoryTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * I18n is set up while the fields are built, before any repository exists, so every message is
     * in English.
     */
    private val prefs = AppPrefs(ctx).also { I18n.init(ctx); I18n.lang = "en" }
    private val session = SessionStore(ctx)
    /**
     * The GatewayClient's session-end callback launches onto this scope, so the session clears
     * away from the caller and tests must wait for it.
     */
    private val appScope = CoroutineScope(Dispatchers.Default)
    private lateinit var stub: Stub
    private lateinit var repo: GatewayStockRepository

    @Before fun start() { stub = Stub.start("gateway", "--token", "T"); repo = repoAt(stub.url) }
    @After fun stop() = stub.close()

    /** The repository as AppContainer builds it with demo mode off. */
    private fun repoAt(host: String, book: String = "BOOK1", token: String = "", secret: String = "s3cret") = ServerSettings(ctx).run {
        demoMode = false; this.host = host; accountBookId = book; clientId = "stk"; clientSecret = secret; gatewayToken = token
        // The store key is the account book cut to 40 characters, an underscore, and the hex hash
        // of the lower-cased host. Book BOOK1 on this stub gives BOOK1_ followed by that hash, so
        // the host's letter case does not change the store.
        val bk = accountBookId.take(40) + "_" + Integer.toHexString(this.host.lowercase(Locale.ROOT).hashCode())
        GatewayStockRepository(GatewayClient(this, session) { appScope.launch { session.clear() } }, StockStore(ctx, bk)).apply {
            numberFirst = { px -> prefs.numberFirst(px) }
        }
    }

    /** A stock take made at the book's side (the stand-in numbers it), open as a count task at HQ; its key. */
    private fun taskInBook(vararg codes: String): Long {
        // Lines carry only an ItemCode. The post goes straight to the stub with token T, bypassing
        // the repository, and the returned DocKey is the key the count-task calls take.
        val lines = codes.joinToString(",") { "{\"ItemCode\":\"$it\"}" }
        val doc = "{\"Description\":\"Shelf count\",\"RefDocNo\":\"STK-OPEN\",\"Location\":\"HQ\",\"Detail\":[$lines]}"
        val req = Request.Builder().url(stub.url + "BOOK1/stocktakes").header("Authorization", "Bearer T")
            .post(doc.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("DocKey").jsonPrimitive.long }
    }

    /**
     * Runs the block with repo as receiver, so test bodies call repository methods without a
     * qualifier.
     */
    private fun gw(block: suspend GatewayStockRepository.() -> Unit) = runBlocking { repo.block() }
    private suspend fun order(kind: OrderKind, no: String) = repo.openOrders(kind, no).getOrThrow().single()
    private suspend fun bal(loc: String, code: String) = repo.locationBalances(loc).getOrThrow().getValue(code)
    private fun Result<*>.err() = exceptionOrNull()!!.message!!

    @Test fun masterSyncAndScanOfAnItemNotYetCached() = gw {
        // A master cache with only syncedAt set holds no items, so findScan has to ask the
        // gateway. The barcode resolves to MILO-1KG in CTN at rate 12.
        store.saveMaster(MasterCache(syncedAt = 1))
        val ctn = findScan("9556001001018").getOrThrow()
        assertEquals(Triple("MILO-1KG", "CTN", 12.0), Triple(ctn.item.code, ctn.uom, ctn.rate))
        // Surrounding spaces and lower case still find RICE-5KG, in its BAG unit.
        assertEquals("RICE-5KG" to "BAG", findScan(" rice-5kg ").getOrThrow().let { it.item.code to it.uom })
        assertEquals("No item found for 123", findScan("123").err())
        // The message counts what the stub returns: 6 items, 2 locations and 2 suppliers.
        assertEquals("Synced 6 items, 2 locations and 2 suppliers", syncMaster().getOrThrow())
        val m = master()
        assertEquals(listOf("HQ" to "Headquarter", "400-A001" to "ALPHA TRADING SDN BHD"), listOf(m.locations[0], m.suppliers[0]).map { it.code to it.name })
        val milo = m.items.first { it.code == "MILO-1KG" }
        assertEquals(listOf("PKT" to 1.0, "CTN" to 12.0), milo.uoms.map { it.uom to it.rate })
        // After the sync, MILO-1KG has PKT as its base unit at rate 1 and a CTN of 12, plus its
        // barcode and shelf.
        assertEquals(listOf("9556001001001", "A1", "PKT"), listOf(milo.barcode, milo.shelf, milo.baseUom))
    }

    @Test fun balancesPerLocationAndTotal() = gw {
        val bals = balances(master().items.first { it.code == "MILO-1KG" }).getOrThrow()
        // Each location comes with its name, HQ 60 and WH2 26, and locationBalances for WH2 gives
        // the same 26.
        assertEquals(listOf(Triple("HQ", "Headquarter", 60.0), Triple("WH2", "Warehouse 2", 26.0)), bals.map { Triple(it.location, it.locationName, it.qty) })
        assertEquals(26.0, bal("WH2", "MILO-1KG"), 1e-9)
    }

    @Test fun openOrdersWithProgressAndLines() = gw {
        syncMaster().getOrThrow()
        val po = order(OrderKind.PO, "PO-00001")
        assertEquals(listOf("400-A001", "ALPHA TRADING SDN BHD", "HQ", "QT-7781"), listOf(po.partyCode, po.partyName, po.location, po.ref))
        // A fresh PO-00001 gives OrderProgress(3, 3, 31.0, 0.0). Its three lines follow in
        // item-code order with their units and rates.
        assertEquals(OrderProgress(3, 3, 31.0, 0.0), orderProgress(OrderKind.PO, po).getOrThrow())
        assertEquals(listOf(Triple("MILO-1KG", "CTN", 12.0), Triple("NESCAFE-200", "BTL", 1.0), Triple("WATER-1.5L", "CTN", 12.0)),
            orderLines(OrderKind.PO, po).getOrThrow().map { Triple(it.itemCode, it.uom, it.rate) })
        // The search text K-552 is not a document number, yet it finds SO-00001.
        val so = order(OrderKind.SO, "K-552")
        assertEquals(listOf("SO-00001", "300-K001", "KEDAI RUNCIT AMAN"), listOf(so.docNo, so.partyCode, so.partyName))
        assertEquals(listOf(1, 2, 3), orderLines(OrderKind.SO, so).getOrThrow().map { it.seq })
    }

    @Test fun countTaskInTheBookSharedByTwoPhones() = gw {
        // The task lives in BOOK1 while the second phone is set to BOOK2 on the same stub, and
        // both reach the one task by its key.
        val key = taskInBook("MILO-1KG", "SUGAR-1KG")
        val phone = repoAt(stub.url, "BOOK2")
        uploadCount(key, "ANN", listOf(TakeLine("MILO-1KG", "Milo 1kg", "PKT", 40.0))).getOrThrow()
        phone.uploadCount(key, "BOB", listOf(TakeLine("milo-1kg", "", "PKT", 15.0), TakeLine("SUGAR-1KG", "", "PKT", 84.0))).getOrThrow()
        val milo = countTask(key).getOrThrow().lines.first { it.itemCode == "MILO-1KG" }
        // Counts are kept per user and summed: ANN's 40 plus BOB's 15 is 55. BOB's lower-case code
        // merges into MILO-1KG.
        assertEquals(mapOf("ANN" to 40.0, "BOB" to 15.0) to 55.0, milo.by to milo.counted)
        // Finishing gives one diff: the 55 counted against the 60 at HQ is -5 for MILO-1KG.
        assertEquals(listOf("MILO-1KG" to -5.0), finishCountTask(key, true, "ADMIN").getOrThrow().diffs.map { it.itemCode to it.diff })
        // Ignoring the single pending adjustment empties the list.
        ignoreAdjustment(pendingAdjustments().getOrThrow().single().key).getOrThrow()
        assertTrue(pendingAdjustments().getOrThrow().isEmpty())
        // A second task, cancelled from the other phone, disappears too, which leaves no open
        // count tasks.
        phone.cancelCountTask(taskInBook("RICE-5KG")).getOrThrow()
        assertTrue(countTasks().getOrThrow().isEmpty())
    }

    @Test fun a401EndsTheSessionUnlessATokenCanBeFetchedAgain(): Unit = runBlocking {
        session.save(Session("tok", "ANN", "Ann"))
        // Watched from before the 401 on, as the app's screens watch it.
        val ended = async(Dispatchers.IO) { session.session.first { it == null } }
        // fixed carries the static token T, while repo has none and must get one with the client
        // id and secret.
        val fixed = repoAt(stub.url, token = "T")
        assertTrue(repo.countTasks().isSuccess && fixed.countTasks().isSuccess)
        // A wrong secret returns the token endpoint's error text as the failure, and that refusal
        // must not end the session.
        assertEquals("invalid_client: wrong client id or secret", repoAt(stub.url, secret = "nope").countTasks().err())
        assertNull("a refused token request keeps the session", withTimeoutOrNull(500) { ended.await() })
        // The stub's revoke call invalidates the tokens in use, T included, as the next steps
        // show.
        OkHttpClient().newCall(Request.Builder().url(stub.url + "_admin/revoke").post(ByteArray(0).toRequestBody()).build()).execute().close()
        // repo recovers by fetching a new token, and the session stays open.
        assertTrue("a client-credentials token is fetched again", repo.countTasks().isSuccess && ended.isActive)
        // fixed cannot renew a static token, so its 401 comes back as this message and its
        // callback clears the session, which ended then sees.
        assertEquals("Unauthorized: missing, unknown or expired token", fixed.countTasks().err())
        withTimeout(5000) { ended.await() }
    }

    @Test fun refusalsAndAnUnreachableHostComeBackAsMessages() = gw {
        // The gateway's refusal text is passed through unchanged as the failure message.
        assertEquals("Unknown item code 'NOPE'", uploadCount(taskInBook("MILO-1KG"), "ANN", listOf(TakeLine("NOPE", "", "PCS", 1.0))).err())
        val down = repoAt("http://127.0.0.1:1/")
        // Nothing answers on port 1, and the failed connection comes back as the English network
        // message.
        assertTrue(down.syncMaster().err().startsWith("Cannot connect to the server. Check the network"))
    }
}
