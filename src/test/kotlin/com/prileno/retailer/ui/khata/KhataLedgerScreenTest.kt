/*
 * Robolectric Compose tests for the khata ledger screen and the history-loading action it uses.
 * Ledger entries are seeded through the API's addKhataEntry, with a fixed phone for each party
 * name, before the screen is shown and driven by its text. waitText polls the semantics tree until
 * a text appears or disappears. Assertions read the stub backend's state directly (parties,
 * transactions, balances, limits) along with the latest toast or started intent. One test runs
 * LoadPartyHistoryAction outside the UI, on a dispatcher that queues its blocks, so that two loads
 * can be ordered by hand.
 */
package com.prileno.retailer.ui.khata

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prileno.retailer.MainThreadDispatcher
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AddKhataEntryRequest
import com.prileno.retailer.ui.theme.DigiParchiTheme
import androidx.compose.runtime.mutableStateOf
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataTransactionDto
import com.prileno.retailer.ui.wholesale.LoadPartyHistoryAction
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall enough that a card's buttons and the empty ledger's Add Buyer sit on screen for clicks.
@Config(qualifiers = "w320dp-h1000dp")
class KhataLedgerScreenTest {
    /**
     * Order 0 wraps outside the Compose rule, so the backend is up before the activity starts.
     */
    @get:Rule(order = 0) val stub = StubBackendRule()

    /**
     * MainThreadDispatcher is passed as the Compose rule's effect context.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(MainThreadDispatcher())

    /**
     * A getter, so each use reads the backend's current state object.
     */
    private val state get() = stub.backend.state

    /**
     * Every seeded party name must appear here, because getValue throws for any other name.
     */
    private val phones = mapOf("Ramesh" to "9811122233", "Suresh" to "9822233344", "Gupta Traders" to "9833344455", "Mohan" to "9844455566")

    /**
     * The defaults seed a customer debit, meaning credit given; the server's response body is
     * returned, and the test fails if it is empty.
     */
    private fun entry(name: String, amount: Double, type: String = "debit", note: String? = null, partyType: String = "customer") =
        runBlocking {
            val phone = phones.getValue(name)
            RetailerNetworkModule.apiService.addKhataEntry(
                AddKhataEntryRequest(party_name = name, party_phone = phone, party_type = partyType, amount = amount, txn_type = type, note = note)
            ).body()!!
        }

    private fun show() = compose.setContent { DigiParchiTheme { KhataLedgerScreen() } }

    /**
     * Polls for up to 30 s until some node shows the text, or with gone = true until none does.
     */
    private fun waitText(text: String, gone: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * single throws unless exactly one party has this name.
     */
    private fun ramesh() = state.khataParties.single { it.name == "Ramesh" }

    @Test
    fun aLateHistoryAnswerForThePartyOpenedBeforeIsDropped() {
        stub.signUp()
        entry("Ramesh", 300.0)
        entry("Suresh", 200.0)
        // Sorted by name, so the destructuring gets the two parties in a known order.
        val (ramesh, suresh) = runBlocking { RetailerNetworkModule.apiService.getKhataParties().body()!!.parties }.sortedBy { it.party_name }
        // The action writes the selected party, the loading flag and the history into these
        // states, which the test reads back.
        val selected = mutableStateOf<KhataPartyDto?>(null)
        val loading = mutableStateOf(false)
        val history = mutableStateOf<List<KhataTransactionDto>>(emptyList())
        // Ramesh's history is opened first; its answer is held back until Suresh's has come.
        val held = LinkedBlockingQueue<Runnable>()
        // This dispatcher never runs anything itself: each dispatched block waits in the queue
        // until the test runs it.
        val holding = CoroutineScope(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { held.put(block) }
        })
        LoadPartyHistoryAction(ramesh, holding, selected, loading, history)()
        // Running the first queued block starts the first load; its answer comes back through the
        // same dispatcher and so waits in the queue again.
        held.take().run()
        // The second load runs on IO and completes normally.
        LoadPartyHistoryAction(suresh, CoroutineScope(Dispatchers.IO), selected, loading, history)()
        compose.waitUntil(10_000) { !loading.value }
        // poll returns null and fails the test if the first load never queued its answer; running
        // it now delivers that answer late.
        held.poll(10, TimeUnit.SECONDS)!!.run()
        // The late answer leaves the second party selected, its history in place and loading off.
        assertEquals(suresh, selected.value)
        assertEquals(listOf(suresh.party_id), history.value.map { it.party_id })
        assertFalse(loading.value)
    }

