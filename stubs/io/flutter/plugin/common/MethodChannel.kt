/* Stand-in for Flutter's MethodChannel, carried by the in-process BinaryMessenger. */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    /**
     * Arguments reach the messenger unencoded, unlike Flutter, which encodes them with the
     * channel's codec.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartHandler(name, method, arguments)
    }
}
