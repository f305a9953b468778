/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine can't run on the JVM). Channel messages
 * pass in-process as the Kotlin values Flutter's standard codec hands to plugins (HashMap, ArrayList,
 * Int, Double, String, Boolean, null); the Dart side is played by callFromDart, listenFromDart and
 * dartHandler.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Receives every call the platform side makes to Dart: channel, method, arguments. */
    var dartHandler: (String, String, Any?) -> Unit = { _, _, _ -> }

    /**
     * Dart calls [method] on [channel]; as in Flutter, a handler's RuntimeException is answered as an
     * error, and any other exception is logged and answered as not implemented (an empty reply).
     */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        } catch (e: Exception) {
            android.util.Log.e("BinaryMessenger", "Uncaught exception in binary message listener", e)
            result.notImplemented()
        }
    }

    /** Dart listens on the event [channel]; [sink] gets its events. */
    fun listenFromDart(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }
}
