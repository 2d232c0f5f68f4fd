// Stand-in for the Flutter embedding's ActivityPluginBinding (no reachable registry serves
// Flutter): the activity and its new-intent listeners, which the host calls with each new intent.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners.add(listener)
    }

    /** Host side: hands a new intent of the activity to the listeners, as the engine does. */
    fun onNewIntent(intent: Intent): Boolean = newIntentListeners.fold(false) { handled, listener -> listener.onNewIntent(intent) || handled }
}
