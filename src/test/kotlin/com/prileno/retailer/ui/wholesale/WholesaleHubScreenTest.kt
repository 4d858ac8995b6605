/*
 * Drives the wholesale hub through Robolectric and Compose against an in-process stub backend,
 * with one retailer store and one wholesaler store that each test must first create through
 * stores(). The hub is composed inside key(screen), so actAs can save a new session and bump the
 * counter to rebuild the hub as that user. Setup steps that need no screen, such as placing,
 * packing and delivering indents, go straight through the Retrofit API under whichever session
 * signIn saved last. With the Compose clock on manual, every wait goes through until, and the
 * assertions read the backend's live objects, the latest toast and the started activities.
 */
package com.prileno.retailer.ui.wholesale

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prileno.retailer.MainThreadDispatcher
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.CreateOrderRequest
import com.prileno.retailer.data.model.DeliverB2BOrderRequest
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.PackItemDto
import com.prileno.retailer.data.model.PackOrderRequest
import com.prileno.retailer.data.model.RetailerAuthResponse
import com.prileno.retailer.stub.Order
import com.prileno.retailer.data.model.B2BKhataRepaymentRequest
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import com.prileno.retailer.ui.theme.DigiParchiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class WholesaleHubScreenTest {
    /**
     * JUnit runs the lower order as the outer rule, so the backend is up before the compose rule
     * starts the activity and is stopped only after the activity ends.
     */
    @get:Rule(order = 0) val stub = StubBackendRule()

    /**
     * The same dispatcher backs the compose rule's effects and the scopes the tests build for the
     * pack and deliver actions.
     */
    private val mainThread = MainThreadDispatcher()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(mainThread)

    /**
     * A getter, so each read goes to the backend's current state; the orders and repayments taken
     * from it are the objects the backend updates, which lets the tests poll their status.
     */
    private val state get() = stub.backend.state
    /**
     * Key of the hub composition: each increment drops the old WholesaleHubScreen and composes a
     * new one under the current session.
     */
    private val screen = mutableIntStateOf(0)
    /**
     * Both are set by stores(); reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shop: RetailerAuthResponse
    private lateinit var seller: RetailerAuthResponse

    /** A paid retailer store (signed in) and a paid wholesaler store. */
    private fun stores() {
        // The number starts with 91, the dial code's own digits, which the WhatsApp link check in
        // the first test relies on.
        seller = stub.register("9170000001", name = "Bharat Wholesale", role = "wholesaler")
        shop = stub.signUp()
        // The backend answers order work with a 403 while a store's Merchant Pass is inactive and
        // never turns it on itself, so every store gets it here.
        state.stores.forEach { it.merchantPassActive = true }
        compose.setContent { DigiParchiTheme { key(screen.intValue) { WholesaleHubScreen() } } }
        // Under the hub an open dialog never lets Compose report idle with the clock on auto; the
        // waits below step the clock and the main looper themselves.
        compose.mainClock.autoAdvance = false
    }

    /**
     * The session stays until the next signIn, so helpers that switch users leave it on the last
     * one; the PIN is always 1234.
     */
    private fun signIn(a: RetailerAuthResponse) =
        stub.session.saveSession(token = a.token, id = a.user.id, name = a.user.name, phone = a.user.phone, pin = "1234", role = a.user.role)

    /** Signs in as [a] and opens the hub afresh, as after a login. */
    private fun actAs(a: RetailerAuthResponse) {
        signIn(a)
        // until { true } then runs exactly one round, 50 ms of Compose time plus a looper idle,
        // because its condition is checked only after a round.
        screen.intValue++
        until { true }
    }

    /**
     * Substring match: waits until some node contains text, or with gone set until none does.
     */
    private fun waitText(text: String, gone: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone }

    private val api get() = RetailerNetworkModule.apiService

    /** The retailer places an indent for [lines] through the API. */
    private fun indent(vararg lines: String): Order = runBlocking {
        signIn(shop)
        val id = api.createRestockOrder(CreateOrderRequest(wholesaler_id = seller.user.id, items = lines.map { OrderItemRequest(it) })).body()!!.order.id
        // Returns the backend's own Order rather than the response, so later reads of status and
        // total follow the backend's changes.
        state.orders.single { it.id == id }
    }

    /** The wholesaler packs [o] at [price] a line, dispatches it and delivers it on credit. */
    private fun deliverOnCredit(o: Order, price: Double) = runBlocking {
        signIn(seller)
        // Every line gets the same line price; a single Atta line at 500.0 gives the 500 bill
        // later tests look for. Only the delivery's HTTP code is asserted, not the pack call's.
        api.packB2BOrder(o.id, PackOrderRequest(items = o.items.map { PackItemDto(it.id, line_price = price) }, dispatch = true))
        assertEquals(200, api.verifyB2BDelivery(o.id, DeliverB2BOrderRequest(o.deliveryCode!!, payment_mode = "b2b_credit")).code())
    }

    /**
     * Fails with IllegalStateException after 8 s of wall time. Each round advances the Compose
     * clock 50 ms, runs what is queued on the main looper and sleeps 30 ms so the backend's HTTP
     * threads can answer.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        do {
            check(System.currentTimeMillis() < end) { "condition not met in 8 s" }
            compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30)
        } while (!cond())
    }

    /**
     * The activity is the Context for toasts, and its shadow records the activities the hub
     * starts.
     */
    private val context get() = compose.activity

    private fun full(o: Order): OrderFullDto = runBlocking { api.getB2BOrderDetail(o.id).body()!!.order }

    /**
     * null when no toast has been shown since the last ShadowToast.reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun type(label: String, text: String) {
        // The field is matched as an editable node whose text contains label, once to clear it and
        // once more to type.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
    }

    @Test
    fun indentIsPlacedAcceptedPackedShippedAndDeliveredWithThePinAndAMissingLine() {
        stores()
        // The retailer picks the supplier, lists two lines and dispatches the indent.
        waitText("Bharat Wholesale")
        compose.onNodeWithText("Bharat Wholesale").performClick()
        type("Item name", "Basmati rice 25kg")
        // Only the first line gets a price, which is why the pack sheet opens with 12.5 and a
        // blank.
        type("Price", "12.5")
        compose.onNodeWithText("Add item").performClick()
        type("Item name", "Sugar 50kg")
        compose.onNodeWithText("Add item").performClick()
        waitText("Sugar 50kg")
        compose.onNodeWithText("Ready to dispatch").performClick()
        // The backend starts each test with no orders, so single() holds for this indent.
        until { state.orders.isNotEmpty() }
        val o = state.orders.single()
        assertEquals(listOf("Basmati rice 25kg", "Sugar 50kg"), o.items.map { it.name })
        assertEquals(seller.user.id, o.wholesalerId)
        // The screen never picks a payment mode, yet the indent is stored as b2b_credit.
        assertEquals("b2b_credit", o.paymentMode)
        until { toast() == "Wholesale restock list #${o.id} dispatched!" }
        // The supplier's number begins with the dial code's digits: the chat still gets the code.
        val chat = shadowOf(context).nextStartedActivity.dataString!!
        assertTrue(chat, chat.startsWith("https://api.whatsapp.com/send?phone=919170000001&"))

        // The wholesaler accepts it, prices both lines and packs without dispatching.
        actAs(seller)
        waitText("Incoming")
        compose.onNodeWithText("Incoming").performClick()
        waitText("#${o.id} · Sharma Kirana")
        compose.onNodeWithText("ACCEPT").performClick()
        until { o.status == "accepted" }
        waitText("ACCEPTED")
        // Robolectric never reports Compose idle while a dialog is up under the hub, so the pack and
        // deliver sheets' own actions (openPack/submitPack, openDeliver/confirmDeliver) run on
        // their state as the sheets hold it.
        val scope = CoroutineScope(mainThread)
        val busy = mutableStateOf<Int?>(null); val orders = mutableStateOf(emptyList<OrderFullDto>()); val loading = mutableStateOf(false)
        val packTarget = mutableStateOf<OrderFullDto?>(null); val packItems = mutableStateOf(emptyList<OrderItemDetailDto>())
        val packPrices = mutableStateOf(emptyMap<Int, String>()); val alsoDispatch = mutableStateOf(true)
        // Runs as the wholesaler on a fresh detail fetch; the sheet's states fill only after that
        // call, hence the wait on packTarget.
        openPack(scope, context, busy, packItems, packPrices, alsoDispatch, packTarget, full(o))
        until { packTarget.value != null }
        assertEquals(listOf("12.5", ""), packItems.value.map { packPrices.value[it.id] })
        // With the second price blank, submitPack is refused with a toast.
        submitPack(context, scope, packTarget, packItems, packPrices, busy, alsoDispatch, stub.session, loading, orders)
        until { toast() == "Enter Final Line Price (₹) for every line" }
        // With alsoDispatch off the order ends packed; 300 + 450.5 gives the 750.5 total because a
        // B2B line counts its price once, whatever the quantity.
        packPrices.value = mapOf(o.items[0].id to "300", o.items[1].id to "450.5"); alsoDispatch.value = false
        submitPack(context, scope, packTarget, packItems, packPrices, busy, alsoDispatch, stub.session, loading, orders)
        until { o.status == "packed" }
        assertEquals(750.5, o.total, 0.001)
        // On success the sheet closes and reloads the orders state it was given, here the one
        // packed order.
        until { packTarget.value == null && orders.value.singleOrNull()?.status == "packed" }
        // The hub's own list never saw these direct calls, so its refresh button reloads it.
        compose.onNodeWithText("\u21BB").performClick()
        waitText("PACKED")

        compose.onNodeWithText("Ship").performClick()
        until { o.status == "dispatched" }
        waitText("SHIPPED")

        // At the door: the sugar is missing, a wrong PIN is refused, the retailer's PIN delivers.
        val target = mutableStateOf<OrderFullDto?>(null); val lines = mutableStateOf(emptyList<OrderItemDetailDto>())
        val missing = mutableStateOf(emptySet<Int>()); val pin = mutableStateOf(""); val preview = mutableStateOf<Double?>(null)
        val mode = mutableStateOf(""); val proof = mutableStateOf<String?>(null); val proofLabel = mutableStateOf<String?>(null)
        // OpenDeliverClick returns the click action, which is invoked at once.
        OpenDeliverClick(full(o), scope, context, busy, lines, missing, pin, preview, mode, proof, proofLabel, target)()
        until { target.value != null }
        assertEquals("b2b_credit", mode.value)
        missing.value = setOf(o.items[1].id)
        // Picks a PIN that cannot equal the real delivery code.
        pin.value = if (o.deliveryCode == "0000") "1111" else "0000"
        confirmDeliver(context, scope, target, pin, mode, proof, busy, lines, missing, preview, proofLabel, stub.session, loading, orders)
        until { toast()?.startsWith("Invalid delivery PIN") == true }
        assertEquals("dispatched", o.status)
        pin.value = o.deliveryCode!!
        confirmDeliver(context, scope, target, pin, mode, proof, busy, lines, missing, preview, proofLabel, stub.session, loading, orders)
        until { o.status == "delivered" }
        // The missing sugar line's 450.5 drops out, leaving the rice line's 300.
        assertEquals(300.0, o.total, 0.001)
        assertEquals(listOf("delivered", "missing"), o.items.map { it.doorstepStatus })
        until { toast() == "Delivery confirmed for #${o.id}" && target.value == null }
        compose.onNodeWithText("\u21BB").performClick()
        waitText("DELIVERED")
    }

    @Test
    fun creditDeliveryShowsInBothKhatasAndARepaymentIsRecordedThenConfirmed() {
        stores()
        // The session is left on the wholesaler, so the repayment below is recorded as the
        // wholesaler.
        deliverOnCredit(indent("Atta 10kg"), 500.0)
        // The wholesaler records a repayment against the store (as its credit entry does).
        runBlocking { api.recordB2BKhataRepayment(B2BKhataRepaymentRequest(shop.user.id, 200.0, "cash", "gaddi")) }
        // The wholesaler's store dues list the retailer with the delivered bill.
        actAs(seller)
        waitText("Sharma Kirana")
        compose.onNodeWithText("Receivable from stores").assertExists()
        // Still 500: the pending 200 repayment is not deducted yet.
        waitText("₹ 500.0")
        val r = state.b2bRepayments.single()
        assertEquals(listOf(seller.user.id, shop.user.id, "pending"), listOf(r.sellerId, r.buyerId, r.status))
        waitText("Waiting for counterparty to confirm")

        // The retailer owes the bill and confirms the repayment the wholesaler recorded.
        actAs(shop)
        waitText("Payables")
        compose.onNodeWithText("Payables").performClick()
        waitText("₹ 500.0")
        waitText("Pending khata entries")
        compose.onNodeWithText("Bharat Wholesale · ₹200.00").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        until { r.status == "confirmed" }
        // 500 less the confirmed 200.
        waitText("₹ 300.0")
        waitText("Pending payment confirmations", gone = true)
    }

    @Test
    fun theRetailerCancelsAPendingIndentAndTheWholesalerRejectsAnother() {
        stores()
        val mine = indent("Dal 5kg")
        val theirs = indent("Oil 15L")
        actAs(shop)
        waitText("Open restock indents")
        waitText("#${mine.id} · Bharat Wholesale · PENDING")
        // Index 1 is the row of mine, the first indent; theirs is asserted to stay pending.
        compose.onAllNodesWithText("Pending (JPN)")[1].performClick()
        until { mine.status == "cancelled" }
        until { toast() == "Indent #${mine.id} cancelled" }
        waitText("#${mine.id} · Bharat Wholesale", gone = true)
        assertEquals("pending", theirs.status)

        actAs(seller)
        waitText("Incoming")
        compose.onNodeWithText("Incoming").performClick()
        waitText("#${theirs.id} · Sharma Kirana")
        // onNodeWithText needs exactly one match, and only theirs is still open.
        compose.onNodeWithText("Reject / Cancel").performClick()
        until { theirs.status == "rejected" }
        until { toast() == "Restock rejected" }
    }

    @Test
    fun creditLimitWarningAndDoorstepChecksBeforeAnyCall() {
        stores()
        val o = indent("Atta 10kg")
        deliverOnCredit(o, 500.0)
        // A 600 limit against the 500 already delivered on credit.
        state.khataParties.single { it.ownerId == seller.user.id }.maxCreditLimit = 600.0
        val order = full(o)
        // A credit bill past the store's limit warns; cash or a bill within the limit does not.
        runBlocking { toastCreditLimitCtaIfNeeded(context, order.copy(payment_mode = "b2b_credit"), 200.0) }
        assertEquals("Set credit limit in Khata for this retailer (limit ₹600.00 too low for ~₹200.00). Or settle Cash/UPI at deliver.", toast())
        // Clears the recorded toast so the null check below proves neither call toasted.
        ShadowToast.reset()
        runBlocking { toastCreditLimitCtaIfNeeded(context, order.copy(payment_mode = "cash"), 200.0) }
        // The 100 khata bill is the within-limit case.
        runBlocking { toastCreditLimitCtaIfNeeded(context, order.copy(payment_mode = "khata"), 100.0) }
        assertEquals(null, toast())

        // The doorstep sheet refuses a short PIN and a UPI settlement without its proof.
        val scope = CoroutineScope(mainThread)
        val target = mutableStateOf<OrderFullDto?>(order.copy(status = "dispatched")); val pin = mutableStateOf("12")
        val mode = mutableStateOf("upi"); val proof = mutableStateOf<String?>(null); val busy = mutableStateOf<Int?>(null)
        fun deliver() = confirmDeliver(context, scope, target, pin, mode, proof, busy, mutableStateOf(emptyList()), mutableStateOf(emptySet()),
            mutableStateOf(null), mutableStateOf(null), stub.session, mutableStateOf(false), mutableStateOf(emptyList()))
        deliver()
        assertEquals("Enter the 4-digit PIN from the retailer's app", toast())
        pin.value = "1234"
        deliver()
        // 1234 passes the PIN check, so the UPI settlement with a null proof is refused next.
        assertEquals("Attach UPI payment proof screenshot before confirming", toast())
        // busy was never set, so neither refusal got as far as a call.
        assertEquals(null, busy.value)
    }
}
