package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.ReceiveSession

/** Post the session's draft with [lines] swapped in, keeping the rest of the session. */
internal suspend fun StockRepository.submitDraftReceivePost(
    session: ReceiveSession, lines: List<OrderLine>,
): Posted = postDraftReceive(session.copy(lines = lines))
