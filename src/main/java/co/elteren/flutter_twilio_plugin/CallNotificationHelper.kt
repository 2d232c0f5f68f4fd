/*
 * Builds the Android notifications for a Twilio Voice call: an incoming-call notification with
 * Answer and Decline actions, an ongoing-call notification, and the two notification channels they
 * are posted to. Each public create method first builds an activity intent carrying the call's
 * extras. It wraps that intent in a PendingIntent keyed by the notification id. On API 26 and
 * later it then hands off to a private builder bound to the channel that getChannelId looks up; on
 * older releases it builds a NotificationCompat notification instead. On API 26 and later,
 * createNotificationChannels has to run before either create method, because the channel lookup
 * needs both channels to exist.
 */
package co.elteren.flutter_twilio_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.twilio.voice.CallInvite

/**
 * A stateless singleton: each method fetches the NotificationManager afresh, so no state is kept
 * between calls.
 */
object CallNotificationHelper {

    fun createIncomingCallNotification(context: Context, callInvite: CallInvite, notificationId: Int, channelType: Int): Notification {
        // The content intent targets the activity whose name ActivityFinder.findFirstActivityName
        // returns, loaded by class name, so Class.forName throws ClassNotFoundException if that
        // name is not a loadable class. CLEAR_TOP brings an existing instance of that activity
        // forward instead of stacking another one.
        val intent = Intent(context, Class.forName(ActivityFinder.findFirstActivityName(context).toString()))
        intent.action = "co.elteren.ACTION_INCOMING_CALL_NOTIFICATION"
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // These are the same invite extras that the Accept and Reject service intents carry, so
        // tapping the notification body delivers the full invite to the activity.
        CallIntentExtras.putCallInviteExtras(intent, notificationId, callInvite)


        // The notification id is the request code, and FLAG_UPDATE_CURRENT overwrites the extras
        // of a matching PendingIntent. A second invite posted under the same id therefore
        // refreshes the existing intent rather than keeping the old call's data.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val extras = Bundle()
        // Puts the call SID into the notification's own extras, separately from the intent extras.
        extras.putString("co.elteren.CALL_SID", callInvite.callSid)

        // For example, customParameters with no name but a displayNumber of X gives the text "X is
        // calling".
        val contentTitle = "${getCallerName(callInvite)} is calling"

        // Build the notification using Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later require a channel. IMPORTANCE_HIGH selects the incoming-call channel.
            return buildIncomingCallNotification(context, contentTitle, pendingIntent, extras, callInvite, notificationId, getChannelId(context, channelType))
        } else {
            // Below API 26 there are no channels, so PRIORITY_HIGH is what makes this notification
            // prominent, and setChannelId has no effect there.
            val builder = NotificationCompat.Builder(context)
            builder.setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
            builder.setContentTitle("Dialed")
            builder.setContentText(contentTitle)
            builder.setAutoCancel(true)
            builder.setExtras(extras)
            builder.setContentIntent(pendingIntent)
            builder.setChannelId("test_app_notification")
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setColor(Color.rgb(214, 10, 37))
            return builder.build()
        }
    }

    /**
     * Builds the ongoing-call notification. On API 26 and later, IMPORTANCE_LOW selects the silent
     * active-call channel.
     */
    fun createActiveCallNotification(context: Context, notificationId: Int, callInvite: CallInvite, channelType: Int): Notification {
        // This uses the same target activity and flags as the incoming notification. Only the
        // action differs, and that alone keeps this PendingIntent distinct from the incoming one,
        // even though both use notificationId as the request code.
        val intent = Intent(context, Class.forName(ActivityFinder.findFirstActivityName(context).toString()))
        intent.action = "co.elteren.ACTION_ACTIVE_CALL"
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Only the notification id and the call SID travel with this intent, not the full invite.
        CallIntentExtras.putActiveCallExtras(intent, notificationId, callInvite.callSid)


        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val extras = Bundle()
        extras.putString("co.elteren.CALL_SID", callInvite.callSid)

        val contentTitle = "On a call with ${getCallerName(callInvite)}"

        // Build the notification using Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The caller's channelType picks the channel; passing IMPORTANCE_LOW gives the silent
            // active-call channel.
            return buildActiveCallNotification(context, contentTitle, pendingIntent, extras, getChannelId(context, channelType))
        } else {
            // Unlike the incoming fallback, this one never sets PRIORITY_HIGH, so the ongoing
            // notification stays at default priority.
            val builder = NotificationCompat.Builder(context)
            builder.setSmallIcon(android.R.drawable.ic_menu_call)
            builder.setContentTitle("Dialed")
            builder.setContentText(contentTitle)
            builder.setAutoCancel(true)
            builder.setExtras(extras)
            builder.setContentIntent(pendingIntent)
            builder.setChannelId("test_app_notification")
            builder.setColor(Color.rgb(214, 10, 37))
            return builder.build()
        }
    }

    /**
     * Accept and Reject both use the notification id as request code, so each call keeps its own
     * pair. Their actions differ, so they still resolve to two distinct service PendingIntents.
     */
    private fun buildIncomingCallNotification(context: Context, contentTitle: String, pendingIntent: PendingIntent, extras: Bundle, callInvite: CallInvite, notificationId: Int, channelId: String): Notification {

        // Decline starts IncomingCallService with ACTION_REJECT and the full invite extras, rather
        // than opening the activity.
        val rejectIntent = Intent(context.applicationContext, IncomingCallService::class.java)
        rejectIntent.action = "co.elteren.ACTION_REJECT"
        CallIntentExtras.putCallInviteExtras(rejectIntent, notificationId, callInvite)
        val pendingRejectIntent = PendingIntent.getService(
            context.applicationContext,
            notificationId,
            rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Answer also goes to IncomingCallService with the same extras, so the service tells the
        // two buttons apart only by the intent action.
        val acceptIntent = Intent(context.applicationContext, IncomingCallService::class.java)
        acceptIntent.action = "co.elteren.ACTION_ACCEPT"
        CallIntentExtras.putCallInviteExtras(acceptIntent, notificationId, callInvite)
        val pendingAcceptIntent = PendingIntent.getService(
            context.applicationContext,
            notificationId,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // CATEGORY_CALL marks this notification as a call, and VISIBILITY_PUBLIC shows its full
        // content on the lock screen. The actions appear in the order they are added, so Decline
        // comes before Answer.
        val builder = Notification.Builder(context.applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Dialed")
            .setContentText(contentTitle)
            .setCategory(Notification.CATEGORY_CALL)
            .setExtras(extras)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_menu_delete),
                    "Decline",
                    pendingRejectIntent
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_menu_call),
                    "Answer",
                    pendingAcceptIntent
                ).build()
            )
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        return builder.build()
    }

    private fun buildActiveCallNotification(context: Context, contentTitle: String, pendingIntent: PendingIntent, extras: Bundle, channelId: String): Notification {

        // This notification adds no actions; tapping its body reopens the activity through the
        // ACTION_ACTIVE_CALL intent.
        val builder = Notification.Builder(context.applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Dialed")
            .setContentText(contentTitle)
            .setCategory(Notification.CATEGORY_CALL)
            .setExtras(extras)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(null, true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        return builder.build()
    }

    /**
     * Maps IMPORTANCE_HIGH to the incoming channel and IMPORTANCE_LOW to the active channel. Any
     * other type returns "" without a lookup. Both channels must already exist through
     * createNotificationChannels, because a channel that was never created comes back null here.
     */
    private fun getChannelId(context: Context, channelType: Int): String {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        when (channelType) {
            NotificationManager.IMPORTANCE_HIGH -> {
                return notificationManager.getNotificationChannel("co.elteren.notify-incoming-call-channel").id
            }
            NotificationManager.IMPORTANCE_LOW -> {
                return notificationManager.getNotificationChannel("co.elteren.notify-active-call-channel").id
            }
            else -> return ""
        }
    }

    fun createNotificationChannels(context: Context) {
        // The incoming channel rings with the system default ringtone on the ring stream, using
        // voice-communication usage.
        val ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI

        val incomingCallChannel = NotificationChannel(
            "co.elteren.notify-incoming-call-channel",
            "Incoming Call Invite Channel",
            NotificationManager.IMPORTANCE_HIGH
        )
        incomingCallChannel.lightColor = Color.GREEN
        incomingCallChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setLegacyStreamType(AudioManager.STREAM_RING)
            .build()
        incomingCallChannel.setSound(ringtoneUri, audioAttributes)

        // IMPORTANCE_LOW keeps the ongoing-call notification from interrupting, which matches the
        // IMPORTANCE_LOW case in getChannelId.
        val activeCallChannel = NotificationChannel(
            "co.elteren.notify-active-call-channel",
            "Active Call Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        activeCallChannel.lightColor = Color.WHITE
        activeCallChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // Don't make a sound for the ongoing call
        activeCallChannel.setSound(null, null)

        // Android fixes a channel's importance and sound once the channel is first created.
        // Calling this again with changed settings updates at most the name and description of
        // existing channels, so repeated calls are harmless but cannot retune them.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Add the channels
        notificationManager.createNotificationChannel(incomingCallChannel)
        notificationManager.createNotificationChannel(activeCallChannel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        // Any Exception raised by the service lookup or the delete is swallowed, so a failed
        // delete never reaches the caller.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannel(channelId)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun getCallerName(callInvite: CallInvite): String {
        // Tries the name parameter first, then displayNumber, then "Incoming Call". For example,
        // an invite with neither key gives the incoming text "Incoming Call is calling".
        return callInvite.customParameters["name"] ?: callInvite.customParameters["displayNumber"] ?: "Incoming Call"
    }
}
