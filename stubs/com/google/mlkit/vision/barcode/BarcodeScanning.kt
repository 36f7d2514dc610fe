// Stand-in for ML Kit barcode scanning, which no registry here serves: ZXing does the decoding.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.*
import com.google.zxing.BarcodeFormat.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.qrcode.detector.Detector

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        /** Takes ML Kit's format bits, OR-ed together. */
        fun setBarcodeFormats(format: Int) = apply { formats = format }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

/** ZXing's formats in the order of ML Kit's format bits: ML Kit's format `1 shl i` is the i-th. */
private val zxingFormats = listOf(CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13, EAN_8, ITF, QR_CODE, UPC_A, UPC_E, PDF_417, AZTEC)

class BarcodeScanner(private val options: BarcodeScannerOptions) {
    // Decodes on the caller's thread before returning a finished Task; ML Kit's process works in
    // the background.
    fun process(image: InputImage): Task<List<Barcode>> = Task(runCatching { decode(image) })

    @Suppress("UNCHECKED_CAST")
    private fun decode(image: InputImage): List<Barcode> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val formats = zxingFormats.filterIndexed { i, _ -> options.formats == 0 || options.formats and (1 shl i) != 0 }
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
        val results = try { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints) } catch (e: NotFoundException) { emptyArray() }
        if (results.isEmpty() && QR_CODE in formats) {
            // A QR code that is seen but can't be read comes back with its box and no content.
            val seen = try { Detector(binary.blackMatrix).detect(hints) } catch (e: ReaderException) { null }
            return listOfNotNull(seen?.let { Barcode(null, null, box(it.points), Barcode.FORMAT_QR_CODE) })
        }
        return results.map {
            val segments = it.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<ByteArray>?
            val bytes = segments?.reduce(ByteArray::plus) ?: it.text.toByteArray()
            Barcode(it.text, bytes, box(it.resultPoints), 1 shl zxingFormats.indexOf(it.barcodeFormat))
        }
    }

    private fun box(points: Array<ResultPoint>) =
        Rect(points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(), points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt())
}
