// The host's part, and no more, for TwilioPlugin under Robolectric: the Flutter engine that attaches
// it, the Dart side that sends method calls and hears the callback events, and Android, which
// delivers the plug-in's service and activity intents, shows its notifications and offers an
// earpiece and a speaker. The example (ExampleHost) and the tests drive it.
package example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import co.elteren.flutter_twilio_plugin.IncomingCallService
import co.elteren.flutter_twilio_plugin.TwilioPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog

/** The app's activity, which the plug-in's notifications open. */
class ExampleActivity : Activity()

class Host(private val print: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    val notificationManager: NotificationManager = app.getSystemService(NotificationManager::class.java)!!
    val events = mutableListOf<Pair<String, Any?>>()
    private val messenger = BinaryMessenger { _, method, arguments ->
        events.add(method to arguments)
        print("event $method $arguments")
    }
    private val engine = FlutterPluginBinding(app, messenger)
    private val plugin = TwilioPlugin()
    private lateinit var binding: ActivityPluginBinding
    private var service: ServiceController<IncomingCallService>? = null
    /** The notifications shown, oldest first. */
    private var shown = mapOf<Int, Notification>()

    init {
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
            setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
            val activity = ComponentName(app, ExampleActivity::class.java)
            addOrUpdateActivity(ActivityInfo().apply { name = activity.className; packageName = activity.packageName })
            addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
    }

    /** As the engine: attaches the plug-in, and the activity started by [launch] unless it is null. */
    fun start(launch: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)) {
        plugin.onAttachedToEngine(engine)
        if (launch != null) {
            binding = ActivityPluginBinding(Robolectric.buildActivity(ExampleActivity::class.java, launch).setup().get())
            plugin.onAttachedToActivity(binding)
        }
        settle()
    }

    /** As the engine on a rotation: the activity is made again and reattached. */
    fun rotate() {
        plugin.onDetachedFromActivityForConfigChanges()
        binding = ActivityPluginBinding(Robolectric.buildActivity(ExampleActivity::class.java).setup().get())
        plugin.onReattachedToActivityForConfigChanges(binding)
    }

    fun stop() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
        settle()
    }

    /** As the Dart side: a method call on the plug-in's channel; its reply, or NOT_IMPLEMENTED. */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        messenger.send("co.elteren.flutter_twilio_plugin", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
                print("reply ${if (result is String) "\"$result\"" else result}")
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
                print(NOT_IMPLEMENTED)
            }
        })
        settle()
        return reply
    }

    /** As the user: taps notification [id] (the newest when null), or presses its [action]. */
    fun press(id: Int?, action: String? = null) {
        val notification = shown.entries.last { id == null || it.key == id }.value
        (if (action == null) notification.contentIntent else notification.actions.first { it.title == action }.actionIntent).send()
        settle()
    }

    /**
     * As Android: runs what waits on the main looper and delivers the started and stopped service
     * intents and the started activity intents until none is left; then shows what changed.
     */
    fun settle() {
        val application = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var moved = false
            generateSequence { application.nextStartedService }.forEach { intent ->
                moved = true
                val controller = service ?: Robolectric.buildService(IncomingCallService::class.java).create()
                service = controller.withIntent(intent).startCommand(0, 0)
                if (shadowOf(controller.get()).isStoppedBySelf) stopService()
            }
            generateSequence { application.nextStoppedService }.forEach { moved = true; stopService() }
            generateSequence { application.nextStartedActivity }.forEach { moved = true; binding.onNewIntent(it) }
        } while (moved)
        val now = notificationManager.activeNotifications.associate { it.id to it.notification }
        (shown.keys - now.keys).forEach { print("notification $it removed") }
        now.filter { shown[it.key] !== it.value }.forEach { (id, notification) ->
            val extras = notification.extras
            print("notification $id: ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                (notification.actions?.joinToString(", ", " [", "]") { it.title } ?: ""))
        }
        shown = shown.filterKeys { it in now } + now
        ShadowLog.getLogsForTag("TwilioVoice").forEach { print("twilio: ${it.msg}") }
        ShadowLog.clear()
    }

    private fun stopService() {
        service?.destroy()
        service = null
    }

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
    }
}
