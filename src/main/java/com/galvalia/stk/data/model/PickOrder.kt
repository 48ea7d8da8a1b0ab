/*
 * Holds one pick order as a kotlinx.serialization data class, with customer, location, lines and
 * delivery number.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * Only soNo is required when decoding; other fields fall back to zero, empty strings or an empty
 * list.
 */
@Serializable
data class PickOrder(
    val soNo: String,
    val soKey: Long = 0,
    val customerCode: String = "",
    val customerName: String = "",
    val location: String = "",
    val lines: List<OrderLine> = emptyList(),
    val doNo: String = "",
)
