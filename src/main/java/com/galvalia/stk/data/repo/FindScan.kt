package com.galvalia.stk.data.repo

import com.galvalia.stk.data.model.ScanHit
import com.galvalia.stk.data.model.StockItem
import com.galvalia.stk.util.tr

/** 手输 / 扫码定位商品：先本地缓存，再远端查。 */
internal suspend fun StockRepository.findScan(code: String): ScanHit {
    val c = code.trim()
    if (c.isEmpty()) throw ApiException(tr("条码是空的", "Empty barcode"))
    val scope = master().items
    scanHit(c, scope)?.let { return it }   // 本地缓存

    // 本地没命中：转去远端查。失败按未找到处理，不打断用户。
    val fetched = try { lookupRemote(c) } catch (_: Throwable) { null }
    if (fetched != null) {
        // Re-match the fetched item so a unit barcode still yields its own unit and rate.
        // Otherwise use the base unit at rate 1.
        scanHit(c, listOf(fetched))?.let { return it }
        return ScanHit(fetched, fetched.baseUom, 1.0)
    }
    throw ApiException(tr("找不到条码 / 商品代码 $c", "No item found for $c"))
}

/** 扫码命中同时返回商品和单位。依次匹配：单位条码 → 商品条码 → 商品代码（不区分大小写）；
 *  后两者回退基本单位。 */
private fun scanHit(c: String, items: List<StockItem>): ScanHit? {
    // Unit barcodes win over item barcodes and codes. Blank barcodes never match.
    items.firstOrNull { i -> i.uoms.any { it.barcode.isNotEmpty() && it.barcode == c } }?.let { item ->
        val u = item.uoms.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }!!
        // A rate of zero or less falls back to 1.
        return ScanHit(item, u.uom, if (u.rate > 0) u.rate else 1.0)
    }
    items.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }?.let {
        return ScanHit(it, it.baseUom, 1.0)
    }
    items.firstOrNull { it.code.equals(c, ignoreCase = true) }?.let {
        return ScanHit(it, it.baseUom, 1.0)
    }
    return null
}
