/*
 * Sorts balances in ascending order of location, using Kotlin's compareValues.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.LocBal

/**
 * Orders balances by location.
 */
class LocBalLocationComparator : Comparator<LocBal> {
    override fun compare(a: LocBal, b: LocBal): Int = compareValues(a.location, b.location)
}
