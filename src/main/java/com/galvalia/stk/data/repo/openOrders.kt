package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.DocHead

/** Orders of [kind] matching a document-no / party name / party code / ref substring. */
suspend fun StockRepository.openOrders(query: String, kind: OrderKind): List<DocHead> {
    val q = query.trim()
    // A blank or whitespace-only query returns every order of this kind; matching ignores case.
    return loadOrders(kind).filter {
        q.isEmpty() || it.docNo.contains(q, true) || it.partyName.contains(q, true) ||
            it.partyCode.contains(q, true) || it.ref.contains(q, true)
    }
}
