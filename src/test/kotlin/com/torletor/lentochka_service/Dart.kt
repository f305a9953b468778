package com.torletor.lentochka_service

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

/**
 * Plays the Dart side of the app: launches MainActivity for a device, calls the plugins' channels,
 * listens to event channels and keeps every call the plugins make to Dart.
 */
class Dart private constructor(val controller: ActivityController<MainActivity>) {
    data class Call(val channel: String, val method: String, val arguments: Any?) {
        override fun toString() = "$channel <- $method ${arguments ?: ""}".trim()
    }

    data class Reply(val value: Any? = null, val error: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "not implemented"
            error != null -> "error $error"
            else -> "$value"
        }
    }

    val activity: MainActivity get() = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor
    val received = mutableListOf<Call>()
    var onCall: (Call) -> Unit = {}

    init {
        messenger.dartHandler = { channel, method, arguments ->
            Call(channel, method, arguments).also { received.add(it); onCall(it) }
        }
    }

    /** Calls [method]; the main looper runs until the reply comes or [timeoutMs] passes (null then). */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 3000): Reply? {
        var reply: Reply? = null
        messenger.callFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = reply ?: Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = reply ?: Reply(error = "$errorCode: $errorMessage")
            }
            override fun notImplemented() { reply = reply ?: Reply(notImplemented = true) }
        })
        waitUntil(timeoutMs) { reply != null }
        return reply
    }

    /** Listens on an event channel; the events gathered so far are in the list. */
    fun listen(channel: String, onEvent: (Any?) -> Unit = {}): List<Any?> {
        val events = mutableListOf<Any?>()
        messenger.listenFromDart(channel, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event); onEvent(event) }
        })
        return events
    }

    /** Lets the main looper and time run until [done] or [ms] pass; true when [done]. */
    fun waitUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        }
    }

    fun wait(ms: Long) = waitUntil(ms) { false }

    fun calls(method: String) = received.filter { it.method == method }

    companion object {
        private const val STEP_MS = 10L

        /** Sets Build as a device would (null leaves a field as it is), then starts MainActivity. */
        fun launch(manufacturer: String? = null, model: String? = null, device: String? = null): Dart {
            manufacturer?.let { ShadowBuild.setManufacturer(it) }
            model?.let { ShadowBuild.setModel(it) }
            device?.let { ShadowBuild.setDevice(it) }
            return Dart(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
