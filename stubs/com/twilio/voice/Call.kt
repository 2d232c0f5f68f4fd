// Stand-in for the Twilio Voice SDK's Call, ConnectOptions and CallException (see Voice.kt): a call
// reports ringing and connected to its listener, and disconnected once it ends.
package com.twilio.voice

class Call internal constructor(private val peer: String, private val listener: Listener) {
    var isMuted = false
        private set
    private var ended = false

    internal fun start(rings: Boolean, refused: Boolean): Call {
        if (refused) {
            ended = true
            Voice.post { listener.onConnectFailure(this, CallException(20101, "Invalid Access Token")) }
        } else {
            Voice.log("call with $peer")
            if (rings) Voice.post { listener.onRinging(this) }
            Voice.post { listener.onConnected(this) }
        }
        return this
    }

    fun mute(mute: Boolean) {
        isMuted = mute
        Voice.log("call with $peer muted: $mute")
    }

    /**
     * This stub only logs the digits, whereas the Twilio SDK's sendDigits sends them to the far
     * side as DTMF tones.
     */
    fun sendDigits(digits: String) {
        Voice.log("call with $peer digits: $digits")
    }

    fun disconnect() {
        if (ended) return
        ended = true
        Voice.log("call with $peer ended")
        Voice.post { listener.onDisconnected(this, null) }
    }

    interface Listener {
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, callException: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, callException: CallException?)
        fun onConnectFailure(call: Call, callException: CallException)
    }
}

class CallException(val errorCode: Int, message: String) : Exception(message)

class ConnectOptions private constructor(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params = mapOf<String, String>()

        fun params(params: Map<String, String>) = apply { this.params = params }

        fun build() = ConnectOptions(accessToken, params)
    }
}
