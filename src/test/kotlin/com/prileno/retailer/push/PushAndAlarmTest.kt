/*
 * Feeds Firebase data messages into the app's messaging service and drives the order alarm
 * service, under Robolectric shadows. New order pushes should start the alarm service and post a
 * notification that opens the order. Web login code pushes go to WebLoginCodeBus, where dismissed
 * codes are filtered out. Stopping the alarm from its notification records a mute tied to the
 * pending order count. Each test first clears the dismissed codes and the stored mute, which
 * persist between tests.
 */
package com.prileno.retailer.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.prileno.retailer.service.OrderAlertForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndAlarmTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun reset() {
        WebLoginCodeBus.clearDismissed()
        OrderAlertForegroundService.clearMute(app)
    }

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.setupService(DigiParchiFirebaseMessagingService::class.java)
        // Each push builds a fresh service instance and a RemoteMessage that carries only the
        // given data map.
        service.onMessageReceived(RemoteMessage.Builder("shop@fcm").setData(mapOf(*data)).build())
    }

    @Test
    fun newOrderPushStartsTheAlarmAndPostsANotificationForThatOrder() {
        push("type" to "b2b_new_order", "orderId" to "42", "retailer_name" to "Sharma Kirana")

        // nextStartedService removes the intent from the shadow's queue, so each call returns the
        // next start request.
        val started = shadowOf(app).nextStartedService
        assertEquals(OrderAlertForegroundService::class.java.name, started.component?.className)
        assertEquals("42", started.getStringExtra(OrderAlertForegroundService.EXTRA_ORDER_ID))
        assertEquals("Sharma Kirana", started.getStringExtra(OrderAlertForegroundService.EXTRA_CUSTOMER_NAME))
        assertTrue(started.getBooleanExtra(OrderAlertForegroundService.EXTRA_IS_B2B, false))

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also asserts that exactly one notification was posted for the push.
        val posted = shadowOf(nm).allNotifications.single()
        // The saved intent of the tap action carries the order id and the B2B flag for the
        // activity it opens.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals("42", opens.getStringExtra(DigiParchiFirebaseMessagingService.EXTRA_ORDER_ID))
        assertTrue(opens.getBooleanExtra(DigiParchiFirebaseMessagingService.EXTRA_IS_B2B, false))
    }

    @Test
    fun pushWithoutOrderIdOrOfAnotherTypeRingsNoAlarm() {
        // Neither message starts the alarm: the first has no orderId, and the second has an
        // orderId but another type.
        push("type" to "new_order")
        push("type" to "promo", "orderId" to "7")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun webLoginCodePushReachesTheBus() {
        // The code arrives padded with spaces and is stored trimmed.
        push("type" to "WEB_LOGIN_CODE", "code" to " 482913 ")
        assertEquals("482913", WebLoginCodeBus.state.value?.value)
        // A dismissed code is not shown again; a new one is.
        WebLoginCodeBus.dismiss("482913")
        WebLoginCodeBus.emit("482913")
        assertNull(WebLoginCodeBus.state.value)
        WebLoginCodeBus.emit("55")
        // The two-digit code "55" is not shown either.
        assertNull(WebLoginCodeBus.state.value)
        WebLoginCodeBus.emit("771204")
        assertEquals("771204", WebLoginCodeBus.state.value?.value)
    }

    @Test
    fun silencingTheAlarmRecordsTheMuteUntilMoreOrdersArrive() {
        // Created and started once with order "9", so the service is in the foreground with its
        // notification.
        val service = Robolectric.buildService(
            OrderAlertForegroundService::class.java,
            Intent().putExtra(OrderAlertForegroundService.EXTRA_ORDER_ID, "9"),
        ).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The stop action comes from the notification, with a mute acknowledgement and the 2
        // orders pending at that moment.
        service.onStartCommand(
            Intent(OrderAlertForegroundService.ACTION_STOP_ALARM)
                .putExtra(OrderAlertForegroundService.EXTRA_ACKNOWLEDGE_MUTE, true)
                .putExtra(OrderAlertForegroundService.EXTRA_PENDING_COUNT, 2),
            0, 2,
        )
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(OrderAlertForegroundService.isMuted(app))
        assertEquals(OrderAlertForegroundService.ACTION_ALARM_MUTED, shadowOf(app).broadcastIntents.last().action)
        // The mute holds while the pending count stays at the recorded 2 and ends once a third
        // order arrives.
        assertTrue(OrderAlertForegroundService.shouldStayMuted(app, 2))
        assertFalse(OrderAlertForegroundService.shouldStayMuted(app, 3))

        // Stopping from the app (not the notification) records no mute.
        OrderAlertForegroundService.clearMute(app)
        // From the app, stopping sends a start request with the stop action, so it is delivered to
        // the service manually below.
        OrderAlertForegroundService.stopOrderAlarm(app)
        val stop = shadowOf(app).nextStartedService
        assertEquals(OrderAlertForegroundService.ACTION_STOP_ALARM, stop.action)
        service.onStartCommand(stop, 0, 3)
        assertFalse(OrderAlertForegroundService.isMuted(app))
    }
}
