/*
 * Serializable pick list record holding its orders, an "open" default status, creator and
 * timestamps.
 */
package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * Defaulted properties let decoding fill in fields missing from the input.
 */
@Serializable
data class PickList(
    val id: String,
    val name: String = "",
    val orders: List<PickOrder> = emptyList(),
    val status: String = "open",
    val createdBy: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
