/*
 * Stands in for the host's JPEG codec, which Robolectric lacks: a Robolectric shadow of
 * YuvImage.compressToJpeg (NV21 to JPEG with javax.imageio), named in robolectric.properties.
 */
package shadows

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var realImage: YuvImage

    /**
     * Unlike Android, which throws IllegalArgumentException for a rectangle outside the image or
     * quality outside 0..100, this shadow checks neither.
     */
    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Android's compressToJpeg also encodes YUY2, but this shadow returns false for every
        // format other than NV21.
        if (realImage.yuvFormat != ImageFormat.NV21) return false
        val yuv = realImage.yuvData
        val width = realImage.width
        val frameSize = width * realImage.height
        val picture = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (row in 0 until rectangle.height()) for (col in 0 until rectangle.width()) {
            val x = rectangle.left + col
            val y = rectangle.top + row
            val luma = yuv[y * width + x].toInt() and 0xFF
            val vu = frameSize + y / 2 * width + x / 2 * 2
            val v = (yuv[vu].toInt() and 0xFF) - 128
            val u = (yuv[vu + 1].toInt() and 0xFF) - 128
            val r = (luma + 1.402 * v).toInt().coerceIn(0, 255)
            val g = (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
            val b = (luma + 1.772 * u).toInt().coerceIn(0, 255)
            picture.setRGB(col, row, (r shl 16) or (g shl 8) or b)
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        MemoryCacheImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(picture, null, null), param)
        }
        writer.dispose()
        return true
    }
}
