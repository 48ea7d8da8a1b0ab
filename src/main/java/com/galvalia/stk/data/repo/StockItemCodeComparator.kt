/*
 * Sorts stock items in ascending order of code, using Kotlin's compareValues.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.StockItem

/**
 * Orders items by code.
 */
class StockItemCodeComparator : Comparator<StockItem> {
    override fun compare(a: StockItem, b: StockItem): Int = compareValues(a.code, b.code)
}
