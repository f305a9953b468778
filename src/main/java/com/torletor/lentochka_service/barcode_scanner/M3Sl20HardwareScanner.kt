/*
 * Drives the M3 scanner through its SDK listener plus system broadcasts. onActivityAttach
 * registers a BarcodeListener, turns the scanner on and broadcasts read-mode and symbology
 * settings; startScan and updateConfig only store the enabled ScanTypes and the data callback.
 * Each read is checked by its reported code type against scanModes, moved to the main thread,
 * split into a three-character AIM identifier and data, and delivered. onActivityDetach removes
 * the listener and turns the scanner off.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.m3.sdk.scannerlib.Barcode
import com.m3.sdk.scannerlib.BarcodeListener
import com.m3.sdk.scannerlib.BarcodeManager

private const val ACTIVATE_SCANNER_ACTION = "com.android.server.scannerservice.m3onoff"
private const val ACTIVATE_SCANNER_EXTRA = "scanneronoff"
private const val STOP_SCAN_ACTION = "android.intent.action.M3SCANNER_BUTTON_UP"
private const val SCANNER_SETTINGS_ACTION = "com.android.server.scannerservice.settingchange"
private const val CHANGE_SETTING_NAME_EXTRA = "setting"
private const val READ_MODE_EXTRA = "read_mode_value"
private const val UPDATE_SCAN_PARAMETER_ACTION = "android.intent.action.SCANNER_PARAMETER"
private const val UPDATE_SCAN_PARAMETER_SYMBOLOGY_EXTRA = "symbology"
private const val UPDATE_SCAN_PARAMETER_SYMBOLOGY_VALUE_EXTRA = "value"

internal class M3Sl20HardwareScanner : HardwareScanner {
    override val name = "M3"
    var scanModes: Set<ScanType> = setOf()
    private var barcode: Barcode? = null
    private var barcodeManager: BarcodeManager? = null
    private var barcodeListener: BarcodeListener? = null

    private var activity: Activity? = null

    private var onData: ((ScannedData) -> Unit)? = null


    override fun onActivityAttach(activity: Activity) {
        this.activity = activity
        barcode = Barcode(activity)
        barcodeManager = BarcodeManager(activity)

        barcodeListener = object : BarcodeListener {

            override fun onGetSymbology(a1: Int, a2: Int) {
                Log.i("ScannerTest", "a1=$a1;a2=$a2")
            }

            override fun onBarcode(result: String) {
                Log.i("ScannerTest", "result=$result")
            }

            override fun onBarcode(result: String, codeType: String) {
                Log.i("ScannerTest", "result=$result;codeType=$codeType")

                // The SDK's code type name gates delivery: "DataMatrix" needs Marking, the two QR
                // names need QR, and every other name needs Barcode.
                when(codeType) {
                    "DataMatrix" -> if (!scanModes.contains(ScanType.Marking)) return
                    "QR Code", "Micro QR" -> if (!scanModes.contains(ScanType.QR)) return
                    else -> if (!scanModes.contains(ScanType.Barcode)) return
                }

                // Delivery runs through the attached activity's main executor, so onData is
                // invoked on the main thread.
                ContextCompat.getMainExecutor(activity).execute {
                    if (onData == null) return@execute

                    // The result carries its AIM identifier in the first three characters; e.g.
                    // "]Q1X" (4 chars) gives identifier "]Q1" and data "X" as QR, while "]d2"
                    // alone is too short and dropped.
                    if (result.length < 4) return@execute

                    val aimID = result.substring(0, 3)
                    var data = result.substring(3)

                    // A "]d2" read gets the character 0x1D prepended before delivery.
                    if (aimID == "]d2") {
                        data = (0x1D).toChar().toString() + data
                    }
                    val scanType = getScanType(aimID) ?: return@execute
                    onData?.invoke(ScannedData(data, scanType))
                }
            }
        }

        barcodeManager!!.addListener(barcodeListener)

        barcode!!.setScanner(true)

        // The enable and read_mode broadcasts go out on every attach; their integer values are
        // passed as given to the receiving scanner service.
        val intent = Intent(ACTIVATE_SCANNER_ACTION)
        intent.putExtra(ACTIVATE_SCANNER_EXTRA, 1) // 0-disable, 1-enable
        activity.sendBroadcast(intent)

        val readModeIntent = Intent(SCANNER_SETTINGS_ACTION)
        readModeIntent.putExtra(CHANGE_SETTING_NAME_EXTRA, "read_mode")
        readModeIntent.putExtra(READ_MODE_EXTRA, 1)
        activity.sendBroadcast(readModeIntent)
        // настройки для
        // Telepen
        val telepen = Intent(UPDATE_SCAN_PARAMETER_ACTION)
        telepen.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_EXTRA, 292)
        telepen.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_VALUE_EXTRA, 1)
        activity.sendBroadcast(telepen)
        // GS1 DataBar-14 (GS1 Databar Omnidirectional)
        val gs1DataBar14 = Intent(UPDATE_SCAN_PARAMETER_ACTION)
        gs1DataBar14.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_EXTRA, 586)
        gs1DataBar14.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_VALUE_EXTRA, 2)
        activity.sendBroadcast(gs1DataBar14)
        // GS1 DataBar Limited
        val gs1DataBarLimited = Intent(UPDATE_SCAN_PARAMETER_ACTION)
        gs1DataBarLimited.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_EXTRA, 588)
        gs1DataBarLimited.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_VALUE_EXTRA, 2)
        activity.sendBroadcast(gs1DataBarLimited)

        // Interleaved 2 of 5
        val interleaved25 = Intent(UPDATE_SCAN_PARAMETER_ACTION)
        interleaved25.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_EXTRA, 45)
        interleaved25.putExtra(UPDATE_SCAN_PARAMETER_SYMBOLOGY_VALUE_EXTRA, 1)
        activity.sendBroadcast(interleaved25)
    }

    override fun onActivityDetach(activity: Activity) {
        // The listener is removed before the manager is dismissed; scanModes and onData are kept,
        // so after a later attach reads still reach the last callback.
        barcodeListener?.apply {
            barcodeManager?.removeListener(this)
        }
        barcodeManager?.dismiss()
        barcode?.setScanner(false)
        barcode = null
        barcodeManager = null
    }

    override fun startScan(
        activity: Activity,
        scanModes: Set<ScanType>,
        onData: (ScannedData) -> Unit
    ) {
        // There is not any API here
        // Set for onData only
        this.scanModes = scanModes
        this.onData = onData
    }

    /**
     * Sends the button-up broadcast to stop a running scan; does nothing when activity is null.
     */
    override fun cancelScan(activity: Activity?) {
        activity?.sendBroadcast(Intent(STOP_SCAN_ACTION))
    }

    /**
     * Only changes the filtering of later reads; no setting is sent to the device.
     */
    override fun updateConfig(scanModes: Set<ScanType>) {
        this.scanModes = scanModes
    }


}
