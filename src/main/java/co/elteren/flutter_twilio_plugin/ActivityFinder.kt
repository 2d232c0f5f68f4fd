package co.elteren.flutter_twilio_plugin

import android.content.Context

object ActivityFinder {
    /**
     * The class name of the app's launcher activity, which the call notifications open; null when
     * the app has none.
     */
    fun findFirstActivityName(context: Context): String? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className
}
