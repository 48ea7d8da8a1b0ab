package com.galvalia.stk.data.repo

import com.galvalia.stk.data.local.StockStore
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.PendingAdj
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.util.tr

/**
 * 盘点。
 */
abstract class StockRepository(val store: StockStore) {

    /** 完成盘点任务。本地计 diff + 写 SK 历史。
     *  onlyCounted=true = 只提交已点算的行；=false = 提交全部行。 */
    suspend fun finishCountTask(key: Long, onlyCounted: Boolean, user: String): Result<Posted> = io {
        val t = loadCountTask(key) ?: throw ApiException(tr("这个盘点任务已完成或删除", "This stock take task has been finished or deleted"))
        val lines = if (onlyCounted) t.lines.filter { it.isCounted } else t.lines          // 只提交已点算的行
        // Checked before saving, so nothing is written when no line qualifies.
        if (lines.isEmpty()) throw ApiException(tr("还没有任何点算", "Nothing has been counted yet"))
        val doc = saveCountTaskDoc(key, lines, "STK-DONE")
        // Drops lines whose diff is within 1e-9 of zero, so floating-point rounding is not
        // reported as a difference.
        val diff = doc.lines.map { TakeDiff(it.itemCode, it.description, it.uom, it.book, it.counted) }.filter { kotlin.math.abs(it.diff) > 1e-9 }
        // Line count and counted total come from the submitted lines, not from doc.lines.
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

}
