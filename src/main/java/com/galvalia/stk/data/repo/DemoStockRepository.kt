/*
 * An in-memory backend on top of StockRepository that needs no network. It serves fixed items,
 * locations, suppliers and orders, works out each item's balance per location from its total, and
 * simulates posting by issuing document numbers. Stock takes and finished count tasks that leave
 * non-zero differences queue PendingAdj rows, which markNoAdjustment or postAdjustment later
 * remove. Takes, count tasks and draft receipts all draw their keys from the single keySeq
 * counter. All state lives in this instance, so it resets whenever a new repository is built.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.CodeName
import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.data.model.ItemUom
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.LoginResponse
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.model.TaskRef

import java.time.LocalDate

/**
 * Offline demo backend: seeded masters, computed balances and simulated posts — no network.
 * Results are kept in memory only.
 */
class DemoStockRepository(store: StockStore) : StockRepository(store) {

    /**
     * The master items. Each item's totalBal is the only stock figure; every per-location balance
     * and count book value is derived from it.
     */
    private val items = listOf(
        StockItem("MILO-1KG", "Milo 1kg", "PKT",
            listOf(ItemUom("PKT", 1.0, "9556001001001"), ItemUom("CTN", 12.0, "9556001001018")),
            shelf = "DRINK", totalBal = 86.0),
        StockItem("NESCAFE-200", "Nescafe Classic 200g", "BTL",
            listOf(ItemUom("BTL", 1.0, "9556001002008"), ItemUom("CTN", 24.0, "9556001002015")),
            shelf = "DRINK", totalBal = 140.0),
        StockItem("RICE-5KG", "Jasmine Rice 5kg", "BAG",
            listOf(ItemUom("BAG", 1.0, "9555002000105")),
            shelf = "FOOD", totalBal = 40.0),
        StockItem("OIL-2KG", "Cooking Oil 2kg", "BTL",
            listOf(ItemUom("BTL", 1.0, "9555003000202"), ItemUom("CTN", 6.0, "9555003000219")),
            shelf = "FOOD", totalBal = 54.0),
        StockItem("SUGAR-1KG", "Fine Sugar 1kg", "PKT",
            listOf(ItemUom("PKT", 1.0, "9555004000101")),
            shelf = "FOOD", totalBal = 120.0),
        StockItem("TISSUE-10", "Facial Tissue 10 packs", "PACK",
            listOf(ItemUom("PACK", 1.0, "9555005001009")),
            shelf = "HOME", totalBal = 33.0),
        StockItem("SOAP-3", "Bath Soap 3 in 1", "PACK",
            listOf(ItemUom("PACK", 1.0, "9555006000301")),
            shelf = "HOME", totalBal = 61.0),
        StockItem("WATER-1.5L", "Mineral Water 1.5L", "BTL",
            listOf(ItemUom("BTL", 1.0, "9555007001500"), ItemUom("CTN", 12.0, "9555007001517")),
            shelf = "DRINK", totalBal = 288.0),
    )
    private val locations = listOf(CodeName("HQ", "Headquarter"), CodeName("WH2", "Warehouse 2"))
    private val suppliers = listOf(CodeName("400-A001", "ALPHA TRADING SDN BHD"), CodeName("400-B002", "BESTFOOD DISTRIBUTOR SDN BHD"))
    private val customers = listOf(CodeName("300-K001", "KEDAI RUNCIT AMAN"), CodeName("300-M002", "MINI MARKET SETIA"))

