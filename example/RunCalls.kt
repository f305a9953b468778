package example

import android.content.Intent
import com.datalogic.decode.BarcodeID
import com.honeywell.aidc.BarcodeReader
import com.example.iscandemo.iScanInterface
import com.torletor.lentochka_service.Dart
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity and plays the Dart side from the calls file named by -Dcalls (see README).
 * Build is set from -Dmanufacturer, -Dmodel and -Ddevice; the camera shows -Dcamera.image.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
    @Test
    fun run() {
        val dart = Dart.launch(System.getProperty("manufacturer"), System.getProperty("model"), System.getProperty("device"))
        dart.onCall = { println("  $it") }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> println("  = ${dart.call(words[1], words[2], words.getOrNull(3)?.let { toValue(Json.parseToJsonElement(it)) }) ?: "(no reply)"}")
                "listen" -> dart.listen(words[1]) { println("  ${words[1]} event: $it") }
                "wait" -> dart.wait(words[1].toLong())
                "broadcast" -> {
                    val intent = Intent(words[1])
                    val extras = line.substringAfter(words[1]).trim()
                    if (extras.isNotEmpty()) for ((key, value) in Json.parseToJsonElement(extras) as JsonObject) {
                        when {
                            value is JsonObject -> intent.putExtra(key, value.getValue("bytes").jsonPrimitive.content.toByteArray())
                            value.jsonPrimitive.isString -> intent.putExtra(key, value.jsonPrimitive.content)
                            else -> intent.putExtra(key, value.jsonPrimitive.content.toInt())
                        }
                    }
                    dart.activity.sendBroadcast(intent)
                    dart.wait(0)
                }
                "scan" -> {
                    val text = words[1]
                    val symbology = line.substringAfter(text).trim()
                    BarcodeReader.pressTrigger(text, symbology)
                    BarcodeID.values().find { it.name == symbology }?.let { com.datalogic.decode.BarcodeManager.read(text, it) }
                    com.m3.sdk.scannerlib.BarcodeManager.read(text, symbology)
                    symbology.toIntOrNull()?.let { iScanInterface.scan(text, it) }
                    dart.wait(0)
                }
                else -> println("  ? unknown command")
            }
        }
        dart.controller.pause().stop().destroy()
    }

    /** JSON as Flutter's codec hands it to plugins: HashMap, ArrayList, Int, Double, String, Boolean, null. */
    private fun toValue(json: JsonElement): Any? = when (json) {
        is JsonNull -> null
        is JsonObject -> HashMap(json.mapValues { toValue(it.value) })
        is JsonArray -> ArrayList(json.map { toValue(it) })
        is JsonPrimitive -> when {
            json.isString -> json.content
            else -> json.booleanOrNull ?: json.intOrNull ?: json.content.toDouble()
        }
    }
}
