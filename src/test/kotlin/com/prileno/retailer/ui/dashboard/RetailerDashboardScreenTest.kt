/*
 * Tests RetailerDashboardScreen against the stub backend. Each test signs up one store and places
 * customer orders directly in the stub, moves them through statuses with the app's real API
 * client, then lets the screen poll and show them. Checks cover the screen text and the stub's
 * order records, which are read under state.lock because replies are handled on other threads.
 * They also cover intents and services the screen starts, AlertDialogs, toasts and the clipboard.
 * The last two tests call RetailerDashboardViewModel directly, to check that polling runs as a
 * single loop and that the alarm carries the b2b flag.
 */
package com.prileno.retailer.ui.dashboard

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prileno.retailer.MainThreadDispatcher
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.UpdateOrderStatusRequest
import com.prileno.retailer.service.OrderAlertForegroundService
import com.prileno.retailer.ui.theme.DigiParchiTheme
import com.prileno.retailer.utils.BillingGate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall enough that the whole list (status card, summary, tabs, search, orders) is composed.
@Config(qualifiers = "w411dp-h1400dp")
class RetailerDashboardScreenTest {
    /**
     * The lower order makes this the outer rule: the backend and session exist before the compose
     * activity starts and outlast it.
     */
    @get:Rule(order = 0) val stub = StubBackendRule()

    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(MainThreadDispatcher())

    private val state get() = stub.backend.state
    /**
     * Each onNavigateToPacking call adds its (order id, b2b) pair here, in call order.
     */
    private val opened = mutableListOf<Pair<Int, Boolean>>()
    private var storeId = 0

    /**
     * A store is paid by default. With paid = false its merchantPassActive is off, and order
     * actions are sent to billing (see anUnpaidStoreIsSentToBillingAndTheOrderStays).
     */
    private fun signUp(paid: Boolean = true) {
        storeId = stub.signUp().user.id
        synchronized(state.lock) { state.store(storeId)!!.merchantPassActive = paid }
    }

    /**
     * One item of quantity 1.0 at the unit price, so the default order totals ₹250.00, as the
     * WhatsApp share test expects. Returns the new order id.
     */
    private fun order(name: String, phone: String, fulfillment: String = "pickup", price: Double = 250.0) =
        stub.backend.placeCustomerOrder(storeId, name, phone, listOf("Atta 5kg" to 1.0), fulfillment, unitPrices = listOf(price))

    /**
     * Statuses are applied in the given order, e.g. "packing" then "packed". check fails the test
     * at the first call the server does not accept.
     */
    private fun move(id: Int, vararg statuses: String) = runBlocking {
        for (s in statuses) check(RetailerNetworkModule.apiService.updateOrderStatus(id, UpdateOrderStatusRequest(s)).isSuccessful)
    }

    private fun show(isOnline: Boolean = true, onToggleOnline: () -> Unit = {}, onRiderSettlement: () -> Unit = {}) =
        compose.setContent {
            DigiParchiTheme {
                RetailerDashboardScreen(
                    onNavigateToPacking = { id, b2b -> opened += id to b2b },
                    onNavigateToWholesale = {},
                    onNavigateToRiderSettlement = onRiderSettlement,
                    isOnline = isOnline,
                    onToggleOnline = onToggleOnline,
                )
            }
        }

