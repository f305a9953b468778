/*
 * Stand-in for Urovo's ScanDevice (the scanner is a device): it keeps the modes and parameters set on
 * the device. A read comes as the scan service's broadcast (action scan.rcv.message), which the stand-in
 * does not send: play it as a broadcast.
 */
package android.device

class ScanDevice {
    fun openScan() {
        open = true
    }

    fun closeScan() {
        open = false
    }

    fun resetScan() = params.clear()

    /** The stand-in has no decoding under way to stop. */
    fun stopScan() {}

    fun setOutScanMode(mode: Int) {
        outScanMode = mode
    }

    fun setScanLaserMode(mode: Int) {
        laserMode = mode
    }

    fun SetParam(id: Int, value: Int) {
        params[id] = value
    }

    companion object {
        /** The device's state, shared by every ScanDevice as the device is one. */
        @Volatile var open = false
            private set
        @Volatile var outScanMode = -1
            private set
        @Volatile var laserMode = -1
            private set
        val params = HashMap<Int, Int>()
    }
}
