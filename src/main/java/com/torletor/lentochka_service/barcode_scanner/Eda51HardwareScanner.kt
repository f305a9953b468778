/*
 * Connects to the device's barcode reader through AidcManager and turns hardware trigger presses
 * into decodes delivered as ScannedData. onActivityAttach obtains the manager and reader,
 * startScan sets the enabled symbologies, claims the reader and installs a trigger listener and a
 * barcode listener, and onActivityDetach releases both. Each read stops the software trigger, is
 * typed by its AIM identifier and goes to the onData from the most recent startScan. updateConfig
 * re-applies the symbology flags without touching the listeners.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.util.Log

import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeFailureEvent
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader

internal class Eda51HardwareScanner : HardwareScanner {
    override val name = "eda51"

    /**
     * Assigned only inside the AidcManager.create callback, so until that callback runs every
     * method here finds null and does nothing; volatile so a value written there is seen by calls
     * on other threads.
     */
    @Volatile private var eda51BarcodeReader: BarcodeReader? = null
    private var aidcManager: AidcManager? = null
    // The listeners added by the last startScan, removed before the next one adds its own.
    private var triggerListener: BarcodeReader.TriggerListener? = null
    private var barcodeListener: BarcodeReader.BarcodeListener? = null

    override fun onActivityAttach(activity: Activity) {
        AidcManager.create(activity) {
            Log.d("SCANNED", "AcidMaanager")
            aidcManager = it
            eda51BarcodeReader = it.createBarcodeReader()
        }
    }

    override fun onActivityDetach(activity: Activity) {
        // Released first and then cleared, so later calls skip the released reader. The manager's
        // connection is closed after its reader.
        eda51BarcodeReader?.release()
        eda51BarcodeReader = null
        aidcManager?.close()
        aidcManager = null
    }

    override fun startScan(activity: Activity, scanModes: Set<ScanType>, onData: (ScannedData) -> Unit) {
        // инициализация и подключение слушателей
        eda51BarcodeReader?.apply {
            try {
                applyScanMode(this, scanModes)
                val defaultBuiltInScannerProperties = setOf(
                    "DPR_CHARSET",
                    "DPR_PREFIX",
                    "DPR_SYMBOLOGY_PREFIX",
                    "SYMBOLOGY_SETTINGS",
                    "DEC_DECODER_TIMEOUT",
                )
                Log.d("scanner_test", getProperties(defaultBuiltInScannerProperties).toString())
                claim()
                // Old listeners are removed before new ones are added, so repeated startScan calls
                // leave one pair and each read reaches only the latest onData.
                triggerListener?.let { removeTriggerListener(it) }
                barcodeListener?.let { removeBarcodeListener(it) }

                // The trigger state is true on press and false on release, so decoding, aiming and
                // illumination run only while the trigger is held.
                addTriggerListener(BarcodeReader.TriggerListener {
                    decode(it.state)
                    aim(it.state)
                    light(it.state)
                }.also { triggerListener = it })
                addBarcodeListener(object : BarcodeReader.BarcodeListener {
                    override fun onBarcodeEvent(event: BarcodeReadEvent?) {
                        if (event == null) return
                        
                        // Turning the software trigger off right after a read ends the decode, so
                        // one press gives one delivery.
                        softwareTrigger(false);

                        var data = event.barcodeData

                        // Example: aimId "]d2" with data "0123" is delivered as the character 0x1D
                        // followed by "0123", typed Marking; other Data Matrix identifiers pass
                        // their data unchanged.
                        if (event.aimId == "]d2") { // Для Eda51 датаматрица кладет "]d2""
                            data = (0x1D).toChar().toString() + data
                        }
                        // Identifiers not listed in getScanType drop the read without calling
                        // onData.
                        val scanType = getScanType(event.aimId) ?: return
                        onData(ScannedData(data, scanType))
                    }

                    override fun onFailureEvent(event: BarcodeFailureEvent?) {
                        // Nothing was decoded (the trigger was released first): nothing is
                        // delivered, and the next press reads again.
                    }
                }.also { barcodeListener = it })
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
    }

    override fun cancelScan(activity: Activity?) {
        eda51BarcodeReader?.apply {
            softwareTrigger(false)
        }
    }

    override fun updateConfig(scanModes: Set<ScanType>) {
        eda51BarcodeReader?.apply {
            applyScanMode(this, scanModes)
        }
    }

    /**
     * Every group is written true or false on each call, so a type missing from scanModes is
     * switched off rather than left as it was; e.g. {QR} disables Data Matrix and the linear codes
     * and enables QR.
     */
    private fun applyScanMode(barcodeReader: BarcodeReader, scanModes: Set<ScanType>) {
        setupDatamatrix(barcodeReader, scanModes.contains(ScanType.Marking))
        setupBarcode(barcodeReader, scanModes.contains(ScanType.Barcode))
        setupQR(barcodeReader, scanModes.contains(ScanType.QR))
    }

    private fun setupDatamatrix(barcodeReader: BarcodeReader, enable: Boolean) {
        barcodeReader.setProperty("DEC_DATAMATRIX_ENABLED", enable)
    }

    /**
     * One flag drives both each linear symbology and its check-digit transmission, so enabling
     * Barcode also sends the check digit with EAN-13, EAN-8, UPC-A and UPC-E reads.
     */
    private fun setupBarcode(barcodeReader: BarcodeReader, enable: Boolean) {
        barcodeReader.setProperty("DEC_EAN13_ENABLED", enable)
        barcodeReader.setProperty("DEC_EAN13_CHECK_DIGIT_TRANSMIT", enable)

        barcodeReader.setProperty("DEC_EAN8_ENABLED", enable)
        barcodeReader.setProperty("DEC_EAN8_CHECK_DIGIT_TRANSMIT", enable)

        barcodeReader.setProperty("DEC_UPCA_ENABLE", enable)
        barcodeReader.setProperty("DEC_UPCA_CHECK_DIGIT_TRANSMIT", enable)

        barcodeReader.setProperty("DEC_UPCE0_ENABLED", enable)
        barcodeReader.setProperty("DEC_UPCE_CHECK_DIGIT_TRANSMIT", enable)

        barcodeReader.setProperty("DEC_CODE128_ENABLED", enable)
    }

    private fun setupQR(barcodeReader: BarcodeReader, enable: Boolean) {
        barcodeReader.setProperty("DEC_QR_ENABLED", enable)
    }
}
