/*
 * Serializable count-document summary whose derived figures are recomputed from its lines on each
 * access.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/** Summary for one count document */
@Serializable
data class CountTaskInfo(
    val key: Long,
    val docNo: String,
    val name: String = "",
    val location: String = "",
    val date: String = "",
    val createdBy: String = "",
    val lines: List<CountLine> = emptyList(),
) {
    /**
     * Merges every line's by keys; keys shared by several lines appear once, and no lines gives an
     * empty set.
     */
    val phones: Set<String> get() = lines.flatMap { it.by.keys }.toSet()
    val countedLines: Int get() = lines.count { it.isCounted }
}
