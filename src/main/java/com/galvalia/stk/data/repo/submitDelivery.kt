package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.CheckSession
import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.LineStatus
import com.galvalia.stk.util.tr

/** DO — deliver checked lines against the SO. Gated on all-match unless [allowPartial]. */
suspend fun StockRepository.submitDelivery(s: CheckSession, allowPartial: Boolean, user: String): Posted {
    val notMatched = s.lines.filter { it.isItem && it.status != LineStatus.OK }
    if (!allowPartial && notMatched.isNotEmpty())
        throw ApiException(tr("还有 ${notMatched.size} 项数量不符，全部相符才能出货", "${notMatched.size} line(s) do not match yet. All lines must match before delivery"))
    // This check runs even with allowPartial; 1e-9 keeps rounding from flagging exact quantities
    // as over.
    val over = s.lines.firstOrNull { it.done > it.remaining + 1e-9 }
    if (over != null) throw ApiException(tr("${over.itemCode} 多了 ${StockRepository.fmt(over.done - over.remaining)}，请拿走多出的货", "${over.itemCode}: ${StockRepository.fmt(over.done - over.remaining)} too many. Please take the extra out"))
    wholeUnits(s.lines.filter { it.isItem && it.done > 1e-9 })
    // Non-item lines always go out in full; lines with nothing done are dropped.
    val lines = s.lines.map { if (!it.isItem) it.copy(done = it.remaining) else it }
        .filter { it.done > 1e-9 }
    if (lines.none { it.isItem }) throw ApiException(tr("还没有检查任何商品", "Nothing has been checked yet"))
    val posted = numbered("DO") { postDelivery(s.copy(lines = lines)) }
    // Posting changes order progress, so cached progress for every kind is dropped.
    progressCache.clear()
    deleteTask(s.id)
    store.addHistory(HistoryEntry("DO", posted.docNo, today(), s.soNo, s.customerName,
        s.location, lines.size, lines.sumOf { it.done }, user, now()))
    return posted
}
