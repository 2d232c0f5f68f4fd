package co.elteren.flutter_twilio_plugin

import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite

/**
 * What Flutter is told of a call: the reply of getCallData and answerCall, and the data of the
 * callback events.
 */
data class CallData(
    val notificationId: Int,
    val callSid: String,
    val callToDisplay: String,
    val callPhoneNumber: String,
    val callContactId: String
) {
    fun toMap(): Map<String, String> = mapOf(
        "notificationId" to notificationId.toString(),
        "callSid" to callSid,
        "callToDisplay" to callToDisplay,
        "callPhoneNumber" to callPhoneNumber,
        "callContactId" to callContactId
    )
}

fun CallInvite.toCallData(notificationId: Int) = callData(notificationId, callSid, from, customParameters)

fun CancelledCallInvite.toCallData(notificationId: Int) = callData(notificationId, callSid, from, customParameters)

/**
 * Reads the custom parameters as the notification titles do: "name" first, then "displayNumber";
 * the caller's own address stands in for a missing number.
 */
private fun callData(notificationId: Int, callSid: String, from: String?, customParameters: Map<String, String>): CallData {
    val phoneNumber = customParameters["displayNumber"] ?: from ?: ""
    return CallData(notificationId, callSid, customParameters["name"] ?: phoneNumber, phoneNumber, customParameters["contactId"] ?: "")
}
