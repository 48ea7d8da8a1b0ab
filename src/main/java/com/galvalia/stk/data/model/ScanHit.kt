package com.galvalia.stk.data.model

/** 掃描命中結果：品項 + 命中的 UOM + 換算率。 */
data class ScanHit(val item: StockItem, val uom: String, val rate: Double)
