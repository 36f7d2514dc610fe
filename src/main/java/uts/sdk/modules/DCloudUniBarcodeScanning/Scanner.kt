package uts.sdk.modules.DCloudUniBarcodeScanning

import android.content.Context
import android.graphics.*
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Scans camera frames and photos with ML Kit, handing the results to ScanBarCodeResultHandler.
 */
object Scanner {
    interface ScannerCallback {
        fun onScanSuccess(barcodeInformation: List<BarcodeInformation>, screenShot: ScreenShot?)
        fun onScanFailure(error: String)
        fun needZoom()
        fun onLight(light: Boolean)
    }

    class ScreenShot(val bitmap: Bitmap)

    /** One code read: its text, format name, charset, Base64 of its bytes and its box in pixels. */
    class BarcodeInformation(
        val content: String, val type: String, val charSet: String, val rawBytes: String, val scanArea: IntArray
    )

    /** ML Kit's formats in the order of their bits: Barcode.FORMAT_CODE_128 is 1 shl 0, FORMAT_AZTEC 1 shl 12. */
    private val formatNames = listOf(
        "CODE_128", "CODE_39", "CODE_93", "CODABAR", "DATA_MATRIX", "EAN_13", "EAN_8", "ITF", "QR_CODE", "UPC_A", "UPC_E", "PDF417", "AZTEC"
    )

    fun processScanBarCode(
        context: Context, imageProxy: ImageProxy, scanType: List<String>, autoZoom: Boolean,
        width: Int, height: Int, callback: ScannerCallback
    ) {
        /**
         * Reads the frame's buffer, so it has to come before imageProxy.close().
         */
        val frame = imageProxy.toBitmap()
        val rotation = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
        val upright = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, rotation, true)
        /**
         * Closed as soon as the bitmap is copied, so CameraX can deliver the next frame while this
         * one is scanned.
         */
        imageProxy.close()
        /**
         * Scaling follows rotation, so width and height are the upright size; both must be above
         * 0.
         */
        val bitmap = Bitmap.createScaledBitmap(upright, width, height, true)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        /**
         * Mean luma with weights 299/587/114, from 0 to 255; a white pixel gives 255 * 1000 / 1000
         * = 255. The sum is a Long because 1920 * 1080 pixels * 255000 is far beyond Int.
         */
        val brightness = pixels.sumOf { Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114L } / 1000 / pixels.size
        callback.onLight(brightness < 50) // dark: mean brightness below 50 of 255
        scan(bitmap, scanType, callback, ScanBarCodeResultHandler(true, callback, autoZoom, bitmap))
    }

    /**
     * A file that is missing or can't be decoded reports a failure and never reaches ML Kit;
     * photos get no light report and no zoom.
     */
    fun processScanBarCode(context: Context, filePath: String, scanType: List<String>, callback: ScannerCallback) {
        val bitmap = BitmapFactory.decodeFile(filePath)
            ?: return callback.onScanFailure("cannot read image: $filePath")
        scan(bitmap, scanType, callback, ScanBarCodeResultHandler(false, callback, false, null))
    }

    private fun scan(bitmap: Bitmap, scanType: List<String>, callback: ScannerCallback, handler: ScanBarCodeResultHandler) {
        // No format asked for leaves 0, Barcode.FORMAT_ALL_FORMATS.
        val formats = formatNames.indices.filter { formatNames[it] in scanType }.sumOf { 1 shl it }
        BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(formats).build())
            .process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { handler(it) }
            .addOnFailureListener { callback.onScanFailure(it.message ?: "scan failed") }
    }

    /**
     * Only a single listed bit has a name: 256 gives "QR_CODE", while 0 or 288 give null.
     */
    fun getBarcodeFormatStr(format: Int): String? = formatNames.filterIndexed { i, _ -> 1 shl i == format }.firstOrNull()

    /** "UTF-8" where the bytes are valid UTF-8, else "GBK" where they are valid GBK, else null. */
    fun getCharset(bytes: ByteArray): String? = listOf("UTF-8", "GBK").firstOrNull {
        // The decoder reports malformed input by throwing, so invalid bytes fail. Empty or
        // ASCII-only bytes pass as UTF-8, which is tried first.
        runCatching { Charset.forName(it).newDecoder().decode(ByteBuffer.wrap(bytes)) }.isSuccess
    }

    /**
     * Gives right and bottom, not width and height.
     */
    fun rectToArray(rect: Rect) = intArrayOf(rect.left, rect.top, rect.right, rect.bottom)
}