    @Test
    fun loadsBuyersAndTotalWithRetryRefreshAndSearch() {
        stub.signUp()
        entry("Ramesh", 300.0)
        entry("Suresh", 200.0)
        entry("Gupta Traders", 900.0, partyType = "wholesaler")
        // Binding to port 0 gets a free port, and closing the socket at once leaves a local port
        // that refuses connections, so the first load fails and shows Retry.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        stub.session.setCustomBaseUrl("http://127.0.0.1:$closedPort")
        show()
        waitText("Retry")

        // With the session pointed back at the stub, Retry can succeed.
        stub.session.setCustomBaseUrl(stub.backend.baseUrl)
        compose.onNodeWithText("Retry").performClick()
        waitText("Ramesh")
        // Only buyers (receivables) are listed and counted; the wholesaler is payable.
        compose.onNodeWithText("₹500.00").assertExists()
        compose.onNodeWithText("To collect · 2 buyers").assertExists()
        compose.onNodeWithText("Gupta Traders").assertDoesNotExist()

        entry("Mohan", 50.0)
        // Refresh reloads the list, picking up the entry added after the first load.
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitText("Mohan")
        compose.onNodeWithText("To collect · 3 buyers").assertExists()

        val search = compose.onNode(hasSetTextAction())
        // Search ignores case: "sUr" matches only one name.
        search.performTextInput("sUr")
        waitText("Ramesh", gone = true)
        compose.onNodeWithText("Suresh").assertExists()
        search.performTextClearance()
        // Digits match part of a phone number, and "11122" occurs in only one party's phone.
        search.performTextInput("11122")
        waitText("Suresh", gone = true)
        compose.onNodeWithText("Ramesh").assertExists()
        search.performTextClearance()
        search.performTextInput("zzz")
        waitText("No matching buyers")
    }

