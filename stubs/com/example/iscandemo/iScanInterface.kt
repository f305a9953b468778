/*
 * Stand-in for iData's scan interface (the scanner is a device): it keeps the registered listeners.
 * The entry that plays a read is iScanInterface.scan(data, symType): every registered listener gets it.
 */
package com.example.iscandemo

import android.content.Context
import android.os.IScanListener

class iScanInterface(context: Context) {
    fun setAimLightMode(mode: Int) {}

    fun registerScan(listener: IScanListener) {
        listeners.add(listener)
    }

    fun unregisterScan(listener: IScanListener) {
        listeners.remove(listener)
    }

    fun scan_stop() {}

    companion object {
        private val listeners = mutableListOf<IScanListener>()

        /** Plays a read on the device. */
        fun scan(data: String, symType: Int) = listeners.toList().forEach {
            val bytes = data.toByteArray()
            it.onScanResults(data, symType, bytes.size, 0, bytes)
        }
    }
}
