/*
 * Connects a ScanDevice engine to the app through the scan.rcv.message broadcast. onActivityAttach
 * opens the device, sets output mode 0 and registers scanReceiver. startScan and updateConfig only
 * store the callback and the allowed ScanType set, which the receiver reads on every result. Each
 * result is classified from its barcodeType name and delivered only when that type is in the
 * current set, so filtering happens in software rather than on the engine.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.device.ScanDevice

import kotlin.text.Charsets

class MobyTouchScanner: HardwareScanner {
    override val name: String
        get() = "moby touch"

    private var scanDevice: ScanDevice? = null
    private var onData: ((ScannedData) -> Unit)? = null
    /**
     * Starts empty, so every result is dropped until startScan supplies a set.
     */
    private var scanModes = setOf<ScanType>()
    /**
     * Created once per instance, which lets onActivityDetach unregister the same object that
     * attach registered.
     */
    private val scanReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val barcodeData = intent!!.getByteArrayExtra("barocode") ?: return
            val type = intent.getStringExtra("barcodeType")
            val barcodeStr = String(barcodeData, Charsets.UTF_8)

            // PDF417 and MICROPDF count as QR, DATAMATRIX as Marking, and the listed linear codes
            // as Barcode. Any other name, or a missing extra, drops the result.
            val scanType = when (type) {
                "DATAMATRIX" -> ScanType.Marking
                "QR" -> ScanType.QR
                "MICROPDF" -> ScanType.QR
                "PDF417" -> ScanType.QR

                "UPCA" -> ScanType.Barcode
                "UPCE" -> ScanType.Barcode
                "EAN13" -> ScanType.Barcode
                "EAN8" -> ScanType.Barcode
                "INT25" -> ScanType.Barcode
                "CODE128" -> ScanType.Barcode
                "GS1_128" -> ScanType.Barcode
                "CODE39" -> ScanType.Barcode
                "CODE93" -> ScanType.Barcode
                "MSI" -> ScanType.Barcode

                else -> null
            } ?: return
            // For example, a CODE128 read while scanModes is {QR} is classified as Barcode and
            // then discarded here.
            if (scanType !in scanModes) return

            onData?.invoke(ScannedData(data = barcodeStr, type = scanType))
        }
    }

    override fun onActivityAttach(activity: Activity) {
        scanDevice = ScanDevice()
        scanDevice?.openScan()
        scanDevice?.setOutScanMode(0)

        val intentFilter = IntentFilter()
        intentFilter.addAction("scan.rcv.message")
        activity.registerReceiver(scanReceiver, intentFilter)
    }

    override fun onActivityDetach(activity: Activity) {
        scanDevice?.stopScan()
        activity.unregisterReceiver(scanReceiver)
    }

    override fun startScan(
        activity: Activity,
        scanModes: Set<ScanType>,
        onData: (ScannedData) -> Unit
    ) {
        this.onData = onData
        this.scanModes = scanModes
    }

    override fun cancelScan(activity: Activity?) {
        scanDevice?.stopScan()
    }

    override fun updateConfig(scanModes: Set<ScanType>) {
        this.scanModes = scanModes
    }
}
