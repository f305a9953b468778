/*
 * Stand-in for Honeywell's AIDC SDK (the scanner is a device). create hands the callback a manager at
 * once; the manager makes BarcodeReaders. BarcodeReader.pressTrigger plays a read on the device.
 */
package com.honeywell.aidc

import android.content.Context

class AidcManager private constructor() {
    fun interface CreatedCallback {
        fun onCreated(manager: AidcManager)
    }

    fun createBarcodeReader() = BarcodeReader()

    companion object {
        @JvmStatic
        fun create(context: Context, callback: CreatedCallback) = callback.onCreated(AidcManager())
    }
}
