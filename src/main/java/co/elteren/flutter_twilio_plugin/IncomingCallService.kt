/*
 * Each start command reads the invite and the notification id from the intent and then acts on the
 * intent's action. Incoming and active post a notification under that id. Accept cancels it and
 * forwards the intent to the launcher activity. Reject declines the invite and stops the service.
 */
package co.elteren.flutter_twilio_plugin

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.twilio.voice.CallInvite

/**
 * Shows the call notifications and handles their actions. The notification it posted last goes
 * when the service stops.
 */
class IncomingCallService : Service() {
    private var notificationId: Int? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without the parcelled invite does nothing, whatever its action.
        val callInvite = intent?.getParcelableExtra<CallInvite>("co.elteren.INCOMING_CALL_INVITE") ?: return START_NOT_STICKY
        // A missing id reads as 0.
        val id = intent.getIntExtra("co.elteren.INCOMING_CALL_NOTIFICATION_ID", 0)
        when (intent.action) {
            "co.elteren.ACTION_INCOMING_CALL" -> notify(id, CallNotificationHelper.createIncomingCallNotification(this, callInvite, id, NotificationManager.IMPORTANCE_HIGH))
            "co.elteren.ACTION_ACTIVE_CALL" -> notify(id, CallNotificationHelper.createActiveCallNotification(this, id, callInvite, NotificationManager.IMPORTANCE_LOW))
            "co.elteren.ACTION_ACCEPT" -> {
                notificationManager().cancel(id)
                // The same action and extras reach TwilioPlugin.processIntent through the activity.
                startActivity(Intent(intent)
                    .setClassName(this, ActivityFinder.findFirstActivityName(this).toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
            "co.elteren.ACTION_REJECT" -> {
                callInvite.reject(this)
                notificationManager().cancel(id)
                // stopSelf leads to onDestroy, which also cancels whichever id notify recorded
                // last.
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        notificationId?.let { notificationManager().cancel(it) }
        super.onDestroy()
    }

    private fun notify(id: Int, notification: Notification) {
        notificationManager().notify(id, notification)
        // Only the latest id is kept. With two calls ringing, only the second one's notification
        // is cancelled on destroy.
        notificationId = id
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
