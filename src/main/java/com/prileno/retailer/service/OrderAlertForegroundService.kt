/*
 * Runs a foreground service that plays a looping alarm for new order slips, holds a partial wake
 * lock and shows an ongoing high-priority notification until it is stopped. Callers start it with
 * startOrderAlarm and stop it with stopOrderAlarm. The notification's Silence Alarm action sends
 * the same stop action, but with the acknowledge flag and the pending count, so the mute is stored
 * in shared preferences and ACTION_ALARM_MUTED is broadcast within the app. The companion's mute
 * checks expire a mute after thirty minutes, and onDestroy releases the player and wake lock that
 * onStartCommand obtained.
 */
package com.prileno.retailer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.prileno.retailer.MainActivity

class OrderAlertForegroundService : Service() {

    /**
     * Kept across start commands so that repeated starts reuse one player instead of stacking
     * sounds; it is released in onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept across start commands and released in onDestroy once it is still held.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        private const val MUTE_PREFS = "order_alarm_mute"
        private const val KEY_MUTED = "muted"
        private const val KEY_ACKED_COUNT = "acked_count"
        private const val KEY_MUTED_AT = "muted_at"

        /**
         * Broadcast only to this app's own package after a mute is recorded.
         */
        const val ACTION_ALARM_MUTED = "com.prileno.retailer.ACTION_ALARM_MUTED"

        /** Marks the alarm as muted for the given pending count and notifies in-app listeners. */
        fun acknowledgeMute(context: Context, pendingCount: Int = -1) {
            // A negative count, which is the default, stores 9999, so shouldStayMuted keeps the
            // alarm muted for any pending count up to 9999.
            val acked = if (pendingCount < 0) 9999 else pendingCount
            context.getSharedPreferences(MUTE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_MUTED, true)
                .putInt(KEY_ACKED_COUNT, acked)
                .putLong(KEY_MUTED_AT, System.currentTimeMillis())
                .apply()
            // The broadcast is best effort: if sending fails, the stored mute still stands.
            try {
                context.sendBroadcast(Intent(ACTION_ALARM_MUTED).setPackage(context.packageName))
            } catch (_: Exception) { }
        }

        /**
         * Resets the flag and the acknowledged count and drops the timestamp, so both isMuted and
         * shouldStayMuted report unmuted afterwards.
         */
        fun clearMute(context: Context) {
            context.getSharedPreferences(MUTE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_MUTED, false)
                .putInt(KEY_ACKED_COUNT, 0)
                .remove(KEY_MUTED_AT)
                .apply()
        }

        fun isMuted(context: Context): Boolean {
            val p = context.getSharedPreferences(MUTE_PREFS, Context.MODE_PRIVATE)
            if (!p.getBoolean(KEY_MUTED, false)) return false
            val mutedAt = p.getLong(KEY_MUTED_AT, 0L)
            // A mute older than thirty minutes (1,800,000 ms) is cleared as a side effect and
            // reported as off; a mute with no stored time does not expire here.
            if (mutedAt > 0L && System.currentTimeMillis() - mutedAt > 30 * 60 * 1000L) {
                clearMute(context)
                return false
            }
            return true
        }

        fun shouldStayMuted(context: Context, pendingCount: Int): Boolean {
            val p = context.getSharedPreferences(MUTE_PREFS, Context.MODE_PRIVATE)
            if (!p.getBoolean(KEY_MUTED, false)) return false
            val mutedAt = p.getLong(KEY_MUTED_AT, 0L)
            if (mutedAt > 0L && System.currentTimeMillis() - mutedAt > 30 * 60 * 1000L) {
                clearMute(context)
                return false
            }
            val acked = p.getInt(KEY_ACKED_COUNT, 0)
            // The alarm stays muted while the pending count has not grown past the acknowledged
            // count; for example, after muting at 3, a count of 3 stays silent but 4 does not.
            return pendingCount <= acked || acked < 0
        }

        const val ACTION_STOP_ALARM = "ACTION_STOP_ALARM"
        const val EXTRA_ORDER_ID = "EXTRA_ORDER_ID"
        const val EXTRA_CUSTOMER_NAME = "EXTRA_CUSTOMER_NAME"
        const val EXTRA_PENDING_COUNT = "EXTRA_PENDING_COUNT"
        const val EXTRA_IS_B2B = "EXTRA_IS_B2B"
        const val EXTRA_ACKNOWLEDGE_MUTE = "EXTRA_ACKNOWLEDGE_MUTE"
        const val CHANNEL_ID = "digiparchi_order_alerts"
        const val NOTIFICATION_ID = 9901

