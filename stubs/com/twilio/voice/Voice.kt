// Stand-in for the Twilio Voice SDK and its cloud: the served SDK needs Android-only native
// libraries and Twilio's servers. It reads pushes, places and answers calls and takes FCM
// registrations in this process; an empty access token is refused, as Twilio refuses it. Listeners
// hear back on the main looper, as from the SDK; what the far side hears is logged under "TwilioVoice".
package com.twilio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URLDecoder

object Voice {
    private const val TAG = "TwilioVoice"

    enum class RegistrationChannel { FCM }

    fun connect(context: Context, connectOptions: ConnectOptions, listener: Call.Listener): Call =
        Call(connectOptions.params["to"].orEmpty(), listener).start(rings = true, refused = connectOptions.accessToken.isEmpty())

    /** A call push ("twilio.voice.call") gives a CallInvite, a cancel push a CancelledCallInvite; other data is no message. */
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val callSid = data["twi_call_sid"] ?: return false
        val from = data["twi_from"]
        val to = data["twi_to"].orEmpty()
        val params = data["twi_params"].orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        when (data["twi_message_type"]) {
            "twilio.voice.call" -> listener.onCallInvite(CallInvite(callSid, from, to, params))
            "twilio.voice.cancel" -> listener.onCancelledCallInvite(CancelledCallInvite(callSid, from, to, params), null)
            else -> return false
        }
        return true
    }

    fun register(accessToken: String, channel: RegistrationChannel, fcmToken: String, listener: RegistrationListener) = post {
        if (accessToken.isEmpty()) listener.onError(invalidToken(), accessToken, fcmToken)
        else { log("registered $fcmToken"); listener.onRegistered(accessToken, fcmToken) }
    }

    fun unregister(accessToken: String, channel: RegistrationChannel, fcmToken: String, listener: UnregistrationListener) = post {
        if (accessToken.isEmpty()) listener.onError(invalidToken(), accessToken, fcmToken)
        else { log("unregistered $fcmToken"); listener.onUnregistered(accessToken, fcmToken) }
    }

    private fun invalidToken() = RegistrationException(20101, "Invalid Access Token")

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal fun log(message: String) {
        Log.i(TAG, message)
    }
}

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?)
}

interface RegistrationListener {
    fun onRegistered(accessToken: String, fcmToken: String)
    fun onError(error: RegistrationException, accessToken: String, fcmToken: String)
}

interface UnregistrationListener {
    fun onUnregistered(accessToken: String?, fcmToken: String?)
    fun onError(error: RegistrationException, accessToken: String, fcmToken: String)
}

class RegistrationException(val errorCode: Int, message: String) : Exception(message)
