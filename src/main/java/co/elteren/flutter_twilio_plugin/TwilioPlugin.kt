/*
 * Bridges a Flutter app to the Twilio Voice SDK on Android by answering calls on one method
 * channel and pushing call events back on a second channel. Dart calls reach onMethodCall, which
 * hands each one to a handler that reads the arguments, starts Voice work and always replies
 * through the Result. Inbound calls enter as push data through consumeTwilioPush, go to
 * IncomingCallService as an intent, and come back through processIntent when a notification opens
 * the activity. activeCall, pendingCallInvite and activeCallData hold the one current call and are
 * cleared together by cleanupTwilioResources.
 */
package co.elteren.flutter_twilio_plugin

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale

/**
 * Serves a single call at a time: every handler and listener reads and writes the same three call
 * fields, and a new invite or connect overwrites them rather than queueing.
 */
class TwilioPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Null from a config-change detach until reattach; handlers that need it reply with a failure
     * or do nothing in that window.
     */
    private var activity: Activity? = null
    /**
     * Application context from the engine binding, so it stays set after the activity detaches and
     * is used for notification channels and push handling.
     */
    private var context: Context? = null
    private var audioSwitch: AudioSwitch? = null

    private lateinit var channel : MethodChannel
    private lateinit var callbackChannel : MethodChannel

    /**
     * Set only by callListener on ringing, connect or reconnect, and cleared by
     * cleanupTwilioResources; handlers treat null as no call.
     */
    private var activeCall: Call? = null
    /**
     * Filled from an accept or notification intent in processIntent and kept until cleanup, so
     * hasPendingCall stays true after answerCall until the call ends.
     */
    private var pendingCallInvite: CallInvite? = null
    /**
     * Display data for the current call, sent with accept and disconnect events and returned by
     * answerCall and getCallData.
     */
    private var activeCallData: CallData? = null

    private val TAG = "FlutterTwilioPlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine")
        // Dart commands arrive on this channel; events to Dart go out on callbackChannel below.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "co.elteren.flutter_twilio_plugin")
        channel.setMethodCallHandler(this)

        context = flutterPluginBinding.applicationContext

        callbackChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "co.elteren.twilio.callbacks")

        // Created and started once per engine attach; the per-call activate and deactivate in
        // callListener and cleanup assume start has run.
        audioSwitch = AudioSwitch(flutterPluginBinding.applicationContext)
        // Audio device changes are not handled
        audioSwitch?.start { audioDevices, audioDevice -> }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine")
        // Cleanup runs straight after disconnect, so the fields are cleared without relying on a
        // later onDisconnected callback.
        activeCall?.disconnect()
        cleanupTwilioResources()
        // Stopped after cleanup, because cleanup still calls deactivate on it.
        audioSwitch?.stop()

        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Handles the intent that launched the activity, so opening the app from a call
        // notification is caught even when no new intent follows.
        binding.activity.intent?.let {
            Log.d(TAG, "On-ActivityLaunched")
            processIntent(it, binding.activity)
        }

        binding.addOnNewIntentListener { intent ->
            Log.d(TAG, "On-NewIntent Fired")
            processIntent(intent, binding.activity)
            // Returning true marks the intent as consumed by this plugin.
            return@addOnNewIntentListener true
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity")
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The new activity's binding needs its own listener, or notification intents are missed.
        binding.addOnNewIntentListener { intent -> processIntent(intent, binding.activity); true }
    }

    /**
     * Unknown method names get notImplemented; every listed handler replies exactly once, directly
     * or from a Voice listener.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> handleInit(call, result)
            "makeTwilioCall" -> handleMakeTwilioCall(call, result)
            "muteActiveCall" -> handleMuteActiveCall(call, result)
            "answerCall" -> handleAnswerCall(call, result)
            "registerFcmToken" -> handleRegisterFcmToken(call, result)
            "unregisterFcmToken" -> handleUnregisterFcmToken(call, result)
            "hangupActiveCall" -> handleHangupActiveCall(call, result)
            "sendDigitToCall" -> handleSendDigit(call, result)
            "useSpeakerPhone" -> handleUseSpeakerPhone(call, result)
            "disableSpeakerPhone" -> handleDisableSpeakerPhone(call, result)
            "getCallData" -> handleGetCallData(call, result)
            "hasPendingCall" -> handleHasPendingCall(call, result)
            "isTwilioPush" -> handleIsTwilioPush(call, result)
            "consumeTwilioPush" -> handleConsumeTwilioPush(call, result)
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun handleInit(call: MethodCall, result: Result) {
        Log.d(TAG, "handleInitMethodCall()")
        // Replies false only when no context is attached; below Android 8.0 it replies true early
        // without touching channels.
        val success = if (this.context != null) {
            // Notification Channel is only available for Android 8.0+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return result.success(true)
            // Both channels are deleted before being recreated, so changed channel settings take
            // effect on each init.
            CallNotificationHelper.deleteNotificationChannel(this.context!!, "co.elteren.notification-channel-low-importance")
            CallNotificationHelper.deleteNotificationChannel(this.context!!, "co.elteren.notification-channel-high-importance")
            CallNotificationHelper.createNotificationChannels(this.context!!)
            true
        } else {
            false
        }

        result.success(success)
    }

    private fun handleMakeTwilioCall(call: MethodCall, result: Result) {
        Log.d(TAG, "handleMakeTwilioCallMethodCall()")
        var success = true
        try {
            // A non-Map argument throws ClassCastException, which the catch below turns into a
            // false reply.
            val map = call.arguments as Map<String, String>
            val to = map["toPhoneNumber"]
            val from = map["fromPhoneNumber"]
            val accessToken = map["twilioToken"]

            if (to != null && from != null && accessToken != null) {
                Log.d(TAG, "Twilio Access Token received")
                // The call is placed with params "to" and "fromPhone"; Dart's toPhoneNumber and
                // fromPhoneNumber keys are renamed here.
                val connectOptions = ConnectOptions.Builder(accessToken)
                    .params(mapOf("to" to to, "fromPhone" to from))
                    .build()

                // With no activity the reply is false and the method returns before the shared
                // reply; otherwise connect only starts the call, and its outcome reaches Dart
                // later through callListener events.
                activity?.let { Voice.connect(it, connectOptions, callListener) } ?: return result.success(false)
            } else{
                success = false
                Log.e(TAG, "makeTwilioCall call arguments is missing one or more required keys (toPhoneNumber), (fromPhoneNumber) or (twilioToken)!")
            }
        }catch (e: Exception){
            Log.e(TAG, "makeTwilioCall call arguments are not a Map<String, String>! Or another exception occurred", e)
            success = false
        }
        // True means the connect request was issued, not that the call connected.
        result.success(success)
    }

    private fun handleMuteActiveCall(call: MethodCall, result: Result) {
        Log.d(TAG, "handleMuteActiveCallMethodCall")
        var success = true
        try {
            // Toggles mute: a muted call is unmuted and the reverse. With no active call the flag
            // is true but nothing is muted and the reply is still true.
            val muteFlag: Boolean = activeCall?.let { !it.isMuted } ?: true
            activeCall?.mute(muteFlag)
            Log.d(TAG, "Active call is ${activeCall?.isMuted}")
        }catch (e: Exception){
            Log.e(TAG, "An exception occurred while trying to mute the call.", e)
            success = false
        }
        result.success(success)
    }

    private fun handleAnswerCall(call: MethodCall, result: Result) {
        Log.d(TAG, "handleAnswerCallMethodCall()")
        try {
            // With an activity but no pending invite nothing is accepted, yet the reply still
            // carries activeCallData or an empty map.
            activity?.let { activity ->
                pendingCallInvite?.let { callInvite ->
                    callInvite.accept(activity, callListener)

                    // Tells IncomingCallService the call is now active, passing the invite and a
                    // notification id taken from the call SID's hash code.
                    val intent = Intent(activity, IncomingCallService::class.java)
                    intent.action = "co.elteren.ACTION_ACTIVE_CALL"
                    intent.putExtra("co.elteren.INCOMING_CALL_NOTIFICATION_ID", callInvite.callSid.hashCode())
                    intent.putExtra("co.elteren.INCOMING_CALL_INVITE", callInvite)
                    activity.startService(intent)
                }
                result.success(activeCallData?.toMap() ?: mapOf<String, String>())
            } ?: run {
                // A null reply, here and in the catch, is how Dart learns the answer failed.
                Log.e(TAG, "Unable to answer call (${pendingCallInvite?.callSid}) - Activity is null")
                result.success(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "answerCallMethodCall call encountered an exception", e)
            result.success(null)
        }
    }

    private fun handleRegisterFcmToken(call: MethodCall, result: Result) {
        Log.d(TAG, "handleRegisterFcmTokenMethodCall()")
        try {
            // Like makeTwilioCall, a non-Map argument lands in the catch and the reply becomes an
            // error string.
            val map = call.arguments as Map<String, String>
            val fcmToken = map["fcmToken"]
            val twilioToken = map["twilioToken"]

            if (fcmToken != null && twilioToken != null) {
                // The reply is deferred to the listener: onRegistered replies with an empty string
                // and onError with the exception message.
                Voice.register(twilioToken, Voice.RegistrationChannel.FCM, fcmToken, object : RegistrationListener {
                    override fun onRegistered(accessToken: String, fcmToken: String) {
                        Log.d(TAG, "FCM: onRegistered")
                        result.success("")
                    }
                    override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                        Log.e(TAG, "FCM: onError", error)
                        result.success(error.message)
                    }
                })
            }else{
                "registerFcmTokenMethodCall call arguments is missing one or more required keys of (fcmToken) or (twilioToken)!".also {
                    // The same text is logged and returned to Dart, so the caller sees why
                    // registration was skipped.
                    Log.e(TAG, it)
                    result.success(it)
                }
            }
        }catch (e: Exception){
            "registerFcmTokenMethodCall call arguments are not a Map<String, String>! Or another exception occurred".also {
                Log.e(TAG, it, e)
                result.success(it)
            }
        }
    }

    private fun handleUnregisterFcmToken(call: MethodCall, result: Result) {
        Log.d(TAG, "handleUnRegisterFcmTokenMethodCall()")
        try {
            val map = call.arguments as Map<String, String>
            val fcmToken = map["fcmToken"]
            val twilioToken = map["twilioToken"]

            if (fcmToken != null && twilioToken != null) {
                // Mirrors registration: the reply comes from the listener, an empty string on
                // success and the error message on failure.
                Voice.unregister(twilioToken, Voice.RegistrationChannel.FCM, fcmToken, object : UnregistrationListener {
                    override fun onUnregistered(accessToken: String?, fcmToken: String?) {
                        Log.d(TAG, "FCM: onUnregistered")
                        result.success("")
                    }
                    override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                        Log.e(TAG, "FCM: onError", error)
                        result.success(error.message)
                    }
                })
            }else{
                Log.e(TAG, "unregisterFcmTokenMethodCall call arguments is missing one or more required keys of (fcmToken) or (twilioToken)!")
                // The returned text drops the trailing exclamation mark that the log line has.
                result.success("unregisterFcmTokenMethodCall call arguments is missing one or more required keys of (fcmToken) or (twilioToken)")
            }
        }catch (e: Exception){
            "unregisterFcmTokenMethodCall call arguments are not a Map<String, String>! Or another exception occurred".also {
                Log.e(TAG, it, e)
                result.success(it)
            }
        }
    }

    private fun handleHangupActiveCall(call: MethodCall, result: Result) {
        Log.d(TAG, "handleHangUpActiveCallMethodCall")
        try {
            // With no call, cleanup runs here so a pending invite or stale data is still cleared;
            // with a call, disconnect leads to onDisconnected, which does the cleanup.
            if (activeCall == null) {
                cleanupTwilioResources()
            } else {
                activeCall?.disconnect()
            }
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "An exception occurred while trying to hangup.", e)
            result.success(false)
        }
    }

    private fun handleSendDigit(call: MethodCall, result: Result) {
        Log.d(TAG, "handleSendDigitMethodCall()")
        try {
            val map = call.arguments as Map<String, String>
            val digit = map["digit"]

            if (digit != null) {
                // With no active call the digits go nowhere, yet the reply is still true.
                activeCall?.sendDigits(digit)
                result.success(true)
            }else{
                Log.e(TAG, "sendDigitToActiveCall call arguments is missing the required key (digit)!")
                result.success(false)
            }
        }catch (e: Exception){
            Log.e(TAG, "sendDigitToActiveCall call arguments are not a Map<String, String>! Or another exception occurred", e)
            result.success(false)
        }
    }

    private fun handleUseSpeakerPhone(call: MethodCall, result: Result) {
        Log.d(TAG, "handleUseSpeakerPhoneMethodCall")
        var didUseSpeakerPhone = false
        // Picks the first Speakerphone that AudioSwitch lists; if none is listed the reply is
        // false.
        audioSwitch?.availableAudioDevices
            ?.firstOrNull { audioDevice -> audioDevice is AudioDevice.Speakerphone }
            ?.let { audioDevice ->
                selectAudioDevice(audioDevice)
                didUseSpeakerPhone = true
            }

        // True means selection was queued on a worker thread, not that routing has already
        // changed.
        result.success(didUseSpeakerPhone)
    }

    private fun handleDisableSpeakerPhone(call: MethodCall, result: Result) {
        Log.d(TAG, "handleDisableSpeakerPhoneMethodCall")
        var didDisableSpeakerPhone = false
        // Same as useSpeakerPhone but looks for the Earpiece device.
        audioSwitch?.availableAudioDevices
            ?.firstOrNull { audioDevice -> audioDevice is AudioDevice.Earpiece }
            ?.let { audioDevice ->
                selectAudioDevice(audioDevice)
                didDisableSpeakerPhone = true
            }
        result.success(didDisableSpeakerPhone)
    }

    private fun handleGetCallData(call: MethodCall, result: Result) {
        Log.d(TAG, "handleGetCallDataMethodCall()")
        // Replies with an empty map rather than null when no call data is held.
        result.success(activeCallData?.toMap() ?: mapOf<String, String>())
    }

    private fun handleHasPendingCall(call: MethodCall, result: Result) {
        Log.d(TAG, "handleIsCallWaitingMethodCall()")
        // True from the moment an invite is loaded from an intent until cleanup, including after
        // the invite has been answered.
        val hasCall = pendingCallInvite != null
        Log.d(TAG, "handleIsCallWaitingMethodCall with value $hasCall")
        result.success(hasCall)
    }

    private fun handleIsTwilioPush(call: MethodCall, result: Result) {
        Log.d(TAG, "handleIsTwilioPushMethodCall()")
        try {
            val data = call.arguments as Map<String, String>
            // Only key presence is tested, so a map carrying all seven keys with any values counts
            // as a Twilio push.
            val isTwilioPush = isTwilioPushMessage(data)
            result.success(isTwilioPush)
        }catch (e: Exception){
            Log.e(TAG, "isTwilioPushMethodCall call arguments are not a Map<String, String>! Or another exception occurred", e)
            result.success(false)
        }
    }

    private fun handleConsumeTwilioPush(call: MethodCall, result: Result) {
        Log.d(TAG, "handleConsumeTwilioPushMethodCall()")
        try {
            val data = call.arguments as Map<String, String>
            // The millisecond clock is truncated to an Int, keeping its low 32 bits, so the id can
            // be negative; it labels every notification from this push.
            val notificationId = System.currentTimeMillis().toInt()
            // With no context handled stays null, and the == true check turns that into a false
            // reply.
            val handled = context?.let { context ->
                Voice.handleMessage(context, data, PushMessageListener(context, this, notificationId))
            }
            result.success(handled == true)
        } catch (e: Exception) {
            Log.e(TAG, "consumeTwilioPushMethodCall call arguments are not a Map<String, String>! Or another exception occurred", e)
            result.success(false)
        }
    }

    /**
     * Get the native states of the plugin.
     *
     * We do this by getting the active call, and set it to the variable for future use.
     */
    private fun processIntent(intent: Intent, activity: Activity) {
        // Now check if the intent come with any of our data
        // and set to the state variable.
        Log.d(TAG, "Intent Action: ${intent.action}")

        Log.d(TAG, "Intent Extras:")
        // Prints every extra, which includes the parcelled call invite and contact data.
        intent.extras?.let {
            // Just log the key and values for debugging purposes
            it.keySet().forEach { key ->
                Log.d(TAG,"Key ($key) - Value: ${intent.extras?.get(key)}")
            }
        }

        // Only the accept and notification actions are handled; any other intent is logged and
        // ignored.
        when(intent.action) {
            "co.elteren.ACTION_ACCEPT",
            "co.elteren.ACTION_INCOMING_CALL_NOTIFICATION" -> {
                // Load the data from our own custom intent
                val callInvite = intent.getParcelableExtra<CallInvite>("co.elteren.INCOMING_CALL_INVITE")
                // A missing id falls back to 0, so cancel below targets notification 0.
                val notificationId = intent.getIntExtra("co.elteren.INCOMING_CALL_NOTIFICATION_ID", 0)
                val callToDisplay = intent.getStringExtra("co.elteren.CALL_TO_DISPLAY") ?: ""
                val callPhoneNumber = intent.getStringExtra("co.elteren.CALL_PHONE_NUMBER") ?: ""
                val callContactId = intent.getStringExtra("co.elteren.CALL_CONTACT_ID") ?: ""

                (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)

                // Call state and the accept event are set only when the intent carries an invite;
                // otherwise only the notification is cancelled.
                callInvite?.let {
                    pendingCallInvite = it
                    activeCallData = CallData(notificationId, it.callSid, callToDisplay, callPhoneNumber, callContactId)
                    sendCallbackEvent("co.elteren.ACTION_ACCEPT", activeCallData?.toMap())
                }

                // Opening from the notification, rather than the accept action, also tells
                // IncomingCallService to stop.
                if (intent.action == "co.elteren.ACTION_INCOMING_CALL_NOTIFICATION") {
                    sendCancelNotifyIntent(activity)
                }
            }
        }
    }

    /**
     * Shared by outgoing connects and accepted invites, so both kinds of call feed the same fields
     * and events.
     */
    private val callListener = object : Call.Listener {
        override fun onRinging(call: Call) {
            Log.d(TAG, "onRinging")
            activeCall = call
        }

        override fun onConnected(call: Call) {
            Log.d(TAG, "onConnected")
            activeCall = call
            // Audio routing is activated only once the call is connected, not while ringing.
            audioSwitch?.activate()
        }

        // activeCall is kept during reconnection, so mute, digits and hangup still act on it.
        override fun onReconnecting(call: Call, callException: CallException) {
            Log.d(TAG, "onReconnecting")
        }

        override fun onReconnected(call: Call) {
            Log.d(TAG, "onReconnected")
            activeCall = call
        }

        override fun onDisconnected(call: Call, callException: CallException?) {
            Log.d(TAG, "onDisconnected")
            // Cancels every notification of this app, not just the call's; with no activity
            // nothing is cancelled.
            val manager = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.cancelAll()

            // Sent before cleanup because cleanup nulls activeCallData, which would leave the
            // event with an empty map.
            sendCallbackEvent("co.elteren.ACTION_DISCONNECTED", activeCallData?.toMap())
            cleanupTwilioResources()
        }

        override fun onConnectFailure(call: Call, callException: CallException) {
            Log.e(TAG, "onConnectFailure: ${callException.message}", callException.cause)
            // No call data is sent, so Dart receives an empty map with this event.
            sendCallbackEvent("co.elteren.ACTION_CONNECT_FAILURE", null)
            cleanupTwilioResources()
        }
    }

    /**
     * Created per consumed push with that push's notification id, and holds the plugin to reach
     * its tag and callback channel.
     */
    private class PushMessageListener(private val context: Context, private val plugin: TwilioPlugin, private val notificationId: Int) : MessageListener {

        /**
         * Starts IncomingCallService with the invite so it can show the incoming call, then tells
         * Dart with the invite's call data.
         */
        override fun onCallInvite(callInvite: CallInvite) {
            Log.d(plugin.TAG, "onCallInvite")
            val intent = Intent(context, IncomingCallService::class.java)
            intent.action = "co.elteren.ACTION_INCOMING_CALL"
            intent.putExtra("co.elteren.INCOMING_CALL_NOTIFICATION_ID", notificationId)
            intent.putExtra("co.elteren.INCOMING_CALL_INVITE", callInvite)
            context.startService(intent)
            plugin.sendCallbackEvent("co.elteren.ACTION_INCOMING_CALL", callInvite.toCallData(notificationId).toMap())
        }

        /**
         * From Android 8.0 on, Dart is told of the cancel and the service is stopped; below it
         * only the cancel intent is sent and no Dart event fires.
         */
        override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?) {
            Log.d(plugin.TAG, "onCancelledCallInvite")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                val intent = Intent(context, IncomingCallService::class.java)
                intent.action = "co.elteren.ACTION_INCOMING_CALL"
                intent.putExtra("co.elteren.CANCELLED_CALL_INVITE", cancelledCallInvite)
                // Uses -1 as the notification id, since a cancelled invite is not tied to the
                // push's id here.
                plugin.sendCallbackEvent("co.elteren.ACTION_CANCEL_CALL", cancelledCallInvite.toCallData(-1).toMap())
                // stopService stops IncomingCallService; the action and extras on the intent do
                // not reach it.
                context.stopService(intent)
            } else { // Below Android 8.0, send the cancel notify intent instead
                plugin.sendCancelNotifyIntent(context)
            }
        }
    }

    /**
     * Called from listeners and intent processing as well as handlers, always through
     * callbackChannel.
     */
    private fun sendCallbackEvent(eventName: String?, data: Map<String, String>?) {
        // Event names are lowercased with the default locale, so co.elteren.ACTION_DISCONNECTED
        // arrives as co.elteren.action_disconnected. A null name throws here, and null data is
        // sent as an empty map.
        callbackChannel.invokeMethod(eventName!!.lowercase(Locale.getDefault()), data ?: mapOf<String, String>())
    }

    /**
     * # isTwilioPushMessage
     * Helper to check if a push notification is a Twilio push notification.
     *
     * Only true if
     *   - twi_account_sid is present
     *   - twi_to is present
     *   - twi_bridge_token is present
     *   - twi_message_type is present
     *   - twi_call_sid is present
     *   - twi_message_id is present
     *   - twi_from is present
     */
    private fun isTwilioPushMessage(data: Map<String, String>): Boolean {
        // Short-circuits at the first missing key, so an empty map returns false after one lookup.
        return data.containsKey("twi_account_sid")
            && data.containsKey("twi_to")
            && data.containsKey("twi_bridge_token")
            && data.containsKey("twi_message_type")
            && data.containsKey("twi_call_sid")
            && data.containsKey("twi_message_id")
            && data.containsKey("twi_from")
    }

    /**
     * Shared end-of-call path for disconnect, connect failure, hangup without a call and engine
     * detach.
     */
    private fun cleanupTwilioResources() {
        Log.d(TAG, "Cleaning up Twilio Resources")
        audioSwitch?.deactivate()
        // The service is stopped only while an activity is attached; with none, it keeps running
        // while the fields below are still cleared.
        activity?.let {
            Log.d(TAG, "Stopping Active Call")
            it.stopService(Intent(it, IncomingCallService::class.java))
        }
        // All three fields are cleared together, so hasPendingCall, getCallData and mute see no
        // call afterwards.
        activeCall = null
        pendingCallInvite = null
        activeCallData = null
    }

    private fun sendCancelNotifyIntent(context: Context) {
        val clearCallNotificationIntent = Intent(context, IncomingCallService::class.java)
        clearCallNotificationIntent.action = "co.elteren.ACTION_CANCEL_NOTIFY"
        context.stopService(clearCallNotificationIntent)
    }

    private fun selectAudioDevice(audioDevice: AudioDevice) {
        // Each speaker switch starts a fresh thread, which the task quits when done, so selection
        // never blocks the platform thread.
        val thread = HandlerThread("TwilioFlutterSwitchAudio")
        thread.start()

        Handler(thread.looper).post(DeviceSelectionTask(thread, this, audioDevice))
    }

    private class DeviceSelectionTask(private val thread: HandlerThread, private val plugin: TwilioPlugin, private val audioDevice: AudioDevice): Runnable {

        /**
         * deactivate then activate re-runs activation with the device just chosen; this runs
         * whether or not a call is in progress.
         */
        override fun run() {
            plugin.audioSwitch?.selectDevice(audioDevice)
            plugin.audioSwitch?.deactivate()
            plugin.audioSwitch?.activate()
            // Quitting the looper ends the thread made for this one selection.
            thread.quit()
        }
    }
}
