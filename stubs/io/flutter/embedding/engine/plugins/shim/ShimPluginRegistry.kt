/* Stand-in for Flutter's ShimPluginRegistry: v1 Registrars over a v2 engine, for registerWith. */
package io.flutter.embedding.engine.plugins.shim

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

class ShimPluginRegistry(private val engine: FlutterEngine, private val context: Context) {
    fun registrarFor(pluginKey: String): PluginRegistry.Registrar = object : PluginRegistry.Registrar {
        override fun messenger(): BinaryMessenger = engine.dartExecutor
        override fun context(): Context = context
    }
}
