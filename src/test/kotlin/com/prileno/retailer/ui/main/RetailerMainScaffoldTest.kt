/*
 * Robolectric Compose tests for the main scaffold: the billing gate shown to unpaid stores, the
 * bottom tabs for each role, screen switching, and the online pill that takes the store offline
 * and back. Each test signs up through the stub backend and adjusts the session before show() sets
 * the content. The adjustments are the billing flag, a staff login or a role. Tests then wait on
 * text through waitText, which idles Compose on every poll. The online state is checked three
 * ways: the pill text, the store's isOnline in the backend state read under its lock, and the
 * session's isOnline.
 */
package com.prileno.retailer.ui.main

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prileno.retailer.MainThreadDispatcher
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.ui.theme.DigiParchiTheme
import com.prileno.retailer.utils.BillingGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class RetailerMainScaffoldTest {
    @get:Rule(order = 0) val stub = StubBackendRule()

    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(MainThreadDispatcher())

    private fun show() = compose.setContent {
        // The navigation callbacks do nothing, since these tests stay inside the scaffold.
        DigiParchiTheme { RetailerMainScaffold(onNavigateToPacking = { _, _ -> }, onNavigateToRestock = {}, onLogout = {}) }
    }

    private fun waitText(text: String, gone: Boolean = false) = compose.waitUntil(20_000) {
        // Each poll runs waitForIdle first, so any pending recomposition shows before the tree is
        // read.
        compose.waitForIdle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * Keeps, in this order, the labels that some node has as its content description, which gives
     * the tabs on show.
     */
    private fun tabs() = listOf("Orders", "Ledger", "Wholesale", "Store")
        .filter { compose.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun billingDialogThenTabsSwitchScreensAndThePillTakesTheStoreOfflineAndBackOnline() {
        val id = stub.signUp().user.id
        show()
        // Unpaid: the gate opens first; renewing opens billing, Later closes it on Orders.
        waitText("Activate Merchant Pass")
        compose.onNodeWithText("Renew Merchant Pass").performClick()
        // Renewing starts a view intent on the billing URL.
        assertEquals(BillingGate.BILLING_URL, shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.onNodeWithText("Later").performClick()
        waitText("Activate Merchant Pass", gone = true)
        // A retailer store gets no Wholesale tab.
        assertEquals(listOf("Orders", "Ledger", "Store"), tabs())
        waitText("Sharma Kirana")
        compose.onNodeWithText("Orders • Taking orders").assertExists()

        compose.onNodeWithText("Ledger").performClick()
        waitText("No Buyer Credit Entries Yet")
        compose.onNodeWithText("Store").performClick()
        waitText("Profile, payouts & security")
        compose.onNodeWithText("Orders").performClick()
        waitText("Store Portal Login")

        compose.onNodeWithText("ONLINE").performClick()
        // Tapping ONLINE takes the store offline; the backend is then polled until its isOnline is
        // 0.
        waitText("Store is Offline")
        compose.onNodeWithText("OFFLINE").assertExists()
        compose.waitUntil(20_000) { synchronized(stub.backend.state.lock) { stub.backend.state.store(id)!!.isOnline == 0 } }
        assertFalse(stub.session.isOnline())

        compose.onNodeWithText("Go Online").performClick()
        waitText("ONLINE")
        // Going online sets isOnline back to 1 on the server, and the session follows.
        compose.waitUntil(20_000) { synchronized(stub.backend.state.lock) { stub.backend.state.store(id)!!.isOnline == 1 } }
        assertTrue(stub.session.isOnline())

        // The server can't be reached: the pill goes back to online and says why.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        stub.session.setCustomBaseUrl("http://127.0.0.1:$closedPort")
        compose.onNodeWithText("ONLINE").performClick()
        // The request fails against the closed port and the toast reports it; the pill and the
        // session stay online.
        compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "No internet connection. Please check your network." }
        waitText("ONLINE")
        assertTrue(stub.session.isOnline())
    }

    @Test
    fun wholesalersOpenOnWholesale() {
        stub.signUp(role = "wholesaler")
        // With billing not required, no gate dialog covers the tabs.
        stub.session.setBillingRequired(false)
        show()
        waitText("Wholesale • Taking orders")
        // A wholesaler gets Wholesale in place of Ledger.
        assertEquals(listOf("Orders", "Wholesale", "Store"), tabs())
    }

    @Test
    fun staffSeeOnlyOrdersWithoutThePill() {
        val auth = stub.signUp()
        // Saving a staff session over the signed-up one makes the scaffold show the staff view.
        stub.session.saveSession(token = auth.token, id = auth.user.id, name = auth.user.name, phone = auth.user.phone, pin = "1234", isStaff = true, role = "retailer")
        stub.session.setBillingRequired(false)
        show()
        waitText("Staff • Orders")
        assertEquals(listOf("Orders"), tabs())
        // Staff get only the Orders tab, and no online pill.
        compose.onNodeWithText("ONLINE").assertDoesNotExist()
    }
}
