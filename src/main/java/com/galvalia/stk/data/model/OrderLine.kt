/*
 * Holds a serializable order line and sorts it into a status by comparing done with remaining,
 * using a 1e-9 tolerance for floating-point error.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * One line of an order, with the quantity still [remaining] and the quantity [done].
 */
@Serializable
data class OrderLine(
    val seq: Int = 0,
    val dtlKey: Long = 0,
    val itemCode: String = "",
    val description: String = "",
    val uom: String = "",
    val rate: Double = 1.0,
    val remaining: Double = 0.0,
    val done: Double = 0.0,
    val extra: Boolean = false,
    val src: String = "",
) {
    val isItem: Boolean get() = itemCode.isNotBlank()

    val status: LineStatus
        get() = when {
            // The checks apply in order: with remaining 5, done 0 is PENDING, 5 is OK, 6 is OVER
            // and 3 is SHORT. With remaining 0 and done 0, the line is OK, not PENDING.
            done <= 1e-9 && remaining > 0 -> LineStatus.PENDING
            abs(done - remaining) < 1e-9 -> LineStatus.OK
            done > remaining -> LineStatus.OVER
            else -> LineStatus.SHORT
        }
}
