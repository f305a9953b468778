package com.torletor.lentochka_service

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.bixolon.commonlib.setting.wlan.WlanInfo
import com.bixolon.labelprinter.BixolonLabelPrinter
import com.bixolon.labelprinter.TempTransferFileCallback
import com.bixolon.labelprinter.WlanFirmwareDownloadAction
import com.bixolon.labelprinter.WlanInfoFileReader
import com.torletor.lentochka_service.thermal_printer.thermal_printer.ThermalPrinterPlugin
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThermalPrinterTest {
    private val method = "com.torletor.lentochka_service.thermal_printer.thermal_printer/method"
    private val event = "com.torletor.lentochka_service.thermal_printer.thermal_printer/event"

    /** The printer on this machine: it keeps the lines it gets and answers STATUS with the next reply. */
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val lines = CopyOnWriteArrayList<String>()
    private val statusReplies = LinkedBlockingQueue<ByteArray>()
    private val dart = Dart.launch()

    init {
        thread(isDaemon = true) {
            runCatching {
                while (true) server.accept().let { socket ->
                    thread(isDaemon = true) {
                        runCatching {
                            socket.getInputStream().bufferedReader().forEachLine {
                                lines.add(it)
                                if (it == "STATUS") socket.getOutputStream().write(statusReplies.take())
                            }
                        }
                    }
                }
            }
        }
    }

    @After
    fun closePrinter() = server.close()

    private fun connect(channel: String = method, port: Int = server.localPort): Any? =
        dart.call(channel, "connect", hashMapOf("ip" to "127.0.0.1", "port" to port, "timeout" to 1000))!!.value

    private fun state(status: String) = """{"ipAddress": "127.0.0.1", "status": "$status"}"""

    @Test
    fun connectDisconnectAndTheirEvents() {
        val events = dart.listen(event)
        assertEquals("", connect())
        assertTrue(dart.waitUntil(3000) { events.size == 2 })
        assertEquals(listOf(state("STATE_CONNECTING"), state("STATE_CONNECTED")), events)
        assertEquals(true, dart.call(method, "isConnected")!!.value)
        assertEquals("PRINTER_BUSY_OR_UNAVAILABLE", connect())

        assertEquals("", dart.call(method, "disconnect")!!.value)
        assertEquals(state("STATE_NONE"), events.last())
        assertEquals(false, dart.call(method, "isConnected")!!.value)

        val closedPort = ServerSocket(0).use { it.localPort }
        connect(port = closedPort)
        assertTrue(dart.waitUntil(3000) { events.size == 5 })
        assertEquals(state("STATE_NONE"), events.last())
        assertTrue(dart.call(method, "reboot")!!.notImplemented)
    }

    @Test
    fun printSendsEachPageAndCutsAfterTheLast() {
        connect()
        dart.waitUntil(3000) { dart.call(method, "isConnected")!!.value == true }
        val started = System.currentTimeMillis()
        var mainThreadFreeAfter = -1L
        Handler(Looper.getMainLooper()).post { mainThreadFreeAfter = System.currentTimeMillis() - started }
        assertEquals("", dart.call(method, "print", hashMapOf("path" to "/tmp/labels.pdf", "pages" to 3))!!.value)
        assertTrue(mainThreadFreeAfter in 0..999)
        val page = { n: Int -> listOf("PDF /tmp/labels.pdf $n", "PRINT 1 1") }
        val expected = listOf("BUFFER true", "DPI 110", "CLEAR", "AUTOCUT false 0", "BEGIN") + page(1) + page(2) +
            "AUTOCUT true 0" + page(3) + listOf("AUTOCUT false 0", "END")
        assertTrue(dart.waitUntil(3000) { lines.size == expected.size })
        assertEquals(expected, lines)
    }

    @Test
    fun statusIsParsedFromThePrintersAnswer() {
        connect()
        dart.waitUntil(3000) { dart.call(method, "isConnected")!!.value == true }
        val answers = mapOf(
            "EMPTY_PAPER" to byteArrayOf(0x80.toByte()), "COVER_OPEN" to byteArrayOf(0x40),
            "AUTO_SENSING_FAILURE" to byteArrayOf(0x08), "CUTTER_JAMMED" to byteArrayOf(0x20),
            "PRINT_HEAD_OVERHEAT" to byteArrayOf(0x10), "RIBBON_END_ERROR" to byteArrayOf(0x04),
            "BUILDING_IN_IMAGE_BUFFER" to byteArrayOf(0, 0x80.toByte()), "PRINTING_IN_IMAGE_BUFFER" to byteArrayOf(0, 0x40),
            "PAUSED_IN_PEELER_UNIT" to byteArrayOf(0, 0x20), "" to byteArrayOf(0x01),
        )
        for ((status, answer) in answers) {
            statusReplies.put(answer)
            assertEquals(status, dart.call(method, "status")!!.value)
        }
    }

    @Test
    fun registerWithServesTheV1Channels() {
        val registrar = ShimPluginRegistry(dart.activity.flutterEngine!!, dart.activity).registrarFor("ThermalPrinterPlugin")
        ThermalPrinterPlugin.registerWith(registrar)
        val events = dart.listen("printer_plugin_events")
        assertEquals(false, dart.call("printer_plugin", "isConnected")!!.value)
        connect("printer_plugin")
        assertTrue(dart.waitUntil(3000) { events.size == 2 })
        assertEquals(state("STATE_CONNECTED"), events.last())
        statusReplies.put(byteArrayOf(0x40))
        assertEquals("COVER_OPEN", dart.call("printer_plugin", "status")!!.value)
    }

    @Test
    fun wlanHelpersReportThroughThePrinter() {
        val messages = mutableListOf<String>()
        val handler = Handler(Looper.getMainLooper()) { msg: Message -> messages.add("${msg.what} ${msg.arg1} ${msg.arg2} ${msg.obj}"); true }
        val printer = BixolonLabelPrinter(dart.activity, handler, Looper.getMainLooper())
        val callback = TempTransferFileCallback(printer)
        callback.onSending(512, 2048)
        callback.onSuccess()
        callback.onFailed(7)
        dart.wait(0)
        assertEquals(listOf("110 -2 25 512/2048", "110 0 0 null", "110 -1 7 null"), messages)

        messages.clear()
        assertEquals(BixolonLabelPrinter.ERROR_NOT_CONNECTED, WlanFirmwareDownloadAction(printer, callback)(ByteArray(1000)))
        printer.connect("127.0.0.1", server.localPort, 1000)
        dart.waitUntil(3000) { printer.isConnected }
        assertEquals(0, WlanFirmwareDownloadAction(printer, callback)(ByteArray(1000)))
        dart.wait(0)
        assertEquals(
            listOf("110 -1 1001 null", "110 -2 51 512/1000", "110 -2 100 1000/1000", "110 0 0 null"),
            messages.filter { it.startsWith("110") },
        )

        val wlanInfo = Ref.ObjectRef<WlanInfo>()
        assertEquals(0, WlanInfoFileReader(wlanInfo, printer)("ssid=labels".toByteArray()))
        assertEquals("ssid=labels", String(wlanInfo.element.data))
        assertEquals(-1, WlanInfoFileReader(wlanInfo, printer)(ByteArray(0)))
    }
}
