/*
 * Drives TwilioPlugin end to end through Host. Each test starts with an attached plug-in and a
 * successful init, then sends method calls and notification presses. It checks the replies, the
 * emitted events, the active notifications' texts and the "twilio:" lines that the Voice stub
 * logs. Tests that need another engine setup put a fresh Host in host before starting it, and the
 * one from attach stays attached.
 */
package co.elteren.flutter_twilio_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TwilioPluginTest {
    /**
     * Everything Host prints: events, replies, notification changes and the "twilio:" log lines.
     */
    private val out = mutableListOf<String>()
    private lateinit var host: Host

    /**
     * Arguments of a valid makeTwilioCall; the tests drop or blank twilioToken to reach its
     * checks.
     */
    private val call = mapOf("toPhoneNumber" to "+15550001", "fromPhoneNumber" to "+15550002", "twilioToken" to "tok")

    /**
     * Push data as the stub's handleMessage reads it. twi_params is URL-encoded, so %2B decodes to
     * "+" and displayNumber becomes +15550003.
     */
    private fun push(type: String = "twilio.voice.call", params: String = "name=Alice&displayNumber=%2B15550003&contactId=7") = mapOf(
        "twi_account_sid" to "AC1", "twi_to" to "client:bob", "twi_bridge_token" to "bt", "twi_message_type" to type,
        "twi_call_sid" to "CA1", "twi_message_id" to "M1", "twi_from" to "+15550003", "twi_params" to params)

    /**
     * The expected CallData map. notificationId is blanked here, and withoutId blanks it in the
     * actual map, so everything but the id is compared.
     */
    private val callData = mapOf("notificationId" to "", "callSid" to "CA1", "callToDisplay" to "Alice", "callPhoneNumber" to "+15550003", "callContactId" to "7")

    private fun withoutId(data: Any?) = (data as Map<*, *>) + ("notificationId" to "")

    /**
     * Reads each active notification's text, not its title, such as "Alice is calling".
     */
    private fun titles() = host.notificationManager.activeNotifications.map { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Before
    fun attach() {
        host = Host(out::add)
        // Without an argument, start launches the intent that Host registers for ExampleActivity,
        // so an activity is attached too.
        host.start()
        assertEquals(true, host.call("init"))
    }

    private fun ring(params: String = "name=Alice&displayNumber=%2B15550003&contactId=7") {
        assertEquals(true, host.call("consumeTwilioPush", push(params = params)))
    }

    @Test
    fun initReplacesTheOldChannelsWithTheCallChannels() {
        // A channel under an old id is made first. After init only the two call channels remain,
        // in this order.
        host.notificationManager.createNotificationChannel(NotificationChannel("co.elteren.notification-channel-high-importance", "old", NotificationManager.IMPORTANCE_HIGH))
        assertEquals(true, host.call("init"))
        val channels = host.notificationManager.notificationChannels.map { it.id }
        assertEquals(listOf("co.elteren.notify-incoming-call-channel", "co.elteren.notify-active-call-channel"), channels)
        val sdk = Build.VERSION.SDK_INT
        // Pretends to run below Android O, which has no notification channels, to show init still
        // replies true. The finally block restores SDK_INT even when the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            assertEquals(true, host.call("init"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun makeTwilioCallPlacesACallAndChecksItsArguments() {
        assertEquals(true, host.call("makeTwilioCall", call))
        assertTrue("twilio: call with +15550001" in out)
        // A missing token or non-map arguments give false.
        assertEquals(false, host.call("makeTwilioCall", call - "twilioToken"))
        assertEquals(false, host.call("makeTwilioCall", "+15550001"))
    }

    @Test
    fun connectFailureIsReportedWithoutData() {
        // An empty token makes the stub call fail to connect. The only event is the failure, with
        // an empty map.
        host.call("makeTwilioCall", call + ("twilioToken" to ""))
        assertEquals(listOf("co.elteren.action_connect_failure" to mapOf<String, String>()), host.events)
    }

    @Test
    fun muteFlipsAndDigitsReachTheActiveCall() {
        host.call("makeTwilioCall", call)
        // Mute toggles: this call unmutes, so the log shows "muted: true" then "muted: false".
        host.call("muteActiveCall")
        host.call("muteActiveCall")
        assertEquals(true, host.call("sendDigitToCall", mapOf("digit" to "12#")))
        assertEquals(listOf("muted: true", "muted: false", "digits: 12#"), out.filter { it.startsWith("twilio: call with +15550001 ") }.map { it.substringAfter("+15550001 ") })
        // The key must be "digit"; "digits" or a non-map argument gives false.
        assertEquals(false, host.call("sendDigitToCall", mapOf("digits" to "1")))
        assertEquals(false, host.call("sendDigitToCall", 1))
    }

    @Test
    fun hangupEndsTheCallAndTheEventFollowsWithItsData() {
        ring()
        // Answer goes through the service and the activity; answerCall then accepts the pending
        // invite.
        host.press(null, "Answer")
        host.call("answerCall")
        // Earlier events are cleared so single() sees only the disconnect.
        host.events.clear()
        assertEquals(true, host.call("hangupActiveCall"))
        assertEquals("co.elteren.action_disconnected", host.events.single().first)
        assertEquals(callData, withoutId(host.events.single().second))
        assertEquals(emptyList<String>(), titles())
        assertEquals(false, host.call("hasPendingCall"))
    }

    @Test
    fun hangupWithoutACallClearsThePendingInvite() {
        ring()
        // A plain tap, without the Answer action, also leaves the invite pending.
        host.press(null)
        assertEquals(true, host.call("hasPendingCall"))
        assertEquals(true, host.call("hangupActiveCall"))
        assertEquals(false, host.call("hasPendingCall"))
        // With no pending invite, getCallData replies an empty map.
        assertEquals(mapOf<String, String>(), host.call("getCallData"))
    }

    @Test
    fun pushedInviteRingsAndAnswerAcceptsIt() {
        ring()
        assertEquals("co.elteren.action_incoming_call", host.events.single().first)
        assertEquals(callData, withoutId(host.events.single().second))
        val ringing = host.notificationManager.activeNotifications.single().notification
        assertEquals(listOf("Decline", "Answer"), ringing.actions.map { it.title })
        assertEquals(listOf("Alice is calling"), titles())
        // Ringing alone leaves nothing pending, so answerCall has nothing to accept and replies an
        // empty map.
        assertEquals(false, host.call("hasPendingCall"))
        assertEquals(mapOf<String, String>(), host.call("answerCall"))

        // Pressing Answer emits action_accept, and from then on the invite is pending.
        host.press(null, "Answer")
        assertEquals("co.elteren.action_accept", host.events.last().first)
        assertEquals(true, host.call("hasPendingCall"))
        assertEquals(callData, withoutId(host.call("getCallData")))
        assertEquals(callData, withoutId(host.call("answerCall")))
        // Answering replaces the ringing notification with the active-call one under the caller's
        // name.
        assertEquals(listOf("On a call with Alice"), titles())
        assertTrue("twilio: call with +15550003" in out)
    }

    @Test
    fun answeringTheOlderOfTwoRingingCallsAcceptsThatOne() {
        ring()
        // A second invite, from Bob with SID CA2, rings beside the first.
        assertEquals(true, host.call("consumeTwilioPush", push(params = "name=Bob") + ("twi_call_sid" to "CA2")))
        // The notification extras carry the call SID, which picks CA1's notification out of the
        // two. Its Answer must report Alice, not Bob.
        host.press(host.notificationManager.activeNotifications.single { it.notification.extras.getString("co.elteren.CALL_SID") == "CA1" }.id, "Answer")
        assertEquals(callData, withoutId(host.events.last().second))
    }

    @Test
    fun tappingTheNotificationAfterARotationOrColdStartingFromItAcceptsTheInvite() {
        ring()
        // The content intent is kept to be replayed later as a cold-start launch intent.
        val tap = host.notificationManager.activeNotifications.single().notification.contentIntent
        // After the rotation the plug-in is attached to a new activity, and the tap must reach
        // that one.
        host.rotate()
        host.press(null)
        assertEquals("co.elteren.action_accept", host.events.last().first)
        assertEquals(callData, withoutId(host.events.last().second))
        assertEquals(emptyList<String>(), titles())

        // A new Host stands for a process started from the notification. savedIntent is the
        // activity intent inside the pending intent, used here as the launch intent, so the accept
        // event arrives during start.
        host = Host()
        host.start(shadowOf(tap).savedIntent)
        assertEquals("co.elteren.action_accept", host.events.single().first)
        assertEquals(true, host.call("hasPendingCall"))
    }

    @Test
    fun anIntentWithoutAnInviteOnlyCancelsItsNotification() {
        host = Host()
        // An accept intent with no invite extras gives no event and leaves nothing pending.
        host.start(Intent("co.elteren.ACTION_ACCEPT"))
        assertEquals(emptyList<Any>(), host.events)
        assertEquals(false, host.call("hasPendingCall"))
    }

    @Test
    fun declineRejectsTheInvite() {
        ring()
        host.press(null, "Decline")
        // The stub's reject only logs, so this log line shows that the invite was rejected.
        assertTrue("twilio: call CA1 rejected" in out)
        assertEquals(emptyList<String>(), titles())
        assertEquals(false, host.call("hasPendingCall"))
    }

    @Test
    fun cancelledInviteStopsTheRinging() {
        ring()
        // A cancel push for the same SID stops the ringing and reports action_cancel_call.
        assertEquals(true, host.call("consumeTwilioPush", push(type = "twilio.voice.cancel")))
        assertEquals("co.elteren.action_cancel_call", host.events.last().first)
        // The id is not blanked here: the cancel event's notificationId is -1.
        assertEquals(callData + ("notificationId" to "-1"), host.events.last().second)
        assertEquals(emptyList<String>(), titles())
        // Data without twi_call_sid, or a non-map argument, is not taken as a Twilio message, so
        // the reply is false.
        assertEquals(false, host.call("consumeTwilioPush", mapOf("a" to "b")))
        assertEquals(false, host.call("consumeTwilioPush", "push"))
    }

    @Test
    fun callerNameFallsBackToTheNumberThenALabel() {
        // Without a name the number shows. With no params at all the label "Incoming Call" shows,
        // even though twi_from is set.
        ring(params = "displayNumber=555")
        ring(params = "")
        assertEquals(setOf("555 is calling", "Incoming Call is calling"), titles().toSet())
    }

    @Test
    fun isTwilioPushNeedsAllSevenKeys() {
        // twi_params is optional; removing any one of the other seven keys gives false.
        assertEquals(true, host.call("isTwilioPush", push() - "twi_params"))
        // The key is the assertion message, so a failure names the missing key.
        push().keys.filter { it != "twi_params" }.forEach { assertEquals(it, false, host.call("isTwilioPush", push() - it)) }
        assertEquals(false, host.call("isTwilioPush", "push"))
    }

    @Test
    fun fcmTokenRegistrationRepliesWithTheError() {
        val tokens = mapOf("fcmToken" to "f1", "twilioToken" to "tok")
        // Success replies with an empty string, and failure with the registration error's message.
        assertEquals("", host.call("registerFcmToken", tokens))
        assertEquals("", host.call("unregisterFcmToken", tokens))
        assertEquals(listOf("twilio: registered f1", "twilio: unregistered f1"), out.filter { it.startsWith("twilio:") })
        assertEquals("Invalid Access Token", host.call("registerFcmToken", tokens + ("twilioToken" to "")))
        assertEquals("Invalid Access Token", host.call("unregisterFcmToken", tokens + ("twilioToken" to "")))
        // The two missing-key messages differ: only the register one ends in "!".
        assertEquals("registerFcmTokenMethodCall call arguments is missing one or more required keys of (fcmToken) or (twilioToken)!",
            host.call("registerFcmToken", tokens - "fcmToken"))
        assertEquals("unregisterFcmTokenMethodCall call arguments is missing one or more required keys of (fcmToken) or (twilioToken)",
            host.call("unregisterFcmToken", tokens - "twilioToken"))
        assertEquals("registerFcmTokenMethodCall call arguments are not a Map<String, String>! Or another exception occurred",
            host.call("registerFcmToken", "f1"))
    }

    @Test
    fun speakerPhoneRoutesThroughAudioSwitch() {
        val audioManager = host.app.getSystemService(AudioManager::class.java)!!
        assertEquals(true, host.call("useSpeakerPhone"))
        // Polls up to 100 times, 20 ms apart (about two seconds), for the speaker change to land.
        repeat(100) { if (!audioManager.isSpeakerphoneOn) Thread.sleep(20) }
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(true, host.call("disableSpeakerPhone"))
        repeat(100) { if (audioManager.isSpeakerphoneOn) Thread.sleep(20) }
        assertEquals(false, audioManager.isSpeakerphoneOn)
    }

    @Test
    fun withoutAnEarpieceTheSpeakerStaysOn() {
        host = Host()
        // With telephony off before start there is no earpiece to route to, so disableSpeakerPhone
        // replies false.
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        host.start()
        assertEquals(false, host.call("disableSpeakerPhone"))
    }

    @Test
    fun answerCallWithoutAnActivityRepliesNull() {
        host = Host()
        // start(null) attaches the plug-in to the engine only, with no activity.
        host.start(null)
        assertNull(host.call("answerCall"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Host turns notImplemented into its NOT_IMPLEMENTED string.
        assertEquals(Host.NOT_IMPLEMENTED, host.call("frob"))
    }

    @Test
    fun detachingEndsTheCall() {
        host.call("makeTwilioCall", call)
        // Detaching disconnects the placed call. Its disconnect event carries an empty map, unlike
        // that of an answered invite.
        host.stop()
        assertTrue("twilio: call with +15550001 ended" in out)
        assertEquals("co.elteren.action_disconnected" to mapOf<String, String>(), host.events.last())
    }
}
