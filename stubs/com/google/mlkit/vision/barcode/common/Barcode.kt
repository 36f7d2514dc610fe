// Stand-in for ML Kit's Barcode: what the decoder found, with ML Kit's format constants.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val rawBytes: ByteArray?, val boundingBox: Rect?, val format: Int) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_QR_CODE = 256
    }
}
