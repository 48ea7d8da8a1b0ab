package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.LocBal

/**
 * Casts both values to LocBal, so other element types throw; orders by location.
 */
class GatewayStockRepositoryLoadBalancesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as LocBal).location, (b as LocBal).location)
}
