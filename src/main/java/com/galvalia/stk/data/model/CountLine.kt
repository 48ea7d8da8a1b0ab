package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let fields missing from the input still decode.
 */
@Serializable
data class CountLine(
    val itemCode: String,
    val description: String = "",
    val uom: String = "",
    val shelf: String = "",
    val batch: String = "",
    val book: Double = 0.0,
    val counted: Double = 0.0,
    val by: Map<String, Double> = emptyMap(),
) {
    // A line is considered counted as soon as any entry exists in `by`.
    val isCounted: Boolean get() = by.isNotEmpty()
    /**
     * Positive means more counted than booked: book 10, counted 12 gives 2.
     */
    val diff: Double get() = counted - book
}
