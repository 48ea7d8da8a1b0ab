package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/** Quantity held at a single location, optionally by batch and shelf. */
@Serializable
data class LocBal(
    val location: String,
    val locationName: String = "",
    val batch: String = "",
    val qty: Double,
    val shelf: String = ""
)
