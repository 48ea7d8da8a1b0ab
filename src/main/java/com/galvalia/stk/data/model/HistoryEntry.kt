package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * One row of the scan-history screen.
 *
 * Only `type`, `docNo` and `date` are required; the other fields default to
 * zero / empty string / empty list when absent.
 */
@Serializable
data class HistoryEntry(
    val type: String,
    /** Document number */
    val docNo: String,
    val date: String,
    val from: String = "",
    val party: String = "",
    val location: String = "",
    val lines: Int = 0,
    val qty: Double = 0.0,
    val user: String = "",
    val at: Long = 0L,
    val diffs: List<TakeDiff> = emptyList(),
)
