// Stand-in for the Flutter embedding's PluginRegistry (no reachable registry serves Flutter).
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
