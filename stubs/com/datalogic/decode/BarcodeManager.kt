/*
 * Stand-in for Datalogic's decode SDK (the scanner is a device): a manager keeps its read listeners
 * until released. The entry that plays a read is BarcodeManager.read(data, barcodeID): every live
 * manager's listeners get it as a DecodeResult.
 */
package com.datalogic.decode

enum class BarcodeID {
    NOT_DEFINED, CODE128, CODE39, DISCRETE25, INTERLEAVED25, UPCA, UPCA_ADDON2, UPCA_ADDON5, UPCE,
    UPCE_ADDON2, UPCE_ADDON5, UPCE1, UPCE1_ADDON2, UPCE1_ADDON5, EAN13, EAN13_ADDON2, EAN13_ADDON5,
    EAN8, EAN8_ADDON2, EAN8_ADDON5, CODABAR, MATRIX25, CODE93, MSI, GS1_14, GS1_LIMIT, GS1_EXP,
    TRIOPTIC, CODE32, QRCODE, DATAMATRIX, PDF417, MICROPDF417, MICRO_QR, AZTEC, MAXICODE,
    POSTAL_PLANET, POSTAL_POSTNET, POSTAL_4STATE, POSTAL_ROYALMAIL, POSTAL_AUSTRALIAN, POSTAL_KIX,
    POSTAL_JAPAN, GS1_128, GS1_DATAMATRIX, GS1_QRCODE, EAN13_ISBN, EAN13_ISSN, OCR,
    CODE39_FULLASCII, COMPOSITE_GS1_128_A, COMPOSITE_GS1_128_B, COMPOSITE_GS1_128_C,
    COMPOSITE_GS1_14_A, COMPOSITE_GS1_14_B, COMPOSITE_GS1_LIMIT_A, COMPOSITE_GS1_LIMIT_B,
    COMPOSITE_GS1_EXP_A, COMPOSITE_GS1_EXP_B, COMPOSITE_CC_A, COMPOSITE_CC_B, HAN_XIN, DOTCODE,
    ISBT_128, ISBT_128_CONCATENATED, ITF14
}

class DecodeResult(val rawData: ByteArray, val barcodeID: BarcodeID)

fun interface ReadListener {
    fun onRead(result: DecodeResult)
}

class BarcodeManager {
    private val listeners = mutableListOf<ReadListener>()

    init {
        live.add(this)
    }

    fun setDefaults() = 0
    fun stopDecode() = 0
    fun addReadListener(listener: ReadListener) = listeners.add(listener)
    fun removeReadListener(listener: ReadListener) = listeners.remove(listener)
    fun release() = live.remove(this)

    companion object {
        private val live = mutableListOf<BarcodeManager>()

        /** Plays a read on the device. */
        fun read(data: String, barcodeID: BarcodeID) = live.toList().forEach { manager ->
            manager.listeners.toList().forEach { it.onRead(DecodeResult(data.toByteArray(), barcodeID)) }
        }
    }
}
