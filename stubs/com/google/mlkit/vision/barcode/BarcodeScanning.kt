/*
 * Stand-in for ML Kit's barcode scanning (its decoder is a native library that can't load on the JVM):
 * the scanner really decodes by handing on to ZXing, for the formats set in its options only.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats)
}

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(formats: List<Int>) {
    private val zxingFormats = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
        Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
        Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
        Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
        Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
    ).filterKeys { it in formats }

    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to zxingFormats.values.toList(),
        DecodeHintType.TRY_HARDER to true,
    )

    /** The codes found (an empty list when none); a failed task when decoding throws anything else. */
    fun process(image: InputImage): Task<MutableList<Barcode>> = try {
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(image.luminance)), hints)
        val format = zxingFormats.entries.first { it.value == result.barcodeFormat }.key
        Tasks.forResult(mutableListOf(Barcode(format, result.text)))
    } catch (e: NotFoundException) {
        Tasks.forResult(mutableListOf())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
