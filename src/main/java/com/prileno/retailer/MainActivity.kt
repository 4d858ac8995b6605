package com.prileno.retailer

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.prileno.retailer.push.DigiParchiFirebaseMessagingService
import com.prileno.retailer.push.PendingPackingNav
import com.prileno.retailer.service.OrderAlertForegroundService
import com.prileno.retailer.ui.navigation.RetailerAppNavigation
import com.prileno.retailer.ui.theme.DigiParchiTheme

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Cold start: push extras on the launch Intent (warm starts also use onNewIntent).
        consumePackingIntent(intent)
        // Activity methods handle the lock screen and screen wake from API 27; older releases use
        // window flags. The activity never shows over the lock screen: orders and the ledger wait
        // for the device to be unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keep the screen on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            DigiParchiTheme {
                RetailerAppNavigation()
            }

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then return this intent instead of the launch one.
        setIntent(intent)
        consumePackingIntent(intent)
    }

    private fun consumePackingIntent(intent: Intent?) {
        if (intent == null) return
        // String extras are parsed first. A missing or non-numeric string falls back to the int
        // extra, where 0 means absent. For example, "42" gives 42, and "abc" with int 7 gives 7.
        val orderId =
            (intent.getStringExtra(DigiParchiFirebaseMessagingService.EXTRA_ORDER_ID)
                ?: intent.getStringExtra(OrderAlertForegroundService.EXTRA_ORDER_ID)
                ?: intent.getStringExtra("OPEN_ORDER_ID"))?.toIntOrNull()
                ?: intent.getIntExtra(DigiParchiFirebaseMessagingService.EXTRA_ORDER_ID, 0).takeIf { it > 0 }
        // A parsed negative id such as "-3" is also dropped.
        if (orderId == null || orderId <= 0) return
        val isB2b =
            intent.getBooleanExtra(DigiParchiFirebaseMessagingService.EXTRA_IS_B2B, false)
                || intent.getBooleanExtra(OrderAlertForegroundService.EXTRA_IS_B2B, false)

        PendingPackingNav.offer(orderId, isB2b)
        // Clear the consumed extras.
        intent.removeExtra(DigiParchiFirebaseMessagingService.EXTRA_ORDER_ID)
        intent.removeExtra(DigiParchiFirebaseMessagingService.EXTRA_IS_B2B)
        intent.removeExtra(OrderAlertForegroundService.EXTRA_ORDER_ID)
        intent.removeExtra(OrderAlertForegroundService.EXTRA_IS_B2B)
        intent.removeExtra("OPEN_ORDER_ID")
    }
}
