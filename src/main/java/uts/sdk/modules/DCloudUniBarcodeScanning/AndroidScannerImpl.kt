/*
 * Connects the camera module's scanner interface to Scanner and converts its results into the
 * bridge types. Frame scans pass the image proxy, scan type, zoom flag and size, and photo scans
 * pass only a file path. In both cases each result's four scan-area values are divided by the
 * window pixel ratio and the result is sent to the optional listener taken from the options.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.content.Context

import io.dcloud.uniapp.extapi.getWindowInfo
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.div
import io.dcloud.uts.resolveUTSKeyIterator

import uts.sdk.modules.DCloudUniCamera.AndroidFrameScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidPhotoScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidScanner
import uts.sdk.modules.DCloudUniCamera.BarcodeInformation
import uts.sdk.modules.DCloudUniCamera.ScreenShot

open class AndroidScannerImpl : AndroidScanner {

    override fun processScanBarCode(options: AndroidFrameScannerOptions) {
        val imageProxy = options.imageProxy
        val scanType = options.scanType
        val autoZoom = options.autoZoom
        val width = options.width
        val height = options.height
        val listener = options.androidScannerListenner
        // The non-null assertion throws if no application context is available, and this happens
        // before any scanning starts.
        val appContext: Context = UTSAndroid.getAppContext()!!
        // The ratio is read once here, and the callbacks below use this same captured value when
        // they convert results.
        val ratio = getWindowInfo().pixelRatio
        // Width and height are truncated to Int, so fractional sizes lose their decimal part.
        Scanner.processScanBarCode(appContext, imageProxy, scanType,
            autoZoom, width.toInt(), height.toInt(),
            object: Scanner.ScannerCallback{
            override fun onScanSuccess(
                barcodeInformation: List<Scanner.BarcodeInformation>,
                screenShot: Scanner.ScreenShot?
            ) {
                val bridgeBarcodeInformation = UTSArray<BarcodeInformation>()
                for (information in resolveUTSKeyIterator(barcodeInformation)) {
                    val area = information.scanArea
                    val scanArea = UTSArray<Number>()
                    // Each coordinate is divided by the pixel ratio; with a ratio of 3, a value of
                    // 300 becomes 100. The area must hold at least four entries or the indexing
                    // fails.
                    scanArea.push(area[0] / ratio)
                    scanArea.push(area[1] / ratio)
                    scanArea.push(area[2] / ratio)
                    scanArea.push(area[3] / ratio)
                    val bridgeInformation = BarcodeInformation(information.content, information.type, information.charSet, information.rawBytes, scanArea)
                    bridgeBarcodeInformation.push(bridgeInformation)
                }
                var bridgeScreenShot : ScreenShot? = null
                // The screenshot stays null when Scanner supplies none, and the listener receives
                // it as null.
                if (screenShot != null) {
                    bridgeScreenShot = ScreenShot(screenShot.bitmap)
                }
                // When the options carry no listener, the results are dropped without any signal.
                listener?.onScanSuccess(bridgeBarcodeInformation, bridgeScreenShot);
            }

            override fun onScanFailure(error: String) {
                listener?.onScanFailure(error)
            }

            override fun needZoom() {
                listener?.needZoom()
            }

            override fun onLight(light: Boolean) {
                listener?.onLight(light)
            }
        });
    }

    override fun processScanBarCodeWithPhoto(options: AndroidPhotoScannerOptions) {
        val scanType = options.scanType
        val filePath = options.filePath
        val listener = options.androidScannerListenner

        val appContext: Context = UTSAndroid.getAppContext()!!
        val ratio = getWindowInfo().pixelRatio
        // This overload takes a file path and passes no size or zoom setting.
        Scanner.processScanBarCode(appContext, filePath, scanType, object: Scanner.ScannerCallback{
            override fun onScanSuccess(
                barcodeInformation: List<Scanner.BarcodeInformation>,
                screenShot: Scanner.ScreenShot?
            ) {
                val bridgeBarcodeInformation = UTSArray<BarcodeInformation>()
                for (information in resolveUTSKeyIterator(barcodeInformation)) {
                    val area = information.scanArea
                    val scanArea = UTSArray<Number>()
                    scanArea.push(area[0] / ratio)
                    scanArea.push(area[1] / ratio)
                    scanArea.push(area[2] / ratio)
                    scanArea.push(area[3] / ratio)
                    val bridgeInformation = BarcodeInformation(information.content, information.type, information.charSet, information.rawBytes, scanArea)
                    bridgeBarcodeInformation.push(bridgeInformation)
                }
                // Photo scans always report a null screenshot.
                listener?.onScanSuccess(bridgeBarcodeInformation, null);
            }

            override fun onScanFailure(error: String) {
                listener?.onScanFailure(error)
            }

            // Zoom and light callbacks are not forwarded for photo scans.
            override fun needZoom() {

            }

            override fun onLight(light: Boolean) {

            }
        });
    }
}
