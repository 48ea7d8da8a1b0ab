/* Stand-in: the scanned barcode of Google's code scanner library (see GmsBarcodeScanning.kt). */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
