/*
 * Serializable take session; all fields but id and location have defaults, so decoded input may
 * omit them.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TakeSession(
    val id: String,
    val location: String,
    val description: String = "",
    val lines: List<TakeLine> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val user: String = "",
    val sharedTaskId: String = "",
)
