/*
 * Runs StoreSettingsScreen under Robolectric against the stub backend as the owner and as a staff
 * session: photo, payout details, PINs, recovery key, open switch, biometric lock and quick links.
 * The rules start the backend, register the host activity and then launch it, with effects on the
 * main dispatcher so network results come back through the main looper. Because the settings are a
 * long scrolling list, helpers scroll to a row by its text and poll with waitForIdle between
 * checks. Each change made through the UI is checked in up to three places: the backend's store
 * record, the saved session and a fresh API login.
 */
package com.prileno.retailer.ui.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.LoginRetailerRequest
import com.prileno.retailer.data.model.StaffLoginRequest
import com.prileno.retailer.ui.theme.DigiParchiTheme
import com.prileno.retailer.utils.BiometricHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** StoreSettingsScreen as a shop owner uses it, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreSettingsScreenTest {
    /**
     * The outermost rule, so the backend and session are ready before anything else starts.
     */
    @get:Rule(order = 0) val stub = StubBackendRule()

    // Robolectric reads activities from the resource apk's manifest, which lacks the test host
    // activity, so it is registered here before the compose rule launches it.
    @get:Rule(order = 1) val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            // Adds the activity only if it is missing, so running this again does nothing.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    // Effects run on the main thread, as under the app's AndroidUiDispatcher, not on the test's
    // unconfined dispatcher (which would resume after network calls on OkHttp's threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    private val api get() = RetailerNetworkModule.apiService
    /**
     * The phone every test signs up with. store() looks the store up by it.
     */
    private val phone = "9800000001"
    /**
     * Counted by the screen's callbacks, so tests can assert that a sign-out or navigation
     * happened, and how many times.
     */
    private var loggedOut = 0
    private var offersOpened = 0

    /**
     * The backend's live store record. The !! throws if sign-up did not create it.
     */
    private fun store() = stub.backend.state.storeByPhone(phone)!!

    /**
     * Passing null for the wholesale callback lets a test check that the Wholesale link is hidden.
     */
    private fun open(onOpenWholesale: (() -> Unit)? = null) = compose.setContent {
        DigiParchiTheme {
            StoreSettingsScreen(
                onBack = {}, onLoggedOut = { loggedOut++ }, onOpenOffers = { offersOpened++ }, onOpenWholesale = onOpenWholesale,
            )
        }
    }

    /** Waits for a condition, letting the main looper deliver network results meanwhile. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); cond() }

    /** Waits for a text on screen, in a dialog or anywhere down the settings list. */
    private fun waitFor(text: String) = until {
        // A text already composed passes at once. Otherwise the list is scrolled to find it, and a
        // failed scroll, meaning no match yet, counts as false and the poll continues.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun waitGone(text: String) = until {
        // Exact match, unlike waitFor, so a longer text that contains this one does not keep the
        // wait going.
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Scrolls the settings list to the node with this text (label, title or button) and returns it. */
    private fun onScreen(text: String): SemanticsNodeInteraction {
        // Throws if no node in the list has this exact text. The staff test relies on that to show
        // a row is absent.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /** Types into the list's field with this label and waits until the field shows [shown]. */
    private fun type(label: String, text: String, shown: String = text) {
        // shown differs from text where the field rewrites input: "1234 5678-90" is shown as "1234
        // 567890".
        onScreen(label).performTextInput(text)
        until { compose.onAllNodes(hasText(shown, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Finds the switch that shares a parent with the label, since the switch carries no text of
     * its own.
     */
    private fun switchBeside(label: SemanticsMatcher) = compose.onNode(isToggleable() and hasAnySibling(label))

    @Test
    fun pickedPhotoIsUploadedThenRemovedOnServerCardAndSession() {
        stub.signUp(phone)
        open()
        compose.onNodeWithContentDescription("Change photo").performClick()
        // The launch for a result is recorded, not run, so the test can answer it with a file of
        // its own.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        val png = File(compose.activity.cacheDir, "shop.png")
        // Writes a real 900 × 600 PNG into the activity's cache as the picked photo.
        png.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))

        waitFor("Remove photo")
        val uploaded = store().profileImageUrl!!
        // The PNG is uploaded re-encoded as a JPEG data URL.
        assertTrue(uploaded.startsWith("data:image/jpeg;base64,"))
        assertEquals(uploaded, stub.session.getProfileImageUrl())

        compose.onNodeWithText("Remove photo").performClick()
        waitGone("Remove photo")
        compose.onNodeWithContentDescription("Default Store").assertExists()
        // Removal stores an empty string on the server but clears the session value to null.
        assertEquals("", store().profileImageUrl)
        assertNull(stub.session.getProfileImageUrl())
    }

    @Test
    fun bankPayoutIsSavedToTheServerAndSessionWithItsFieldRules() {
        stub.signUp(phone)
        open()
        onScreen("Bank Account").performClick()
        // The hyphen is dropped, and the saved number below has no spaces.
        type("Bank Account Number", "1234 5678-90", "1234 567890")
        // Upper-cased with the hyphen and trailing x removed, leaving the 11 characters of an
        // IFSC.
        type("IFSC Code", "sbin-0001234x", "SBIN0001234")
        type("Account Holder Name", "ramesh sharma", "RAMESH SHARMA")
        onScreen("Save Store Settings").performClick()
        waitFor("Store settings saved.")

        // A fresh login returns the server's copy of the profile, independent of what the screen
        // holds.
        val user = runBlocking { api.loginRetailer(LoginRetailerRequest(phone, "1234")).body()!!.user }
        assertEquals("bank", user.payout_mode)
        assertEquals("1234567890", user.bank_account_no)
        assertEquals("SBIN0001234", user.bank_ifsc)
        assertEquals("RAMESH SHARMA", user.bank_account_name)
        assertEquals("bank", stub.session.getPayoutMode())
        assertEquals("SBIN0001234", stub.session.getBankIfsc())

        // Back to UPI: the handle field returns and the bank fields go.
        onScreen("UPI").performClick()
        type("Merchant UPI ID / VPA", "sharma@okaxis")
        // Choosing UPI removes the bank fields from the list.
        compose.onAllNodes(hasText("IFSC Code")).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        onScreen("Save Store Settings").performClick()
        // The save runs asynchronously, so the test waits for the session to update before reading
        // the server.
        until { stub.session.getUpiVpa() == "sharma@okaxis" }
        assertEquals("upi", store().payoutMode)
        assertEquals("sharma@okaxis", store().upiVpa)
        assertEquals("sharma@okaxis", stub.session.getUpiVpa())
    }

    @Test
    fun masterPinChangeChecksTheCurrentPinThenSignsInWithTheNewOne() {
        stub.signUp(phone, pin = "1234")
        open()
        onScreen("Change Master PIN").performClick()
        compose.onNodeWithText("Current PIN").performTextInput("9999")
        compose.onNodeWithText("New PIN").performTextInput("5678")
        compose.onNodeWithText("Confirm new PIN").performTextInput("5670")
        compose.onNodeWithText("Change PIN").performClick()
        // The mismatch is caught on screen. The check below shows the stored PIN did not change.
        waitFor("The new PINs do not match.")

        compose.onNodeWithText("Confirm new PIN").performTextReplacement("5678")
        compose.onNodeWithText("Change PIN").performClick()
        waitFor("Current PIN is incorrect")
        // A wrong current PIN is rejected and the server keeps the old PIN.
        assertEquals("1234", store().pin)

        compose.onNodeWithText("Current PIN").performTextReplacement("1234")
        compose.onNodeWithText("Change PIN").performClick()
        waitFor("Master PIN changed.")
        assertEquals("5678", stub.session.getSavedPin())
        runBlocking {
            // After the change the old PIN gets 401 and the new one signs in.
            assertEquals(401, api.loginRetailer(LoginRetailerRequest(phone, "1234")).code())
            assertTrue(api.loginRetailer(LoginRetailerRequest(phone, "5678")).isSuccessful)
        }
    }

    @Test
    fun recoveryKeyNeedsTheMasterPinThenShowsTheServersNewKey() {
        stub.signUp(phone, pin = "1234")
        open()
        onScreen("16-Digit Recovery Key").performClick()
        compose.onNodeWithText("Master PIN").performTextInput("4321")
        compose.onNodeWithText("Show Key").performClick()
        waitFor("PIN is incorrect")

        // The key made at sign-up, which the first correct PIN entry replaces.
        val signUpKey = store().recoveryCode
        compose.onNodeWithText("Master PIN").performTextReplacement("1234")
        compose.onNodeWithText("Show Key").performClick()
        // A correct PIN makes the server issue a new key.
        until { store().recoveryCode != signUpKey }
        val key = store().recoveryCode!!
        // The key is shown in groups of four characters separated by spaces, so 16 characters show
        // as four groups.
        waitFor(key.chunked(4).joinToString(" "))
        assertEquals(key, stub.session.getRecoveryCode())

        // Opened again, the saved key shows for the right PIN without a new one being made.
        compose.onNodeWithText("Close").performClick()
        onScreen("16-Digit Recovery Key").performClick()
        compose.onNodeWithText("Master PIN").performTextInput("1234")
        compose.onNodeWithText("Show Key").performClick()
        waitFor(key.chunked(4).joinToString(" "))
        // Showing the key a second time keeps the saved key.
        assertEquals(key, store().recoveryCode)
    }

    @Test
    fun staffPackingPinLetsAHelperSignIn() {
        stub.signUp(phone)
        open()
        // Non-digits are dropped as typed: "43a21" becomes "4321".
        type("Staff PIN", "43a21", "4321")
        onScreen("Set PIN").performClick()
        waitFor("Staff Packing PIN saved.")
        assertEquals("4321", stub.session.getStaffPin())
        val staff = runBlocking { api.loginStaff(StaffLoginRequest(phone, "4321")).body()!! }
        // The staff login reply is flagged as staff, which shows the saved PIN opens a staff
        // session.
        assertTrue(staff.isStaff)
    }

    @Test
    fun aStaffSessionSeesOwnerOnlyRowsNoStaffPinAndCannotSave() {
        stub.signUp(phone)
        // Set directly on the backend record so the staff login below can succeed without the
        // owner's UI.
        store().staffPin = "4321"
        val auth = runBlocking { api.loginStaff(StaffLoginRequest(phone, "4321")).body()!! }
        // Replaces the owner's session with the staff one. The empty PIN argument stands for no
        // saved master PIN.
        stub.session.saveSession(auth.token, auth.user.id, auth.user.name, auth.user.phone, "", isStaff = true)
        open()
        onScreen("Change Master PIN").performClick()
        // Two rows are marked owner-only.
        assertEquals(2, compose.onAllNodes(hasText("Owner only")).fetchSemanticsNodes().size)
        // Tapping the master PIN row opens no PIN form for staff.
        assertTrue(compose.onAllNodes(hasText("Current PIN")).fetchSemanticsNodes().isEmpty())
        // The scroll throws when no row has this text, so failure here means the staff PIN row is
        // absent.
        assertTrue(runCatching { onScreen("Staff Packing PIN") }.isFailure)

        type("Merchant UPI ID / VPA", "staff@upi")
        onScreen("Save Store Settings").performClick()
        // The form accepts the edit, but the server refuses it for staff and its message is shown.
        waitFor("Only the store owner can edit the store profile")
        // The refused save left the server's UPI handle unset.
        assertNull(store().upiVpa)
    }

    @Test
    fun openSwitchStartsFromTheSessionAndIsSavedOrPutBackWhenTheServerIsGone() {
        stub.signUp(phone)
        // The switch takes its first position from the session, here Open.
        stub.session.setOnline(true)
        open()
        val openSwitch = switchBeside(hasText("Open") or hasText("Closed"))
        openSwitch.performClick()
        waitFor("Closed")
        // Turning the switch off saves 0 on the server and false in the session.
        until { store().isOnline == 0 }
        assertFalse(stub.session.isOnline())

        // With the backend stopped, the next switch change cannot reach it.
        stub.backend.stop()
        openSwitch.performClick()
        waitFor("No internet connection")
        // The switch goes back to Closed and the session stays offline.
        onScreen("Closed").assertExists()
        assertFalse(stub.session.isOnline())
    }

    @Test
    fun biometricLockTurnsOffIntoTheSessionAndStaysOffWithoutHardware() {
        stub.signUp(phone)
        // Sign-up leaves the biometric lock on.
        assertTrue(stub.session.isBiometricEnabled())
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The shadow reports that the device cannot authenticate.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        open()
        // Scrolls to the row text built from the same helper, so it matches whatever message the
        // helper returns for this state.
        onScreen(BiometricHelper.availabilityMessage(app))
        val biometric = switchBeside(hasText("Biometric App Lock"))
        biometric.performClick()
        compose.waitForIdle()
        // Turning the lock off still works and is saved to the session.
        assertFalse(stub.session.isBiometricEnabled())
        // Without hardware the switch is disabled, so it cannot be turned on again.
        biometric.assertIsNotEnabled()
    }

    @Test
    fun quickLinksAndSignOutAfterConfirmation() {
        stub.signUp(phone)
        open(onOpenWholesale = null)
        // With no wholesale callback the Wholesale link is not shown.
        assertTrue(compose.onAllNodes(hasText("Wholesale")).fetchSemanticsNodes().isEmpty())
        onScreen("Offers").performClick()
        assertEquals(1, offersOpened)

        onScreen("Sign out from this staff profile").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling the confirmation does not call onLoggedOut.
        assertEquals(0, loggedOut)
        onScreen("Sign out from this staff profile").performClick()
        compose.onNodeWithText("Sign out").performClick()
        // Confirming signs out and calls onLoggedOut once.
        assertEquals(1, loggedOut)
    }
}