        /**
         * From API 26 the service is started with startForegroundService, and onStartCommand then
         * promotes it with startForeground.
         */
        fun startOrderAlarm(context: Context, orderId: String, customerName: String, pendingCount: Int = 9999, isB2b: Boolean = false) {
            val serviceIntent = Intent(context, OrderAlertForegroundService::class.java).apply {
                putExtra(EXTRA_ORDER_ID, orderId)
                putExtra(EXTRA_CUSTOMER_NAME, customerName)
                putExtra(EXTRA_PENDING_COUNT, pendingCount)
                putExtra(EXTRA_IS_B2B, isB2b)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }

        /**
         * Sends the stop action with the acknowledge flag off, so stopping from code ends the
         * alarm without recording a mute.
         */
        fun stopOrderAlarm(context: Context) {
            val serviceIntent = Intent(context, OrderAlertForegroundService::class.java).apply {
                action = ACTION_STOP_ALARM
                putExtra(EXTRA_ACKNOWLEDGE_MUTE, false)
            }
            context.startService(serviceIntent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand posts the foreground notification on it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop requests are handled first; with the acknowledge flag set, the mute is stored with
        // the pending count carried in the intent, defaulting to 9999.
        if (intent?.action == ACTION_STOP_ALARM) {
            if (intent.getBooleanExtra(EXTRA_ACKNOWLEDGE_MUTE, false)) {
                val pending = intent.getIntExtra(EXTRA_PENDING_COUNT, 9999)
                acknowledgeMute(this, pending)
            }
            // Stopping leads to onDestroy, which silences the player and releases the wake lock.
            stopSelf()
            return START_NOT_STICKY
        }

        // A null intent falls back to an empty order id, "Customer", 9999 and non-B2B.
        val orderId = intent?.getStringExtra(EXTRA_ORDER_ID).orEmpty()
        val customerName = intent?.getStringExtra(EXTRA_CUSTOMER_NAME) ?: "Customer"
        val pendingCount = intent?.getIntExtra(EXTRA_PENDING_COUNT, 9999) ?: 9999
        val isB2b = intent?.getBooleanExtra(EXTRA_IS_B2B, false) ?: false

        // Both helpers reuse their existing object on repeated starts, so a second order restarts
        // or keeps the same sound and lock rather than adding new ones.
        acquireWakeLock()
        startLoopingSound()

        val notification = buildNotification(
            orderId = orderId,
            customerName = customerName,
            pendingCount = pendingCount,
            isB2b = isB2b,
        )

        // From API 29 the three-argument form declares the special-use foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The system does not recreate the service after killing it, so the alarm does not resume
        // by itself.
        return START_NOT_STICKY
    }

    private fun acquireWakeLock() {
        try {
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
                wakeLock = pm?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "DigiParchi:ForegroundOrderAlert"
                )?.apply {
                    // With reference counting off, one release frees the lock however many
                    // acquires were made; the 300,000 ms timeout lets it lapse even if the service
                    // is never destroyed.
                    setReferenceCounted(false)
                    acquire(5 * 60 * 1000L)
                }
            } else if (wakeLock?.isHeld == false) {
                // Reacquires a lock whose earlier timeout has already lapsed.
                wakeLock?.acquire(5 * 60 * 1000L)
            }
        } catch (_: Exception) {
        }
    }

    private fun startLoopingSound() {
        try {
            if (mediaPlayer == null) {
                // Falls back from the alarm sound to the ringtone, then to the notification sound.
                var soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                if (soundUri == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }

                // Held before it is set up, so a failed setup is released below.
                mediaPlayer = MediaPlayer()
                mediaPlayer?.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // If no default sound was found, this throws and the catch below releases the
                    // half-built player.
                    setDataSource(applicationContext, soundUri!!)
                    isLooping = true
                    // Prepares synchronously, so start runs only on a player that is ready.
                    prepare()
                    start()
                }
            } else if (mediaPlayer?.isPlaying == false) {
                mediaPlayer?.start()
            }
        } catch (_: Exception) {
            // A player that could not play is released, and the next start builds a new one.
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun buildNotification(
        orderId: String,
        customerName: String,
        pendingCount: Int,
        isB2b: Boolean = false
    ): Notification {
        // Tapping opens MainActivity with the order id and B2B flag; CLEAR_TOP brings back an
        // existing instance and clears the activities above it.
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_ORDER_ID, orderId)
            putExtra(EXTRA_IS_B2B, isB2b)
        }
        // Request codes 0 and 1 keep this and the stop PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT replaces their extras with the latest order's values on each
        // rebuild.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            0,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, OrderAlertForegroundService::class.java).apply {
            action = ACTION_STOP_ALARM
            putExtra(EXTRA_ACKNOWLEDGE_MUTE, true)
            // Carries the count shown in this notification, so silencing acknowledges exactly that
            // many pending orders.
            putExtra(EXTRA_PENDING_COUNT, pendingCount)
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification is ongoing and alerts on every post, vibrating and flashing lights,
        // while the channel itself stays silent.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("🚨 NEW ORDER SLIP #$orderId")
            .setContentText("From $customerName. Tap to pack or silence.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("New DigiParchi slip from $customerName. Open to pack, or Silence Alarm.")
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(contentPendingIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Silence Alarm",
                stopPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_view,
                "Open Slip",
                contentPendingIntent
            )
            .build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java) ?: return

            val legacy = manager.getNotificationChannel(CHANNEL_ID)
            // An existing channel below high importance is deleted and recreated, since an app
            // cannot raise a channel's importance once it exists.
            if (legacy != null && legacy.importance < NotificationManager.IMPORTANCE_HIGH) {
                manager.deleteNotificationChannel(CHANNEL_ID)
            }

            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "New Order Siren Alerts",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        "High-priority heads-up + audible siren for new DigiParchi order slips. No full-screen intent."
                    enableVibration(true)
                    enableLights(true)
                    setShowBadge(true)
                    // The channel has no sound because the service plays its own looping alarm
                    // through MediaPlayer.
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * The service cannot be bound; it is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops playback before releasing, and each cleanup block catches its own errors, so a
            // player failure still lets the wake lock be released.
            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
            mediaPlayer = null
        } catch (_: Exception) {
        }
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            wakeLock = null
        } catch (_: Exception) {
        }
    }
}