    /**
     * Captured once at construction. All demo dates (order dates, task and adjustment dates) are
     * relative to this value and do not roll over while the instance lives.
     */
    private val d = LocalDate.now()
    private val pos = listOf(
        DocHead(9001, "PO-DEMO-001", d.minusDays(2).toString(), "400-A001", "ALPHA TRADING SDN BHD", "HQ"),
        DocHead(9002, "PO-DEMO-002", d.minusDays(1).toString(), "400-B002", "BESTFOOD DISTRIBUTOR SDN BHD", "HQ"),
        DocHead(9003, "PO-DEMO-003", "$d", "400-A001", "ALPHA TRADING SDN BHD", "HQ"),
    )
    private val sos = listOf(
        DocHead(9101, "SO-DEMO-001", "$d", "300-K001", "KEDAI RUNCIT AMAN", "HQ"),
        DocHead(9102, "SO-DEMO-002", "$d", "300-M002", "MINI MARKET SETIA", "HQ"),
        DocHead(9103, "SO-DEMO-003", "$d", "300-K001", "KEDAI RUNCIT AMAN", "HQ"),
    )
    /**
     * Builds an order line from the master item, using seq as both the sequence and the line id.
     * first throws if the code is not in items, so every order line below must name a seeded item.
     */
    private fun line(seq: Int, code: String, uom: String, qty: Double) = items.first { it.code == code }.let {
        OrderLine(seq, seq.toLong(), code, it.description, uom, it.rateOf(uom), qty)
    }
    private val orderLines: Map<String, List<OrderLine>> = mapOf(
        "PO-DEMO-001" to listOf(line(1, "MILO-1KG", "CTN", 2.0), line(2, "NESCAFE-200", "BTL", 24.0), line(3, "WATER-1.5L", "CTN", 5.0)),
        "PO-DEMO-002" to listOf(line(1, "RICE-5KG", "BAG", 20.0), line(2, "OIL-2KG", "BTL", 12.0), line(3, "SUGAR-1KG", "PKT", 30.0)),
        "SO-DEMO-001" to listOf(line(1, "MILO-1KG", "PKT", 3.0), line(2, "SUGAR-1KG", "PKT", 5.0), line(3, "TISSUE-10", "PACK", 2.0)),
        "SO-DEMO-002" to listOf(line(1, "WATER-1.5L", "CTN", 2.0), line(2, "SOAP-3", "PACK", 4.0)),
        "PO-DEMO-003" to listOf(line(1, "MILO-1KG", "CTN", 1.0), line(2, "TISSUE-10", "PACK", 6.0)),
        "SO-DEMO-003" to listOf(line(1, "MILO-1KG", "PKT", 2.0), line(2, "RICE-5KG", "BAG", 1.0)),
    )

    /**
     * Seeds from epoch seconds mod 9000, so it starts between 0 and 8999. no() increments it
     * before use, so a counter of 41 yields "SK-DEMO-0042". Padding only sets a minimum width of
     * four digits.
     */
    private var counter = ((System.currentTimeMillis() / 1000) % 9000).toInt()
    // Reuses the pending document number if there is one, otherwise issues the next demo number.
    private fun no(px: String): String {
        pendingDocNo?.let { return it }
        counter++; return "$px-DEMO-${counter.toString().padStart(4, '0')}"
    }

    /**
     * Any username and password succeed; the username is upper-cased into both name fields.
     */
    override suspend fun login(username: String, password: String): Result<LoginResponse> =
        Result.success(LoginResponse("demo", username.uppercase(), username.uppercase()))

    /**
     * The cache is timestamped with the current time, so each load looks freshly fetched.
     */
    override suspend fun loadMaster(): MasterCache =
        MasterCache(System.currentTimeMillis(), items, locations, suppliers + customers.take(0))

    /**
     * Remote lookup never finds anything in demo mode.
     */
    override suspend fun lookupRemote(code: String): StockItem? = null

    /**
     * HQ gets 70% of the total rounded to a whole number, and WH2 gets the remainder, so the two
     * always sum to the total. Milo (86) gives HQ round(60.2) = 60 and WH2 26. A null total counts
     * as 0.
     */
    override suspend fun loadBalances(item: StockItem): List<LocBal> {
        val t = item.totalBal ?: 0.0
        val hq = Math.round(0.7 * t).toDouble()
        return listOf(LocBal("HQ", "Headquarter", batch = "", qty = hq, shelf = item.shelf), LocBal("WH2", "Warehouse 2", batch = "", qty = t - hq))
    }
    /**
     * Any kind other than PO returns the sales orders.
     */
    override suspend fun loadOrders(kind: OrderKind): List<DocHead> = if (kind == OrderKind.PO) pos else sos
    /**
     * Lines are matched by document number; an unknown order has no lines.
     */
    override suspend fun loadOrderLines(kind: OrderKind, head: DocHead): List<OrderLine> = orderLines[head.docNo] ?: emptyList()

    /**
     * Items missing from the balance map get a book value of 0. Lines whose diff is within 1e-9 of
     * zero are dropped. A document number is issued even when nothing differs, but a pending
     * adjustment is queued only when at least one diff remains.
     */
    override suspend fun postTake(s: TakeSession): Posted {
        // Book quantity is the take location's own balance.
        val balances = loadLocationBalances(s.location)
        val docNo = no("SK")
        val diffs = s.lines.map { l -> TakeDiff(l.itemCode, l.description, l.uom, Math.round(balances[l.itemCode] ?: 0.0).toDouble(), l.qty) }
            .filter { Math.abs(it.diff) > 1e-9 }
        val p = Posted(docNo, diffs)
        if (p.diffs.isNotEmpty()) {
            keySeq++
            adjPending += PendingAdj(keySeq, p.docNo, s.location, d.toString(), "DEMO", s.description, p.diffs)
        }
        return p
    }

