/* Stand-in for Flutter's ActivityAware and ActivityPluginBinding. */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Only the activity here; Flutter's binding also takes result listeners.
 */
class ActivityPluginBinding(val activity: Activity)
