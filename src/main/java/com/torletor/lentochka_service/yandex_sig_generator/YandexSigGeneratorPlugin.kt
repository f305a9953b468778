package com.torletor.lentochka_service.yandex_sig_generator

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class YandexSigGeneratorPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will handle the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yandex_sig_generator")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getSignature") {
      // Arguments arrive as a list: client id as Int, PEM key, flat coordinate list. Any other
      // shape throws ClassCastException.
      val clientId = (call.arguments as List<*>).first() as Int
      val key = (call.arguments as List<*>)[1] as String
      val coords = (call.arguments as List<*>)[2] as List<Double>
      result.success(YaSignatureGenerator().getSignature(clientId.toString(), key, coords))
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops handling calls once the engine is detached.
    channel.setMethodCallHandler(null)
  }
}
