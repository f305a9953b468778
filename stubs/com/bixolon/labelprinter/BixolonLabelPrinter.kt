/*
 * Stand-in for Bixolon's label printer SDK (the printer is a device on the network). connect opens a
 * TCP socket to ip:port on a background thread and reports handler message 105 (arg1 1 connecting,
 * then 2 connected or 0 none), and throws while a socket is already open (the printer is busy);
 * each print call writes one text line to the socket; getStatus(true) writes STATUS and returns the
 * bytes the printer answers.
 */
package com.bixolon.labelprinter

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.bixolon.commonlib.setting.wlan.WlanInfo
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

class BixolonLabelPrinter(context: Context, val uiHandler: Handler, looper: Looper) {
    interface TransferFileCallback {
        fun onSending(sentSize: Int, totalSize: Int)
        fun onSuccess()
        fun onFailed(errorCode: Int)
    }

    @Volatile private var socket: Socket? = null
    val printerControl = PrinterControl()

    /** A socket is kept only while connected. */
    val isConnected: Boolean get() = socket != null

    fun connect(ip: String, port: Int, timeout: Int) {
        check(socket == null) { "busy" }
        thread {
            state(STATE_CONNECTING)
            socket = try {
                Socket().apply { connect(InetSocketAddress(ip, port), timeout) }
            } catch (e: IOException) {
                null
            }
            state(if (socket != null) STATE_CONNECTED else STATE_NONE)
        }
    }

    fun disconnect() {
        socket?.close()
        socket = null
        state(STATE_NONE)
    }

    fun setBufferMode(on: Boolean) = send("BUFFER $on")
    fun setPdfDpi(dpi: Int) = send("DPI $dpi")
    fun clearBuffer() = send("CLEAR")
    fun setAutoCutter(on: Boolean, position: Int) = send("AUTOCUT $on $position")
    fun beginTransactionPrint() = send("BEGIN")
    fun endTransactionPrint() = send("END")
    fun print(copies: Int, count: Int) = send("PRINT $copies $count")

    fun drawPDFFile(uri: Uri, x: Int, y: Int, page: Int, width: Int, brightness: Int, dithering: Boolean, compress: Boolean) =
        send("PDF ${uri.path} $page")

    /** The printer's answer to STATUS, as many bytes as it sends within a second; empty when not connected. */
    fun getStatus(check: Boolean): ByteArray {
        val socket = socket ?: return ByteArray(0)
        send("STATUS")
        socket.soTimeout = 1000
        val buffer = ByteArray(16)
        val count = try {
            socket.getInputStream().read(buffer)
        } catch (e: SocketTimeoutException) {
            0
        }
        return buffer.copyOf(count.coerceAtLeast(0))
    }

    private fun send(line: String) {
        socket?.getOutputStream()?.run {
            write("$line\n".toByteArray())
            flush()
        }
    }

    private fun state(state: Int) = uiHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, 0).sendToTarget()

    inner class PrinterControl {
        /** Sends the firmware in chunks with onSending; 0, or ERROR_NOT_CONNECTED. */
        fun wlanModuleFirmwareDownload(firmware: ByteArray, callback: TransferFileCallback): Int {
            val output = socket?.getOutputStream() ?: return ERROR_NOT_CONNECTED
            send("FIRMWARE ${firmware.size}")
            for (start in firmware.indices step CHUNK) {
                val end = minOf(start + CHUNK, firmware.size)
                output.write(firmware, start, end - start)
                callback.onSending(end, firmware.size)
            }
            output.flush()
            return 0
        }

        /** The WLAN settings of a settings file's bytes, null for none. */
        fun getWlanInfo(file: ByteArray): WlanInfo? = if (file.isEmpty()) null else WlanInfo(file)
    }

    companion object {
        const val MESSAGE_STATE_CHANGE = 105
        const val STATE_NONE = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2
        const val ERROR_NOT_CONNECTED = 1001
        private const val CHUNK = 512
    }
}
