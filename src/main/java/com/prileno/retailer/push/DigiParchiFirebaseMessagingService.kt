/*
 * Handles Firebase push tokens and incoming messages for the retailer app. A new token is always
 * saved in the session, and when the user is logged in it is also uploaded through updateProfile
 * on an IO coroutine, with failures ignored. Each message has its title and body resolved from the
 * notification payload or the data map. Web login code messages are forwarded to WebLoginCodeBus,
 * and new orders that carry an order id start the order alarm service. Every message then ends in
 * a notification that opens MainActivity with the order id and B2B flag as extras, after the
 * notification channels have been checked or rebuilt.
 */
package com.prileno.retailer.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.MainActivity
import com.prileno.retailer.R
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.UpdateProfileRequest
import com.prileno.retailer.service.OrderAlertForegroundService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DigiParchiFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope for later launches,
     * and Dispatchers.IO keeps the network call off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val session = DigiParchiRetailerApp.instance.sessionManager
        // Saved before the login check, so the token is stored locally even when it cannot be
        // uploaded yet.
        session.saveFcmToken(token)
        if (!session.isLoggedIn()) return
        serviceScope.launch {
            try {
                // Any upload error is swallowed, and the token stays only in the session.
                RetailerNetworkModule.apiService.updateProfile(
                    UpdateProfileRequest(fcm_token = token)
                )
            } catch (_: Exception) { }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The notification payload wins over the data map, so a message with both a notification
        // title and data "title" shows the notification one, and a message with neither shows
        // "DigiParchi".
        val title = message.notification?.title ?: message.data["title"] ?: "DigiParchi"
        val body = message.notification?.body ?: message.data["body"] ?: "New store alert"
        val orderId = message.data["orderId"]
        val type = message.data["type"] ?: ""
        val customerName = message.data["customer_name"] ?: "Customer"

        // The match ignores case, so "web_login_code" is forwarded too, and handling continues,
        // which means a notification is still posted for it.
        if (type.equals("WEB_LOGIN_CODE", ignoreCase = true)) {
            WebLoginCodeBus.emitFromPush(message.data)
        }

        // B2B either by type or by role context in data
        val isB2b = type == "b2b_new_order" ||
            message.data["role_context"]?.equals("b2b", ignoreCase = true) == true

        // Name shown by the order alarm
        val displayCustomerName = if (isB2b) {
            // For B2B the retailer name is preferred, then customer_name, then "Store"; otherwise
            // customerName is used, which already falls back to "Customer".
            message.data["retailer_name"] ?: message.data["customer_name"] ?: "Store"
        } else {
            customerName
        }

        // Start the alarm for any new order that has an order id
        val isNewOrder = type == "new_order" || type == "b2b_new_order" || message.data["status"] == "pending"
        
        // A status of "pending" counts whatever the type is, so type "" with status "pending" and
        // orderId "42" starts the alarm, while a blank or missing id skips only the alarm.
        if (isNewOrder && !orderId.isNullOrBlank()) {
            try {
                // Any failure to start the alarm service is swallowed, so the notification below
                // is still posted.
                OrderAlertForegroundService.startOrderAlarm(applicationContext, orderId, displayCustomerName, isB2b = isB2b)
            } catch (_: Exception) { }
        }

        showNotification(title, body, orderId, isB2b)
    }

    private fun showNotification(title: String, body: String, orderId: String?, isB2b: Boolean = false) {
        ensureChannel()
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP brings an
        // existing MainActivity to the front instead of stacking another; the extras are added
        // only for a non-blank order id.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!orderId.isNullOrBlank()) {
                putExtra(EXTRA_ORDER_ID, orderId)
                putExtra(EXTRA_IS_B2B, isB2b)
            }
        }
        // The request code comes from the order id's hash, so each order gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when the code repeats;
        // messages without an id all share code 0.
        val pending = PendingIntent.getActivity(
            this, orderId?.hashCode() ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Falls back to the default alarm sound when no default notification sound is set.
        val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // From Android O the channel's sound, vibration and importance take effect, and these
        // builder settings apply on older versions.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(soundUri)
            .setVibrate(ALERT_VIBRATE)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .build()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reusing the order's hash replaces an earlier notification for the same order, and
        // messages without an id get a time-based id, so each one stays separate.
        nm.notify(orderId?.hashCode() ?: System.currentTimeMillis().toInt(), notification)
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        makeChannel(nm, soundUri, audioAttrs, CHANNEL_ID, CHANNEL_NAME)
        // Two channels are kept in shape, but showNotification posts only to CHANNEL_ID.
        makeChannel(nm, soundUri, audioAttrs, "digiparchi_alerts", "DigiParchi Alerts")
    }

    // Recreates a channel that lost its high importance or sound
    private fun makeChannel(
        nm: NotificationManager,
        soundUri: Uri?,
        audioAttrs: AudioAttributes,
        id: String,
        name: String
    ) {
        val existing = nm.getNotificationChannel(id)
        // An app cannot raise the importance or restore the sound of an existing channel, so
        // deleting it is the only way to create it again with these settings.
        if (existing != null && (existing.importance < NotificationManager.IMPORTANCE_HIGH || existing.sound == null)) {
            try {
                nm.deleteNotificationChannel(id)
            } catch (_: Exception) { }
        }
        // Reached with a channel still present when it was healthy or the delete failed; creation
        // runs only when no channel with this id exists.
        if (nm.getNotificationChannel(id) != null) return
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "New slips and store alerts with sound"
            enableVibration(true)
            vibrationPattern = ALERT_VIBRATE
            setShowBadge(true)
            setSound(soundUri, audioAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
    }

    companion object {
        const val CHANNEL_ID = "digiparchi_store_alerts_v2"
        private const val CHANNEL_NAME = "Store order alerts"
        const val EXTRA_ORDER_ID = "EXTRA_ORDER_ID"
        const val EXTRA_IS_B2B = "EXTRA_IS_B2B"
        /**
         * Read as alternating off and on durations in milliseconds: no delay, vibrate 500, pause
         * 200, vibrate 500, pause 200, vibrate 800.
         */
        private val ALERT_VIBRATE = longArrayOf(0, 500, 200, 500, 200, 800)
    }
}
