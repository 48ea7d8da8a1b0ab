package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.StockItem

/**
 * Casts both values to StockItem, so other element types throw; orders by code.
 */
class GatewayStockRepositoryLoadMasterComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as StockItem).code, (b as StockItem).code)
}
