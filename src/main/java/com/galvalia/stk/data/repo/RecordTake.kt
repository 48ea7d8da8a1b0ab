package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.HistoryEntry
import com.galvalia.stk.data.model.TakeSession
import com.galvalia.stk.util.tr

/**
 * Post the counted stock under the "SK" numbering, delete the task, then record the take in the
 * local history.
 */
internal suspend fun StockRepository.recordTake(session: TakeSession, user: String): Posted {
    // Nothing counted: post nothing.
    if (session.lines.isEmpty()) throw ApiException(tr("还没有点算任何商品", "Nothing has been counted yet"))
    val posted = numbered("SK") { postTake(session) }
    // Deleted only after the post returns; a failed post throws first and leaves the task in
    // place, so the count is not lost.
    deleteTask(session.id)
    // History entry with the line count, the summed quantity and the posted diffs.
    store.addHistory(HistoryEntry("SK", posted.docNo, today(), "", "", session.location,
        session.lines.size, session.lines.sumOf { it.qty }, user,
        now(), posted.diffs))
    return posted
}
