// Stand-in for the Twilio Voice SDK's CallInvite and CancelledCallInvite (see Voice.kt): what a
// push tells of a call; Parcelable, as they travel in intents.
package com.twilio.voice

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

class CallInvite internal constructor(callSid: String, from: String?, to: String, customParameters: Map<String, String>) :
    Invite(callSid, from, to, customParameters) {

    fun accept(context: Context, listener: Call.Listener): Call = Call(from.orEmpty(), listener).start(rings = false, refused = false)

    /**
     * This stub only logs, whereas the Twilio SDK's reject tells Twilio to reject the invite,
     * which ends the caller's attempt.
     */
    fun reject(context: Context) {
        Voice.log("call $callSid rejected")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CallInvite> = inviteCreator(::CallInvite)
    }
}

class CancelledCallInvite internal constructor(callSid: String, from: String?, to: String, customParameters: Map<String, String>) :
    Invite(callSid, from, to, customParameters) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelledCallInvite> = inviteCreator(::CancelledCallInvite)
    }
}

abstract class Invite(val callSid: String, val from: String?, val to: String, val customParameters: Map<String, String>) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(callSid)
        dest.writeString(from)
        dest.writeString(to)
        dest.writeMap(customParameters)
    }
}

internal inline fun <reified T> inviteCreator(crossinline make: (String, String?, String, Map<String, String>) -> T) =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T {
            val callSid = source.readString()!!
            val from = source.readString()
            val to = source.readString()!!
            return make(callSid, from, to, HashMap<String, String>().also { source.readMap(it, null) })
        }

        override fun newArray(size: Int) = arrayOfNulls<T>(size)
    }
