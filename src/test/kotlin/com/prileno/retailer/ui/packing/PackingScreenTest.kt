/*
 * Runs PackingScreen under Robolectric against the stub backend, covering an order from pending
 * through packing, bill completion, pickup, dispatch and hand-over, and a wholesale restock order.
 * Each test signs up a store first, usually marks its Merchant Pass paid, and places orders
 * straight into backend state at the status it needs. setStatus fills in what earlier steps would
 * have left: packed quantities and the code 4321. The test then taps the screen and waits for two
 * things: a backend condition read under the state lock, and the text on screen. OrderRoute
 * imitates the app's navigation so that one composition can switch between orders, each with a
 * fresh view model.
 */
package com.prileno.retailer.ui.packing

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.stub.Order
import com.prileno.retailer.stub.OrderItem
import com.prileno.retailer.ui.theme.DigiParchiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Packing jobs run from PackingScreen against the stub backend, as a shop owner would. */
@RunWith(RobolectricTestRunner::class)
// A taller screen keeps every line of the list composed; at 400dp width Robolectric never idles
// with a text field in a dialog.
@Config(qualifiers = "w320dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PackingScreenTest {
    /**
     * The backend rule is outermost, so the server and session exist before the activity launches.
     */
    @get:Rule(order = 0) val stub = StubBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val state get() = stub.backend.state
    private var storeId = 0

    @Before
    fun signIn() {
        storeId = stub.signUp().user.id
    }

    /**
     * Orders can only be acted on when this flag is set. anUnpaidStoreGetsTheBillingMessage leaves
     * it unset. The !! throws if the signed-in store is missing.
     */
    private fun paid() { state.store(storeId)!!.merchantPassActive = true }

    /**
     * Places Rice × 2 and Dal × 1 with default rates 40 and 25, so the total is 2 × 40 + 1 × 25 =
     * 105. Passing null prices leaves the lines unrated. The status is set after the order is
     * placed.
     */
    private fun place(fulfillment: String = "pickup", prices: List<Double>? = listOf(40.0, 25.0), status: String = "pending") =
        stub.backend.placeCustomerOrder(storeId, "Asha", "9811100011", listOf("Rice" to 2.0, "Dal" to 1.0), fulfillment, unitPrices = prices)
            .also { id -> setStatus(id, status) }

    /** Moves an order on as earlier steps would have left it (packed lines, code "4321"). */
    private fun setStatus(id: Int, status: String) = synchronized(state.lock) {
        val o = state.order(id)!!
        o.status = status
        // Open statuses keep their lines unpacked. Any later status, such as packed, delivered or
        // cancelled, gets every line fully packed and the code that the hand-over tests type.
        if (status !in OPEN_STATUSES) {
            o.items.forEach { it.qtyPacked = it.qtyRequested }
            o.deliveryCode = "4321"
        }
    }

    /**
     * Finds the order's first line with this name. It throws if the order or the line is missing.
     */
    private fun line(id: Int, name: String) = state.order(id)!!.items.first { it.name == name }

    /**
     * The b2b flag selects the wholesale restock flow. The back and open-order callbacks do
     * nothing here.
     */
    private fun open(id: Int, b2b: Boolean = false) =
        compose.setContent { DigiParchiTheme { PackingScreen(id, b2b, {}, { _, _ -> }) } }

    /**
     * Shows [orderId] as the app's packing route does when the order changes: a new entry, so a
     * new composition and view model, and the old one cleared.
     */
    @Composable
    private fun OrderRoute(orderId: Int, onOpenOrder: (Int, Boolean) -> Unit = { _, _ -> }) = key(orderId) {
        // Remembered inside key(orderId), so each order gets its own store, and viewModel() calls
        // in the screen make a fresh view model per order.
        val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
        // When the key changes, the old composition is disposed and this clears its store, which
        // clears the old view model as the real route would.
        DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
        // Lets view model lookups inside PackingScreen use this owner instead of the activity,
        // whose store would keep one view model across orders.
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { PackingScreen(orderId, false, {}, onOpenOrder) }
    }

    /**
     * Matches on a substring, so a label such as "Customer accepted substitute Moong Dal" is found
     * even inside longer text.
     */
    private fun waitText(text: String) =
        compose.waitUntil(WAIT) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads backend state under its lock, so the condition never sees an order halfway through an
     * update.
     */
    private fun waitBackend(cond: () -> Boolean) = compose.waitUntil(WAIT) { synchronized(state.lock) { cond() } }

    /** A labelled text field, or with no label the only one on screen (placeholders are not in its text). */
    private fun field(label: String? = null): SemanticsNodeInteraction =
        compose.onNode(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true))

    /**
     * Matches the exact text on clickable nodes only. index picks among rows in list order: with
     * Rice listed first, index 1 is Dal's button.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()

    /** The top bar's icon actions (call, print, refresh), which carry no labels. */
    private fun topBarAction(index: Int) =
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Back")))[index]

    /**
     * Takes the next intent the activity started and removes it from the shadow's queue, so each
     * call sees a later intent.
     */
    private fun nextStarted(): Intent = shadowOf(compose.activity).nextStartedActivity

    @Test
    fun startPackingMovesAPendingOrderToPacking() {
        paid()
        val id = place()
        open(id)
        waitText("Start Packing")
        compose.onNodeWithText("Order #$id").assertExists()
        // The total is 2 × 40 + 1 × 25 = ₹105.00.
        compose.onNodeWithText("₹105.00").assertExists()
        click("Start Packing")
        waitBackend { state.order(id)!!.status == "packing" }
        waitText("Complete bill · get code")
    }

    @Test
    fun linesArePackedMarkedOutOfStockAdjustedAndHidden() {
        paid()
        val id = place(status = "packing")
        open(id)
        waitText("Rice")
        compose.onNodeWithContentDescription("Pack Rice").performClick()
        waitBackend { line(id, "Rice").qtyPacked == 2.0 }
        // Only Rice is packed, so 1 of the 2 lines is ready.
        waitText("1 / 2 ready")

        // Index 1 is Dal's button, Rice's being first.
        click("Out of stock", index = 1)
        waitBackend { line(id, "Dal").available == 0 }
        // Dal leaves the bill, so the total is Rice's 2 × 40 = ₹80.00.
        waitText("₹80.00")

        click("Adjust")
        field("Packed qty").performTextReplacement("1.5")
        field("Rate per").performTextReplacement("60")
        click("Save")
        // Adjust on the first line is Rice's. Its qtyPacked and rate become 1.5 and 60, which is
        // checked on the server.
        waitBackend { line(id, "Rice").qtyPacked == 1.5 && line(id, "Rice").unitPrice == 60.0 }
        // 1.5 × 60 = ₹90.00, with Dal still out of the bill.
        waitText("₹90.00")

        compose.onNodeWithText("Hide packed", substring = true).performClick()
        // Hiding packed lines removes the out-of-stock Dal line, while Rice stays because only 1.5
        // of its 2 units are packed.
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Dal").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Rice").assertExists()
    }

    @Test
    fun aSubstituteGoesToTheCustomerAndTheirAnswerShowsOnRefresh() {
        paid()
        val id = place(status = "packing")
        open(id)
        waitText("Dal")
        // Index 1 targets Dal's substitute button.
        click("Substitute", index = 1)
        field("Substitute item").performTextReplacement("Moong Dal")
        field("Price").performTextReplacement("30")
        click("Send to customer")
        waitBackend { line(id, "Dal").substituteStatus == "suggested" && line(id, "Dal").substituteName == "Moong Dal" }
        waitText("waiting for customer")

        // Answers as the customer directly in backend state. The screen learns of it only after
        // the refresh below.
        state.respondSubstitute(id, line(id, "Dal").id, accept = true)
        topBarAction(1).performClick() // refresh
        waitText("Customer accepted substitute Moong Dal")
    }

    @Test
    fun anOrderSentAsANoteGetsItsBillLinesTypedIn() {
        paid()
        // An order with no item lines, only the customer's free-text note, which the screen shows
        // above a form for typing bill lines.
        val id = stub.backend.placeCustomerOrder(storeId, "Asha", "9811100011", emptyList(), rawText = "1 kg sugar, 2 soap")
        open(id)
        waitText("1 kg sugar, 2 soap")
        waitText("No items on this order yet")
        field("Item name").performTextReplacement("Sugar")
        field("Qty").performTextReplacement("1")
        field("Unit price").performTextReplacement("45")
        click("Add bill line")
        // Exactly one line must exist, with the typed name, quantity and rate.
        waitBackend { state.order(id)!!.items.singleOrNull()?.let { it.name == "Sugar" && it.qtyRequested == 1.0 && it.unitPrice == 45.0 } == true }
        // The new line shows in the packing list with its own pack button.
        compose.waitUntil(WAIT) { compose.onAllNodes(hasContentDescription("Pack Sugar")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun completingTheBillLocksItAndGetsTheCode() {
        paid()
        val id = place(status = "packing")
        open(id)
        waitText("Rice")
        compose.onNodeWithContentDescription("Pack Rice").performClick()
        compose.onNodeWithContentDescription("Pack Dal").performClick()
        // Both lines are now packed, which completing the bill requires.
        waitText("2 / 2 ready")
        click("Complete bill · get code")
        waitBackend { state.order(id)!!.status == "packed" && state.order(id)!!.deliveryCode != null }
        waitText("Bill Locked")
        waitText("FINAL BILL")
        // The locked total keeps the placed rates: 2 × 40 + 25 = 105.
        assertEquals(105.0, state.order(id)!!.total, 0.001)
    }

    @Test
    fun pickupIsHandedOverOnlyWithTheCustomersCode() {
        paid()
        val id = place(status = "packed")
        open(id)
        waitText("Pickup code")
        // The pickup screen has a single field, so no label is needed to find it.
        field().performTextReplacement("1111")
        click("Verify")
        waitText("Incorrect pickup code")
        // A wrong code leaves the order packed.
        assertEquals("packed", state.order(id)!!.status)

        // 4321 is the code setStatus gave every packed order.
        field().performTextReplacement("4321")
        click("Verify")
        waitBackend { state.order(id)!!.status == "delivered" }
        waitText("Share invoice")
    }

    @Test
    fun deliveryIsDispatchedWithARiderThroughTheSheet() {
        paid()
        val id = place(fulfillment = "delivery", status = "packed")
        open(id)
        waitText("Dispatch order")
        click("Dispatch order")
        // The dispatch sheet is open once its submit button shows.
        waitText("Mark out for delivery")
        // The tracking link needs the driver token, which the sheet asks the view model for.
        click("Send tracking link to customer")
        waitBackend { state.order(id)!!.driverToken != null }
        compose.waitUntil(WAIT) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The order path appears percent-encoded, %2F being "/", so the link is carried as a
        // parameter of the started intent's URI.
        assertTrue(nextStarted().data.toString().contains("driver%2Forder%2F$id"))

        field("Rider name").performTextReplacement("Ramesh")
        // A local number that begins with the dial code's digits keeps them.
        field("Mobile").performTextReplacement("9122200022")
        click("Mark out for delivery")
        waitBackend { state.order(id)!!.status == "out_for_delivery" && state.order(id)!!.deliveryBoyName == "Ramesh" }
        waitText("Rider: Ramesh")

        // The rider strip: call the rider, then resend the slip.
        val strip = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Rider: Ramesh")))
        strip[0].performClick()
        val dial = nextStarted()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Dialling uses the local number as typed, with no dial code.
        assertEquals("tel:9122200022", dial.data.toString())
        strip[1].performClick()
        val slip = nextStarted().data.toString()
        // The slip carries the number with its dial code as 919122200022, and the driver token
        // made for the tracking link.
        assertTrue(slip, slip.contains("phone=919122200022") && slip.contains(state.order(id)!!.driverToken!!))
    }

    @Test
    fun counterHandOverNeedsTheCustomersCode() {
        paid()
        val id = place(fulfillment = "delivery", status = "out_for_delivery")
        open(id)
        waitText("Hand over at counter")
        click("Hand over at counter")
        // Two digits is too short, so the screen refuses before sending anything.
        field().performTextReplacement("12")
        click("Confirm hand-over")
        waitText("Enter the customer's 4-6 digit code")

        field().performTextReplacement("4321")
        click("Confirm hand-over")
        waitBackend { state.order(id)!!.status == "delivered" }
        // Handing over at the counter also marks the order paid.
        assertEquals("paid", state.order(id)!!.paymentStatus)
        waitText("Share invoice")
    }

    @Test
    fun theNextOrderIsPickedFromTheQueue() {
        paid()
        val done = place(status = "packed")
        val next = place()
        // Compose state, so the open-order callback's change to current recomposes OrderRoute on
        // the chosen order.
        var current by mutableStateOf(done)
        compose.setContent { DigiParchiTheme { OrderRoute(current) { id, _ -> current = id } } }
        // The count 1 is the single other open order in the queue.
        waitText("Next order (1)")
        click("Next order (1)")
        waitText("Pack next order")
        click("Order #$next")
        waitText("Start Packing")
        // The screen opened the picked order through its callback, not by itself.
        assertEquals(next, current)
        compose.onNodeWithText("Order #$next").assertExists()
    }

    @Test
    fun theCustomerIsCalledAndTheInvoiceGoesToThePdfHelper() {
        paid()
        val id = place(status = "delivered")
        open(id)
        waitText("Share invoice")
        topBarAction(0).performClick() // call
        val dial = nextStarted()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent ends with the customer's number given to place().
        assertTrue(dial.data.toString().endsWith("9811100011"))

        // Robolectric's PdfDocument has no native backend ("document is closed!"), so no PDF can be
        // written here; each button's own error text shows it reached InvoicePdfHelper.
        click("Share invoice")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to share invoice PDF"))
        click("Print")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print error"))
    }

    @Test
    fun anUnpaidStoreGetsTheBillingMessage() {
        // paid() is not called, so the Merchant Pass stays inactive.
        val id = place()
        open(id)
        waitText("Start Packing")
        click("Start Packing")
        waitText("Merchant Pass inactive")
        // The refused start leaves the order pending.
        assertEquals("pending", state.order(id)!!.status)
    }

    @Test
    fun aRestockOrderIsPricedAndPackedThroughTheB2bEndpoints() {
        // A second store acts as the buyer. The signed-in store is the wholesaler that prices and
        // packs.
        val buyer = stub.register("9800000002", name = "Gupta Stores").user.id
        paid()
        // The order is built by hand under the state lock, taking ids from state.next, and is
        // linked to the signed-in store through wholesalerId.
        val id = synchronized(state.lock) {
            Order(state.next("order"), true, buyer, state.now()).also {
                it.wholesalerId = storeId
                it.items += OrderItem(state.next("item"), it.id, "Sugar 50kg", 1.0, "line")
                state.orders += it
            }.id
        }
        open(id, b2b = true)
        waitText("Gupta Stores")
        click("Line price")
        field("Line price").performTextReplacement("2400")
        click("Save")
        // One unit at 2400 gives ₹2400.00.
        waitText("₹2400.00")
        click("Complete bill")
        // The B2B completion locks the order and saves the typed line price on the server.
        waitBackend { state.order(id)!!.status == "packed" && line(id, "Sugar 50kg").unitPrice == 2400.0 }
        waitText("Bill Locked")
    }

    @Test
    fun aMissingOrderShowsItsErrorAndRetryLoadsIt() {
        paid()
        // No order exists yet, so loading order 1 fails.
        open(1)
        waitText("Could not load order #1")
        // The first order placed is expected to get id 1, so Retry now finds it.
        place()
        click("Retry")
        waitText("Start Packing")
    }

    @Test
    fun statusRulesAcceptedStartsPackingAndOnlyACancelledOrderSaysCancelled() {
        paid()
        val accepted = place(status = "accepted")
        val packed = place(status = "packed")
        val cancelled = place(status = "cancelled")
        var current by mutableStateOf(accepted)
        compose.setContent { DigiParchiTheme { OrderRoute(current) } }
        waitText("Start Packing")
        click("Start Packing")
        waitBackend { state.order(accepted)!!.status == "packing" }
        // An accepted order starts packing just as a pending one does.
        waitText("Complete bill · get code")

        // Changing current changes OrderRoute's key, so the packed order loads in a new
        // composition.
        current = packed
        waitText("Bill Locked")
        // A packed order shows its locked bill and no cancelled banner.
        assertTrue(compose.onAllNodesWithText("Order Cancelled").fetchSemanticsNodes().isEmpty())
        current = cancelled
        waitText("Order Cancelled")
    }

    @Test
    fun completionRulesRatesThenPackedLinesThenAllOutOfStockIsAllowed() {
        paid()
        val unrated = place(prices = null, status = "packing")
        var current by mutableStateOf(unrated)
        compose.setContent { DigiParchiTheme { OrderRoute(current) } }
        // prices = null leaves both lines unrated, hence 2 item(s).
        waitText("Enter rate for 2 item(s) before bill")
        click("Complete bill · get code")
        // The toast comes from the screen's own check, before any request.
        assertEquals("Enter rate for every available item before completing bill", ShadowToast.getTextOfLatestToast())
        // With no rate the tick opens the weight/price dialog instead of packing.
        compose.onNodeWithContentDescription("Pack Rice").performClick()
        waitText("Rate per")
        click("Cancel")

        // Every line out of stock (Rice already, Dal from here): nothing to rate, so the bill
        // completes at zero.
        synchronized(state.lock) { line(unrated, "Rice").available = 0 }
        topBarAction(1).performClick() // refresh
        // After the refresh, Rice's button reads "Back in stock", so the only "Out of stock"
        // button left is Dal's.
        waitText("Back in stock")
        click("Out of stock")
        waitBackend { line(unrated, "Dal").available == 0 }
        // Out-of-stock lines count as ready, so 2 of 2 are ready with nothing packed.
        waitText("2 / 2 ready")
        click("Complete bill · get code")
        waitBackend { state.order(unrated)!!.status == "packed" }
        waitText("Bill Locked")

        // Rated but not packed: the view model stops before the server.
        val unpacked = place(status = "packing")
        current = unpacked
        waitText("Complete bill · get code")
        click("Complete bill · get code")
        waitText("Pack every available item")
        // The rejected completion leaves the order in packing.
        assertEquals("packing", state.order(unpacked)!!.status)
    }

    private companion object {
        /**
         * Statuses before anything is packed. setStatus leaves orders in these statuses unpacked
         * and without a code.
         */
        val OPEN_STATUSES = setOf("pending", "accepted", "packing")
        // Network replies come back on a machine shared by several builds.
        const val WAIT = 20_000L
    }
}
