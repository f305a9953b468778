/*
 * Common contract for device-specific scanners: attach and detach bracket a scanner's use of an
 * Activity, startScan supplies the callback for decoded data, and getScanType maps AIM symbology
 * identifiers to ScanType.
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity

internal interface HardwareScanner {
    val name: String

    fun onActivityAttach(activity: Activity)
    fun onActivityDetach(activity: Activity)

    fun startScan(activity: Activity, scanModes: Set<ScanType>, onData: (ScannedData) -> Unit)
    fun updateConfig(scanModes: Set<ScanType>) {
        throw NotImplementedError()
    }
    fun cancelScan(activity: Activity?)

    /**
     * Returns null for any identifier not listed here, and the callers drop such reads.
     */
    fun getScanType(aimID: String): ScanType? {
        return when (aimID) {
            // Datamatrix
            "]d1", "]d2", "]d3", "]d4", "]d5", "]d6" -> ScanType.Marking
            // QR
            "]Q0", "]Q1", "]Q2", "]Q3", "]Q4", "]Q5", "]Q6" -> ScanType.QR
            // Barcode
            "]C0", "]A0", "]E0", "]E3", "]E4", "]E7", "]I0", "]I1", "]I2", "]I3" -> ScanType.Barcode
            else -> null
        }
    }
}
