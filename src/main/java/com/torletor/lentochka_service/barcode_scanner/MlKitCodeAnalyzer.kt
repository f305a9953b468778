/*
 * A CameraX frame analyzer that runs ML Kit code detection for the requested scan types on each
 * frame. It tries the frame as delivered, then a color-inverted copy, then a mirrored copy, until
 * one of them yields a code. Each pass starts from the previous pass's completion listener, so the
 * passes run one after another and share one scanResult variable. When a code is found, the result
 * goes to the callback at once, and the frame stays open until about a second after it arrived.
 * Because CameraX hands the analyzer no new frame until the current one is closed, this sets the
 * pace of repeat scans.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * errorListener is called for each failed ML Kit pass, so one frame can trigger it up to three
 * times.
 */
class MlKitCodeAnalyzer(
    scanModes: Set<ScanType>,
    private val onScanSuccess: (ScannedData) -> Unit,
    private val errorListener: () -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * These format arrays serve twice: they build the scanner's format list, and checkBarcodes
     * maps a detected format back to a ScanType through them.
     */
    private val dataMatrixOptions =
        intArrayOf(Barcode.FORMAT_DATA_MATRIX)
    private val barcodeOptions = intArrayOf(
        Barcode.FORMAT_EAN_13,
        Barcode.FORMAT_EAN_8,
        Barcode.FORMAT_UPC_A,
        Barcode.FORMAT_UPC_E,
        Barcode.FORMAT_ITF,
        Barcode.FORMAT_CODE_128,
        Barcode.FORMAT_CODE_39
    )

    private val qrOptions =
        intArrayOf(Barcode.FORMAT_QR_CODE)

    // No scanner is created when no scan mode is requested
    private val scanner: BarcodeScanner? by lazy {
        // Formats from all requested modes are merged; for example, {Barcode, QR} gives the seven
        // barcode formats plus QR, eight entries in all.
        val optionsList = mutableListOf<Int>()
        scanModes.forEach { scanMode ->
            val options = when (scanMode) {
                ScanType.Barcode -> barcodeOptions
                ScanType.Marking -> dataMatrixOptions
                ScanType.QR -> qrOptions
            }.toList()
            optionsList.addAll(options)
        }
        if (optionsList.isNotEmpty()) {
            // The builder takes one required format plus varargs, so the first entry is passed on
            // its own and the rest are spread. An empty list therefore has to be excluded
            // beforehand.
            BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                        optionsList.first(),
                        *optionsList.drop(1).toIntArray()
                    )
                    .build()
            )
        } else null
    }

    @ExperimentalGetImage
    override fun analyze(image: ImageProxy) {
        if(scanner == null) return
        val mediaImage = image.image
        if (mediaImage != null) {

            // The timestamp is taken before the first pass, so the one-second hold counts every
            // pass's processing time.
            val timestamp = System.currentTimeMillis()
            // This variable is shared by all three passes and read in each pass's completion
            // listener to decide whether to stop or try the next variant.
            var scanResult : ScannedData? = null
            // Passing the rotation lets ML Kit treat the frame as upright without the pixels being
            // rotated.
            val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
            scanner
                ?.process(inputImage)
                ?.addOnSuccessListener { barcodes ->
                    scanResult = checkBarcodes(barcodes)
                }
                ?.addOnFailureListener {
                    errorListener()
                }
                ?.addOnCompleteListener {
                    // A completion listener fires after both success and failure, so a failed pass
                    // still moves on to the next variant.
                    if(scanResult != null){
                        onCompleteListener(scanResult!!, timestamp, image)
                    }
                    else{
                        // Nothing found: retry on the color-inverted frame
                        val invertedImage = InputImage.fromBitmap(
                            inverseColors(toBitmap(mediaImage)),
                            image.imageInfo.rotationDegrees,
                        )
                        scanner
                            ?.process(invertedImage)
                            ?.addOnSuccessListener { barcodes ->
                                scanResult = checkBarcodes(barcodes)
                            }
                            ?.addOnFailureListener {
                                errorListener()
                            }
                            ?.addOnCompleteListener {
                                if(scanResult != null){
                                    onCompleteListener(scanResult!!, timestamp, image)
                                }
                                else{
                                    // Still nothing: retry on the mirrored frame
                                    val mirroredImage = InputImage.fromBitmap(
                                        mirrorImage(toBitmap(mediaImage)),
                                        image.imageInfo.rotationDegrees,
                                    )
                                    scanner
                                        ?.process(mirroredImage)
                                        ?.addOnSuccessListener { barcodes ->
                                            scanResult = checkBarcodes(barcodes)
                                        }
                                        ?.addOnFailureListener {
                                            errorListener()
                                        }
                                        ?.addOnCompleteListener {
                                            // Last pass: a found code keeps the frame for the
                                            // hold, and without one the frame is closed now.
                                            scanResult?.let { onCompleteListener(it, timestamp, image) }
                                                ?: image.close()
                                        }
                                }
                            }
                    }
                }
        }
    }


    /**
     * Only the first detected code is used; an empty list or a code without a raw value gives
     * null. A format outside all three arrays throws instead of returning null.
     */
    private fun checkBarcodes(barcodes: MutableList<Barcode>): ScannedData? {
        val barcode = barcodes.firstOrNull() ?: return null
        val data = barcode.rawValue ?: return null
        val type = when (barcode.format) {
            in dataMatrixOptions -> ScanType.Marking
            in barcodeOptions -> ScanType.Barcode
            in qrOptions -> ScanType.QR
            else -> {
                throw Exception("Unimplemented format")
            }
        }
        return ScannedData(data, type)
    }

    /**
     * The callback runs immediately, and closing the frame is deferred on an IO coroutine until
     * 1000 ms after the timestamp. For example, passes taking 300 ms lead to a 700 ms delay. If
     * more than 1000 ms have passed, the delay is non-positive and delay returns at once.
     */
    private fun onCompleteListener(scanResult: ScannedData, timestamp: Long, imageProxy: ImageProxy){
        onScanSuccess(scanResult)
        CoroutineScope(Dispatchers.IO).launch {
            val currentTime = System.currentTimeMillis()
            delay(1000 - (currentTime - timestamp))
            imageProxy.close()
        }
    }

    // Converts a YUV_420_888 image to NV21 and decodes it through a JPEG
    private fun toBitmap(image: Image): Bitmap {
        val width: Int = image.width
        val height: Int = image.height
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer: ByteBuffer = yPlane.buffer
        val uBuffer: ByteBuffer = uPlane.buffer
        val vBuffer: ByteBuffer = vPlane.buffer
        // NV21 stores the full Y plane followed by interleaved V/U samples at quarter resolution,
        // which is 1.5 bytes per pixel. A 640x480 frame gives 307200 + 153600 = 460800 bytes.
        val nv21 = ByteArray((width * height * 1.5f).toInt())
        val rowStride: Int = yPlane.rowStride
        val pixelStride: Int = yPlane.pixelStride
        var pos = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Reading by row and pixel stride skips any padding the plane carries past each
                // row's width.
                nv21[pos++] = yBuffer[row * rowStride + col * pixelStride]
            }
        }
        val uvRowStride: Int = uPlane.rowStride
        val uvPixelStride: Int = uPlane.pixelStride
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // The U and V planes are read at the same offset using the U plane's strides, and
                // the V byte is written first, as NV21 requires.
                val vuPos = row * uvRowStride + col * uvPixelStride
                nv21[pos++] = vBuffer[vuPos]
                nv21[pos++] = uBuffer[vuPos]
            }
        }
        val yuvImage: YuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        // The frame goes through a JPEG at quality 50 only so that BitmapFactory can decode it.
        // The rotation is not applied here, because it is passed to InputImage separately.
        yuvImage.compressToJpeg(Rect(0, 0, width, height), 50, out)
        val imageBytes: ByteArray = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }
    private fun inverseColors(srcBitmap: Bitmap): Bitmap {
        val bmOut =
            Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmOut)
        val paint = Paint()
        // Each RGB channel c becomes 255 - c while alpha is kept. For example, black 0 turns into
        // 255, so light-on-dark codes become dark-on-light.
        paint.colorFilter =
            ColorMatrixColorFilter(
                ColorMatrix(
                    floatArrayOf(
                        -1f, 0f, 0f, 0f, 255f,
                        0f, -1f, 0f, 0f, 255f,
                        0f, 0f, -1f, 0f, 255f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
            )
        canvas.drawBitmap(srcBitmap, 0f, 0f, paint)
        return bmOut
    }

    fun mirrorImage(srcBitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // Scaling x by -1 around the horizontal center flips the image left to right while leaving
        // the same bounds.
        matrix.postScale(-1f, 1f, srcBitmap.width/2f, srcBitmap.height/2f)
        // The true argument turns on bitmap filtering while the flip matrix is applied.
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
    }
}
