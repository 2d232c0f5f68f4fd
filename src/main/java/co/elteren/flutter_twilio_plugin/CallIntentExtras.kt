/*
 * Writes the call intents' extras. An incoming call gets its notification id, the parcelled invite
 * and the caller's display strings. An active call gets only the id and the call SID.
 */
package co.elteren.flutter_twilio_plugin

import android.content.Intent
import com.twilio.voice.CallInvite

/**
 * The extras of the call intents, under the keys that TwilioPlugin.processIntent reads.
 */
object CallIntentExtras {
    /**
     * The display strings come from toCallData, so they follow its fallbacks. A missing name shows
     * the number, and a missing displayNumber falls back to the caller's from address.
     */
    fun putCallInviteExtras(intent: Intent, notificationId: Int, callInvite: CallInvite) {
        val callData = callInvite.toCallData(notificationId)
        intent.putExtra("co.elteren.INCOMING_CALL_NOTIFICATION_ID", notificationId)
        intent.putExtra("co.elteren.INCOMING_CALL_INVITE", callInvite)
        intent.putExtra("co.elteren.CALL_TO_DISPLAY", callData.callToDisplay)
        intent.putExtra("co.elteren.CALL_PHONE_NUMBER", callData.callPhoneNumber)
        intent.putExtra("co.elteren.CALL_CONTACT_ID", callData.callContactId)
    }

    /**
     * These extras carry no invite, so IncomingCallService.onStartCommand returns at once for an
     * intent built only from them.
     */
    fun putActiveCallExtras(intent: Intent, notificationId: Int, callSid: String) {
        intent.putExtra("co.elteren.INCOMING_CALL_NOTIFICATION_ID", notificationId)
        intent.putExtra("co.elteren.CALL_SID", callSid)
    }
}
