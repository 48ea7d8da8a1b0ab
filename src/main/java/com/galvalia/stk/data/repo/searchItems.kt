package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.StockItem

/** StkItem lookups — returns up to 500 matches. */
suspend fun StockRepository.searchItems(query: String): List<StockItem> {
    val q = query.trim()
    // Codes and descriptions ignore case, barcodes match exactly; empty UOM barcodes never match.
    // A blank query returns the first 500 items.
    return master().items.asSequence()
        .filter { q.isEmpty() || it.code.contains(q, true) || it.description.contains(q, true)
            || it.barcode.contains(q) || it.uoms.any { u -> u.barcode.isNotEmpty() && u.barcode.contains(q) } }
        .take(500).toList()
}
