/*
 * Runs OffersPublisherScreen under Robolectric against the stub backend, both as a store with no
 * subscription and as one whose subscription was approved. The rules start in order: the backend,
 * then registration of the host activity, then the compose rule that launches it. Helpers put the
 * backend into each test's starting state by calling the API directly or by editing backend state
 * under its lock, since only test code approves a subscription. Each test then taps the screen,
 * waits for text to appear, and checks the backend's stored subscriptions and offers.
 */
package com.prileno.retailer.ui.offers

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.SubscribePackageRequest
import com.prileno.retailer.ui.theme.DigiParchiTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall phone, so the whole catalogue and offer list are on screen.
@Config(qualifiers = "h800dp")
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OffersPublisherScreenTest {
    /**
     * Order 0 is the outermost rule, so the stub backend and session exist before the host
     * activity is registered or launched.
     */
    @get:Rule(order = 0) val stub = StubBackendRule()

    // Robolectric takes the package's activities from the resource apk, whose manifest (aapt's copy)
    // lacks the ComponentActivity that build/android-res.sh adds to the test manifest only.
    @get:Rule(order = 1) val host = object : ExternalResource() {
        // This runs before the compose rule, which is order 2, so the shadow package manager
        // already knows ComponentActivity when that rule starts it.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                name = ComponentActivity::class.java.name; packageName = app.packageName
            })
        }
    }
    // A queued dispatcher, as the app's main one: the screen's coroutines resume on the test's main
    // thread (where its Toasts need a Looper), not on OkHttp's threads.
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * A getter, so each use reads the rule's backend state at that moment.
     */
    private val state get() = stub.backend.state

    /**
     * Composes the screen under the app theme with a back callback that does nothing, because no
     * test leaves the screen.
     */
    private fun open() = compose.setContent { DigiParchiTheme { OffersPublisherScreen(onBack = {}) } }

    /**
     * Polls for up to 10 s until exactly count nodes show this text. Passing count = 2 waits for a
     * duplicate, such as a cloned offer's item title, and a third copy would keep the wait going.
     */
    private fun waitFor(text: String, count: Int = 1) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count
    }

    /**
     * Subscribes through the real API client but not through the screen, using a fixed payment
     * reference, and blocks the test thread until the HTTP status code comes back.
     */
    private fun subscribe(packageId: Int) = runBlocking {
        RetailerNetworkModule.apiService.subscribeOfferPackage(SubscribePackageRequest(packageId, "PAY-TEST")).code()
    }

    /** What the backend's admin does; only test code approves a subscription. */
    private fun approve(storeId: Int) = synchronized(state.lock) { state.subscriptionsOf(storeId).last().status = "active" }

    /**
     * Signs up a store, buys the package and approves it. A purchase that returns anything but 201
     * fails the setup. Returns the new store id.
     */
    private fun subscribedStore(packageId: Int = 1): Int {
        val id = stub.signUp().user.id
        assertEquals(201, subscribe(packageId))
        approve(id)
        return id
    }

    /**
     * Fills the three labelled fields as raw text and taps publish, so the screen's own input
     * rules apply to the price.
     */
    private fun createOffer(headline: String, item: String, price: String) {
        compose.onNodeWithText("Ad Headline").performTextInput(headline)
        compose.onNodeWithText("Item / Package Title").performTextInput(item)
        compose.onNodeWithText("Price (₹)").performTextInput(price)
        compose.onNodeWithText("Publish Offer to Feed").performClick()
    }

    @Test
    fun anUnsubscribedStoreSeesThePackagesAndItsPurchaseStaysPendingApproval() {
        // The store is signed up but has bought nothing, so the screen opens on the package
        // catalogue.
        val id = stub.signUp().user.id
        open()
        waitFor("Starter Deals")
        compose.onNodeWithText("₹499.00").assertExists()

        compose.onNodeWithText("Growth Deals").performClick()
        compose.onNodeWithText("Proceed to simulate checkout").performClick()
        compose.onNodeWithText("Selected Package: Growth Deals").assertExists()
        compose.onNodeWithText("Amount Due: ₹499.00").assertExists()
        compose.onNodeWithText("Confirm & Pay").performClick()

        // The disabled "Awaiting admin approval" label appears only after the purchase reply has
        // been handled, so the checks below run after the request finishes.
        waitFor("Awaiting admin approval")
        compose.onNodeWithText("Awaiting admin approval").assertIsNotEnabled()
        compose.onNodeWithText("Confirm & Pay").assertDoesNotExist()
        assertEquals("Payment submitted — pending admin approval. You can publish after approval.", ShadowToast.getTextOfLatestToast())
        // single() also checks that the confirm tap created only one subscription.
        val sub = state.subscriptionsOf(id).single()
        assertEquals(2, sub.pkg.id)
        assertEquals("pending", sub.status)
        // The reference comes from the screen's checkout, not from the "PAY-TEST" used by
        // subscribe(), and must match PAY-DP- followed by 13 digits.
        assertTrue(sub.paymentRef!!.matches(Regex("PAY-DP-\\d{13}")))
        // Still not subscribed: the catalogue stays and offers cannot be made.
        compose.onNodeWithText("Select a Publish Bundle:").assertExists()
        compose.onNodeWithContentDescription("Create Offer").assertDoesNotExist()
    }

    @Test
    fun aConflictingPurchaseClosesTheCheckoutAndRefreshesToThePendingRequest() {
        val id = stub.signUp().user.id
        open()
        waitFor("Starter Deals")
        // The checkout dialog opens for the package selected by default, before the conflicting
        // request below is made.
        compose.onNodeWithText("Proceed to simulate checkout").performClick()
        // Meanwhile the same store asked for a package from elsewhere.
        assertEquals(201, subscribe(3))
        compose.onNodeWithText("Confirm & Pay").performClick()

        waitFor("Awaiting admin approval")
        compose.onNodeWithText("Confirm & Pay").assertDoesNotExist()
        // The backend's refusal text reaches the user as the toast.
        assertEquals("An offer subscription request is already pending approval", ShadowToast.getTextOfLatestToast())
        // Only the API's package 3 request was stored, so the screen's own purchase was rejected
        // rather than added.
        assertEquals(listOf(3), state.subscriptionsOf(id).map { it.pkg.id })
    }

    @Test
    fun withAnApprovedSubscriptionTheStoreCreatesClonesAndTogglesAnOffer() {
        val id = subscribedStore(packageId = 1)
        open()
        // Package 1 gives a quota of 3, so a store with no offers has 3 slots left.
        waitFor("3 slots left out of quota. 7 Days Remaining.")
        compose.onNodeWithText("Starter Deals").assertExists()

        compose.onNodeWithText("Create First Offer").performClick()
        // Publish tapped again while the first request is still in flight: one offer is made.
        synchronized(state.lock) {
            createOffer("Diwali Combo", "Basmati Rice 5kg", "349.5")
            compose.onNodeWithText("Publish Offer to Feed").performClick()
        }
        // The price prints as the plain Double, so 349.5 shows as ₹349.5 and not ₹349.50.
        waitFor("Price: ₹349.5 | Tag: HOT DEAL")
        compose.onNodeWithText("Basmati Rice 5kg").assertExists()
        // One active offer uses one slot: 3 − 1 = 2.
        waitFor("2 slots left out of quota. 7 Days Remaining.")
        val created = state.offers.single()
        assertEquals(listOf(id, "Diwali Combo", 349.5), listOf(created.storeId, created.title, created.price))

        // The clone copies the item title, so two rows now show it and a second slot is used.
        compose.onNodeWithContentDescription("Clone").performClick()
        waitFor("Basmati Rice 5kg", count = 2)
        waitFor("1 slots left out of quota. 7 Days Remaining.")

        // Newest first: pause the clone.
        compose.onAllNodesWithContentDescription("Toggle")[0].performClick()
        waitFor("○ Deactivated by merchant")
        compose.onNodeWithText("● Visible on user feeds").assertExists()
        // Sorted by id with the newest first, the clone is paused and the original is still
        // active.
        assertEquals(listOf(false, true), state.offers.sortedByDescending { it.id }.map { it.active })
        // A paused offer frees its slot: 1 slot left becomes 2.
        waitFor("2 slots left out of quota. 7 Days Remaining.")
        // Toggling the clone again makes it visible, so both rows show the visible label.
        compose.onAllNodesWithContentDescription("Toggle")[0].performClick()
        waitFor("● Visible on user feeds", count = 2)
    }

    @Test
    fun quotaInputAndStoreRulesTheOfferJobsRestOn() {
        val id = subscribedStore(packageId = 1)
        // A session that never saved its store id still lists the store's offers.
        stub.session.saveSession(stub.session.getToken()!!, -1, "Sharma Kirana", "9800000001", "1234")
        // The session's currency symbol replaces ₹ in field labels and prices, for example "Price
        // (AED)".
        stub.session.setCurrencySymbol("AED")
        open()
        waitFor("3 slots left out of quota. 7 Days Remaining.")

        // The top bar's create action; a blank headline or a price not above zero is not sent.
        compose.onNodeWithContentDescription("Create Offer").performClick()
        compose.onNodeWithText("Price (AED)").performTextInput("420")
        compose.onNodeWithText("Item / Package Title").performTextInput("Atta 10kg")
        // The headline is still blank here, so nothing may be sent.
        compose.onNodeWithText("Publish Offer to Feed").performClick()
        compose.onNodeWithText("Ad Headline").performTextInput("Weekend")
        compose.onNodeWithText("Price (AED)").performTextReplacement("0")
        // The headline is now filled in but the price is 0, which is not above zero, so nothing is
        // sent either.
        compose.onNodeWithText("Publish Offer to Feed").performClick()
        compose.waitForIdle()
        assertTrue(state.offers.isEmpty())
        // After both refusals the dialog is still open.
        compose.onNodeWithText("Publish New Store Deal").assertExists()
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithText("Create First Offer").performClick()
        compose.onNodeWithText("Ad Headline").performTextInput("Weekend")
        compose.onNodeWithText("Item / Package Title").performTextInput("Atta 10kg")
        compose.onNodeWithText("Price (AED)").performTextInput("420")
        compose.onNodeWithText("Publish Offer to Feed").performClick()
        // 420 is stored as a Double and shown right after the symbol: AED420.0.
        waitFor("Price: AED420.0 | Tag: HOT DEAL")
        assertEquals(id, state.offers.single().storeId)

        // Quota 3: two clones fill it, a third is refused and nothing is added.
        repeat(2) { n ->
            compose.onAllNodesWithContentDescription("Clone")[0].performClick()
            // Each pass adds a copy: n = 0 waits for 2 rows and n = 1 waits for 3.
            waitFor("Atta 10kg", count = n + 2)
        }
        // Three active offers against a quota of 3 leave 0 slots.
        waitFor("0 slots left out of quota. 7 Days Remaining.")
        compose.onAllNodesWithContentDescription("Clone")[0].performClick()
        // The refusal arrives only as a toast, so the test polls for it instead of using waitFor.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Offer quota used up") == true }
        assertEquals(3, state.offers.size)

        // A paused offer cannot come back while the quota is full.
        compose.onAllNodesWithContentDescription("Toggle")[0].performClick()
        waitFor("○ Deactivated by merchant")
        compose.onAllNodesWithContentDescription("Clone")[0].performClick()
        waitFor("Atta 10kg", count = 4)
        // With the new clone first, index 1 is the paused offer. The backend refuses to reactivate
        // it because the quota is full again.
        compose.onAllNodesWithContentDescription("Toggle")[1].performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Offer quota used up") == true }
        assertFalse(state.offers.sortedByDescending { it.id }[1].active)
    }
}
