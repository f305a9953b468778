/*
 * Connects the Flutter "barcode_scanner" channel either to a device-specific hardware scanner or
 * to a camera preview drawn into a Flutter texture. Attaching to the engine sets up the channel
 * and keeps the texture registry. Attaching to the activity picks a hardware scanner by device and
 * hooks it to the activity; a null choice means every call takes the camera path through
 * ScannerView. Scan results and status changes go back to Dart on the same channel as
 * "scannedData" and "scannerStatusChanged".
 */
package com.torletor.lentochka_service.barcode_scanner

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class BarcodeScannerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private var textureRegistry: TextureRegistry? = null
  /**
   * Created by initView and released on dispose; null until a camera view has been set up.
   */
  private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
  /**
   * Chosen on activity attach and cleared on detach; when it is null, calls use the camera path.
   */
  private var hardwareScanner: HardwareScanner? = null
  private var activity: Activity? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "barcode_scanner")
    channel.setMethodCallHandler(this)
    textureRegistry = flutterPluginBinding.textureRegistry
  }


  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    textureRegistry = null
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if (call.method == "checkHardware") {
      if (hardwareScanner != null) {
        result.success(hardwareScanner!!.name)
      } else {
        result.success("camera");
      }
    } else if (call.method == "scanHardware") {
      // The arguments must be a map. When present, scanModes is a string that ScanType decodes
      // into a list, and toSet drops repeats; without the key the set is empty.
      val arguments = call.arguments as Map<*, *>
      val scanModes = if (arguments.contains("scanModes")) {
        ScanType.decodeListFromString(arguments["scanModes"] as String).toSet()
      } else {
        setOf()
      }
      // With no hardware scanner the ?. call does nothing, yet the running status and success are
      // still sent. Scan results are posted to the main executor because Flutter channels must be
      // called on the platform thread.
      hardwareScanner?.startScan(activity!!, scanModes) {
        ContextCompat.getMainExecutor(activity!!).execute() {
          Log.i("SCANNED", it.toString())
          this.channel.invokeMethod("scannedData", Json.encodeToString(it))
        }
      }
      channel.invokeMethod("scannerStatusChanged", "running")
      result.success(null)
    } else if (call.method == "initView") {
      // initView sends its own reply, the texture id or null, before this status event goes out.
      initView(result, call)
      channel.invokeMethod("scannerStatusChanged", "running")
    } else if (call.method == "updateConfig") {
      updateConfig(result, call)
    } else if (call.method == "dispose") {
      // Stops whichever path is active: the hardware scan, or the camera view together with its
      // texture.
      if (hardwareScanner != null) {
        hardwareScanner?.cancelScan(activity!!)
      } else {
        textureEntry?.release()
        ScannerView.dispose(activity!!)
      }
      channel.invokeMethod("scannerStatusChanged", "stopped")
      result.success(null)
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Manufacturer, model and device joined with spaces, the form that the full-name matches below
    // compare against.
    val deviceName = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE

    Log.i("SCANNED", deviceName)
    // Pick the hardware scanner implementation for the current device, if any
    hardwareScanner = when {
      // Branches are checked in order and the first match wins; any device that matches none gets
      // null.
      Build.MODEL == "EDA51" || deviceName == "Honeywell CT40 CT40-L0-C" -> Eda51HardwareScanner()
      Build.MODEL == "Moby_One" || deviceName == "alps PDA S50" -> MobyOneHardwareScanner()
      deviceName == "M3Mobile M3SL20 M3SL20" -> M3Sl20HardwareScanner()
      Build.MODEL == "Joya Touch A6" -> DataLogicScanner()
      Build.MODEL == "iData 50" -> IDataScanner()
      Build.MODEL == "Moby_Touch_Pro" -> MobyTouchScanner()
      Build.MODEL == "NLS-MT67" -> NewLandNLSMT67HardwareScanner()
      else -> null
    }
    Log.d("SCANNED", "Scanner " + hardwareScanner?.name)

    // A failing attach hook is only logged, so the activity attach still completes and the scanner
    // stays selected.
    try {
      hardwareScanner?.onActivityAttach(activity!!)
    } catch (e: Throwable) {
      Log.e("SCANNED", deviceName, e)
    }
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivity() {
    if (hardwareScanner != null) {
      // The detach hook needs the activity, so it runs before the fields are cleared. As at attach,
      // its errors are only logged, so a scanner whose attach failed does not break the detach.
      try {
        hardwareScanner?.onActivityDetach(activity!!)
      } catch (e: Throwable) {
        Log.e("SCANNED", "detach", e)
      }
    }
    hardwareScanner = null
    activity = null
  }

  /**
   * Replies with the new texture id before starting the camera, so Dart can show the texture while
   * ScannerView binds to it. Without a texture registry, as after an engine detach, it replies
   * null and starts nothing. streamScanActive is cast directly, so it must be a Boolean.
   */
  private fun initView(result: Result, call: MethodCall) {
    if (textureRegistry != null) {
      textureEntry = textureRegistry!!.createSurfaceTexture()
      result.success(textureEntry!!.id())
      val arguments = call.arguments as Map<*, *>
      val scanModes = if (arguments.contains("scanModes")) {
        ScanType.decodeListFromString(arguments["scanModes"] as String).toSet()
      } else {
        setOf()
      }
      val streamScanActive = arguments["streamScanActive"] as Boolean
      ScannerView.init(
        activity!!,
        scanModes,
        textureEntry!!.surfaceTexture(),
        channel,
        streamScanActive,
      )
    } else {
      result.success(null)
    }
  }

  private fun updateConfig(result: Result, call: MethodCall) {
    // The local copy lets the null check below smart-cast a mutable field.
    val hardwareScanner = hardwareScanner
    val arguments = call.arguments as Map<*, *>
    val scanModes = if (arguments.contains("scanModes")) {
      ScanType.decodeListFromString(arguments["scanModes"] as String).toSet()
    } else {
      setOf()
    }
    val streamScanActive = arguments["streamScanActive"] as Boolean
    // Hardware scanners take only the new modes, and streamScanActive affects only the camera
    // path. The camera path re-runs ScannerView on the existing texture, so initView must have run
    // first.
    if (hardwareScanner != null) {
      hardwareScanner.updateConfig(scanModes)
    } else {
      ScannerView.init(
        activity!!,
        scanModes,
        textureEntry!!.surfaceTexture(),
        channel,
        streamScanActive,
      )
    }

    result.success(null)
  }


}
