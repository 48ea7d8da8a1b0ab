/*
 * Serializable draft record where only key and docNo are required; every other field defaults to
 * empty text, an empty list, or status "D".
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DraftGrn(
    val key: Long,
    val docNo: String,
    val date: String = "",
    val supplierCode: String = "",
    val supplierName: String = "",
    val supplierDoNo: String = "",
    val ref: String = "",
    val by: String = "",
    val status: String = "D",
    val lines: List<String> = emptyList()
)
