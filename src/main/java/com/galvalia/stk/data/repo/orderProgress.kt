package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.DocHead
import com.galvalia.stk.data.model.OrderProgress

/** Progress of an order, cached per kind and doc unless [fresh] is set. */
suspend fun StockRepository.orderProgress(kind: OrderKind, head: DocHead, fresh: Boolean): OrderProgress {
    val key = kind.name + head.key
    // With fresh set the cached value is skipped, but the reloaded one still replaces it.
    if (!fresh) progressCache[key]?.let { return it }
    val prog = loadProgress(kind, head)
    progressCache[key] = prog
    return prog
}
