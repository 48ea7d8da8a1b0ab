package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/** One counted row in a stock take. */
@Serializable
data class TakeLine(
    val itemCode: String,
    val description: String,
    val uom: String,
    val qty: Double,
    val batch: String = "",
    val shelf: String = "",
    val at: Long = 0L,
)
