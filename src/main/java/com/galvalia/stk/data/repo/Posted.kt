/*
 * Holds a docNo together with a TakeDiff list that defaults to empty.
 */
package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.TakeDiff

data class Posted(
    val docNo: String,
    val diffs: List<TakeDiff> = emptyList(),
)
