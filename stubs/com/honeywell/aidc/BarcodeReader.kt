/*
 * Stand-in for Honeywell's BarcodeReader (the scanner is a device): it keeps its properties, its
 * listeners and whether it is claimed and decoding. The entry that plays a read is
 * BarcodeReader.pressTrigger(data, aimId): every claimed reader's trigger listeners get the press; a
 * reader that is then decoding (decode(true)) hands the read to its barcode listeners, or, with an
 * empty aimId (nothing decoded), a failure event; then the trigger is released.
 */
package com.honeywell.aidc

class BarcodeReader internal constructor() {
    private val properties = HashMap<String, Any>()
    private val triggerListeners = mutableListOf<TriggerListener>()
    private val barcodeListeners = mutableListOf<BarcodeListener>()
    private var decoding = false

    fun interface TriggerListener {
        fun onTriggerEvent(event: TriggerStateChangeEvent)
    }

    interface BarcodeListener {
        fun onBarcodeEvent(p0: BarcodeReadEvent?)
        fun onFailureEvent(p0: BarcodeFailureEvent?)
    }

    fun setProperty(name: String, value: Boolean) {
        properties[name] = value
    }

    fun getProperties(names: Set<String>): Map<String, Any> = properties.filterKeys { it in names }

    fun claim() {
        claimed.add(this)
    }

    fun release() {
        claimed.remove(this)
    }

    fun addTriggerListener(listener: TriggerListener) {
        triggerListeners.add(listener)
    }

    fun addBarcodeListener(listener: BarcodeListener) {
        barcodeListeners.add(listener)
    }

    fun removeTriggerListener(listener: TriggerListener) {
        triggerListeners.remove(listener)
    }

    fun removeBarcodeListener(listener: BarcodeListener) {
        barcodeListeners.remove(listener)
    }

    fun decode(on: Boolean) {
        decoding = on
    }

    fun aim(on: Boolean) {}
    fun light(on: Boolean) {}

    fun softwareTrigger(on: Boolean) {
        decoding = on
    }

    private fun trigger(state: Boolean) = triggerListeners.toList().forEach { it.onTriggerEvent(TriggerStateChangeEvent(state)) }

    companion object {
        /** Readers claimed and not released. */
        val claimed = mutableSetOf<BarcodeReader>()

        /** Plays a read on the device: the trigger pressed, the code read if decoding, the trigger released. */
        fun pressTrigger(data: String, aimId: String) = claimed.toList().forEach { reader ->
            reader.trigger(true)
            if (reader.decoding) reader.barcodeListeners.toList().forEach {
                if (aimId.isEmpty()) it.onFailureEvent(BarcodeFailureEvent()) else it.onBarcodeEvent(BarcodeReadEvent(data, aimId))
            }
            reader.trigger(false)
        }
    }
}

class TriggerStateChangeEvent(val state: Boolean)

class BarcodeReadEvent(val barcodeData: String, val aimId: String)

class BarcodeFailureEvent
