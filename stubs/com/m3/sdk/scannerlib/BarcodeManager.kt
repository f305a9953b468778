/*
 * Stand-in for M3's scanner library (the scanner is a device): Barcode switches the scanner on and
 * off, a BarcodeManager keeps its listeners until dismissed. The entry that plays a read is
 * BarcodeManager.read(result, codeType): with the scanner on, every listener gets the result (its AIM
 * id first) with its code type.
 */
package com.m3.sdk.scannerlib

import android.content.Context

interface BarcodeListener {
    fun onGetSymbology(a1: Int, a2: Int)
    fun onBarcode(result: String)
    fun onBarcode(result: String, codeType: String)
}

class Barcode(context: Context) {
    fun setScanner(on: Boolean) {
        scannerOn = on
    }

    companion object {
        @Volatile internal var scannerOn = false
    }
}

class BarcodeManager(context: Context) {
    private val listeners = mutableListOf<BarcodeListener>()

    init {
        live.add(this)
    }

    fun addListener(listener: BarcodeListener?) {
        listener?.let { listeners.add(it) }
    }

    fun removeListener(listener: BarcodeListener) {
        listeners.remove(listener)
    }

    fun dismiss() {
        live.remove(this)
    }

    companion object {
        private val live = mutableListOf<BarcodeManager>()

        /** Plays a read on the device. */
        fun read(result: String, codeType: String) {
            if (!Barcode.scannerOn) return
            live.toList().forEach { manager -> manager.listeners.toList().forEach { it.onBarcode(result, codeType) } }
        }
    }
}
