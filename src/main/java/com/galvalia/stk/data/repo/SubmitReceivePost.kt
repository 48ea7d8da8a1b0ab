package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.OrderLine
import com.galvalia.stk.data.model.ReceiveSession

/** Post the receive with [lines] swapped in, keeping the rest of the session. */
internal suspend fun StockRepository.submitReceivePost(
    session: ReceiveSession, lines: List<OrderLine>,
): Posted = postReceive(session.copy(lines = lines))
