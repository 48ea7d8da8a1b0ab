/*
 * Holds one serializable item row comparing a counted quantity with bal, exposing their
 * difference.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TakeDiff(
    val itemCode: String,
    val description: String = "",
    val uom: String = "",
    val bal: Double,
    val counted: Double,
) {
    /**
     * Recomputed on each read and not serialized, since it has no backing field; counted 12, bal
     * 10 gives 2.
     */
    val diff: Double get() = counted - bal
}
