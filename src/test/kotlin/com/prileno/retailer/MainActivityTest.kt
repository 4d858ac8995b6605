package com.prileno.retailer

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.prileno.retailer.push.PendingPackingNav
import com.prileno.retailer.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun reset() = PendingPackingNav.clear()

    // Created only: the extras are read in onCreate, and a shown activity would leave the app's
    // composition running, which keeps later Compose tests in this process from getting idle.
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).create()

    private fun intent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test
    fun launchFromAnOrderNotificationOffersThatOrderForPacking() {
        val controller = launch(intent().putExtra("EXTRA_ORDER_ID", "42").putExtra("EXTRA_IS_B2B", true))
        assertEquals(42, PendingPackingNav.orderId.value)
        assertTrue(PendingPackingNav.isB2b.value)
        // Orders and the ledger never show over the lock screen.
        assertFalse(shadowOf(controller.get()).showWhenLocked)
        // The extras are consumed, so a recreated activity does not offer the order again.
        assertFalse(controller.get().intent.hasExtra("EXTRA_ORDER_ID"))

        PendingPackingNav.clear()
        controller.newIntent(intent().putExtra("EXTRA_ORDER_ID", 7))
        assertEquals(7, PendingPackingNav.orderId.value)
        assertFalse(PendingPackingNav.isB2b.value)
    }

    @Test
    fun nonNumericOrNegativeOrderIdsAreDropped() {
        launch(intent().putExtra("EXTRA_ORDER_ID", "abc"))
        launch(intent().putExtra("EXTRA_ORDER_ID", "-3"))
        assertEquals(0, PendingPackingNav.orderId.value)
    }

    @Test
    fun theSessionsCustomBaseUrlWinsOverTheBuiltInOnes() {
        val session = DigiParchiRetailerApp.instance.sessionManager
        assertEquals(AppConfig.PROD_BASE_URL, AppConfig.getBaseUrl())
        session.setCustomBaseUrl("http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080/", AppConfig.getBaseUrl())
        assertEquals("http://127.0.0.1:8080/uploads/a.png", AppConfig.resolveMediaUrl("uploads/a.png"))
        session.setCustomBaseUrl(null)
        assertEquals(AppConfig.PROD_BASE_URL, AppConfig.getBaseUrl())
    }
}
