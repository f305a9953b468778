/*
 * Controls a scanner purely through broadcast intents, with no device object. Attach and detach
 * switch scanner power on and off through ACTION_BAR_SCANCFG. startScan sets scan mode 3 and a
 * DataMatrix VideoMode property, then registers a fresh receiver for nlscan.action.SCANNER_RESULT
 * that captures the scanModes and callback passed to that call. Detach, and cancelScan when given
 * an activity, unregister that receiver. updateConfig does nothing, so changing the modes takes
 * another startScan.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class NewLandNLSMT67HardwareScanner: HardwareScanner {
    override val name: String = "NLSMT67"

    private var scanReceiver: BroadcastReceiver? = null
    private var currentCallback: ((ScannedData) -> Unit)? = null

    override fun onActivityAttach(activity: Activity) {
        val powerIntent = Intent("ACTION_BAR_SCANCFG")
        powerIntent.putExtra("EXTRA_SCAN_POWER", 1)
        activity.sendBroadcast(powerIntent)
    }

    override fun onActivityDetach(activity: Activity) {
        val powerIntent = Intent("ACTION_BAR_SCANCFG")
        powerIntent.putExtra("EXTRA_SCAN_POWER", 0)
        activity.sendBroadcast(powerIntent)

        scanReceiver?.let {
            activity.unregisterReceiver(it)
            scanReceiver = null
        }
        currentCallback = null
    }

    override fun startScan(activity: Activity, scanModes: Set<ScanType>, onData: (ScannedData) -> Unit) {
        currentCallback = onData
        val startIntent = Intent("ACTION_BAR_SCANCFG")
        startIntent.putExtra("EXTRA_SCAN_MODE", 3)
        activity.sendBroadcast(startIntent)

        val dmIntent = Intent("ACTION_BARCODE_CFG")
        dmIntent.putExtra("CODE_ID", "DM")
        dmIntent.putExtra("PROPERTY", "VideoMode")
        dmIntent.putExtra("VALUE", "2")
        activity.sendBroadcast(dmIntent)

        // A receiver left from an earlier startScan is unregistered first, so results are not
        // delivered twice. Errors thrown while unregistering are ignored.
        scanReceiver?.let {
            try {
                activity.unregisterReceiver(it)
            }
            catch (e:Exception){ }
        }

        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val barcode = intent.getStringExtra("SCAN_BARCODE1")
                val codeType = intent.getIntExtra("SCAN_BARCODE_TYPE", -1)
                val scanResultStatus = intent.getStringExtra("SCAN_STATE")

                // Only results with SCAN_STATE "ok" and a non-null SCAN_BARCODE1 are considered.
                if("ok" == scanResultStatus && barcode != null) {
                    // Type codes 0x102 and 0x103 map to QR and 0x105 to Marking. Every other code,
                    // including a missing extra read as -1, maps to Barcode.
                    val type = when {
                        codeType == 0x102 || codeType == 0x103 -> ScanType.QR
                        codeType == 0x105 -> ScanType.Marking
                        else -> ScanType.Barcode
                    }

                    // scanModes is the set captured when this receiver was created in startScan,
                    // which is why updateConfig cannot change what gets through.
                    if(type in scanModes) {
                        onData(ScannedData(data = barcode, type = type))
                    }
                }
            }
        }

        activity.registerReceiver(scanReceiver, IntentFilter("nlscan.action.SCANNER_RESULT"))
    }

    override fun updateConfig(scanModes: Set<ScanType>) { }

    override fun cancelScan(activity: Activity?) {
        // With a null activity neither the stop broadcast nor the unregister can be sent, so only
        // currentCallback is cleared.
        if (activity != null) {
            activity.sendBroadcast(Intent("nlscan.action.STOP_SCAN"))
            scanReceiver?.let {
                activity.unregisterReceiver(it)
                scanReceiver = null
            }
        }
        currentCallback = null
    }
}