    // ---- persistent count tasks (in-memory) ----
    private val tasks = LinkedHashMap<Long, CountTaskInfo>()
    /**
     * LinkedHashMap keeps creation order, so reversing lists the newest task first. Re-saving an
     * existing key does not move it.
     */
    override suspend fun loadCountTasks(): List<CountTaskInfo> = tasks.values.toList().reversed()
    override suspend fun loadCountTask(key: Long): CountTaskInfo? = tasks[key]
    /**
     * Book values are snapshotted from the location's balances. The pre-increment gives the new
     * task a key not yet used by takes or drafts.
     */
    override suspend fun createCountTaskDoc(name: String, location: String, lines: List<CountLine>): CountTaskInfo {
        val bal = loadLocationBalances(location)
        val t = CountTaskInfo(++keySeq, no("SK"), name, location, d.toString(), "DEMO",
            lines.map { it.copy(book = bal[it.itemCode] ?: 0.0) })
        tasks[t.key] = t; return t
    }
    /**
     * An unknown key raises a 404 ApiException. Book values are recomputed on every save and
     * overwrite any book value in the incoming lines.
     */
    override suspend fun saveCountTaskDoc(key: Long, lines: List<CountLine>, ref: String?): CountTaskInfo {
        val old = tasks[key] ?: throw ApiException("Not found", 404)
        val bal = loadLocationBalances(old.location)
        val t = old.copy(lines = lines.map { it.copy(book = bal[it.itemCode] ?: 0.0) })
        // Finishing removes the task and queues its non-zero differences under the task's own key
        // and document number, so markNoAdjustment(key) and postAdjustment(ref = docNo) can both
        // find the row.
        if (ref == TaskRef.DONE) {
            tasks.remove(key)
            val diffs = t.lines.map { TakeDiff(it.itemCode, it.description, it.uom, it.book, it.counted) }.filter { Math.abs(it.diff) > 1e-9 }
            if (diffs.isNotEmpty()) adjPending += PendingAdj(key, t.docNo, t.location, t.date, "DEMO", t.name, diffs)
        } else tasks[key] = t
        return t
    }
    override suspend fun deleteCountTaskDoc(key: Long) { tasks.remove(key) }

    // ---- pending adjustments (in-memory) ----
    private val adjPending = ArrayList<PendingAdj>()
    /**
     * Returns a copy, newest first, so callers cannot change the queue.
     */
    override suspend fun loadPendingAdjustments(): List<PendingAdj> = adjPending.toList().reversed()
    /**
     * Removes every pending row with this key; an unknown key is a no-op.
     */
    override suspend fun markNoAdjustment(key: Long) { adjPending.removeAll { it.key == key } }

    // ---- draft GRN receipts (in-memory) ----
    private val drafts = ArrayList<DraftGrn>()
    private var keySeq = 5000L
    /**
     * Drafts are stored with status "D", with each line flattened to a display string of
     * description, done quantity and UOM.
     */
    override suspend fun postDraftReceive(s: ReceiveSession): Posted {
        keySeq++
        val dg = DraftGrn(keySeq, no("GR"), d.toString(), s.supplierCode, s.supplierName, s.supplierDoNo, s.poNo, s.user, "D",
            s.lines.map { "${it.description}  ${fmt(it.done)} ${it.uom}" })
        drafts += dg
        return Posted(dg.docNo)
    }
    override suspend fun loadDraftGrns(): List<DraftGrn> = drafts.toList()
    /**
     * Approval just removes the draft. It returns its document number, or an empty string if the
     * key is unknown.
     */
    override suspend fun approveGrnDoc(key: Long): String { val t = drafts.firstOrNull { it.key == key }; drafts.removeAll { it.key == key }; return t?.docNo ?: "" }
    override suspend fun deleteGrnDoc(key: Long) { drafts.removeAll { it.key == key } }

    /**
     * Direct receipts change no state; they only issue a GR number.
     */
    override suspend fun postReceive(s: ReceiveSession): Posted = Posted(no("GR"))
    override suspend fun postAdjustment(location: String, lines: List<TakeDiff>, ref: String, description: String): Posted {
        // Simulate clearing the matching pending row so the flow can be demoed.
        adjPending.removeAll { it.docNo == ref }
        return Posted(no("SA"))
    }
    /**
     * Deliveries likewise only issue a DO number.
     */
    override suspend fun postDelivery(s: CheckSession): Posted = Posted(no("DO"))

    // Splits each item's total balance: 30% for WH2, 70% for any other location.
    override suspend fun loadLocationBalances(location: String): Map<String, Double> =
        items.associate { it.code to Math.round((it.totalBal ?: 0.0) * (if (location.equals("WH2", true)) 0.3 else 0.7)).toDouble() }
}
