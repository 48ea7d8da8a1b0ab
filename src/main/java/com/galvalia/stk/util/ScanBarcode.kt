package com.galvalia.stk.util

import android.content.Context
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Scans one barcode with the camera through the system code scanner; the code goes to [onCode],
 * a failure's text to [onError] and a cancelled scan to neither.
 */
fun scanBarcode(ctx: Context, onCode: (String) -> Unit, onError: (String) -> Unit) {
    runCatching {
        GmsBarcodeScanning.getClient(ctx).startScan()
            .addOnSuccessListener { b -> b.rawValue?.trim()?.takeIf { it.isNotEmpty() }?.let(onCode) }
            .addOnFailureListener { e -> onError(tr("扫码失败：", "Scan failed: ") + (e.message ?: e.javaClass.simpleName)) }
    }.onFailure { e -> onError(tr("扫码失败：", "Scan failed: ") + (e.message ?: e.javaClass.simpleName)) }
}
