/*
 * Stand-in for the members of Google's code scanner library (play-services-code-scanner) that
 * util.scanBarcode calls. The camera is a device that this host doesn't have, so every scan
 * fails with a message; typed and keyboard-wedge codes are the working path here.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

object GmsBarcodeScanning {
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = Task.failed(UnsupportedOperationException("No camera on this device"))
}
