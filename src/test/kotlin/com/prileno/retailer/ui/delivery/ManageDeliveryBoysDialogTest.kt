package com.prileno.retailer.ui.delivery

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.ui.theme.DigiParchiTheme
import com.prileno.retailer.utils.SavedDeliveryBoy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManageDeliveryBoysDialogTest {
    @get:Rule(order = 1) val stub = StubBackendRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)
    private fun serverPhones() = runBlocking { RetailerNetworkModule.apiService.getStoreRiders().body()!!.riders.map { it.phone } }

    @Test
    fun addsPicksAndDeletesRidersInTheSessionAndTheStoreDirectory() {
        stub.signUp()
        // Ramesh is saved on this phone only; his cash sits in the ledger under his phone number.
        stub.session.saveDeliveryBoys(listOf(SavedDeliveryBoy("r-1", "Ramesh", "9811122233")))
        stub.session.recordDeliveryBoyCash("9811122233", 250.0)
        var picked: SavedDeliveryBoy? = null
        compose.setContent { DigiParchiTheme { ManageDeliveryBoysDialog(onDismiss = {}, onRiderSelected = { picked = it }) } }

        // Opening the dialog pushes the locally saved roster to the store directory.
        compose.waitFor { serverPhones() == listOf("9811122233") }
        compose.onNodeWithText("Collected: ₹250.00 · Pending: ₹250.00").assertExists()

        compose.onNodeWithText("Rider name *").performTextInput("Suresh")
        compose.onNodeWithText("Mobile *").performTextInput("09822233344") // the trunk 0 is dropped
        // Robolectric's 320x470 screen squeezes the dialog's lower buttons (a taller one sends Compose into a
        // layout loop around the focused field), so these are pressed through their click action.
        compose.onNodeWithText("Save delivery boy").press()
        compose.waitForText("Saved Riders (2)")
        assertEquals("9822233344", stub.session.getDeliveryBoys().single { it.name == "Suresh" }.phone)
        compose.waitFor { "9822233344" in serverPhones() }

        compose.onAllNodesWithText("Select")[0].press()
        assertEquals("Ramesh", picked?.name)

        compose.onAllNodesWithContentDescription("Remove")[0].press()
        compose.waitForText("Saved Riders (1)")
        assertEquals(listOf("Suresh"), stub.session.getDeliveryBoys().map { it.name })
        compose.waitFor { serverPhones() == listOf("9822233344") }
    }
}
