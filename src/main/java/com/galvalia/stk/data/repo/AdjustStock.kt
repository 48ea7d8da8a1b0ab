package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.TakeDiff
import com.galvalia.stk.util.tr
import kotlin.math.abs

/** 库存调整：把非零盘差过账为一张库存调整（ADJ 单号段），
 *  并登记一条 SA 历史。 */
internal suspend fun StockRepository.adjustStock(
    lines: List<TakeDiff>, ref: String, location: String, user: String
): Posted {
    // Differences within 1e-9 either way count as zero, so a take with no real differences posts
    // nothing and raises an error.
    val all = lines.filter { abs(it.diff) > 1e-9 }
    if (all.isEmpty()) throw ApiException(tr("没有要调整的差异", "No differences to adjust"))
    val rr = numbered("ADJ") {
        postAdjustment(location, all, ref, "STOCK TAKE ADJ $ref (CITSSTK)")
    }
    // The history line holds the kept line count and net difference: +2 and -0.5 give 2 lines,
    // 1.5.
    store.addHistory(
        HistoryEntry("SA", rr.docNo, today(), ref, "", location, all.size,
            all.sumOf { it.diff }, user, now())
    )
    return rr
}
