/*
 * Exposes a Bixolon label printer to Flutter: Dart calls arrive in onMethodCall and run against
 * one BixolonLabelPrinter, while the printer's connection-state messages reach a main-looper
 * Handler and are forwarded as JSON strings to the event sink. Either registration path,
 * registerWith or onAttachedToEngine, must set context before calling initializePrinter, because
 * that builds both the Handler and mPrinter, which every method call uses. printerIpAddress is
 * shared state: connect writes it, and the Handler copies it into each state event and clears it
 * when the state drops to none. Connect and print work runs as coroutines in mainScope, which
 * detaching cancels.
 */
package com.torletor.lentochka_service.thermal_printer.thermal_printer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.bixolon.labelprinter.BixolonLabelPrinter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThermalPrinterPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

    companion object {
        /**
         * This older entry point keeps the channels in locals, so the lateinit channel fields stay
         * unset. It also listens on different channel names than onAttachedToEngine.
         */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "printer_plugin")
            val eventChannel = EventChannel(registrar.messenger(), "printer_plugin_events")

            val plugin = ThermalPrinterPlugin()
            plugin.context = registrar.context()
            plugin.initializePrinter()
            channel.setMethodCallHandler(plugin)
            eventChannel.setStreamHandler(plugin)
        }

        val printerTag: String = "ThermalPrinter"
    }

    private lateinit var channel: MethodChannel

    private lateinit var eventChannel: EventChannel
    /**
     * CoroutineScope adds a Job, which lets onDetachedFromEngine cancel every launched connect or
     * print coroutine through cancelChildren.
     */
    private val mainScope =  CoroutineScope(Dispatchers.Main);

    /**
     * This is null until Dart listens, and the safe calls in the Handler drop any state events
     * that arrive before then.
     */
    private var eventChannelSink: EventSink? = null

    lateinit var mPrinter: BixolonLabelPrinter
    private lateinit var context: Context

    /**
     * Connect sets this, and the Handler reads it into each state event; it is reset to empty on
     * STATE_NONE.
     */
    var printerIpAddress: String = ""

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.torletor.lentochka_service.thermal_printer.thermal_printer/method"
        )
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.torletor.lentochka_service.thermal_printer.thermal_printer/event"
        )
        eventChannel.setStreamHandler(this)

        context = flutterPluginBinding.applicationContext

        initializePrinter()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "connect" -> {
                mainScope.launch {
                    val args = call.arguments as HashMap<*, *>
                    val ip = args["ip"] as String
                    val port = args["port"] as Int
                    val timeout = args["timeout"] as Int
                    printerIpAddress = ip
                    // The launched block runs later on the main dispatcher; it replies once, when
                    // connect has returned or thrown.
                    try {
                        mPrinter.connect(ip, port, timeout)
                        result.success("")
                    } catch (e: Exception) {
                        result.success("PRINTER_BUSY_OR_UNAVAILABLE")
                    }

                }
            }
            "disconnect" -> {
                mPrinter.disconnect()
                result.success("")
            }
            "isConnected" -> result.success(mPrinter.isConnected)
            "print" -> {
                // Buffer setup runs on the main thread before the coroutine starts, so each print
                // call begins from a cleared buffer.
                mPrinter.setBufferMode(true)
                mPrinter.setPdfDpi(110)
                mPrinter.clearBuffer()
                val map = call.arguments as HashMap<*, *>
                val filePath = map["path"] as String
                val pagesCount = map["pages"] as Int
                val uri = Uri.fromFile(File(filePath))

                // The pages are sent and the pauses below elapse on an IO thread, so the main thread
                // is not held; the reply goes on the main thread only after endTransactionPrint.
                mainScope.launch(Dispatchers.IO) {
                    mPrinter.setAutoCutter(false, 0)
                    mPrinter.beginTransactionPrint()
                    // Worked example with 15 pages: pages 5 and 10 each wait pause (1500 ms)
                    // before drawing, and page 15 waits 1500 plus 6000 ms. After the loop, another
                    // pause - 300 = 1200 ms passes.
                    for (i in 1..pagesCount) {
                        // Only the last page is sent with the auto cutter on, and it is turned off
                        // again after the loop.
                        if (i == pagesCount) {
                            mPrinter.setAutoCutter(true, 0)
                        }

                        if (i % 5 == 0) {
                            delay(pause)
                        }

                        if (i % 15 == 0) {
                            delay(6_000)
                        }
                        mPrinter.drawPDFFile(uri, 0, 0, i, 478, 150, false, true)
                        mPrinter.print(1, 1)
                    }
                    mPrinter.setAutoCutter(false, 0)
                    delay(pause - 300)
                    mPrinter.endTransactionPrint()
                    withContext(Dispatchers.Main) { result.success("") }
                }
            }
            "status" -> {
                // An empty string from parseStatus means no listed condition matched the report.
                result.success(parseStatus(mPrinter.getStatus(true)))
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // Cancelling stops a running print at its next delay, so that call's result is never
        // answered.
        mainScope.coroutineContext.cancelChildren()
        mPrinter.disconnect()
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        // The sink is kept even after onCancel, since onCancel only logs.
        eventChannelSink = events
    }

    override fun onCancel(arguments: Any?) {
        Log.d(printerTag, "onCancel")
    }

    /**
     * The checks compare whole byte values, and Kotlin bytes are signed, so -128 is the 0x80 byte.
     * The first byte is checked before the second, and the second byte only when the report is
     * exactly two bytes long. A first byte that combines two of these values, such as 72, matches
     * none of them and falls through, giving an empty string if nothing else matches.
     */
    private fun parseStatus(report: ByteArray): String {
            if(report.isEmpty()) return ""
        if(report[0].toInt() == -128) {
            return "EMPTY_PAPER"
        }
        if(report[0].toInt() == 64) {
            return "COVER_OPEN"
        }
        if(report[0].toInt() == 8) {
            return "AUTO_SENSING_FAILURE"
        }
        if(report[0].toInt() == 32) {
            return "CUTTER_JAMMED"
        }
        if(report[0].toInt() == 16) {
            return "PRINT_HEAD_OVERHEAT"
        }
        if(report[0].toInt() == 4) {
            return "RIBBON_END_ERROR"
        }
        if(report.size == 2 && report[1].toInt() == -128) {
            return "BUILDING_IN_IMAGE_BUFFER"
        }
        if(report.size == 2 && report[1].toInt() == 64) {
            return "PRINTING_IN_IMAGE_BUFFER"
        }
        if(report.size == 2 && report[1].toInt() == 32) {
            return "PAUSED_IN_PEELER_UNIT"
        }
        return ""
    }

    private fun initializePrinter() {
        // The Handler runs on the main looper, so eventChannelSink is called on the main thread;
        // returning true marks each message as handled.
        mHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            Log.d(printerTag, "reciveMessage|" + msg.what + "|" + msg.arg1)
            println(eventChannelSink?.hashCode())

            when (msg.what) {
                // connection state change
                105 -> when (msg.arg1) {
                    0 -> {
                        eventChannelSink?.success("{\"ipAddress\": \"${printerIpAddress}\", "+"\"status\": \"STATE_NONE\"}")

                        // The address is cleared only after the event is built, so STATE_NONE
                        // still reports the address that was lost.
                        printerIpAddress = ""
                    }

                    1 -> {

                        eventChannelSink?.success("{\"ipAddress\": \"${printerIpAddress}\", "+"\"status\": \"STATE_CONNECTING\"}")
                    }

                    2 -> {
                        eventChannelSink?.success("{\"ipAddress\": \"${printerIpAddress}\", "+"\"status\": \"STATE_CONNECTED\"}")                    }

                    else -> {
                        // Any other state goes out as the bare number, not as JSON.
                        eventChannelSink?.success(msg.arg1.toString())

                    }
                }
            }

            true
        })

        // The printer is built after mHandler is assigned, since it is handed that Handler.
        mPrinter = BixolonLabelPrinter(context, mHandler, Looper.getMainLooper())
    }

    lateinit private var mHandler: Handler
}


/**
 * The print loop uses this value twice: as the wait before every fifth page, and minus 300 ms as
 * the wait before endTransactionPrint.
 */
const val pause = 1500L
