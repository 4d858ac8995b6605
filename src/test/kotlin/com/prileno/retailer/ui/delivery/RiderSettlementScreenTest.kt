/*
 * Robolectric Compose tests for the rider settlement screen. Each test works on orders the stub
 * backend places, which the API service then packs, hands to a rider and marks delivered using the
 * code returned by packing. A @Before step signs up and activates the merchant pass, keeping the
 * store id that order placement needs. Tests open the screen, scroll its one scrollable container
 * to the rows they check, and go through the settle-and-close confirmation. They check both the
 * screen's totals and the settledOn marks in the backend state.
 */
package com.prileno.retailer.ui.delivery

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.PackOrderRequest
import com.prileno.retailer.data.model.UpdateOrderStatusRequest
import com.prileno.retailer.ui.theme.DigiParchiTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RiderSettlementScreenTest {
    @get:Rule(order = 1) val stub = StubBackendRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()
    private val api get() = RetailerNetworkModule.apiService
    /**
     * Set by paidStore before each test and used by deliveredDrop to place orders.
     */
    private var storeId = 0

    @Before
    fun paidStore() {
        storeId = stub.signUp().user.id
        stub.backend.state.store(storeId)!!.merchantPassActive = true
    }

    /** A delivery order taken through packing, hand-over to [rider] and delivery, as the app's screens do. */
    private fun deliveredDrop(customer: String, mode: String, price: Double, rider: String, riderPhone: String): Int = runBlocking {
        // The customer phone is built from the price, so it differs for each price a test uses;
        // for example 120.0 gives 9870012011.
        val id = stub.backend.placeCustomerOrder(storeId, customer, "98700${price.toInt()}11", listOf("Atta 5kg" to 1.0),
            fulfillment = "delivery", paymentMode = mode, unitPrices = listOf(price))
        // Packing returns the delivery code that the delivered status needs.
        val code = api.packOrder(id, PackOrderRequest()).body()!!.delivery_code
        api.updateOrderStatus(id, UpdateOrderStatusRequest("out_for_delivery", delivery_boy_name = rider, delivery_boy_phone = riderPhone))
        // Delivery is accepted only with the right code; a failed call stops the setup at this
        // assert.
        assertTrue(api.updateOrderStatus(id, UpdateOrderStatusRequest("delivered", delivery_code = code)).isSuccessful)
        id
    }

    private fun open() = compose.setContent { DigiParchiTheme { RiderSettlementScreen(onBack = {}) } }

    /**
     * Scrolls the single node that has a scroll action until a node containing the text is shown;
     * onNode fails if more than one scrollable matches.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun loadsTodaysDropsPerRiderAndSettlesTheTripAfterConfirming() {
        // Two drops for one rider, one cash and one UPI, and one cash drop for a second rider.
        deliveredDrop("Anita", "cash", 120.0, "Ramesh", "9811122233")
        val upiDrop = deliveredDrop("Bablu", "upi", 80.0, "Ramesh", "9811122233")
        deliveredDrop("Chetan", "cash", 50.0, "Suresh", "9822233344")
        open()

        // Three delivered orders, none settled yet.
        compose.waitForText("3 open · 0 settled")
        compose.onNodeWithText("₹170.00").assertExists() // cash to collect: 120 + 50
        scrollTo("Suresh")
        compose.onNodeWithText("2 drops · UPI ₹80.00").assertExists() // Ramesh's bucket
        scrollTo("#$upiDrop · Bablu") // its UPI proof row

        scrollTo("Settle & Close Daily Trip")
        // The close button only opens the confirmation; the dialog's own button does the settling.
        compose.onNodeWithText("Settle & Close Daily Trip").performClick()
        compose.onNodeWithText("Settle & close today's trip?").assertExists()
        compose.onNodeWithText("Settle & Close").performClick()

        compose.waitForText("0 open · 3 settled")
        // Every order in the backend now has a settled date.
        assertTrue(stub.backend.state.orders.all { it.settledOn != null })
        scrollTo("SETTLEMENT HISTORY")
        compose.onNodeWithText("SETTLEMENT HISTORY (1 days)").performClick()
        // After the history header is expanded, the day's row shows its totals in whole rupees:
        // 120 + 50 cash and 80 UPI.
        compose.onNodeWithText("3 drops · Cash ₹170 · UPI ₹80", substring = true).assertExists()
    }

    @Test
    fun aPendingKhataOverrideBlocksTheCloseUntilApproved() {
        // Over the customer's default 1000 credit limit, so the rider's khata booking waits for the store.
        val id = deliveredDrop("Dinesh", "khata", 1500.0, "Ramesh", "9811122233")
        open()
        compose.waitForText("1 open · 0 settled")
        scrollTo("#$id · Dinesh")

        scrollTo("Settle & Close Daily Trip")
        compose.onNodeWithText("Settle & Close Daily Trip").performClick()
        compose.onNodeWithText("Settle & Close").performClick()
        // The close answer comes back asynchronously, so the test waits for any toast before
        // reading it.
        compose.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Approve or reject the pending khata overrides first", ShadowToast.getTextOfLatestToast())
        // The blocked close leaves the order unsettled.
        assertEquals(null, stub.backend.state.order(id)!!.settledOn)

        scrollTo("Approve")
        compose.onNodeWithText("Approve").performClick()
        // Approving books the whole bill to the party's ledger, marks the override approved and
        // sets the payment status to credit.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Khata override approved: 1500.0 added to Dinesh's ledger" }
        assertEquals("approved", stub.backend.state.order(id)!!.khataOverride)
        assertEquals("credit", stub.backend.state.order(id)!!.paymentStatus)
        // The reload puts the approved bill on the ledger total.
        scrollTo("TODAY'S RIDER HISAB")
        // The screen reloads after approval, so the test waits until the hisab shows the approved
        // amount.
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("₹1500.00").fetchSemanticsNodes().isNotEmpty() }
    }
}