    /**
     * With gone = false this waits until the text is shown; with gone = true it waits until no
     * node shows it.
     */
    private fun waitText(text: String, gone: Boolean = false) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone
    }

    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); cond() }

    private fun statusOf(id: Int) = synchronized(state.lock) { state.order(id)!!.status }

    /**
     * nextStartedService takes each intent off Robolectric's queue, so each call returns only the
     * services started since the last call.
     */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(compose.activity.application).nextStartedService }.toList()

    private fun clip() = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * The reject confirmation is a platform AlertDialog, not a compose node. Its expected message
     * names order #1, so callers confirm it only for their first order.
     */
    private fun confirmRejectDialog() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Cancel order #1? The customer will see this as cancelled.", shadowOf(dialog).message)
        // The positive button confirms; the order is cancelled only after this.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsOrdersByStatusTabAndFindsThemBySearch() {
        signUp()
        val ramesh = order("Ramesh", "9811122233")
        val suresh = order("Suresh", "9822233344")
        val mohan = order("Mohan", "9844455566")
        // Mohan's order is packed, so the opening tab leaves it out and only the Ready tab shows
        // it.
        move(mohan, "packing", "packed")
        show()
        waitText("#$ramesh • Ramesh")
        compose.onNodeWithText("#$suresh • Suresh").assertExists()
        compose.onNodeWithText("#$mohan • Mohan").assertDoesNotExist()

        compose.onNodeWithText("Ready").performClick()
        waitText("#$mohan • Mohan")
        compose.onNodeWithText("#$ramesh • Ramesh").assertDoesNotExist()

        compose.onNodeWithText("All").performClick()
        waitText("#$ramesh • Ramesh")
        val search = compose.onNode(hasSetTextAction())
        // "sUr" finds Suresh regardless of case. The phone prefix typed further down finds Mohan
        // by number.
        search.performTextInput("sUr")
        waitText("#$ramesh • Ramesh", gone = true)
        compose.onNodeWithText("#$suresh • Suresh").assertExists()
        compose.onNodeWithText("#$mohan • Mohan").assertDoesNotExist()
        search.performTextClearance()
        search.performTextInput("9844455")
        waitText("#$suresh • Suresh", gone = true)
        compose.onNodeWithText("#$mohan • Mohan").assertExists()
    }

    @Test
    fun aNewOrderRingsTheAlarmMuteSilencesItAndAnotherOrderRingsAgain() {
        signUp(paid = false)
        val first = order("Ramesh", "9811122233")
        show()
        waitText("1 New Order(s) Waiting")
        // The alarm start has no action, while stop requests carry ACTION_STOP_ALARM. The order id
        // goes as a string extra and the pending count as an int.
        val ring = startedServices().first { it.action == null }
        assertEquals("$first" to 1, ring.getStringExtra(OrderAlertForegroundService.EXTRA_ORDER_ID) to ring.getIntExtra(OrderAlertForegroundService.EXTRA_PENDING_COUNT, 0))
        assertEquals("Ramesh", ring.getStringExtra(OrderAlertForegroundService.EXTRA_CUSTOMER_NAME))

        compose.onNodeWithText("Mute").performClick()
        waitText("Sound muted • 1 still waiting")
        compose.onNodeWithText("Muted").assertExists()
        assertTrue(startedServices().any { it.action == OrderAlertForegroundService.ACTION_STOP_ALARM })
        // Mute records the waiting count: with 1 order pending the service stays muted.
        assertTrue(OrderAlertForegroundService.shouldStayMuted(compose.activity, 1))

        // The next poll (5 s later) sees a second pending order: past the muted count, it rings again.
        order("Suresh", "9822233344")
        // Moves the main looper's clock on by the 5 s poll delay, so the next poll runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitText("2 New Order(s) Waiting")
        assertEquals(2, startedServices().last { it.action == null }.getIntExtra(OrderAlertForegroundService.EXTRA_PENDING_COUNT, 0))

        // Silenced from the notification: the screen hears the broadcast and shows it muted.
        OrderAlertForegroundService.acknowledgeMute(compose.activity, 2)
        waitText("Sound muted • 2 still waiting")
    }

    @Test
    fun acceptMovesTheOrderToPackingThenOpensItAndTappingAnOrderOpensPackingDirectly() {
        signUp()
        val id = order("Ramesh", "9811122233")
        show()
        waitText("Accept & Pack")
        compose.onNodeWithText("Accept & Pack").performClick()
        waitFor { opened.isNotEmpty() }
        assertEquals(listOf(id to false), opened)
        assertEquals("packing", statusOf(id))

        compose.onNodeWithText("Packing").performClick()
        waitText("#$id • Ramesh")
        compose.onNodeWithText("#$id • Ramesh").performClick()
        // Tapping a packing order opens it again without changing its status.
        assertEquals(listOf(id to false, id to false), opened)
        assertEquals("packing", statusOf(id))
    }

    @Test
    fun rejectAsksFirstThenCancelsTheOrder() {
        signUp()
        val id = order("Ramesh", "9811122233")
        show()
        waitText("Reject")
        compose.onNodeWithText("Reject").performClick()
        // Reject alone does nothing until the dialog is confirmed.
        assertEquals("pending", statusOf(id))
        confirmRejectDialog()
        waitFor { statusOf(id) == "cancelled" }
        waitText("#$id • Ramesh", gone = true)
        compose.onNodeWithText("All").performClick()
        // Cancelled orders leave the default tab but are still listed under All.
        waitText("CANCELLED • pickup • cash • 9811122233")
    }

    @Test
    fun anUnpaidStoreIsSentToBillingAndTheOrderStays() {
        signUp(paid = false)
        val id = order("Ramesh", "9811122233")
        show()
        waitText("Reject")
        compose.onNodeWithText("Reject").performClick()
        confirmRejectDialog()
        // The refusal shows up as a toast, sets the session's billing flag and opens
        // BillingGate.BILLING_URL, while the order stays pending.
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertTrue(stub.session.isBillingRequired())
        assertEquals("pending", statusOf(id))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Merchant Pass inactive"))
        assertEquals(BillingGate.BILLING_URL, shadowOf(compose.activity).nextStartedActivity.dataString)

        // Accept is refused the same way: a second toast, no status change and no navigation.
        compose.onNodeWithText("Accept & Pack").performClick()
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("pending", statusOf(id))
        assertTrue(opened.isEmpty())
    }

    @Test
    fun handsAPickupOverByTheCustomersCodeAndCountsItInTodaysTotal() {
        signUp()
        val id = order("Ramesh", "9811122233", price = 420.0)
        move(id, "packing", "packed")
        val code = synchronized(state.lock) { state.order(id)!!.deliveryCode!! }
        show()
        waitText("Ready")
        compose.onNodeWithText("Ready").performClick()
        waitText("Hand Over")
        compose.onNodeWithText("Hand Over").performClick()
        waitText("Hand over order #$id")
        // Picks a code that surely differs from the real one, e.g. "1111" when the real code is
        // "0000".
        val wrong = if (code == "0000") "1111" else "0000"
        compose.onNodeWithText("Pickup code").performTextInput(wrong)
        compose.onNodeWithText("Verify & Hand Over").performClick()
        waitText("Invalid pickup/delivery code")
        assertEquals("packed", statusOf(id))

        // Clears the field by finding it through the text typed into it.
        compose.onNodeWithText(wrong).performTextClearance()
        compose.onNodeWithText("Pickup code").performTextInput(code)
        compose.onNodeWithText("Verify & Hand Over").performClick()
        waitText("Hand over order #$id", gone = true)
        assertEquals("delivered", statusOf(id))
        assertEquals("Order #$id handed over", ShadowToast.getTextOfLatestToast())
        waitText("1 order(s) delivered today")
        assertEquals(2, compose.onAllNodesWithText("₹420.00").fetchSemanticsNodes().size) // total and cash
    }

    @Test
    fun dispatchSharesTheDriverLinkAndMarksTheOrderOutForDelivery() {
        signUp()
        val id = order("Ramesh", "9811122233", fulfillment = "delivery")
        move(id, "packing", "packed")
        val token = synchronized(state.lock) { state.order(id)!!.driverToken!! }
        show()
        waitText("Ready")
        compose.onNodeWithText("Ready").performClick()
        waitText("Dispatch")
        compose.onNodeWithText("Dispatch").performClick()
        waitText("Send tracking link to customer")
        compose.onNodeWithText("Send tracking link to customer").performClick()
        // The shared link is URL-encoded inside the intent data, so it is decoded before searching
        // for the driver path and token.
        val link = Uri.decode(shadowOf(compose.activity).nextStartedActivity.dataString)
        assertTrue(link, "/driver/order/$id?t=$token" in link)

        compose.onNodeWithText("Rider name").performTextInput("Raju")
        compose.onNodeWithText("Mark out for delivery").performClick()
        waitFor { statusOf(id) == "out_for_delivery" }
        assertEquals("Raju", synchronized(state.lock) { state.order(id)!!.deliveryBoyName })
        waitText("Mark out for delivery", gone = true)
    }

    @Test
    fun sharesTheOrderAndItsSlipWithTheCustomerOnWhatsApp() {
        signUp(paid = false)
        val id = order("Ramesh", "9811122233")
        // The slip token is read from the stub so the link in the message can be matched exactly.
        val slip = synchronized(state.lock) { state.order(id)!!.slipToken!! }
        show()
        waitText("Share")
        compose.onNodeWithText("Share").performClick()
        val sent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        val link = Uri.decode(sent.dataString)
        // The customer's 10-digit phone is sent with 91 in front of it.
        assertTrue(link, link.startsWith("https://api.whatsapp.com/send?phone=919811122233&text="))
        assertTrue(link, "*Order #$id* from Sharma Kirana" in link && "Total: ₹250.00" in link && "/order/slip/$id?t=$slip" in link)
    }

    @Test
    fun summaryOpensRiderSettlementAndThePortalSheetShowsAndCopiesTheLoginCode() {
        signUp(paid = false)
        var settlement = 0
        show(onRiderSettlement = { settlement++ })
        waitText("Store Portal Login")
        compose.onNodeWithText("Online Deliveries Pending Settlement").performClick()
        assertEquals(1, settlement)

        compose.onNodeWithText("Store Portal Login").performClick()
        waitText("Active Login Code")
        // The login code is made by the stub when the sheet asks for it, so it is read only after
        // the sheet shows.
        val code = synchronized(state.lock) { state.webLoginCodes[storeId]!!.code }
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText("Copy Code").performClick()
        assertEquals(code, clip())
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineCardGoesOnlineThenTheInviteCardSharesAndCopiesTheStoreLink() {
        signUp(paid = false)
        // Kept in compose state so that toggling it recomposes the screen, going from the offline
        // card to the invite card.
        val online = mutableStateOf(false)
        compose.setContent {
            DigiParchiTheme {
                RetailerDashboardScreen({ _, _ -> }, {}, {}, online.value, onToggleOnline = { online.value = !online.value })
            }
        }
        waitText("Store is Offline")
        compose.onNodeWithText("Go Online").performClick()
        waitText("Share on WhatsApp")
        compose.onNodeWithText("Store is Offline").assertDoesNotExist()

        compose.onNodeWithText("Share on WhatsApp").performClick()
        val link = Uri.decode(shadowOf(compose.activity).nextStartedActivity.dataString)
        // The store link uses the store id and a lowercase, hyphenated form of the store name,
        // e.g. "Sharma Kirana" becomes "sharma-kirana".
        assertTrue(link, "/store/$storeId/sharma-kirana" in link && "Sharma Kirana is Now Online" in link)
        compose.onNodeWithText("Copy Link").performClick()
        assertTrue(clip(), clip().endsWith("/store/$storeId/sharma-kirana"))
    }

    @Test
    fun pollingStoppedAndStartedAgainWithinItsDelayKeepsOneLoop() {
        signUp(paid = false)
        order("Ramesh", "9811122233")
        val vm = RetailerDashboardViewModel()
        var rings = 0
        val looper = shadowOf(Looper.getMainLooper())
        // Each pass idles the main looper and adds the alarm starts drained since the last pass,
        // so rings is a running total across the test.
        fun ringsReach(n: Int) = compose.waitUntil(20_000) { looper.idle(); rings += startedServices().count { it.action == null }; rings >= n }
        vm.startPolling(compose.activity)
        ringsReach(1)
        // Paused and resumed before the 5 s delay ends, as when the screen leaves and comes back.
        vm.stopPolling()
        vm.startPolling(compose.activity)
        ringsReach(2)
        // Real sleeps give the stub's threads time to reply, so any extra poll that is running
        // would ring before the final count.
        repeat(10) { looper.idle(); Thread.sleep(50) }
        looper.idleFor(Duration.ofSeconds(5))
        // A single loop rings once more after the 5 s delay. A loop left over from the first start
        // would push the total past 3.
        ringsReach(3)
        repeat(10) { looper.idle(); Thread.sleep(50) }
        rings += startedServices().count { it.action == null }
        assertEquals(3, rings)
        vm.stopPolling()
    }

    @Test
    fun theAlarmCarriesTheOrdersB2bFlag() {
        val vm = RetailerDashboardViewModel()
        val app = compose.activity
        // The intent's EXTRA_IS_B2B comes from role_context: "b2b" gives true and "retail" false,
        // listed in the order the alarms were started.
        vm.startAlarm(app, OrderFullDto(id = 7, status = "pending", role_context = "b2b"), 1)
        vm.startAlarm(app, OrderFullDto(id = 8, status = "pending", role_context = "retail"), 1)
        val flags = startedServices().map { it.getBooleanExtra(OrderAlertForegroundService.EXTRA_IS_B2B, false) }
        assertEquals(listOf(true, false), flags)
    }
}