    @Test
    fun addsANewBuyerWithAFirstEntryAndSharesTheReceipt() {
        stub.signUp()
        show()
        // A new store has no entries, so the empty state with its Add Buyer button shows.
        waitText("No Buyer Credit Entries Yet")
        compose.onNodeWithText("Add Buyer").performClick()
        compose.onNodeWithText("Customer Name (Kisi Ka Naam)").performTextInput("Ramesh")
        compose.onNodeWithText("Enter Amount (INR) *").performTextInput("400")
        compose.onNodeWithText("Save").performClick()
        // Nothing is sent without a full phone number.
        waitText("Please enter a valid 10-digit mobile number")
        // The backend holds no party after the rejected save.
        assertTrue(state.khataParties.isEmpty())

        compose.onNodeWithText("+91 Mobile Number").performTextInput("9111122233")
        compose.onNodeWithText("Description / Note (Kisi Kis Cheez Ka)").performTextInput("5kg atta")
        compose.onNodeWithText("Save").performClick()
        waitText("To collect · 1 buyer")
        waitText("Customer Name (Kisi Ka Naam)", gone = true)

        val party = ramesh()
        // The new party is saved with the typed phone as a customer, and its first entry as a
        // debit with the typed note.
        assertEquals("9111122233" to "customer", party.phone to party.type)
        val txn = state.khataTransactions.single()
        assertEquals(listOf("debit", "5kg atta"), listOf(txn.txnType, txn.note))
        // The balance equals the first entry, and the toast names the party.
        assertEquals(400.0, state.balance(party), 0.0)
        assertEquals("Ledger entry recorded for Ramesh!", ShadowToast.getTextOfLatestToast())

        val shared = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shared.action)
        // Decoding the link makes its text parts comparable as plain strings.
        val link = Uri.decode(shared.dataString)
        // The number begins with the dial code's digits and still gets the code.
        assertTrue(link, link.startsWith("https://api.whatsapp.com/send?phone=919111122233&text="))
        assertTrue(link, "Credit Sale (Debit)" in link && "₹400.00" in link && "Outstanding Due:* ₹400.00" in link)
    }

    @Test
    fun udhaarRecordsCreditGivenAndMilaAPaymentReceived() {
        stub.signUp()
        entry("Ramesh", 200.0)
        show()
        waitText("Ramesh")

        // Udhaar records a debit: 200 + 300 gives 500 outstanding.
        compose.onNodeWithText("+ Udhaar").performClick()
        compose.onNodeWithText("Amount (₹) *").performTextInput("300")
        compose.onNodeWithText("Record Entry").performClick()
        waitText("₹500.00")
        waitText("Record Entry", gone = true)

        // Mila records a credit that lowers the balance: 500 − 100 = 400.
        compose.onNodeWithText("Mila").performClick()
        compose.onNodeWithText("Amount (₹) *").performTextInput("100")
        compose.onNodeWithText("Txn Note / Details (Optional)").performTextInput("UPI")
        compose.onNodeWithText("Record Entry").performClick()
        waitText("₹400.00")

        // The seeded debit, the Udhaar debit and the Mila credit, in that order.
        assertEquals(listOf("debit", "debit", "credit"), state.khataTransactions.map { it.txnType })
        assertEquals("UPI", state.khataTransactions.last().note)
        assertEquals(400.0, state.balance(ramesh()), 0.0)
    }

    @Test
    fun udhaarPastTheLimitWaitsForApprovalAndARefusalStaysInTheDialog() {
        stub.signUp()
        // 800 owed against the default 1000 limit, so another 500 would reach 1300 and pass it.
        entry("Ramesh", 800.0)
        show()
        waitText("Limit: ₹1000.00")

        compose.onNodeWithText("+ Udhaar").performClick()
        compose.onNodeWithText("Amount (₹) *").performTextInput("500")
        compose.onNodeWithText("Record Entry").performClick()
        // The button shows a spinner while saving: the toast tells the answer has come.
        compose.waitUntil(30_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sent to customer app for approval ⏳", ShadowToast.getTextOfLatestToast())
        waitText("Record Entry", gone = true)
        // The entry is stored as pending_approval and does not count yet, so the balance stays at
        // 800.
        assertEquals("pending_approval", state.khataTransactions.last().status)
        assertEquals(800.0, state.balance(ramesh()), 0.0)

        compose.onNodeWithText("📊 Transaction History").performClick()
        // The history lists the held entry as pending approval.
        waitText("pending approval")
        compose.onNodeWithText("OK").performClick()

        // The party is gone on the server (e.g. removed from another device): the answer's message
        // shows in the dialog, which stays open for another try.
        synchronized(state.lock) { state.khataParties.clear() }
        compose.onNodeWithText("Mila").performClick()
        compose.onNodeWithText("Amount (₹) *").performTextInput("100")
        compose.onNodeWithText("Record Entry").performClick()
        // The party id comes from the first transaction, which still exists after the parties are
        // cleared.
        waitText("Party #${state.khataTransactions.first().partyId} not found")
        // The dialog stays open with its Record Entry button after the refusal.
        compose.onNodeWithText("Record Entry").assertExists()
    }

    @Test
    fun setsEditsAndClearsACreditLimit() {
        stub.signUp()
        entry("Ramesh", 200.0)
        show()
        waitText("Limit: ₹1000.00")

        compose.onNodeWithText("Edit limit").performClick()
        // The edit field opens with the current limit in it.
        compose.onNodeWithText("1000").assertExists()
        // The ₹5000 preset fills the field before saving.
        compose.onNodeWithText("₹5000").performClick()
        compose.onNodeWithText("Save limit").performClick()
        waitText("Limit: ₹5000.00")
        assertEquals(5000.0, ramesh().maxCreditLimit, 0.0)
        assertEquals("Credit limit updated", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("Edit limit").performClick()
        compose.onNodeWithText("Unlimited (clear limit)").performClick()
        waitText("Set credit limit")
        compose.onNodeWithText("Unlimited").assertExists()
        // Clearing stores a limit of 0.0, which the card shows as Unlimited, and its button then
        // reads Set credit limit.
        assertEquals(0.0, ramesh().maxCreditLimit, 0.0)
        assertEquals("Credit set to Unlimited", ShadowToast.getTextOfLatestToast())

        // A blank field saves Unlimited too; text that is not a number can't be saved.
        compose.onNodeWithText("Set credit limit").performClick()
        compose.onNodeWithText("Credit limit (₹)").performTextInput("1.2.3")
        compose.onNodeWithText("Save limit").assertIsNotEnabled()
    }

    @Test
    fun historyLoadsThePartysLedger() {
        stub.signUp()
        // A debit with a note, then a credit recorded as a payment.
        entry("Ramesh", 300.0, note = "2kg sugar")
        entry("Ramesh", 100.0, type = "credit")
        show()
        waitText("Ramesh")

        compose.onNodeWithText("📊 Transaction History").performClick()
        waitText("2kg sugar")
        compose.onNodeWithText("Ledger History: Ramesh").assertExists()
        // Debits show with a plus and credits with a minus, and the credit is labelled Payment
        // Received.
        compose.onNodeWithText("+₹300.00").assertExists()
        compose.onNodeWithText("-₹100.00").assertExists()
        compose.onNodeWithText("Payment Received").assertExists()
        compose.onNodeWithText("No ledger transactions found").assertDoesNotExist()
    }
}
