/*
 * Drives the real MainActivity under Robolectric against a stub backend that StubBackendRule
 * starts for each test, finding and clicking screen elements by their visible text. Tests either
 * sign in through the login form or save a session first with signedIn, which also marks battery
 * setup done so launch goes straight to the tab shell. The helpers all wait through await, which
 * lets Compose go idle before each check. Each test starts with both process-wide buses cleared
 * and closes its scenario at the end.
 */
package com.prileno.retailer

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prileno.retailer.push.PendingPackingNav
import com.prileno.retailer.push.WebLoginCodeBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The running app through MainActivity and its navigation, against the stub backend. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RetailerAppNavigationTest {
    /**
     * Order 1 is the outer rule, so the backend is running and the session points at it before the
     * Compose rule starts, and it stops only after that rule has finished.
     */
    @get:Rule(order = 1) val stub = StubBackendRule()
    /**
     * The rule has no activity of its own: each test opens MainActivity through launch, and
     * effects run on the main looper through MainThreadDispatcher.
     */
    @get:Rule(order = 2) val compose = createEmptyComposeRule(MainThreadDispatcher())

    private val phone = "9800000001"
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }
    // The buses are process-wide objects: each test starts them empty.
    @Before fun clearBuses() { WebLoginCodeBus.clear(); PendingPackingNav.clear() }

    // A screen left running keeps its animations going, so Compose never idles when the rule ends.
    @After fun closeApp() { if (::scenario.isInitialized) scenario.close() }

    /**
     * With a stored session and the battery flag already set, the app skips both login and the
     * battery setup screen.
     */
    private fun signedIn() { stub.signUp(phone); stub.session.setBatterySetupDone(true); launch() }
    /**
     * On each poll it first waits for idle and then checks the condition; after 30 000 ms
     * waitUntil fails the test.
     */
    private fun await(done: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); done() }
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = await { shows(text) }
    /**
     * Takes the first clickable node with that text and scrolls it into view before clicking,
     * because a button may sit below the 891dp window.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    private fun tab(label: String) = compose.onAllNodes(hasText(label) and hasClickAction())[0].performClick()
    /**
     * Goes through the activity's OnBackPressedDispatcher, so the app's own back handling decides
     * where to return.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun signInThroughTheForm() {
        // Waiting for the PIN label makes sure the login form is composed before text is typed
        // into it.
        waitFor("Master PIN")
        compose.onNodeWithText("Mobile Number (10 digits)").performScrollTo().performTextInput(phone)
        compose.onNodeWithText("Master PIN").performScrollTo().performTextInput("1234")
        click("Login")
    }

    @Test
    fun loggedOutItOpensLoginThenBatterySetupOnceThenTheShellWithItsFourTabs() {
        stub.register(phone, pin = "1234")
        launch()
        signInThroughTheForm()
        waitFor("Keep order alarms ringing")
        click("Continue without it")
        waitFor("Counter")
        listOf("Ledger", "Wholesale", "More").forEach { compose.onNodeWithText(it).assertExists() }
        assertTrue(stub.session.isBatterySetupDone())
    }

    @Test
    fun eachRouteFromTheShellOpensItsScreenAndBackReturns() {
        signedIn()
        tab("More")
        // Each pair is the link text on More and the title of the screen it opens; for Offers the
        // two differ.
        for ((link, title) in listOf("Rider Settlement" to "Rider Settlement", "Store Settings" to "Store Settings", "Offers" to "Offers Publisher Portal")) {
            waitFor(link)
            click(link)
            // "Logout" appears only on the More tab, so its absence shows that the route has
            // replaced the tab.
            await { shows(title) && !shows("Logout") }
            back()
            waitFor("Logout")
        }
    }

    @Test
    fun aPushedOrderOpensItsPackingScreenOnceTheUserIsSignedIn() {
        val storeId = stub.register(phone, pin = "1234").user.id
        val orderId = stub.backend.placeCustomerOrder(storeId, "Asha", "9811111111", listOf("Atta 5kg" to 1.0))
        // The order id goes in as a string extra, the same form a notification tap uses.
        launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("EXTRA_ORDER_ID", "$orderId"))
        signInThroughTheForm()
        click("Continue without it")
        waitFor("Atta 5kg")
        // Once the packing screen is shown, the pending order has been consumed and reset to 0, so
        // it does not open again.
        assertEquals(0, PendingPackingNav.orderId.value)
    }

    @Test
    fun logoutClearsTheSessionAndTheBusesAndReturnsToLogin() {
        signedIn()
        // The Counter's poll brings the store's web portal code; the More tab shows it.
        await { WebLoginCodeBus.state.value != null }
        tab("More")
        // The await above guarantees a code is held at this point; the More tab must show that
        // code.
        waitFor(WebLoginCodeBus.state.value!!.value)
        click("Logout")
        waitFor("Master PIN")
        assertFalse(stub.session.isLoggedIn())
        // Logout also empties the web login code bus, not just the stored session.
        assertNull(WebLoginCodeBus.state.value)
    }
}
