/*
 * Robolectric Compose tests for the delivery dispatch sheet, the rider info strip and the
 * payment-collection helpers. Orders are placed through the stub backend for a store with an
 * active merchant pass, then read back through the network module's API service, so assertions see
 * what the server stored. In the sheet tests the callbacks do the packing screen's part, packing
 * the order or updating its status themselves. Results are checked on the server, in the session's
 * saved rider list and in the store rider directory. Outgoing WhatsApp and share-sheet intents are
 * caught through the activity's shadow, or through a wrapping context that makes ACTION_VIEW fail.
 */
package com.prileno.retailer.ui.delivery

import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.PackOrderRequest
import com.prileno.retailer.data.model.UpdateOrderStatusRequest
import com.prileno.retailer.ui.theme.DigiParchiTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Each test renders with a fixed 411 by 891 dp screen qualifier, so text lookups run against the
 * sheet laid out at that size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DispatchSheetTest {
    /**
     * The lower order wraps outside the Compose rule, so the stub backend is up before the
     * activity starts and is torn down after it.
     */
    @get:Rule(order = 1) val stub = StubBackendRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each use reads the module's current apiService instead of one instance captured
     * when the test class is built.
     */
    private val api get() = RetailerNetworkModule.apiService

    /** A paid store's unpaid cash delivery order, as the customer placed it (not packed yet). */
    private fun cashOrder(): Int {
        // The signed-up user's id serves as the store id for the order below.
        val storeId = stub.signUp().user.id
        stub.backend.state.store(storeId)!!.merchantPassActive = true
        // One item at 200.0 gives the ₹200.00 amount the first test looks for; the call returns
        // the new order's id.
        return stub.backend.placeCustomerOrder(storeId, "Anita", "9870011122", listOf("Atta 5kg" to 1.0),
            fulfillment = "delivery", unitPrices = listOf(200.0))
    }

    /**
     * Reads the server's current copy of the order; body()!! fails the test if the call brings no
     * body.
     */
    private fun order(id: Int) = runBlocking { api.getOrderDetail(id).body()!!.order }

    @Test
    fun marksOutForDeliveryWithTheTypedRiderAndSavesHimOrTheShopItself() {
        val id = cashOrder()
        // The sheet is shown for an order that is already packed, so packing goes through the API
        // first.
        runBlocking { api.packOrder(id, PackOrderRequest()) }
        val dispatched = mutableListOf<Pair<String, String?>>()
        compose.setContent {
            DigiParchiTheme {
                DispatchDeliveryBoySheet(order(id), "Sharma Kirana", onDismiss = {}, onConfirmDispatched = { name, phone ->
                    dispatched += name to phone
                    // What the packing screen does with the sheet's answer.
                    runBlocking { api.updateOrderStatus(id, UpdateOrderStatusRequest("out_for_delivery", delivery_boy_name = name, delivery_boy_phone = phone)) }
                })
            }
        }
        // Cash is due, so the amber alert repeats the payment line.
        assertEquals(2, compose.onAllNodesWithText("₹200.00 (Collect cash)").fetchSemanticsNodes().size)

        // Neither a rider name nor self delivery is chosen yet, so the click only raises the toast
        // and the callback is not called.
        compose.onNodeWithText("Mark out for delivery").performClick()
        assertEquals("Enter rider name or choose “I’ll deliver myself”", ShadowToast.getTextOfLatestToast())
        assertTrue(dispatched.isEmpty())

        compose.onNodeWithText("Rider name").performTextInput("Mahesh")
        compose.onNodeWithText("Mobile").performTextInput("9833344455")
        compose.onNodeWithText("Mark out for delivery").performClick()
        assertEquals(listOf("Mahesh" to "9833344455"), dispatched)
        // Status and rider name are read back from the server, and the session's saved list now
        // holds the typed rider exactly once.
        assertEquals("out_for_delivery", order(id).status)
        assertEquals("Mahesh", order(id).delivery_boy_name)
        assertEquals(listOf("Mahesh"), stub.session.getDeliveryBoys().map { it.name })
        // The directory is polled until it holds exactly the typed phone, since the sheet saves it
        // in the background.
        compose.waitFor { runBlocking { api.getStoreRiders().body()!!.riders.map { it.phone } } == listOf("9833344455") }

        compose.onNodeWithText("I’ll deliver myself").performClick()
        compose.onNodeWithText("Mark out for delivery").performClick()
        // Self delivery is answered with a fixed name and a null phone, and the saved rider count
        // stays at one, so it is not stored as a rider.
        assertEquals("Self delivery" to null, dispatched.last())
        assertEquals(1, stub.session.getDeliveryBoys().size)
    }

    @Test
    fun trackingLinkWaitsForTheDriverLinkThenOpensWhatsAppWithIt() {
        val id = cashOrder()
        // The order is not packed, so it starts without a driver token and the sheet must ask for
        // one.
        assertNull(order(id).driver_token)
        // Counts how often the sheet calls onEnsureDriverLink.
        var asked = 0
        compose.setContent {
            DigiParchiTheme {
                DispatchDeliveryBoySheet(order(id), "Sharma Kirana", onDismiss = {}, onConfirmDispatched = { _, _ -> },
                    onEnsureDriverLink = { ready ->
                        asked++
                        // As the packing screen does: packing the bill gives the order its driver link.
                        ready(runBlocking { api.packOrder(id, PackOrderRequest()); order(id) })
                    })
            }
        }
        compose.onNodeWithText("Rider name").performTextInput("Mahesh")
        compose.onNodeWithText("Mobile").performTextInput("9833344455")
        compose.onNodeWithText("Send tracking link to customer").performClick()
        compose.waitForIdle()

        // Packing inside the callback gave the order its token, which the shared link must carry.
        val token = order(id).driver_token!!
        // nextStartedActivity removes the intent it returns, so the later read below gets the
        // second tap's intent.
        val sent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The WhatsApp link carries the typed mobile with 91 in front.
        assertEquals("919833344455", sent.data!!.getQueryParameter("phone"))
        assertTrue(sent.data!!.getQueryParameter("text")!!.contains("/driver/order/$id?t=$token"))
        // The link is kept, so a second tap shares at once.
        compose.onNodeWithText("Send tracking link to customer").performClick()
        // Still one call: the sheet kept the ready order and did not ask again.
        assertEquals(1, asked)
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun riderStripCallsAndResendsTheSlipToWhatsAppElseTheShareSheet() {
        // Built by hand with store-credit payment, a token holding '&' to check encoding in the
        // link, and a phone with a space that the slip drops.
        val order = OrderFullDto(id = 42, status = "out_for_delivery", total_amount = 300.0, payment_mode = "b2b_credit",
            customer_name = "Anita", customer_address = "12 MG Road, Indiranagar, Bengaluru", driver_token = "tok&1",
            delivery_boy_name = "Ramesh", delivery_boy_phone = "98111 22233")
        var calls = 0
        compose.setContent {
            DigiParchiTheme {
                DeliveryBoyInfoStrip(order, onCallRider = { calls++ }, onResendRiderSlip = {
                    shareDeliveryBoyTask(compose.activity, order, order.delivery_boy_name, order.delivery_boy_phone, "Sharma Kirana")
                })
            }
        }
        compose.onNodeWithText("Rider: Ramesh").assertExists()
        // Buttons are taken by position: the first clickable node calls the rider, the second
        // resends the slip.
        val buttons = compose.onAllNodes(hasClickAction())
        buttons[0].performClick()
        assertEquals(1, calls)
        buttons[1].performClick()

        val slip = shadowOf(compose.activity).nextStartedActivity
        assertEquals("919811122233", slip.data!!.getQueryParameter("phone"))
        val text = slip.data!!.getQueryParameter("text")!!
        listOf("#42", "Rider: *Ramesh*", "Anita", "Indiranagar, Bengaluru", "STORE CREDIT — Do NOT collect cash",
            "/driver/order/42?t=${Uri.encode("tok&1")}", "Sharma Kirana Terminal").forEach { assertTrue(it, text.contains(it)) }

        // Without WhatsApp the same slip goes to the share sheet.
        val started = mutableListOf<Intent>()
        // Any ACTION_VIEW start throws ActivityNotFoundException, as when WhatsApp cannot open the
        // link, and every other started intent is recorded.
        val noWhatsApp = object : ContextWrapper(compose.activity) {
            override fun startActivity(intent: Intent) {
                if (intent.action == Intent.ACTION_VIEW) throw ActivityNotFoundException()
                started += intent
            }
        }
        shareDeliveryBoyTask(noWhatsApp, order, "Ramesh", "9811122233", "Sharma Kirana")
        // The fallback is a wrapper intent whose EXTRA_INTENT is the ACTION_SEND carrying the same
        // slip text.
        val shared = started.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT))

        // An order without its driver link sends nothing.
        started.clear()
        // With driver_token null no intent is started, only the toast.
        shareDeliveryBoyTask(noWhatsApp, order.copy(driver_token = null), "Ramesh", "9811122233")
        assertTrue(started.isEmpty())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rider link missing"))
    }

    @Test
    fun onlyCashOrUpiDueAtTheDoorAsksTheRiderToCollect() {
        // No payment mode is set, so the whole total is due as cash.
        val due = OrderFullDto(id = 1, status = "packed", total_amount = 150.0)
        assertEquals("₹150.00 (Collect cash)" to false, orderCollectPaymentInfo(due))
        // The mode is trimmed and matched regardless of case, so " UPI " still reads as UPI at the
        // doorstep.
        assertEquals("₹150.00 (Collect UPI at doorstep)" to false, orderCollectPaymentInfo(due.copy(payment_mode = " UPI ")))
        // A PAID status turns the amount into ₹0 (SETTLED); the Boolean is false only while cash
        // or UPI is due at the door.
        assertEquals("₹0 (SETTLED)" to true, orderCollectPaymentInfo(due.copy(payment_mode = "upi", payment_status = "PAID")))
        // Khata and store credit are not collected by the rider, so the Boolean is true.
        assertEquals(true, orderCollectPaymentInfo(due.copy(payment_mode = "khata")).second)
        assertEquals(true, orderCollectPaymentInfo(due.copy(payment_mode = "b2b_credit")).second)
        // A lower-case paid status still gives the PAID badge, and with no status set the badge is
        // null.
        assertEquals("PAID", orderPaymentBadgeLabel(due.copy(payment_status = "paid")))
        assertFalse(orderPaymentBadgeLabel(due) != null)
    }
}
