/*
 * Drives a ScanDevice scan engine: onActivityAttach opens the device and registers a receiver for
 * the scan.rcv.message broadcast, and startScan stores the callback, resets the engine and pushes
 * the requested symbology set to it. Each result broadcast is decoded into a string, tagged with a
 * ScanType, and passed to the stored callback after the engine is stopped. updateConfig changes
 * the enabled symbologies in place, and onActivityDetach closes the device and unregisters the
 * receiver. Attach has to run first; until then scanDevice is null and every device call is
 * skipped.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.device.ScanDevice

import kotlin.text.Charsets

class MobyOneHardwareScanner: HardwareScanner {
    override val name: String = "mobyOne"

    private var scanDevice: ScanDevice? = null
    /**
     * Set by startScan; results that arrive before the first startScan are decoded but reach no
     * callback.
     */
    private var onData: ((ScannedData) -> Unit)? = null
    private var mobyOneScanResultReceiver: BroadcastReceiver? = null

    override fun onActivityAttach(activity: Activity) {
        scanDevice = ScanDevice()
        scanDevice?.openScan()

        mobyOneScanResultReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val barcode = intent.getByteArrayExtra("barocode")
                val barcodeLen = intent.getIntExtra("length", 0)
                val aimId = intent.getByteArrayExtra("aimid")?.toString(Charsets.UTF_8)

                // A broadcast with no payload, no aim id or a reported length below 1 is dropped
                // without any feedback.
                if((barcode == null) || (barcodeLen < 1) || (aimId == null)) {
                    return
                }

                // Only the first barcodeLen bytes are decoded, so any bytes in the array past the
                // reported length are ignored.
                var barCode = String(barcode, 0, barcodeLen, Charsets.UTF_8)
                // For aim id ]d2 the data gets character 0x1D in front, so a payload "0104" is
                // delivered as 0x1D followed by "0104".
                if(aimId == "]d2") {
                    barCode = 0x1D.toChar() + barCode
                }

                // When getScanType returns null the result is discarded before the engine is
                // touched or the callback runs.
                val scanType = getScanType(aimId) ?: return

                // The engine is stopped before the callback is invoked, so the callback runs with
                // the scanner idle.
                scanDevice?.setScanLaserMode(8)
                scanDevice?.stopScan()

                onData?.invoke(ScannedData(data = barCode, type = scanType))
            }
        }

        activity.registerReceiver(mobyOneScanResultReceiver, IntentFilter("scan.rcv.message"))
    }

    override fun onActivityDetach(activity: Activity) {
        scanDevice?.closeScan()
        scanDevice = null
        mobyOneScanResultReceiver?.apply { activity.unregisterReceiver(this) }
    }

    override fun startScan(
        activity: Activity,
        scanModes: Set<ScanType>,
        onData: (ScannedData) -> Unit
    ) {
        // Replaces any earlier callback, so only the most recent startScan receives results.
        this.onData = onData
        scanDevice?.apply {
            resetScan()
            setOutScanMode(0)

            this.applyScanMode(scanModes)
        }
    }

    override fun updateConfig(scanModes: Set<ScanType>) {
        scanDevice?.applyScanMode(scanModes)
    }

    override fun cancelScan(activity: Activity?) {
        scanDevice?.stopScan()
    }

    /**
     * Each of the three groups is set explicitly on or off, so a type missing from scanModes is
     * disabled rather than left as it was. For example, {QR} enables QR and disables both
     * DataMatrix and the linear codes.
     */
    private fun ScanDevice.applyScanMode(scanModes: Set<ScanType>) {
        this.setupDatamatrix(scanModes.contains(ScanType.Marking))
        this.setupBarcode(scanModes.contains(ScanType.Barcode))
        this.setupQR(scanModes.contains(ScanType.QR))
    }

    private fun ScanDevice.setupDatamatrix(enable: Boolean) {
        this.SetParam(710, if(enable) 1 else 0)
    }

    /**
     * Every linear symbology parameter gets the same flag, 1 to enable and 0 to disable.
     */
    private fun ScanDevice.setupBarcode(enable: Boolean) {
        this.SetParam(270, if(enable) 1 else 0)
        this.SetParam(271, if(enable) 1 else 0)
        this.SetParam(260, if(enable) 1 else 0)
        this.SetParam(261, if(enable) 1 else 0)
        this.SetParam(280, if(enable) 1 else 0)
        this.SetParam(282, if(enable) 1 else 0)
        this.SetParam(290, if(enable) 1 else 0)
        this.SetParam(291, if(enable) 1 else 0)
        this.SetParam(292, if(enable) 1 else 0)
        this.SetParam(292, if(enable) 1 else 0)
        this.SetParam(300, if(enable) 1 else 0)
        this.SetParam(250, if(enable) 1 else 0)
    }

    private fun ScanDevice.setupQR(enable: Boolean) {
        this.SetParam(750, if(enable) 1 else 0)
    }
}
