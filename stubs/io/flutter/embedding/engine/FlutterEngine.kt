/*
 * Stand-in for Flutter's FlutterEngine (the engine can't run on the JVM): its messenger, its textures
 * and the registry of its plugins.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val renderer = TextureRegistry()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, renderer)
    )
}
