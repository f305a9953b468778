/*
 * Adapts a device barcode decoder to the HardwareScanner interface by turning each decode event
 * into ScannedData for a caller-supplied callback. onActivityAttach creates the BarcodeManager and
 * registers the shared listener, and onActivityDetach unregisters and releases it, so attach must
 * run before detach or before any read arrives. startScan and updateConfig set which ScanType
 * values may pass, and cancelScan clears the callback. The listener maps each symbology to
 * Barcode, QR or Marking and forwards only types in the current set.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import com.datalogic.decode.BarcodeID
import com.datalogic.decode.BarcodeManager
import com.datalogic.decode.ReadListener
import com.datalogic.device.ErrorManager

class DataLogicScanner : HardwareScanner {
    private var barcodeManager: BarcodeManager? = null

    private var onData: ((ScannedData) -> Unit)? = null
    private var scanModes = setOf<ScanType>()

    /**
     * The same listener instance is added and removed, so removal in onActivityDetach matches the
     * registration. It dereferences barcodeManager with !!, so it relies on being unregistered
     * before that field is nulled.
     */
    private val listener = ReadListener { event ->
        barcodeManager!!.stopDecode()
        // Kotlin's String(ByteArray) decodes the raw bytes as UTF-8.
        val data = String(event.rawData)
        val type = when (event.barcodeID) {
            // An undefined symbology returns from the lambda at once. Unlisted ones reach else and
            // become null; neither case is delivered.
            BarcodeID.NOT_DEFINED -> return@ReadListener
            BarcodeID.CODE128 -> ScanType.Barcode
            BarcodeID.CODE39 -> ScanType.Barcode
            BarcodeID.DISCRETE25 -> ScanType.Barcode
            BarcodeID.INTERLEAVED25 -> ScanType.Barcode
            BarcodeID.UPCA -> ScanType.Barcode
            BarcodeID.UPCA_ADDON2 -> ScanType.Barcode
            BarcodeID.UPCA_ADDON5 -> ScanType.Barcode
            BarcodeID.UPCE -> ScanType.Barcode
            BarcodeID.UPCE_ADDON2 -> ScanType.Barcode
            BarcodeID.UPCE_ADDON5 -> ScanType.Barcode
            BarcodeID.UPCE1 -> ScanType.Barcode
            BarcodeID.UPCE1_ADDON2 -> ScanType.Barcode
            BarcodeID.UPCE1_ADDON5 -> ScanType.Barcode
            BarcodeID.EAN13 -> ScanType.Barcode
            BarcodeID.EAN13_ADDON2 -> ScanType.Barcode
            BarcodeID.EAN13_ADDON5 -> ScanType.Barcode
            BarcodeID.EAN8 -> ScanType.Barcode
            BarcodeID.EAN8_ADDON2 -> ScanType.Barcode
            BarcodeID.EAN8_ADDON5 -> ScanType.Barcode
            BarcodeID.CODABAR -> ScanType.Barcode
            BarcodeID.MATRIX25 -> ScanType.Barcode
            BarcodeID.CODE93 -> ScanType.Barcode
            BarcodeID.MSI -> ScanType.Barcode
            BarcodeID.GS1_14 -> ScanType.Barcode
            BarcodeID.GS1_LIMIT -> ScanType.Barcode
            BarcodeID.GS1_EXP -> ScanType.Barcode
            BarcodeID.TRIOPTIC -> ScanType.Barcode
            BarcodeID.CODE32 -> ScanType.Barcode
            // 2D codes are split: QRCODE, PDF417 and AZTEC become QR, while DATAMATRIX,
            // GS1_DATAMATRIX and MAXICODE become Marking.
            BarcodeID.QRCODE -> ScanType.QR
            BarcodeID.DATAMATRIX -> ScanType.Marking
            BarcodeID.PDF417 -> ScanType.QR
            BarcodeID.MICROPDF417 -> ScanType.QR
            BarcodeID.MICRO_QR -> ScanType.QR
            BarcodeID.AZTEC -> ScanType.QR
            BarcodeID.MAXICODE -> ScanType.Marking
            BarcodeID.POSTAL_PLANET -> ScanType.Barcode
            BarcodeID.POSTAL_POSTNET -> ScanType.Barcode
            BarcodeID.POSTAL_4STATE -> ScanType.Barcode
            BarcodeID.POSTAL_ROYALMAIL -> ScanType.Barcode
            BarcodeID.POSTAL_AUSTRALIAN -> ScanType.Barcode
            BarcodeID.POSTAL_KIX -> ScanType.Barcode
            BarcodeID.POSTAL_JAPAN -> ScanType.Barcode
            BarcodeID.GS1_128 -> ScanType.Barcode
            BarcodeID.GS1_DATAMATRIX -> ScanType.Marking
            BarcodeID.GS1_QRCODE -> ScanType.QR
            BarcodeID.EAN13_ISBN -> ScanType.Barcode
            BarcodeID.EAN13_ISSN -> ScanType.Barcode
            BarcodeID.OCR -> ScanType.Barcode
            BarcodeID.CODE39_FULLASCII -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_128_A -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_128_B -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_128_C -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_14_A -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_14_B -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_LIMIT_A -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_LIMIT_B -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_EXP_A -> ScanType.Barcode
            BarcodeID.COMPOSITE_GS1_EXP_B -> ScanType.Barcode
            BarcodeID.COMPOSITE_CC_A -> ScanType.Barcode
            BarcodeID.COMPOSITE_CC_B -> ScanType.Barcode
            BarcodeID.HAN_XIN -> ScanType.QR
            BarcodeID.DOTCODE -> ScanType.QR
            BarcodeID.ISBT_128 -> ScanType.Barcode
            BarcodeID.ISBT_128_CONCATENATED -> ScanType.Barcode
            BarcodeID.ITF14 -> ScanType.Barcode
            // Unknown or missing symbologies are ignored
            else -> null
        }

        // For example, with scanModes {Barcode}, an EAN13 read is delivered and a QRCODE read is
        // dropped. The set starts empty, so nothing passes until startScan or updateConfig runs.
        // After cancelScan, onData is null and matching reads are still dropped.
        if (type != null && type in scanModes) {
            val scanData = ScannedData(data, type)
            onData?.invoke(scanData)
        }
    }

    override val name: String
        get() = "datalogic"

    override fun onActivityAttach(activity: Activity) {
        barcodeManager = BarcodeManager()
        // Makes SDK errors surface as exceptions, so a failure in setDefaults or addReadListener
        // propagates out of this method.
        ErrorManager.enableExceptions(true)
        barcodeManager!!.setDefaults()
        barcodeManager!!.addReadListener(listener)
    }

    /**
     * Requires a prior onActivityAttach, since !! throws if the manager is already null.
     */
    override fun onActivityDetach(activity: Activity) {
        barcodeManager!!.removeReadListener(listener)
        barcodeManager!!.release()
        barcodeManager = null
    }

    /**
     * The activity is not used. This only arms the callback and filter; the listener is already
     * registered from attach.
     */
    override fun startScan(activity: Activity, scanModes: Set<ScanType>, onData: (ScannedData) -> Unit) {
        this.onData = onData
        this.scanModes = scanModes
    }

    /**
     * Only the callback is cleared; scanModes and the listener registration stay in place, so a
     * later startScan resumes delivery.
     */
    override fun cancelScan(activity: Activity?) {
        try {
            this.onData = null
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Replaces the filter without touching the callback, so an active scan continues under the new
     * set.
     */
    override fun updateConfig(scanModes: Set<ScanType>) {
        this.scanModes = scanModes
    }
}
