package com.galvalia.stk.data.model

import kotlinx.serialization.Serializable

/** Master data snapshot (barang / lokasi / supplier). */
@Serializable
data class MasterCache(
    val syncedAt: Long = 0L,
    val items: List<StockItem> = emptyList(),
    val locations: List<CodeName> = emptyList(),
    val suppliers: List<CodeName> = emptyList(),
)
