package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * A check session against one Sales Order, holding the order's lines and the
 * user it belongs to.
 */
@Serializable
data class CheckSession(
    val id: String,
    val soNo: String,
    val soKey: Long = 0,
    val customerCode: String = "",
    val customerName: String = "",
    val location: String = "",
    val lines: List<OrderLine> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val user: String = "",
)
