/*
 * Serializable record of a pending adjustment: key, document number, descriptive strings and a
 * list of TakeDiff entries.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only key and docNo must be present; missing fields take their defaults.
 */
@Serializable
data class PendingAdj(
    val key: Long,
    val docNo: String,
    val location: String = "",
    val date: String = "",
    val by: String = "",
    val description: String = "",
    val diffs: List<TakeDiff> = emptyList(),
)
