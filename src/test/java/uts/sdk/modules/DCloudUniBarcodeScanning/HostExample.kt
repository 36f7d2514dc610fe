package uts.sdk.modules.DCloudUniBarcodeScanning

import android.graphics.BitmapFactory
import android.os.Looper
import androidx.camera.core.ImageProxy
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.DCloudUniCamera.*

/**
 * Stand-in for the host (the app runtime and its camera module): starts the plug-in, then scans
 * -Dphoto and -Dframe as the camera module does and prints every callback. See the README.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val scanner = startHost()
        val scanType = UTSArray<String>()
        // -DscanType=QR_CODE,EAN_13 gives both names; unset or empty leaves the list empty, which
        // means all formats.
        System.getProperty("scanType", "").split(",").filter { it.isNotEmpty() }.forEach { scanType.push(it) }
        System.getProperty("photo")?.let {
            scanner.processScanBarCodeWithPhoto(AndroidPhotoScannerOptions(scanType, it, PrintingListener("photo")))
        }
        System.getProperty("frame")?.let {
            val image = BitmapFactory.decodeFile(it)
            // The file stands for an upright frame: rotation 0, scanned at its own size, with
            // autoZoom on.
            scanner.processScanBarCode(AndroidFrameScannerOptions(ImageProxy(image, 0), scanType, true, image.width, image.height, PrintingListener("frame")))
        }
        // Results are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Does what the runtime does at start; returns the scanner the camera module received. */
fun startHost(): AndroidScanner {
    val application = RuntimeEnvironment.getApplication()
    // Set before onCreate because the stubbed getWindowInfo dereferences it with !!.
    UTSAndroid.context = application
    AppHookProxy().onCreate(application)
    // Throws unless onCreate passed a scanner to initAndroidScanner.
    return androidScanner!!
}

/** Prints every callback, prefixed with its source, and keeps the lines. */
class PrintingListener(private val source: String) : AndroidScannerListener {
    /**
     * Lines build up across every scan this listener serves, in callback order.
     */
    val lines = mutableListOf<String>()

    private fun print(line: String) {
        println("$source: $line")
        lines += line
    }

    override fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) {
        // scanArea prints as a list, "[left, top, right, bottom]".
        for (it in barcodeInformation) print("${it.result} ${it.scanType} ${it.charset} ${it.rawData} ${it.scanArea}")
        screenShot?.let { print("screenshot ${it.bitmap.width}x${it.bitmap.height}") }
    }

    override fun onScanFailure(error: String) = print("failure: $error")

    override fun needZoom() = print("needZoom")

    override fun onLight(light: Boolean) = print("light $light")
}
