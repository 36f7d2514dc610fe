/*
 * Drives the plug-in end to end through the host stub on test images and checks the callback lines
 * that PrintingListener records. The photo and frame helpers start the host, run a scan, then
 * drain the main looper so that posted results arrive before the lines are read. The listener
 * keeps adding lines, so a test that scans more than once asserts on all lines in call order.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.graphics.BitmapFactory.decodeFile
import android.graphics.Rect
import android.os.Looper
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.common.Barcode
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uts.sdk.modules.DCloudUniCamera.AndroidFrameScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidPhotoScannerOptions

/**
 * The xxhdpi qualifier sets the display density to 3, which is the pixel ratio that scan areas are
 * divided by.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class ScannerTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private val listener = PrintingListener("test")

    private fun photo(path: String, vararg scanType: String): List<String> {
        val formats = UTSArray<String>().apply { addAll(scanType) }
        startHost().processScanBarCodeWithPhoto(AndroidPhotoScannerOptions(formats, "src/test/resources/$path", listener))
        shadowOf(Looper.getMainLooper()).idle()
        return listener.lines
    }

    private fun frame(path: String, rotation: Int, width: Int, height: Int): List<String> {
        val image = ImageProxy(decodeFile("src/test/resources/$path"), rotation)
        startHost().processScanBarCode(AndroidFrameScannerOptions(image, UTSArray(), true, width, height, listener))
        shadowOf(Looper.getMainLooper()).idle()
        return listener.lines
    }

    @Test
    fun photoScanGivesTheCodeInLogicalUnits() {
        // The last field is the box in logical units: a right edge at pixel 109 gives 109 / 3 =
        // 36.333333333333336. The Base64 field holds the code's raw bytes.
        assertEquals(listOf("条码 barcode QR_CODE UTF-8 5p2h56CBIGJhcmNvZGU= [13.0, 13.0, 36.333333333333336, 36.333333333333336]"), photo("qr.png"))
    }

    @Test
    fun photoScanFailsOnABlankPhotoACodeNotAskedForAndAMissingFile() {
        photo("blank.png")
        // The photo holds a QR code, but only the EAN_13 and CODE_128 bits are set, so the decoder
        // never looks for it.
        photo("qr.png", "EAN_13", "CODE_128")
        val noCode = "failure: no barcode found"
        assertEquals(listOf(noCode, noCode, "failure: cannot read image: src/test/resources/no/photo.png"), photo("no/photo.png"))
    }

    @Test
    fun frameScanTurnsAndScalesTheFrameAndGivesEveryCodeAndAScreenShot() {
        // The frame is turned 90 degrees upright, then scaled to 600x300, and the screenshot has
        // that same size.
        assertEquals(listOf(
            "light false",
            "first QR_CODE UTF-8 Zmlyc3Q= [26.333333333333332, 26.333333333333332, 73.0, 73.0]",
            "second QR_CODE UTF-8 c2Vjb25k [126.33333333333333, 26.333333333333332, 173.0, 73.0]",
            "screenshot 600x300"
        ), frame("two-qr-turned.png", 90, 600, 300))
    }

    @Test
    fun frameScanReportsDarknessAndAsksToZoomOnACodeItCannotRead() {
        // The dark frame adds only its light line to the shared list.
        frame("dark.png", 0, 40, 40)
        // The damaged code is seen but not read, so with auto-zoom on, the frame asks to zoom
        // instead of reporting a failure.
        assertEquals(listOf("light true", "light false", "needZoom"), frame("damaged-qr.png", 0, 150, 150))
    }

    @Test
    fun rulesForCharsetsAndRawBytes() {
        // The GBK bytes fail the UTF-8 decoder, so the second candidate is returned.
        assertEquals("GBK", Scanner.getCharset("条码".toByteArray(charset("GBK"))))
        // On a photo, one code without rawBytes or with empty rawBytes fails the scan.
        assertEquals(listOf("failure: no barcode found"), photo("damaged-qr.png"))
        val results = mutableListOf<String>()
        val callback = object : Scanner.ScannerCallback {
            override fun onScanSuccess(barcodeInformation: List<Scanner.BarcodeInformation>, screenShot: Scanner.ScreenShot?) { results += "success" }
            override fun onScanFailure(error: String) { results += error }
            override fun needZoom() {}
            override fun onLight(light: Boolean) {}
        }
        val read = Barcode("read", "read".toByteArray(), Rect(0, 0, 9, 9), Barcode.FORMAT_QR_CODE)
        // The handler is called directly, without the decoder, with one readable code and one
        // whose rawBytes are empty.
        ScanBarCodeResultHandler(false, callback, false, null)(listOf(read, Barcode("", ByteArray(0), Rect(), Barcode.FORMAT_QR_CODE)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("no barcode found"), results)
    }
}
