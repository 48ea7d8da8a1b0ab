package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.local.Tasks
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.MasterCache
import com.galvalia.stk.data.model.PickList
import com.galvalia.stk.data.model.PickOrder
import com.galvalia.stk.util.tr
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.floor

abstract class StockRepository(
    val store: StockStore,
) {

    /** 积压数量：草稿入库 + 未提交清点 + 待处理调整；任一项读取失败时计为 0。 */
    suspend fun pendingSummary(): Result<Triple<Int, Int, Int>> = io {
        // Each count is caught separately so one failing read does not fail the summary.
        val drafts = runCatching { loadDraftGrns().size }.getOrDefault(0)                              // 草稿入库
        val counts = runCatching { loadCountTasks().count { it.phones.isNotEmpty() } }.getOrDefault(0) // 已有清点，待提交
        val adjs = runCatching { loadPendingAdjustments().size }.getOrDefault(0)                       // 待处理调整
        Triple(drafts, counts, adjs)
    }

    /** 本地保存拣货单。 */
    suspend fun savePick(p: PickList) {
        // The saved copy goes first and replaces any entry with the same id.
        store.updateTasks { it.copy(picks = listOf(p.copy(updated = now())) + it.picks.filterNot { x -> x.id == p.id }) }
    }

    /** 合并过账多个客户单，客户与仓位取自第一单。单条时直接过账。 */
    suspend fun postPickedOrders(orders: List<PickOrder>, user: String, allowPartial: Boolean): Result<Posted> {
        // An empty list reaches orders.first() and throws NoSuchElementException.
        if (orders.size == 1) return postPickedOrder(orders[0], user, allowPartial)
        val first = orders.first()
        // Each line carries its own order's soNo so merged lines stay traceable.
        val lines = orders.flatMap { o -> o.lines.map { it.copy(soNo = o.soNo) } }
        val sess = CheckSession("pick-${first.soNo}", orders.joinToString(" + ") { it.soNo },
            first.soKey, first.customerCode, first.customerName, first.location, lines)
        return submitDelivery(sess, user, allowPartial)
    }

    /** 将已拣客户单作为出库过账。 */
    suspend fun postPickedOrder(o: PickOrder, user: String, allowPartial: Boolean): Result<Posted> {
        val sess = CheckSession("pick-${o.soNo}", o.soNo, o.soKey, o.customerCode, o.customerName, o.location, o.lines)
        return submitDelivery(sess, user, allowPartial)
    }

    /** 同步主数据并保存到本地。 */
    suspend fun syncMaster(): Result<String> = io {
        val m = loadMaster()
        store.saveMaster(m)
        tr("已同步 ${m.items.size} 个商品、${m.locations.size} 个仓位、${m.suppliers.size} 个供应商",
            "Synced ${m.items.size} items, ${m.locations.size} locations and ${m.suppliers.size} suppliers")
    }

    companion object {
        /** Whole numbers without decimals, otherwise up to three decimals with trailing zeros trimmed (3.1 / 3). */
        fun fmt(q: Double): String {
            // Whole values below 1e12 print through Long, so 3.0 gives "3"; larger, infinite and
            // NaN values go through the format below.
            if (q == floor(q) && q.absoluteValue < 1e12) return q.toLong().toString()
            // Locale.US keeps '.' as the separator so the trim works, e.g. 3.1 → "3.100" → "3.1",
            // 2.9996 → "3.000" → "3.".
            return String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
        }
    }
}
