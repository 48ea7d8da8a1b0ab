package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.CountLine
import com.galvalia.stk.data.model.CountTaskInfo
import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.DraftGrn
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.data.model.LocBal
import com.galvalia.stk.data.model.LoginResponse
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.util.tr
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file covers receipt checks, whole-unit checks, a submit that runs on the IO dispatcher,
// the IO helper itself, and the abstract data-source operations. It uses these members declared
// elsewhere in the class:
//   suspend fun lastNumberInBookImpl(repository: StockRepository, prefix: String, series: String, numberFirst: Boolean): Int
//   suspend fun loadProgressImpl(repository: StockRepository, kind: OrderKind, head: DocHead): OrderProgress
//   suspend fun lookupRemoteImpl(repository: StockRepository, code: String): StockItem
abstract class StockRepository {

    // ---------- 启动 ----------
    abstract suspend fun login(username: String, password: String): Result<LoginResponse>
    protected abstract suspend fun loadMaster(): MasterCache
    protected open suspend fun lookupRemote(code: String): StockItem? = lookupRemoteImpl(this, code)

    // ---------- 收货 ----------
    protected abstract suspend fun loadOrders(kind: OrderKind): List<DocHead>
    protected abstract suspend fun loadOrderLines(kind: OrderKind, head: DocHead): List<OrderLine>

    // ---------- 高亮 ----------
    protected open suspend fun loadProgress(kind: OrderKind, head: DocHead): OrderProgress? = loadProgressImpl(this, kind, head)

    // ---------- 盘点 ----------
    protected abstract suspend fun loadLocationBalances(location: String): Map<String, Double>

    // ---------- 盘点任务 ----------
    protected abstract suspend fun loadCountTasks(): List<CountTaskInfo>
    protected abstract suspend fun loadCountTask(key: Long): CountTaskInfo?

    // ---------- 待完成盘点调整（Draft） ----------
    protected abstract suspend fun loadPendingAdjustments(): List<PendingAdj>
    protected abstract suspend fun markNoAdjustment(key: Long)

    /** 写操作：收货 / 盘点 / 提货过账。 */
    protected abstract suspend fun postReceive(s: ReceiveSession): Posted
    protected abstract suspend fun postTake(s: TakeSession): Posted
    protected abstract suspend fun postDelivery(s: CheckSession): Posted

    /** 草稿收货单（GRN）的过账、删除与审批。 */
    protected abstract suspend fun postDraftReceive(s: ReceiveSession): Posted
    protected abstract suspend fun deleteGrnDoc(key: Long)
    protected abstract suspend fun approveGrnDoc(key: Long): String?

    protected abstract suspend fun loadDraftGrns(): List<DraftGrn>
    protected abstract suspend fun postAdjustment(location: String, lines: List<TakeDiff>, ref: String, description: String?): Posted

    /**
     * Defaults delegate to the Impl helpers; subclasses may override.
     */
    protected open suspend fun lastNumberInBook(prefix: String, series: String, numberFirst: Boolean): Int = lastNumberInBookImpl(this, prefix, series, numberFirst)

    /** 收货前的完整性校验：
     *  - 自由收货（poNo 为空）直接放行
     *  - 采购单收货：不允许部分收货时，普通项必须全收齐
     *  - 已收数量必须是订单单位的整数 → [wholeUnits]
     */
    @Throws(ApiException::class)
    private fun checkReceive(s: ReceiveSession, allowPartial: Boolean) {
        // Free receipts (blank poNo) skip every check here, including the whole-unit rule.
        if (s.poNo.isBlank()) return
        if (!allowPartial) {
            // Only item lines that are not extras are required to be complete; the first one not
            // OK stops the receipt.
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
        // Tolerance of 1e-6 absorbs floating-point noise, so 2.0000001 passes while 2.5 is
        // rejected. Only the first bad line is reported.
        val bad = lines.firstOrNull { abs(it.done - Math.round(it.done)) > 1e-6 }
        if (bad != null) {
            // Example: 2.5 CTN at rate 12 gives loose 30, whole 2 and up 3. The message offers 2
            // or 3 CTN.
            val loose = bad.done * bad.rate   // 折成单位 只用来提示「相当于多少个单位」
            val whole = kotlin.math.floor(bad.done)
            val up = kotlin.math.ceil(bad.done)
            throw ApiException(tr(
                "${bad.itemCode}：${fmt(bad.done)} ${bad.uom}（= ${fmt(loose)} 个单位）不是整数。AutoCount 只能按订单的单位 ${bad.uom} 整数转单，请把这一行改成 ${fmt(whole)} 或 ${fmt(up)} ${bad.uom}，零散的部分留在订单上。",
                "${bad.itemCode}: ${fmt(bad.done)} ${bad.uom} (= ${fmt(loose)} base units) is not a whole number. AutoCount can only transfer whole ${bad.uom} from the order. Please set this line to ${fmt(whole)} or ${fmt(up)} ${bad.uom}; the loose part stays open on the order."))
        }
    }

    /** 提交提货单：在 IO 线程上过账，结果包成 Result。 */
    suspend fun submitDelivery(s: CheckSession, user: String, allowPartial: Boolean): Result<Posted> = io {
        // Runs inside io, so an ApiException from wholeUnits comes back as a failed Result instead
        // of being thrown. The session posted is a copy carrying the submitting user.
        val adj = s.copy(user = user)
        // Lines with nothing done (at or below 1e-9) and extras are not checked. The whole-unit
        // rule applies only when partial delivery is not allowed.
        if (!allowPartial) wholeUnits(adj.lines.filter { !it.extra && it.done > 1e-9 })
        postDelivery(adj)
    }

    /**
     * fmt examples: 3.0 gives "3", 2.50 gives "2.5", 0.1234 gives "0.123". The 1e12 bound keeps
     * the toLong path to values a Long holds exactly.
     */
    companion object {
        /** 数量格式：整数不带小数点，其余最多三位小数并去掉末尾的 0 */
        fun fmt(q: Double): String = if (q == kotlin.math.floor(q) && abs(q) < 1e12) q.toLong().toString()
        else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')

    }
    @Throws(ApiException::class)
    protected abstract suspend fun saveCountTaskDoc(key: Long, lines: List<CountLine>, ref: String): CountTaskInfo
    protected abstract suspend fun createCountTaskDoc(name: String, location: String, lines: List<CountLine>): CountTaskInfo
    protected abstract suspend fun loadBalances(item: StockItem): List<LocBal>
    protected abstract suspend fun deleteCountTaskDoc(key: Long)
    /**
     * Wall-clock epoch milliseconds.
     */
    protected fun now() = System.currentTimeMillis()
    /**
     * ISO date (yyyy-MM-dd) in the device's default time zone.
     */
    protected fun today(): String = LocalDate.now().toString()

    // 在 IO 线程上运行 block，结果（含失败）包成 Result
    protected suspend fun <T> io(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

}
