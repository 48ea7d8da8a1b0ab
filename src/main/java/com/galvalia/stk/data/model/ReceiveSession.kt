package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/**
 * 一張進貨單的收貨作業資料。
 */
@Serializable
data class ReceiveSession(
    val id: String,
    val poNo: String = "",
    val poKey: Long = 0,
    val supplierCode: String = "",
    val supplierName: String = "",
    val supplierDoNo: String = "",   // 供應商送貨單號
    val location: String = "",       // 入庫倉/庫位
    val lines: List<OrderLine> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val user: String = "",
    val sharedVer: Int = -1,
)
