package com.galvalia.stk.data.model

/** Line counts and quantity totals of an order. */
data class OrderProgress(val lines: Int, val openLines: Int, val ordered: Double, val done: Double) {
    /**
     * Any done quantity above the 1e-9 tolerance counts as started.
     */
    val partly: Boolean get() = done > 1e-9
}
