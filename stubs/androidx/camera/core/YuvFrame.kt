/*
 * Part of the CameraX stand-in: one camera frame as an android.media.Image in YUV_420_888, made from
 * a picture (Y at full size, U and V at half size, BT.601).
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.awt.image.BufferedImage
import java.nio.ByteBuffer

internal class YuvFrame(private val planeBytes: Array<ByteArray>, private val width: Int, private val height: Int) : Image() {
    private val planes = planeBytes.mapIndexed { i, bytes -> YuvPlane(bytes, if (i == 0) width else (width + 1) / 2) }.toTypedArray<Plane>()

    private class YuvPlane(private val bytes: ByteArray, private val rowStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    /**
     * Always 0 in this stub, unlike Android's Image, which gives the capture time in nanoseconds.
     */
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = planes
    /**
     * Does nothing in this stub, unlike Android's Image, whose methods throw IllegalStateException
     * once it is closed.
     */
    override fun close() {}

    companion object {
        fun planesOf(picture: BufferedImage): Array<ByteArray> {
            val w = picture.width
            val h = picture.height
            val cw = (w + 1) / 2
            val y = ByteArray(w * h)
            val u = ByteArray(cw * ((h + 1) / 2))
            val v = ByteArray(u.size)
            for (row in 0 until h) for (col in 0 until w) {
                val rgb = picture.getRGB(col, row)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                y[row * w + col] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * cw + col / 2
                    u[i] = ((-169 * r - 331 * g + 500 * b) / 1000 + 128).toByte()
                    v[i] = ((500 * r - 419 * g - 81 * b) / 1000 + 128).toByte()
                }
            }
            return arrayOf(y, u, v)
        }
    }
}
