/*
 * Receives reads from the iData scan interface: onActivityAttach creates it and registers one
 * listener, which maps each read's symbology code to a ScanType and passes the text to the
 * callback stored by the latest startScan.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.os.IScanListener

import com.example.iscandemo.iScanInterface

internal class IDataScanner : HardwareScanner {
    override val name = "iData"

    private var iScanInterface: iScanInterface? = null
    private var onData: ((ScannedData) -> Unit)? = null

    /**
     * Held in a single field so the same instance is registered on attach and unregistered on
     * detach; any code not listed below drops the read.
     */
    private val callback = IScanListener { sData, symType, iSData_size, iPlatform, vData ->
        val scanType = when(symType) {
            // Datamatrix
            119 -> ScanType.Marking
            // QR
            82, 114, 115, 122 -> ScanType.QR
            // Barcode
            69, 98, 99, 100, 101, 73, 105, 106, 68, 121 -> ScanType.Barcode
            else -> null
        } ?: return@IScanListener

        // Reads arriving before any startScan are discarded because onData is still null.
        onData?.invoke(ScannedData(sData, scanType))
    }

    override fun onActivityAttach(activity: Activity) {
        iScanInterface = iScanInterface(activity)
        iScanInterface?.setAimLightMode(0)
        iScanInterface?.registerScan(callback)
    }

    override fun onActivityDetach(activity: Activity) {
        iScanInterface?.unregisterScan(callback)
        iScanInterface = null
    }

    override fun startScan(activity: Activity, scanModes: Set<ScanType>, onData: (ScannedData) -> Unit) {
        this.onData = onData
    }

    override fun cancelScan(activity: Activity?) {
        try {
            iScanInterface?.scan_stop()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun updateConfig(scanModes: Set<ScanType>) {
    }
}
