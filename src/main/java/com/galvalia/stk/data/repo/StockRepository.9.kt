package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.local.Tasks
import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.OrderProgress
import com.galvalia.stk.data.model.ReceiveSession
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.util.tr
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.floor

abstract class StockRepository(
    private val api: StockApi,
    val store: StockStore,
) {
    private val progressCache = ConcurrentHashMap<String, OrderProgress>()

    /**
     * Examples: fmt(3.0) gives "3", fmt(1.50) gives "1.5", fmt(0.1234) gives "0.123". Locale.US
     * keeps the decimal point a dot, which the trim relies on.
     */
    companion object {
        // 整数不带小数；其余最多三位小数并去掉末尾的 0
        fun fmt(q: Double): String =
            if (q == floor(q) && abs(q) < 1e12) q.toLong().toString()
            else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }

    // ───────── 本地文档 ─────────
    suspend fun tasks(): Tasks = store.tasks()

    suspend fun saveTake(s: TakeSession) {
        store.updateTasks {
            // The saved session goes to the front and replaces any entry with the same id, so the
            // newest edit is listed first.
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

    suspend fun deleteTask(id: String) {
        store.updateTasks {
            // The id is removed from all four lists, including picks.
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
        val posted = submitTakeBlock(s, api, user)
        // Posting changes order progress, so every cached entry is dropped rather than only this
        // session's.
        progressCache.clear()
        deleteTask(s.id)
        store.addHistory(HistoryEntry("TAKE", posted.docNo, today(), s.fromBin, "", s.toBin,
            s.lines.size, s.lines.sumOf { it.qty }, user, now()))
        posted
    }

    /**
     * 采购入库过账。
     */
    suspend fun submitReceive(s: ReceiveSession, user: String, allowPartial: Boolean = true): Result<Posted> = io {
        checkReceive(s, allowPartial)
        // 只提交实际收了数量的行
        val lines = s.lines.filter { l -> l.done > 1e-9 }
        if (s.supplierCode.isBlank()) throw ApiException(tr("请选择供应商", "Please choose the supplier"))
        if (lines.isEmpty()) throw ApiException(tr("还没有收任何货", "Nothing has been received yet"))

        // 有订单号时，非额外行的收货量不能超过订单剩余量
        if (s.poNo.isNotBlank()) {
            // The 1e-9 margin absorbs floating-point rounding, so receiving exactly the remaining
            // quantity is never rejected. Extra lines are not checked against the order.
            lines.firstOrNull { l -> !l.extra && l.done > l.remaining + 1e-9 }?.let { over ->
                val who = over.itemCode.ifBlank { over.description }
                val (doneTxt, restTxt) = fmt(over.done) to fmt(over.remaining)
                throw ApiException(
                    tr(
                        "$who 收货 $doneTxt 超过订单剩余 $restTxt，请改正",
                        "$who: received $doneTxt is more than the $restTxt still open on the PO. Please correct it",
                    ),
                )
            }
        }
        val posted = numbered("GR") { submitReceivePosting(s, lines) }
        // 草稿只在过账成功后才删
        progressCache.clear()
        // This runs only after posting succeeded, so a failed post keeps the draft for a retry.
        deleteTask(s.id)
        store.addHistory(
            HistoryEntry("GR", posted.docNo, today(), s.poNo, s.supplierName, s.location,
                lines.size, lines.sumOf { l -> l.done }, user, now()),
        )
        posted
    }

}
