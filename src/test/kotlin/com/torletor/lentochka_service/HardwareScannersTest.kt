package com.torletor.lentochka_service

import android.content.Intent
import android.device.ScanDevice
import com.datalogic.decode.BarcodeID
import com.example.iscandemo.iScanInterface
import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.datalogic.decode.BarcodeManager as DatalogicManager
import com.m3.sdk.scannerlib.BarcodeManager as M3Manager

@RunWith(RobolectricTestRunner::class)
class HardwareScannersTest {
    private val channel = "barcode_scanner"
    private val gs = "\\u001d"

    /** Starts the app on the device, checks the scanner's name and starts a hardware scan. */
    private fun scan(name: String, modes: String, model: String, manufacturer: String? = null, device: String? = null): Dart {
        val dart = Dart.launch(manufacturer, model, device)
        assertEquals(name, dart.call(channel, "checkHardware")!!.value)
        assertEquals(Dart.Reply(), dart.call(channel, "scanHardware", hashMapOf("scanModes" to modes)))
        assertEquals("running", dart.calls("scannerStatusChanged").last().arguments)
        return dart
    }

    private fun Dart.read(play: () -> Unit): List<Any?> {
        play()
        wait(0)
        return calls("scannedData").map { it.arguments }
    }

    private fun Dart.broadcast(action: String, extras: Intent.() -> Unit) = read { activity.sendBroadcast(Intent(action).apply(extras)) }

    private fun Dart.dispose() {
        assertEquals(Dart.Reply(), call(channel, "dispose"))
        assertEquals("stopped", calls("scannerStatusChanged").last().arguments)
    }

    private fun Dart.updateConfig(modes: String) =
        call(channel, "updateConfig", hashMapOf("scanModes" to modes, "streamScanActive" to false))

    private fun broadcastsSent() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }

    @Test
    fun honeywell() {
        val managersBefore = AidcManager.open.toSet()
        val dart = scan("eda51", "[marking]", "CT40", "Honeywell", "CT40-L0-C")
        dart.call(channel, "scanHardware", hashMapOf("scanModes" to "[marking]"))
        assertEquals(listOf("""{"data":"${gs}0104","type":"Marking"}"""), dart.read { BarcodeReader.pressTrigger("0104", "]d2") })
        assertEquals(1, dart.read { BarcodeReader.pressTrigger("lost", "]X0") }.size)
        assertEquals(1, dart.read { BarcodeReader.pressTrigger("", "") }.size)
        val reader = BarcodeReader.claimed.single()
        dart.updateConfig("[qr, barcode]")
        assertEquals(
            mapOf("DEC_QR_ENABLED" to true, "DEC_EAN13_ENABLED" to true, "DEC_DATAMATRIX_ENABLED" to false),
            reader.getProperties(setOf("DEC_QR_ENABLED", "DEC_EAN13_ENABLED", "DEC_DATAMATRIX_ENABLED")),
        )
        dart.dispose()
        dart.controller.pause().stop().destroy()
        assertTrue(BarcodeReader.claimed.isEmpty())
        assertEquals(managersBefore, AidcManager.open)
    }

    @Test
    fun mobyOne() {
        val dart = scan("mobyOne", "[qr]", "Moby_One")
        val read = dart.broadcast("scan.rcv.message") {
            putExtra("barocode", "0104abc".toByteArray())
            putExtra("length", 4)
            putExtra("aimid", "]d2".toByteArray())
        }
        assertEquals(listOf("""{"data":"${gs}0104","type":"Marking"}"""), read)
        assertEquals(1, dart.broadcast("scan.rcv.message") { putExtra("aimid", "]Q1".toByteArray()) }.size)
        assertEquals(8, ScanDevice.laserMode)
        assertEquals(1, ScanDevice.params[750])
        dart.updateConfig("[marking]")
        assertEquals(listOf(0, 1), listOf(ScanDevice.params[750], ScanDevice.params[710]))
        dart.dispose()
        dart.controller.pause().stop().destroy()
        assertFalse(ScanDevice.open)
    }

    @Test
    fun m3() {
        val dart = scan("M3", "[qr]", "M3SL20", "M3Mobile", "M3SL20")
        assertEquals(listOf("""{"data":"hello","type":"QR"}"""), dart.read { M3Manager.read("]Q1hello", "QR Code") })
        assertEquals(1, dart.read { M3Manager.read("]d2abc", "DataMatrix") }.size)
        dart.updateConfig("[marking]")
        assertEquals("""{"data":"${gs}abc","type":"Marking"}""", dart.read { M3Manager.read("]d2abc", "DataMatrix") }[1])
        dart.dispose()
        assertTrue("android.intent.action.M3SCANNER_BUTTON_UP" in broadcastsSent())
    }

    @Test
    fun datalogic() {
        val dart = scan("datalogic", "[barcode, marking]", "Joya Touch A6")
        assertEquals(listOf("""{"data":"4601","type":"Barcode"}"""), dart.read { DatalogicManager.read("4601", BarcodeID.EAN13) })
        assertEquals(1, dart.read { DatalogicManager.read("lost", BarcodeID.NOT_DEFINED) }.size)
        assertEquals("""{"data":"dm","type":"Marking"}""", dart.read { DatalogicManager.read("dm", BarcodeID.GS1_DATAMATRIX) }[1])
        dart.dispose()
        assertEquals(2, dart.read { DatalogicManager.read("after", BarcodeID.QRCODE) }.size)
    }

    @Test
    fun iData() {
        val dart = scan("iData", "[]", "iData 50")
        assertEquals(listOf("""{"data":"hello","type":"QR"}"""), dart.read { iScanInterface.scan("hello", 82) })
        assertEquals(1, dart.read { iScanInterface.scan("lost", 1) }.size)
        dart.dispose()
        dart.controller.pause().stop().destroy()
        assertEquals(1, dart.read { iScanInterface.scan("after", 119) }.size)
    }

    @Test
    fun mobyTouch() {
        val dart = scan("moby touch", "[marking]", "Moby_Touch_Pro")
        val read = dart.broadcast("scan.rcv.message") {
            putExtra("barocode", "dm".toByteArray())
            putExtra("barcodeType", "DATAMATRIX")
        }
        assertEquals(listOf("""{"data":"dm","type":"Marking"}"""), read)
        assertEquals(1, dart.broadcast("scan.rcv.message") { putExtra("barocode", "x".toByteArray()); putExtra("barcodeType", "OTHER") }.size)
        dart.dispose()
    }

    @Test
    fun newland() {
        val dart = scan("NLSMT67", "[barcode]", "NLS-MT67")
        fun result(type: Int) = dart.broadcast("nlscan.action.SCANNER_RESULT") {
            putExtra("SCAN_BARCODE1", "4601")
            putExtra("SCAN_BARCODE_TYPE", type)
            putExtra("SCAN_STATE", "ok")
        }
        assertEquals(listOf("""{"data":"4601","type":"Barcode"}"""), result(0x01))
        assertEquals(1, result(0x102).size)
        dart.dispose()
        assertTrue("nlscan.action.STOP_SCAN" in broadcastsSent())
        assertEquals(1, result(0x01).size)
    }
}
