package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.util.tr
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.floor

// Members declared in the rest of the class and used here:
// protected suspend fun <T> io(block: suspend () -> T): Result<T>
// protected abstract suspend fun loadBalances(item: StockItem): List<LocBal>
// protected abstract suspend fun loadMaster(): MasterCache
// protected abstract suspend fun loadOrderLines(kind: OrderKind, head: DocHead): List<OrderLine>

abstract class StockRepository {

    private val store = StockStore.get()

    /** Master data, local first: a synced cache is returned as is; otherwise it is loaded and saved, falling back to the cache on failure. */
    suspend fun master(): MasterCache {
        val cached = store.master()
        if (cached.syncedAt > 0) return cached
        // A failed load returns the unsynced cache rather than an error.
        return runCatching { loadMaster().also { store.saveMaster(it) } }.getOrDefault(cached)
    }

    suspend fun searchItems(query: String): Result<List<StockItem>> = io {
        val all = loadMaster().items
        val q = query.lowercase()
        if (q.isEmpty()) return@io all
        // A query of only spaces leaves no parts, so every item passes with score 2.
        val parts = q.split(' ').filter { it.isNotEmpty() }
        // Ranking: 0 when the whole query starts the text, 1 when it appears later, 2 when every
        // word appears in any order; others are dropped. sortedBy is stable, so equal scores keep
        // master order.
        all.mapNotNull { item ->
            val hay = "${item.code} ${item.name} ${item.category}".lowercase()
            val idx = hay.indexOf(q)
            val score = when {
                idx == 0 -> 0
                idx > 0 -> 1
                parts.all { hay.contains(it) } -> 2
                else -> return@mapNotNull null
            }
            score to item
        }.sortedBy { it.first }.map { it.second }
    }

    suspend fun findScan(code: String): Result<ScanHit> = io {
        val value = code.trim()
        // Lookup order: known barcode first, then a location code matched ignoring case, then an
        // inspection location, tried only for codes ending in "?".
        store.barcodeItem(value)?.let { return@io ScanHit.Item(it) }
        loadMaster().let { m ->
            m.locations.firstOrNull { it.code.equals(value, true) }?.let { return@io ScanHit.Location(it) }
            if (value.endsWith("?")) {
                val insp = m.inspectLocation(value)
                if (insp != null) return@io ScanHit.Location(insp)
            }
        }
        throw ApiException(tr("无法识别条码：$value", "Unrecognized barcode: $value"))
    }

    suspend fun balances(item: StockItem): Result<List<LocBal>> = io { loadBalances(item) }

    suspend fun openOrders(kind: OrderKind, query: String): Result<List<DocHead>> =
        io { searchDocHeads(kind, query) }

    private val progressCache = ConcurrentHashMap<String, OrderProgress>()

    protected open suspend fun loadProgress(kind: OrderKind, head: DocHead): OrderProgress {
        val items = loadOrderLines(kind, head).filter { it.isItem }
        return OrderProgress(items.size, items.size, items.sumOf { it.remaining }, 0.0)
    }

    /** Progress of an order. With `fresh`, the cached progress is bypassed. */
    suspend fun orderProgress(kind: OrderKind, head: DocHead, fresh: Boolean = false): Result<OrderProgress> =
        io {
            // Keyed by document number only, so the same docNo under another kind shares one
            // entry.
            if (!fresh) progressCache[head.docNo]?.let { return@io it }
            loadProgress(kind, head).also { progressCache[head.docNo] = it }
        }

    /** Clears the cached order progress. */
    fun forgetProgress() {
        progressCache.clear()
    }

    suspend fun orderLines(kind: OrderKind, head: DocHead): Result<List<OrderLine>> = io {
        val lines = loadOrderLines(kind, head)
        // No lines left means the order is complete: PO reads as fully received, every other kind
        // as fully delivered.
        if (lines.isEmpty()) {
            throw ApiException(
                if (kind == OrderKind.PO) tr("${head.docNo} 已全部收货", "${head.docNo} has been fully received")
                else tr("${head.docNo} 已全部出货", "${head.docNo} has been fully delivered"),
            )
        }
        lines
    }

    protected abstract suspend fun searchDocHeads(kind: OrderKind, query: String): List<DocHead>

    companion object {
        /** Formats a quantity: whole numbers without decimals, others with up to three decimals. */
        fun fmt(q: Double): String =
            if (q == floor(q) && abs(q) < 1e12) q.toLong().toString()
            else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }
}
