/*
 * Serializable unit-of-measure entry whose rate defaults to 1.0 when omitted.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ItemUom(
    val uom: String,
    val rate: Double = 1.0,
    val barcode: String = ""
)
