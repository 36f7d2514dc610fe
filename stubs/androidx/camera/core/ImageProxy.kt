// Stand-in for CameraX's ImageProxy (a frame from the camera, a device): a Bitmap and its rotation.
package androidx.camera.core

import android.graphics.Bitmap

class ImageProxy(private val bitmap: Bitmap, rotationDegrees: Int) {
    class ImageInfo(val rotationDegrees: Int)

    val imageInfo = ImageInfo(rotationDegrees)

    fun toBitmap() = bitmap

    /**
     * Does nothing in this stub; CameraX's close releases the frame.
     */
    fun close() {}
}
