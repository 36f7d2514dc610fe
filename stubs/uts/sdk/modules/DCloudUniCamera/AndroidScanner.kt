// Stand-in for the host's camera module (DCloudUniCamera): the scanner interface it calls, the types it
// passes, and where initAndroidScanner keeps the scanner for the module's frame handling.
package uts.sdk.modules.DCloudUniCamera

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import io.dcloud.uts.UTSArray

interface AndroidScanner {
    fun processScanBarCode(options: AndroidFrameScannerOptions)
    fun processScanBarCodeWithPhoto(options: AndroidPhotoScannerOptions)
}

interface AndroidScannerListener {
    fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?)
    fun onScanFailure(error: String)
    fun needZoom()
    fun onLight(light: Boolean)
}

/** scanType holds format names ("QR_CODE", "EAN_13", ...); empty means all formats. */
class AndroidFrameScannerOptions(
    val imageProxy: ImageProxy, val scanType: UTSArray<String>, val autoZoom: Boolean,
    val width: Number, val height: Number, val androidScannerListenner: AndroidScannerListener?
)

class AndroidPhotoScannerOptions(
    val scanType: UTSArray<String>, val filePath: String, val androidScannerListenner: AndroidScannerListener?
)

class BarcodeInformation(
    val result: String, val scanType: String, val charset: String, val rawData: String, val scanArea: UTSArray<Number>
)

class ScreenShot(val bitmap: Bitmap)

var androidScanner: AndroidScanner? = null

fun initAndroidScanner(scanner: AndroidScanner) {
    androidScanner = scanner
}
