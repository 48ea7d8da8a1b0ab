package com.galvalia.stk.ui.home

/**
 * One pending operation with the action it leads to; [owner] defaults to empty.
 */
internal data class Pending(
    val type: String,
    val title: String,
    val sub: String,
    val updated: Long,
    val action: HomeAction,
    val owner: String = "",
)
