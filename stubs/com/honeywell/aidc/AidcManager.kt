/*
 * Stand-in for Honeywell's AIDC SDK (the scanner is a device). create hands the callback a manager at
 * once, open until close; the manager makes BarcodeReaders. BarcodeReader.pressTrigger plays a read
 * on the device.
 */
package com.honeywell.aidc

import android.content.Context

class AidcManager private constructor() {
    fun interface CreatedCallback {
        fun onCreated(manager: AidcManager)
    }

    fun createBarcodeReader() = BarcodeReader()

    fun close() {
        open.remove(this)
    }

    companion object {
        /** Managers created and not closed: each holds a connection to the device's scanner service. */
        val open = mutableSetOf<AidcManager>()

        @JvmStatic
        fun create(context: Context, callback: CreatedCallback) = callback.onCreated(AidcManager().also { open.add(it) })
    }
}
