// Stand-in for ML Kit's InputImage; it takes upright bitmaps only, as Scanner hands it (rotation 0).
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /**
         * Ignores rotationDegrees, which ML Kit's InputImage applies.
         */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
