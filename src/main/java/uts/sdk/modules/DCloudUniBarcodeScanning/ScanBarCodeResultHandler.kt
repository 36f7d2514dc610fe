/*
 * Turns an ML Kit barcode detection result into Scanner.BarcodeInformation entries and reports
 * them through a ScannerCallback. Each handler is built with flags for whether the input is a live
 * video frame or a still photo and whether auto-zoom is on, plus an optional bitmap. Photos report
 * failure when nothing usable is found, while video frames stay silent on empty results. Successes
 * are posted to the main looper, but failures and zoom requests are called on the invoking thread.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.barcode.common.Barcode
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class ScanBarCodeResultHandler: (List<Barcode?>) -> Unit {
    private var isVideoFrame: Boolean = false
    private var scannerCallback: Scanner.ScannerCallback? = null
    private var autoZoom = false
    /**
     * Used only when a video frame yields more than one barcode, as the screenshot sent with the
     * results.
     */
    private var bitmap: Bitmap? = null
    constructor(isVideoFrame: Boolean, scannerCallback: Scanner.ScannerCallback?, autoZoom: Boolean,bitmap: Bitmap?){
        this.isVideoFrame = isVideoFrame
        this.scannerCallback = scannerCallback
        this.autoZoom = autoZoom
        this.bitmap = bitmap
    }
    @OptIn(ExperimentalEncodingApi::class)
    override fun invoke(barcodes: List<Barcode?>) {
        barcodes.let {
            var needZoom = false
            if (!isVideoFrame) {
                if (it.size == 0) {
                    scannerCallback?.onScanFailure("no barcode found")
                    return
                }
                var isEmptyOfRawBytes = false
                for (barcode in it) {
                    // 如果返回的二维码信息没有rawBytes，则继续判断
                    if (barcode?.rawBytes == null) {
                        // A null rawBytes is not treated as failure here; such barcodes are
                        // dropped later, and a photo left with none fails below.
                        continue
                    }
                    // One zero-length rawBytes fails the whole photo, even if other barcodes in it
                    // decoded.
                    if (barcode.rawBytes?.size == 0) {
                        isEmptyOfRawBytes = true
                        break
                    }
                }
                if (isEmptyOfRawBytes) {
                    scannerCallback?.onScanFailure("no barcode found")
                    return
                }
            }
            val list: MutableList<Scanner.BarcodeInformation> = mutableListOf()
            for (barcode in it) {
                // Barcodes without a bounding box are skipped, since scanArea is built from it.
                val rect = barcode?.boundingBox ?: continue
                val content = barcode.rawBytes
                // On auto-zoom video frames, the first barcode without raw bytes sets the zoom
                // flag and is skipped; later empty ones fall through and are dropped by the
                // content check below.
                if (autoZoom && !needZoom && isVideoFrame && (content == null || content.isEmpty())) {
                    needZoom = true
                    continue
                }
                val rawValue = barcode.rawValue ?: ""
                val barcodeFormatStr = Scanner.getBarcodeFormatStr(barcode.format)
                    ?: ""
                if (content != null && !content.isEmpty()) {
                    val charset = Scanner.getCharset(content) ?: ""
                    list.add(
                        Scanner.BarcodeInformation(
                            content = rawValue,
                            type = barcodeFormatStr,
                            charSet = charset,
                            rawBytes = Base64.encode(content),
                            scanArea = Scanner.rectToArray(rect)
                        )
                    )
                    // A decoded barcode clears the flag, so [empty, decoded] requests no zoom but
                    // [decoded, empty] does.
                    needZoom = false
                }
            }
            if (autoZoom && needZoom) {
                scannerCallback?.needZoom()
            }
            // success
            if (list.size > 0) {
                if (list.size == 1) {
                    Handler(Looper.getMainLooper()).post(Runnable {
                        scannerCallback?.onScanSuccess(list, null)
                    })
                } else {
                    // Several results from a video frame carry the frame bitmap, while photos send
                    // none.
                    if (isVideoFrame) {
                        val screenShot = bitmap?.let { bit ->
                            Scanner.ScreenShot(bit)
                        }
                        Handler(Looper.getMainLooper()).post(Runnable {
                            scannerCallback?.onScanSuccess(list, screenShot)
                        })
                    }else{
                        Handler(Looper.getMainLooper()).post(Runnable {
                            scannerCallback?.onScanSuccess(list, null)
                        })
                    }
                }
            } else if (!isVideoFrame) {
                // Reached when a photo's barcodes all lacked a box or raw bytes; video frames
                // report nothing here.
                scannerCallback?.onScanFailure("no barcode found")
            }
        }
    }

}
