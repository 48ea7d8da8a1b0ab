/*
 * Sits between the app's screens and a stock back end. The public methods check a session or
 * request, call the protected abstract loaders and posters that a subclass provides, and record
 * each successful posting in the local StockStore history. Postings that need a document number
 * run inside numbered. Under one mutex, numbered reserves the next number for a prefix and series,
 * exposes it through pendingDocNo while the poster runs, and keeps the counter in the store. Local
 * take, receive and check drafts live in the store's Tasks and are deleted only after their
 * posting succeeds. Master data is read from the store cache first, and order progress is cached
 * in memory and cleared after receive, take and delivery postings.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.local.Tasks
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.LoginResponse
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.data.model.PickList
import com.galvalia.stk.data.model.PickOrder
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.data.model.TaskRef
import com.galvalia.stk.util.tr
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 仓库统一抽象。
 */
abstract class StockRepository(
    val store: StockStore,
) {
    /** 取得訂單編號字首群組。 */
    var seriesProvider: suspend () -> String = { "" }
    /** 編號是否先數字後英文。 */
    var numberFirst: (String) -> Boolean = { false }

    /**
     * Serialises numbered so two postings cannot reserve the same counter value at once;
     * Mutex.withLock is not reentrant, so a send block must not call numbered again.
     */
    private val numberLock = Mutex()
    /**
     * Order progress keyed by kind name plus head key; emptied by forgetProgress and after every
     * receive, draft receive, take and delivery posting.
     */
    private val progressCache = ConcurrentHashMap<String, OrderProgress>()

    /** 待處理的單號。 */
    @Volatile protected var pendingDocNo: String? = null

    /** 線上查商品。 */
    open suspend fun lookupRemote(code: String): StockItem? = null
    /**
     * The default reports no earlier number, so with no local counter the first reservation is 1,
     * padded to 00001; numbered calls this only when the store has no counter for the key, and
     * treats any exception as 0.
     */
    protected open suspend fun lastNumberInBook(prefix: String, series: String, numberFirst: Boolean): Int = 0
    /** 依錯誤訊息判斷是否為重複資料。 */
    private fun isDuplicate(e: ApiException): Boolean {
        // A null message becomes empty and never matches; each of the three substrings is tested
        // ignoring case.
        val m = (e.message ?: "")
        return m.contains("already exist", ignoreCase = true) ||
            m.contains("primary key", ignoreCase = true) ||
            m.contains("duplicate", ignoreCase = true)
    }

    companion object {
        /**
         * Whole values below 1e12 in magnitude print without decimals, e.g. 12.0 gives "12";
         * others round to three places with the US locale, so the separator is always a dot, then
         * lose trailing zeros and a bare dot: 1.25 gives "1.250" then "1.25", and 0.0004 gives
         * "0.000" then "0".
         */
        fun fmt(q: Double): String =
            if (q == kotlin.math.floor(q) && kotlin.math.abs(q) < 1e12) q.toLong().toString()
            else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }

    /**
     * Reserves the next document number for [prefix] under a lock, exposes it as
     * [pendingDocNo] while [send] runs and stores the counter on success. A duplicate
     * number is skipped and retried, up to 30 times.
     */
    protected suspend fun <T> numbered(prefix: String, send: suspend () -> T): T = numberLock.withLock {
        // Trimmed and uppercased, so " ab " and "AB" share one counter key and one number form.
        val series = seriesProvider().trim().uppercase()
        if (series.isBlank()) {
            // A blank series stops the posting before any number is reserved or send is called;
            // the English text asks the user to refresh the license status while online.
            throw ApiException(
                tr(
                    "\u8fd8\u6ca1\u6709\u53d6\u5f97\u672c\u673a\u5355\u53f7\u7cfb\u5217\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u540e\u5728\u300c\u8bbe\u7f6e \u2192 \u6388\u6743\u300d\u70b9\u300c\u5237\u65b0\u6388\u6743\u72b6\u6001\u300d\u3002",
                    "This device has no document series yet. Connect to the internet and tap Settings \u2192 License \u2192 Refresh Status."
                )
            )
        }
        // One counter per prefix and series, e.g. "GR-AB".
        val key = "$prefix-$series"
        // Local counter first; otherwise the last number found in the book, 0 if that fails.
        var seq = (store.counter(key)
            ?: runCatching { lastNumberInBook(prefix, series, numberFirst(prefix)) }.getOrDefault(0)) + 1
        // Counts duplicate rejections; the limit is checked before the increment, so send runs at
        // most 31 times and the 31st duplicate is rethrown.
        var tries = 0
        while (true) {
            val n = seq.toString().padStart(5, '0')
            // Example: seq 42, series "AB", prefix "GR" gives "GR-AB-00042", or "GR-00042-AB" when
            // numberFirst("GR") is true; padStart only pads, so 123456 keeps six digits.
            pendingDocNo = if (numberFirst(prefix)) "$prefix-$n-$series" else "$prefix-$series-$n"
            try {
                val r = send()
                // The counter is written only after send returns, so a failure other than a
                // duplicate leaves it unchanged and the same number is tried on the next posting.
                store.setCounter(key, seq)
                return@withLock r
            } catch (e: ApiException) {
                // Other errors propagate at once; a duplicate means the number is already taken,
                // so its value is stored as the counter and the next number is tried.
                if (!isDuplicate(e) || tries >= 30) throw e
                tries++
                store.setCounter(key, seq)
                seq++
            } finally {
                // Runs after every attempt, so pendingDocNo is non-null only while send is
                // running.
                pendingDocNo = null
            }
        }
        @Suppress("UNREACHABLE_CODE")
        throw IllegalStateException()
    }

    /**
     * Callers get a Result holding the posted adjustment.
     */
    suspend fun adjust(location: String, list: List<TakeDiff>, ref: String, user: String): Result<Posted> =
        io { adjustStock(list, ref, location, user) }

    /** 库存调整：把非零盘差过账为一张库存调整（ADJ 单号段），
     *  并登记一条 SA 历史。 */
    private suspend fun adjustStock(
        lines: List<TakeDiff>, ref: String, location: String, user: String
    ): Posted {
        // Differences within 1e-9 of zero count as none; if every line is like that, nothing is
        // numbered or posted.
        val all = lines.filter { abs(it.diff) > 1e-9 }
        if (all.isEmpty()) throw ApiException(tr("没有要调整的差异", "No differences to adjust"))
        // postAdjustment runs with pendingDocNo holding an "ADJ" number; the fixed description
        // carries ref.
        val posted = numbered("ADJ") {
            postAdjustment(location, all, ref, "STOCK TAKE ADJ $ref (CITSSTK)")
        }
        // The history quantity is the signed sum of diffs, so a gain of 3 and a loss of 2 record
        // 1.
        store.addHistory(
            HistoryEntry("SA", posted.docNo, today(), ref, "", location, all.size,
                all.sumOf { it.diff }, user, now())
        )
        return posted
    }

    suspend fun locationBalances(location: String): Result<Map<String, Double>> =
        io { loadLocationBalances(location) }

    suspend fun countTasks(): Result<List<CountTaskInfo>> =
        io { loadCountTasks() }

    suspend fun countTask(key: Long): Result<CountTaskInfo> = io {
        // A null from loadCountTask becomes an ApiException.
        loadCountTask(key) ?: throw ApiException(
            tr("找不到这个盘点任务（可能已完成或删除）",
                "This stock take task was not found (finished or deleted?)"))
    }

    /**
     * 整仓位盘点：按仓位建一张盘点表，这个仓位余额不为零的物料各占一行，
     * 每行带货架号，按货架、物料号排序。返回新建的盘点任务。
     */
    suspend fun createCountTask(name: String, location: String): Result<CountTaskInfo> = io {
        // Zero balances are dropped; the keys are the item codes held at the location.
        val balances = loadLocationBalances(location).filterValues { abs(it) > 1e-9 }
        // Items are indexed by uppercased code, so a balance code finds its item whatever its
        // case; a code with no item uses the code as description and blank unit and shelf.
        val items = master().items.associateBy { it.code.uppercase() }
        // Sorted by code first; sortedWith is stable, so lines on the same shelf stay in code
        // order. Blank shelves sort as "~", after ASCII digits and letters: shelves "A1", "", "B2"
        // come out as A1, B2, then the blank one.
        val lines = balances.keys.sorted().map { code ->
            val item = items[code.uppercase()]
            CountLine(
                itemCode = code,
                description = item?.description ?: code,
                uom = item?.baseUom ?: "",
                shelf = item?.shelf ?: "",
            )
        // 没有货架号的行排在最后
        }.sortedWith(compareBy({ it.shelf.ifBlank { "~" } }, { it.itemCode }))
        // Checked before numbering, so an empty location uses no SK number.
        if (lines.isEmpty())
            throw ApiException(tr("仓位 $location 没有任何库存，无法建立盘点表",
                "Location $location has no stock, so there is no count sheet to make"))
        // createCountTaskDoc runs inside numbered("SK"), so the new sheet can read its number from
        // pendingDocNo, and a duplicate error moves on to the next SK number.
        numbered("SK") { createCountTaskBlock(name, location, lines) }
    }

    /** 建任务块：为一个地点建一张盘点任务单。 */
    private suspend fun createCountTaskBlock(
        name: String,
        location: String,
        lines: List<CountLine>,
    ): CountTaskInfo = createCountTaskDoc(name, location, lines)

    /**
     * 盘点上传：读取最新任务，把 [who] 本轮的行合并进去（其他人的数量保留）后保存，
     * 再读一次确认其他人的行没有丢失；有丢失就重试，最多 3 次。
     * 3 次都有丢失时返回最后一次读到的任务。
     */
    suspend fun uploadCount(key: Long, who: String, mine: List<com.galvalia.stk.data.model.TakeLine>): Result<CountTaskInfo> =
        io {
            // Holds the task as re-read after the latest save; that is what the function returns.
            var last: CountTaskInfo? = null
            var success = false
            // Up to three read, merge, save and check rounds; once success is set, the remaining
            // iterations return at once.
            repeat(3) {
                // 已确认成功则跳过剩余轮次。
                if (success) return@repeat
                val cur = loadCountTask(key)
                    ?: throw ApiException(tr("这个盘点任务已完成或删除", "This stock take task has been finished or deleted"))
                // Key is the uppercased item code, "|" and the batch; the value is that line's
                // per-user quantities without who's own entry. Two lines with the same key leave
                // the later line's map.
                val othersByKey = cur.lines.associate { line ->
                    (line.itemCode.uppercase() + "|" + line.batch) to (line.by - who)
                }
                val submitByThisUser = mine.associateBy { it.itemCode.uppercase() + "|" + it.batch }
                // Existing lines keep other users' quantities; who's quantity is replaced by this
                // upload, or dropped if this upload has no such line, and counted is the sum.
                // Example: {ann: 3, bob: 2} with bob uploading 5 gives {ann: 3, bob: 5}, counted
                // 8; without the line it gives {ann: 3}, counted 3.
                val updatedLines = cur.lines.map { line ->
                    val key = line.itemCode.uppercase() + "|" + line.batch
                    val base = (othersByKey[key] ?: emptyMap()).toMutableMap()
                    val inputLine = submitByThisUser[key]
                    if (inputLine != null) {
                        base[who] = inputLine.qty
                    }
                    line.copy(counted = base.values.sum(), by = base)
                }
                // Lines that only this user counted are added with book 0.0, so their whole
                // counted quantity becomes a difference when the task is finished.
                val newLines = mine.filter { line ->
                    val key = line.itemCode.uppercase() + "|" + line.batch
                    key !in othersByKey
                }.map { line ->
                    com.galvalia.stk.data.model.CountLine(
                        itemCode = line.itemCode,
                        description = line.description,
                        uom = line.uom,
                        shelf = line.shelf,
                        batch = line.batch,
                        book = 0.0,
                        counted = line.qty,
                        by = mapOf(who to line.qty)
                    )
                }
                // Existing lines keep their order; new lines follow in upload order.
                val mergedLines = updatedLines + newLines
                // 步骤 1：合并上传。
                saveCountTaskDoc(key, mergedLines, null)
                // 步骤 2：再读一次，确认别人的行没被同期写覆盖。
                val check = loadCountTask(key)
                    ?: throw ApiException(tr("这个盘点任务已完成或删除", "This stock take task has been finished or deleted"))
                // 校验：合并前其他用户在某行（货号不分大小写 + 批次）上的记录，保存后是否仍在。
                val missing = cur.lines.any { it.by.keys.any { k -> k != who && check.lines.none { c -> c.itemCode.equals(it.itemCode, ignoreCase = true) && c.batch == it.batch && c.by.containsKey(k) } } }
                // The check passes when every other user with an entry before the merge still has
                // one on a line with the same item code, in any case, and exactly the same batch;
                // quantities are not compared.
                last = check
                // After a third round that still finds a loss, the last re-read is returned
                // without an error.
                if (!missing) success = true
                // 有丢失时，下一轮重新读取并再合并一遍。
            }
            last ?: throw ApiException(tr("上传失败，请再试", "Upload failed, please try again"))
        }

    /** 完成盘点任务。本地计 diff + 写 SK 历史。
     *  onlyCounted=true = 只提交已点算的行；=false = 提交全部行。 */
    suspend fun finishCountTask(key: Long, onlyCounted: Boolean, user: String): Result<Posted> = io {
        // Read fresh, so all users' latest uploads are included.
        val t = loadCountTask(key) ?: throw ApiException(tr("这个盘点任务已完成或删除", "This stock take task has been finished or deleted"))
        // With onlyCounted false, lines not counted are submitted as well.
        val lines = if (onlyCounted) t.lines.filter { it.isCounted } else t.lines          // 只提交已点算的行
        if (lines.isEmpty()) throw ApiException(tr("还没有任何点算", "Nothing has been counted yet"))
        // TaskRef.DONE finishes the task; differences come from the lines this save returns, not
        // the ones sent.
        val doc = saveCountTaskDoc(key, lines, TaskRef.DONE)
        // Each line's difference is built from book and counted; near-zero differences are
        // dropped.
        val diff = doc.lines.map { TakeDiff(it.itemCode, it.description, it.uom, it.book, it.counted) }.filter { kotlin.math.abs(it.diff) > 1e-9 }
        // No new number is reserved: the history uses the task's own docNo and sums counted
        // quantities, not differences.
        store.addHistory(HistoryEntry("SK", t.docNo, today(), "", "", t.location, lines.size, lines.sumOf { it.counted }, user, now(), diff))
        Posted(t.docNo, diff)
    }

    /** 取消该盘点任务（删除单据）。 */
    suspend fun cancelCountTask(key: Long): Result<Unit> = io { deleteCountTaskDoc(key) }

    /** 待调节单据。 */
    suspend fun pendingAdjustments(): Result<List<PendingAdj>> = io { loadPendingAdjustments() }

    /**
     * 把待调节单据标为"无调节数量"。
     */
    suspend fun ignoreAdjustment(key: Long): Result<Unit> = io {
        markNoAdjustment(key)
    }

    /** Draft receive: check → numbered GRN → drop working draft → history. */
    suspend fun submitDraftReceive(
        s: ReceiveSession, user: String, allowPartial: Boolean,
    ): Result<Posted> = io {
        // Runs on all lines, before lines with nothing received are dropped.
        checkReceive(s, allowPartial)
        val lines = s.lines.filter { it.done > 1e-9 }
        if (s.supplierCode.isBlank()) throw ApiException(tr("请选择供应商", "Please choose the supplier"))
        if (lines.isEmpty()) throw ApiException(tr("还没有收任何货", "Nothing has been received yet"))
        // Don't accept over-receipt beyond what is still open on the PO.
        if (s.poNo.isNotBlank()) {
            // Extra lines are exempt; 1e-9 absorbs rounding, so done 10.5 against remaining 10 is
            // rejected but 10 is not.
            lines.firstOrNull { !it.extra && it.done > it.remaining + 1e-9 }?.let {
                throw ApiException(tr("${it.itemCode} 收货超过订单剩余数量，请改正",
                    "${it.itemCode}: more than still open on the PO. Please correct it"))
            }
        }
        // Shares the GR counter with submitReceive.
        val p = numbered("GR") { submitDraftReceivePost(s, lines) }
        // Only reached after a successful post; a failed post keeps the draft and the cached
        // progress.
        progressCache.clear()
        deleteTask(s.id)                                        // done — remove the working draft
        store.addHistory(
            HistoryEntry("GD", p.docNo, today(), s.poNo, s.supplierName, s.location,
                lines.size, lines.sumOf { it.done }, user, now()),
        )
        p
    }

    /** Post the session's draft with [lines] swapped in, keeping the rest of the session. */
    private suspend fun submitDraftReceivePost(
        session: ReceiveSession, lines: List<OrderLine>,
    ): Posted = postDraftReceive(session.copy(lines = lines))

    /** Pending inbound draft GRNs. */
    suspend fun draftGrns(): Result<List<DraftGrn>> = io { loadDraftGrns() }

    /** Approve a drafted GRN. */
    suspend fun approveGrn(grn: DraftGrn, user: String): Result<String> = io {
        // A blank number from approveGrnDoc falls back to the draft's own docNo; the history
        // quantity is 0.0 rather than a sum of lines.
        val docNo = approveGrnDoc(grn.key).ifBlank { grn.docNo }
        store.addHistory(
            HistoryEntry("GR", docNo, today(), grn.ref, grn.supplierName, "",
                grn.lines.size, 0.0, user, now()),
        )
        docNo
    }

    /** Delete a drafted GRN without approving it. */
    suspend fun deleteGrn(key: Long): Result<Unit> = io { deleteGrnDoc(key) }

    /** 积压数量：草稿入库 + 未提交清点 + 待处理调整；任一项读取失败时计为 0。 */
    suspend fun pendingSummary(): Result<Triple<Int, Int, Int>> = io {
        // Each count fails to 0 on its own, so one failing call does not hide the other two.
        val drafts = runCatching { loadDraftGrns().size }.getOrDefault(0)                              // 草稿入库
        // Only tasks with a non-empty phones list count as having counts waiting.
        val counts = runCatching { loadCountTasks().count { it.phones.isNotEmpty() } }.getOrDefault(0) // 已有清点，待提交
        val adjs = runCatching { loadPendingAdjustments().size }.getOrDefault(0)                       // 待处理调整
        Triple(drafts, counts, adjs)
    }

    /** 本地保存拣货单。 */
    suspend fun savePick(p: PickList) {
        // The saved pick goes to the front with a fresh updatedAt, replacing any pick with the
        // same id, so the list stays newest first.
        store.updateTasks { it.copy(picks = listOf(p.copy(updatedAt = now())) + it.picks.filterNot { x -> x.id == p.id }) }
    }

    /** 合并过账多个客户单，客户与仓位取自第一单。单条时直接过账。 */
    suspend fun postPickedOrders(orders: List<PickOrder>, user: String, allowPartial: Boolean): Result<Posted> {
        // Needs at least one order: orders.first() throws NoSuchElementException on an empty list,
        // outside any io block.
        if (orders.size == 1) return postPickedOrder(orders[0], user, allowPartial)
        val first = orders.first()
        // Each line is tagged with its own order's soNo in src; customer, key and location come
        // from the first order. Orders "SO-1" and "SO-2" give id "pick-SO-1" and soNo "SO-1 +
        // SO-2".
        val lines = orders.flatMap { o -> o.lines.map { it.copy(src = o.soNo) } }
        val sess = CheckSession("pick-${first.soNo}", orders.joinToString(" + ") { it.soNo },
            first.soKey, first.customerCode, first.customerName, first.location, lines)
        return submitDelivery(sess, user, allowPartial)
    }

    /** 将已拣客户单作为出库过账。 */
    suspend fun postPickedOrder(o: PickOrder, user: String, allowPartial: Boolean): Result<Posted> {
        // The id "pick-<soNo>" is what submitDelivery later passes to deleteTask.
        val sess = CheckSession("pick-${o.soNo}", o.soNo, o.soKey, o.customerCode, o.customerName, o.location, o.lines)
        return submitDelivery(sess, user, allowPartial)
    }

    /** 同步主数据并保存到本地。 */
    suspend fun syncMaster(): Result<String> = io {
        val m = loadMaster()
        // Saved before the message is built, so a save failure produces no success text.
        store.saveMaster(m)
        tr("已同步 ${m.items.size} 个商品、${m.locations.size} 个仓位、${m.suppliers.size} 个供应商",
            "Synced ${m.items.size} items, ${m.locations.size} locations and ${m.suppliers.size} suppliers")
    }

    /** Master data, local first: a synced cache is returned as is; otherwise it is loaded and saved, falling back to the cache on failure. */
    suspend fun master(): MasterCache {
        val cached = store.master()
        // syncedAt above 0 marks a cache from a sync; such a cache is never refreshed here, only
        // through syncMaster.
        if (cached.syncedAt > 0) return cached
        // If loading fails, the unsynced cache is returned as it is.
        return runCatching { loadMaster().also { store.saveMaster(it) } }.getOrDefault(cached)
    }

    /** StockItem lookups — returns up to 500 matches. */
    suspend fun searchItems(query: String): Result<List<StockItem>> = io {
        val all = master().items
        // Lowercased but not trimmed.
        val q = query.lowercase()
        // A blank query returns the first 500 items.
        if (q.isEmpty()) return@io all.take(500)
        // Words for the any-order fallback below.
        val parts = q.split(' ').filter { it.isNotEmpty() }
        all.mapNotNull { item ->
            val hay = "${item.code} ${item.description} ${item.group}".lowercase()
            val idx = hay.indexOf(q)
            // Scores rank matches: 0 when the text starts with the whole query, 1 when it contains
            // it elsewhere, 2 when it contains every word in any order, 3 when only a barcode
            // contains it. "red cup" against "c100 red cup mugs" scores 1; "cup red" scores 2.
            val score = when {
                idx == 0 -> 0
                idx > 0 -> 1
                parts.all { hay.contains(it) } -> 2
                // Codes and descriptions ignore case, barcodes match exactly; empty UOM barcodes never match.
                item.barcode.contains(q) || item.uoms.any { u -> u.barcode.isNotEmpty() && u.barcode.contains(q) } -> 3
                else -> return@mapNotNull null
            }
            // sortedBy is stable, so equal scores keep master order before the cut to 500.
            score to item
        }.sortedBy { it.first }.map { it.second }
            .take(500)
    }

    /** 手输 / 扫码定位商品：先本地缓存，再远端查。 */
    suspend fun findScan(code: String): Result<ScanHit> = io {
        // Trimmed, so a scanner's trailing whitespace still matches.
        val c = code.trim()
        if (c.isEmpty()) throw ApiException(tr("条码是空的", "Empty barcode"))
        val scope = master().items
        // Only a local miss reaches the remote lookup.
        scanHit(c, scope)?.let { return@io it }   // 本地缓存

        // 本地没命中：转去远端查。失败按未找到处理，不打断用户。
        val fetched = try { lookupRemote(c) } catch (_: Throwable) { null }
        if (fetched != null) {
            // The fetched item is matched by the same rules; if none applies, it is returned in
            // its base unit at rate 1.
            scanHit(c, listOf(fetched))?.let { return@io it }
            return@io ScanHit(fetched, fetched.baseUom, 1.0)
        }
        throw ApiException(tr("找不到条码 / 商品代码 $c", "No item found for $c"))
    }

    /** 扫码命中同时返回商品和单位。依次匹配：单位条码 → 商品条码 → 商品代码（不区分大小写）；
     *  后两者回退基本单位。 */
    private fun scanHit(c: String, items: List<StockItem>): ScanHit? {
        // Unit barcodes of all items are searched before any item barcode, so a unit barcode wins
        // over an equal item barcode; empty barcodes are skipped, so they never match.
        items.firstOrNull { i -> i.uoms.any { it.barcode.isNotEmpty() && it.barcode == c } }?.let { item ->
            val u = item.uoms.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }!!
            // A rate of zero or below falls back to 1.0.
            return ScanHit(item, u.uom, if (u.rate > 0) u.rate else 1.0)
        }
        items.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }?.let {
            return ScanHit(it, it.baseUom, 1.0)
        }
        // Codes ignore case; barcodes above match exactly.
        items.firstOrNull { it.code.equals(c, ignoreCase = true) }?.let {
            return ScanHit(it, it.baseUom, 1.0)
        }
        return null
    }

    suspend fun balances(item: StockItem): Result<List<LocBal>> = io { loadBalances(item) }

    suspend fun openOrders(kind: OrderKind, query: String): Result<List<DocHead>> =
        io { searchDocHeads(kind, query) }

    /** Orders of [kind] matching a document-no / party name / party code / ref substring. */
    private suspend fun searchDocHeads(kind: OrderKind, query: String): List<DocHead> {
        // A blank query after trimming returns every order of the kind; the four fields are
        // matched ignoring case.
        val q = query.trim()
        return loadOrders(kind).filter {
            q.isEmpty() || it.docNo.contains(q, true) || it.partyName.contains(q, true) ||
                it.partyCode.contains(q, true) || it.ref.contains(q, true)
        }
    }

    // ---------- 高亮 ----------
    protected open suspend fun loadProgress(kind: OrderKind, head: DocHead): OrderProgress {
        // Default progress counts item lines only, passing that count twice, the summed remaining
        // and 0.0; subclasses may override it.
        val items = loadOrderLines(kind, head).filter { it.isItem }
        return OrderProgress(items.size, items.size, items.sumOf { it.remaining }, 0.0)
    }

    /** Progress of an order, cached per kind and doc unless [fresh] is set. */
    suspend fun orderProgress(kind: OrderKind, head: DocHead, fresh: Boolean = false): Result<OrderProgress> =
        io {
            // Example: kind PO and head key 15 give "PO15".
            val key = kind.name + head.key
            // fresh skips the cached value but still stores the new one.
            if (!fresh) progressCache[key]?.let { return@io it }
            val prog = loadProgress(kind, head)
            progressCache[key] = prog
            prog
        }

    /** Clears the cached order progress. */
    fun forgetProgress() {
        progressCache.clear()
    }

    suspend fun orderLines(kind: OrderKind, head: DocHead): Result<List<OrderLine>> = io {
        val lines = loadOrderLines(kind, head)
        // An empty list means nothing is open on the order; the message depends on whether it is a
        // PO.
        if (lines.isEmpty()) {
            throw ApiException(
                if (kind == OrderKind.PO) tr("${head.docNo} 已全部收货", "${head.docNo} has been fully received")
                else tr("${head.docNo} 已全部出货", "${head.docNo} has been fully delivered"),
            )
        }
        lines
    }

    // ───────── 本地文档 ─────────
    suspend fun tasks(): Tasks = store.tasks()

    suspend fun saveTake(s: TakeSession) {
        store.updateTasks {
            it.copy(takes = listOf(s.copy(updatedAt = now())) + it.takes.filterNot { x -> x.id == s.id })
        }
    }

    suspend fun saveReceive(s: ReceiveSession) {
        store.updateTasks {
            it.copy(receives = listOf(s.copy(updatedAt = now())) + it.receives.filterNot { x -> x.id == s.id })
        }
    }

    suspend fun saveCheck(s: CheckSession) {
        store.updateTasks {
            it.copy(checks = listOf(s.copy(updatedAt = now())) + it.checks.filterNot { x -> x.id == s.id })
        }
    }

    /**
     * Ids are removed from all four lists because the caller does not say which kind the id
     * belongs to; a new Tasks is built from the four lists.
     */
    suspend fun deleteTask(id: String) {
        store.updateTasks {
            Tasks(
                takes = it.takes.filterNot { x -> x.id == id },
                receives = it.receives.filterNot { x -> x.id == id },
                checks = it.checks.filterNot { x -> x.id == id },
                picks = it.picks.filterNot { x -> x.id == id },
            )
        }
    }
    suspend fun history(): List<HistoryEntry> = store.history()

    // ───────── 过账（成功后清本地/历史）─────────
    suspend fun submitTake(s: TakeSession, user: String): Result<Posted> = io {
        // Progress is cleared only after recordTake succeeds.
        val posted = recordTake(s, user)
        progressCache.clear()
        posted
    }

    /**
     * Post the counted stock under the "SK" numbering, delete the task, then record the take in the
     * local history.
     */
    private suspend fun recordTake(session: TakeSession, user: String): Posted {
        // Nothing counted: post nothing.
        if (session.lines.isEmpty()) throw ApiException(tr("还没有点算任何商品", "Nothing has been counted yet"))
        // The task is deleted only after postTake succeeds under an SK number.
        val posted = numbered("SK") { postTake(session) }
        deleteTask(session.id)
        // History entry with the line count, the summed quantity and the posted diffs.
        store.addHistory(HistoryEntry("SK", posted.docNo, today(), "", "", session.location,
            session.lines.size, session.lines.sumOf { it.qty }, user,
            now(), posted.diffs))
        return posted
    }

    /**
     * 采购入库过账。
     */
    suspend fun submitReceive(s: ReceiveSession, user: String, allowPartial: Boolean = true): Result<Posted> = io {
        // Runs before lines with nothing received are dropped.
        checkReceive(s, allowPartial)
        // 只提交实际收了数量的行
        val lines = s.lines.filter { l -> l.done > 1e-9 }
        // Checked after checkReceive, so its errors come first.
        if (s.supplierCode.isBlank()) throw ApiException(tr("请选择供应商", "Please choose the supplier"))
        if (lines.isEmpty()) throw ApiException(tr("还没有收任何货", "Nothing has been received yet"))

        // 有订单号时，非额外行的收货量不能超过订单剩余量
        if (s.poNo.isNotBlank()) {
            // Extra lines are exempt from the open-quantity limit.
            lines.firstOrNull { l -> !l.extra && l.done > l.remaining + 1e-9 }?.let { over ->
                val who = over.itemCode.ifBlank { over.description }
                // Example: done 12 and remaining 10 give "received 12 is more than the 10 still
                // open".
                val (doneTxt, restTxt) = fmt(over.done) to fmt(over.remaining)
                throw ApiException(
                    tr(
                        "$who 收货 $doneTxt 超过订单剩余 $restTxt，请改正",
                        "$who: received $doneTxt is more than the $restTxt still open on the PO. Please correct it",
                    ),
                )
            }
        }
        // Only received lines are posted, each with the rest of the session unchanged.
        val posted = numbered("GR") { submitReceivePost(s, lines) }
        // 草稿只在过账成功后才删
        progressCache.clear()
        // Runs only after a successful post, so a failed post keeps the draft.
        deleteTask(s.id)
        store.addHistory(
            HistoryEntry("GR", posted.docNo, today(), s.poNo, s.supplierName, s.location,
                lines.size, lines.sumOf { l -> l.done }, user, now()),
        )
        posted
    }

    /** Post the receive with [lines] swapped in, keeping the rest of the session. */
    private suspend fun submitReceivePost(
        session: ReceiveSession, lines: List<OrderLine>,
    ): Posted = postReceive(session.copy(lines = lines))

    // ---------- 启动 ----------
    abstract suspend fun login(username: String, password: String): Result<LoginResponse>
    /**
     * Feeds both master and syncMaster.
     */
    protected abstract suspend fun loadMaster(): MasterCache

    // ---------- 收货 ----------
    protected abstract suspend fun loadOrders(kind: OrderKind): List<DocHead>
    protected abstract suspend fun loadOrderLines(kind: OrderKind, head: DocHead): List<OrderLine>

    // ---------- 盘点 ----------
    protected abstract suspend fun loadLocationBalances(location: String): Map<String, Double>

    // ---------- 盘点任务 ----------
    protected abstract suspend fun loadCountTasks(): List<CountTaskInfo>
    /**
     * Null is treated by every caller as finished or deleted.
     */
    protected abstract suspend fun loadCountTask(key: Long): CountTaskInfo?

    // ---------- 待完成盘点调整（Draft） ----------
    protected abstract suspend fun loadPendingAdjustments(): List<PendingAdj>
    protected abstract suspend fun markNoAdjustment(key: Long)

    /** 写操作：收货 / 盘点 / 提货过账。 */
    protected abstract suspend fun postReceive(s: ReceiveSession): Posted
    /**
     * Posters run inside numbered, so pendingDocNo holds the reserved number while they run.
     */
    protected abstract suspend fun postTake(s: TakeSession): Posted
    protected abstract suspend fun postDelivery(s: CheckSession): Posted

    /** 草稿收货单（GRN）的过账、删除与审批。 */
    protected abstract suspend fun postDraftReceive(s: ReceiveSession): Posted
    protected abstract suspend fun deleteGrnDoc(key: Long)
    /**
     * A blank result makes approveGrn use the draft's own docNo.
     */
    protected abstract suspend fun approveGrnDoc(key: Long): String

    protected abstract suspend fun loadDraftGrns(): List<DraftGrn>
    protected abstract suspend fun postAdjustment(location: String, lines: List<TakeDiff>, ref: String, description: String): Posted

    /** 收货前的完整性校验：
     *  - 自由收货（poNo 为空）直接放行
     *  - 采购单收货：不允许部分收货时，普通项必须全收齐
     *  - 已收数量必须是订单单位的整数 → [wholeUnits]
     */
    @Throws(ApiException::class)
    private fun checkReceive(s: ReceiveSession, allowPartial: Boolean) {
        // A receive without a PO skips both checks, including the whole-unit one.
        if (s.poNo.isBlank()) return
        if (!allowPartial) {
            // Only item lines that are not extra are gated; the first one whose status is not OK
            // is named, e.g. done 4 of remaining 6 CTN.
            val under = s.lines.firstOrNull { it.isItem && !it.extra && it.status != LineStatus.OK }
            if (under != null) throw ApiException(tr(
                "${under.itemCode} 只收了 ${fmt(under.done)} / ${fmt(under.remaining)} ${under.uom}。全部收齐才能生成 GRN（可在「设置 → 库存作业设置」允许部分收货）",
                "${under.itemCode}: only ${fmt(under.done)} of ${fmt(under.remaining)} ${under.uom} received. Every line must be complete to make the GRN (part receiving can be allowed in Settings → Stock tasks)"))
        }
        // 非整数单位（如 0.5 CTN）先拦下并给出可操作提示
        wholeUnits(s.lines.filter { !it.extra && it.done > 1e-9 })
    }

    /** 已收数量必须是订单单位的整数；带小数的行抛 ApiException，提示改成向下或向上取整的数量。 */
    @Throws(ApiException::class)
    internal fun wholeUnits(lines: List<OrderLine>) {
        // 1e-6 tolerance to the nearest whole number: 3.0000001 passes, 2.5 fails. Only the first
        // bad line is reported.
        val bad = lines.firstOrNull { abs(it.done - Math.round(it.done)) > 1e-6 }
        if (bad != null) {
            // Example: 2.5 CTN at rate 12 gives 30 base units, with 2 or 3 CTN suggested.
            val loose = bad.done * bad.rate   // 折成单位 只用来提示「相当于多少个单位」
            val whole = kotlin.math.floor(bad.done)
            val up = kotlin.math.ceil(bad.done)
            throw ApiException(tr(
                "${bad.itemCode}：${fmt(bad.done)} ${bad.uom}（= ${fmt(loose)} 个单位）不是整数。AutoCount 只能按订单的单位 ${bad.uom} 整数转单，请把这一行改成 ${fmt(whole)} 或 ${fmt(up)} ${bad.uom}，零散的部分留在订单上。",
                "${bad.itemCode}: ${fmt(bad.done)} ${bad.uom} (= ${fmt(loose)} base units) is not a whole number. AutoCount can only transfer whole ${bad.uom} from the order. Please set this line to ${fmt(whole)} or ${fmt(up)} ${bad.uom}; the loose part stays open on the order."))
        }
    }

    /** DO — deliver checked lines against the SO. Gated on all-match unless [allowPartial]. */
    suspend fun submitDelivery(s: CheckSession, user: String, allowPartial: Boolean): Result<Posted> = io {
        // The user goes into the session that is posted; its lines are replaced below.
        val adj = s.copy(user = user)
        // Non-item lines never block the delivery.
        val notMatched = s.lines.filter { it.isItem && it.status != LineStatus.OK }
        if (!allowPartial && notMatched.isNotEmpty())
            throw ApiException(tr("还有 ${notMatched.size} 项数量不符，全部相符才能出货", "${notMatched.size} line(s) do not match yet. All lines must match before delivery"))
        // Covers all lines, non-item ones too, before their done is replaced. Done 7 against
        // remaining 5 reports 2 too many.
        val over = s.lines.firstOrNull { it.done > it.remaining + 1e-9 }
        if (over != null) throw ApiException(tr("${over.itemCode} 多了 ${StockRepository.fmt(over.done - over.remaining)}，请拿走多出的货", "${over.itemCode}: ${StockRepository.fmt(over.done - over.remaining)} too many. Please take the extra out"))
        // Whole-unit check for item lines with a quantity.
        wholeUnits(s.lines.filter { it.isItem && it.done > 1e-9 })
        // Non-item lines are set to their full remaining quantity, then lines with nothing done
        // are dropped.
        val lines = s.lines.map { if (!it.isItem) it.copy(done = it.remaining) else it }
            .filter { it.done > 1e-9 }
        // At least one item line must remain; non-item lines alone are not posted.
        if (lines.none { it.isItem }) throw ApiException(tr("还没有检查任何商品", "Nothing has been checked yet"))
        // Posts the session with the user and the filtered lines under a DO number.
        val posted = numbered("DO") { postDelivery(adj.copy(lines = lines)) }
        progressCache.clear()
        deleteTask(s.id)
        // The summed quantity includes non-item lines at their remaining.
        store.addHistory(HistoryEntry("DO", posted.docNo, today(), s.soNo, s.customerName,
            s.location, lines.size, lines.sumOf { it.done }, user, now()))
        posted
    }

    /**
     * ref null saves the task open, as in uploadCount; TaskRef.DONE finishes it, as in
     * finishCountTask, whose differences use the returned lines.
     */
    @Throws(ApiException::class)
    protected abstract suspend fun saveCountTaskDoc(key: Long, lines: List<CountLine>, ref: String?): CountTaskInfo
    /**
     * Called inside numbered("SK"), with pendingDocNo set.
     */
    protected abstract suspend fun createCountTaskDoc(name: String, location: String, lines: List<CountLine>): CountTaskInfo
    protected abstract suspend fun loadBalances(item: StockItem): List<LocBal>
    protected abstract suspend fun deleteCountTaskDoc(key: Long)
    /**
     * Epoch milliseconds, used for updatedAt and history times.
     */
    protected fun now() = System.currentTimeMillis()
    /**
     * ISO date such as yyyy-MM-dd in the system default time zone.
     */
    protected fun today(): String = LocalDate.now().toString()
}
