package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input and decode to those defaults.
 */
@Serializable
data class StockItem(
    val code: String,
    val description: String,
    val baseUom: String = "UNIT",
    /** UOM conversions. Empty → every quantity is in baseUom. */
    val uoms: List<ItemUom> = emptyList(),
    val barcode: String = "",
    val stockControl: Boolean = true,
    val hasBatch: Boolean = false,
    val hasSerial: Boolean = false,
    val group: String = "",
    val shelf: String = "",
    /** Total balance, or null when not known. */
    val totalBal: Double? = null,
) {
    /** Conversion rate of [uom] (matched by name, ignoring case); 1.0 when unknown or not positive. */
    fun rateOf(uom: String): Double {
        // Only the first UOM whose name matches is used; if its rate is zero or negative, the
        // result is 1.0 even when a later duplicate has a valid rate.
        uoms.firstOrNull { it.uom.equals(uom, ignoreCase = true) }
            ?.rate?.takeIf { it > 0 }?.let { return it }
        return 1.0
    }
}
