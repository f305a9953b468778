/* Stand-in for Flutter's v1 PluginRegistry: the Registrar that a v1 plugin's registerWith is given. */
package io.flutter.plugin.common

import android.content.Context

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun context(): Context
    }
}
