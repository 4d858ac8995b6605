/*
 * Drives RetailerLoginScreen through owner sign-in, staff sign-in, store registration and both
 * PIN-reset routes by typing into labelled fields and clicking, with StubBackendRule standing in
 * for the server and the saved session. Each test may first register a store for one fixed phone,
 * then opens the screen in a plain ComponentActivity and checks two things: the text on screen,
 * and the stub's store record and session. Checks the form makes on its own are asserted at once,
 * but anything answered by the stub is polled for with await or waitFor. signedIn counts
 * onAuthSuccess calls, so a test can tell whether sign-in happened and that it happened once.
 */
package com.prileno.retailer.ui.auth

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prileno.retailer.MainThreadDispatcher
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.ui.theme.DigiParchiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login screen's jobs, clicked through against the stub backend. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RetailerLoginScreenTest {
    @get:Rule val stub = StubBackendRule()
    /**
     * The MainThreadDispatcher is passed as the compose rule's effect context, so the screen's
     * effects run on the main thread.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(MainThreadDispatcher())

    private val phone = "9800000001"
    /**
     * A fresh test instance is made for each test, so this starts at 0; tests assert 0 or 1.
     */
    private var signedIn = 0

    private fun open() = compose.setContent { DigiParchiTheme { RetailerLoginScreen(onAuthSuccess = { signedIn++ }) } }
    /**
     * performTextInput adds to what the field already holds. That is why typing "99" after "12"
     * further down makes the PIN "1299".
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /** Polls until [done], letting the main looper run between polls (waitUntil alone does not). */
    private fun await(done: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); done() }
    /**
     * Passes once at least one node shows exactly this text; hasText is used here without
     * substring matching.
     */
    private fun waitFor(text: String) = await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Reads the stub's record for the fixed phone. The !! fails the test if no store was
     * registered for it.
     */
    private fun store() = stub.backend.state.storeByPhone(phone)!!

    /** In the reset dialog: the store's questions for the phone (api/auth/recover-pin/init). */
    private fun askQuestions() {
        // Switches the reset dialog to its questions tab before asking the stub for the questions.
        compose.onNodeWithText("Security Questions").performClick()
        type("Registered Mobile Number", phone)
        click("Send Security Questions")
        waitFor("1. First school?")
        compose.onNodeWithText("2. Birth city?").assertExists()
    }

    /**
     * Expects the phone to be in the form already and waits for onAuthSuccess rather than for any
     * text.
     */
    private fun signInWithForm(pin: String) {
        type("Master PIN", pin)
        click("Login")
        await { signedIn == 1 }
    }

    @Test
    fun ownerSignsInWithPhoneAndPinAndTheSessionIsSaved() {
        stub.register(phone, pin = "1234", name = "Sharma Kirana")
        open()
        // The country selector names the country (the picker's only entry while India-only).
        compose.onNodeWithText("🇮🇳 India (+91)").assertExists()
        type("Mobile Number (10 digits)", phone)
        signInWithForm("1234")

        val session = stub.session
        assertTrue(session.isLoggedIn())
        assertEquals("Sharma Kirana", session.getRetailerName())
        assertEquals(phone, session.getLastPhone())
        // An owner session keeps the PIN. Compare the staff test, where the saved PIN stays null.
        assertEquals("1234", session.getSavedPin())
        assertFalse(session.isStaff())
        // The stub's stores are unpaid: the answer's billing flag reaches the session.
        assertTrue(session.isBillingRequired())
    }

    @Test
    fun aWrongPinShowsTheServersMessageAndAShortOneIsStoppedOnTheForm() {
        stub.register(phone, pin = "1234")
        open()
        type("Mobile Number (10 digits)", phone)
        // Two digits are refused by the form itself, so the message is asserted without waiting.
        type("Master PIN", "12")
        click("Login")
        compose.onNodeWithText("Please enter 4-digit Master PIN.").assertExists()

        // The field now holds "1299": four digits pass the form, but they are the wrong PIN, so
        // the refusal has to come from the stub.
        type("Master PIN", "99")
        click("Login")
        waitFor("Invalid phone or PIN")
        assertEquals(0, signedIn)
        assertFalse(stub.session.isLoggedIn())
    }

    @Test
    fun staffSignInWithTheStaffPinGivesAStaffSessionThatKeepsNoPin() {
        stub.register(phone, pin = "1234")
        // The staff PIN is set straight on the stub's store record, since nothing on screen sets
        // it.
        store().staffPin = "4321"
        open()
        click("Staff")
        type("Store Mobile Number (10 digits)", phone)
        type("Staff PIN", "4321")
        click("Staff Login")
        await { signedIn == 1 }

        assertTrue(stub.session.isLoggedIn())
        assertTrue(stub.session.isStaff())
        assertNull(stub.session.getSavedPin())
    }

    @Test
    fun registeringAStoreShowsItsRecoveryKeyToCopyAndDoneSignsIn() {
        open()
        click("New store")
        type("Store Name", "Gupta General")
        type("Mobile Number (10 digits)", phone)
        type("Master PIN", "2468")
        // Step 1 must pass its checks before the step 2 fields (UPI ID, landmark, answers) exist.
        click("Continue")
        // Step 2 names the country's payment handle.
        type("Merchant UPI ID / VPA", "gupta@okaxis")
        type("Landmark", "Near main market")
        // Both answers use index 0. Once the first field holds text it no longer matches "Your
        // answer", so the second call reaches the second field.
        compose.onAllNodes(hasText("Your answer"))[0].performScrollTo().performTextInput("DPS")
        compose.onAllNodes(hasText("Your answer"))[0].performScrollTo().performTextInput("Patna")
        click("Create Store")
        waitFor("Store created! Save your Master Key")

        val store = store()
        assertEquals("Gupta General", store.name)
        assertEquals("gupta@okaxis", store.upiVpa)
        assertEquals("Near main market", store.landmark)
        assertEquals("2468", store.pin)
        // The key is created by the stub when the store is made, so the screen and the session are
        // checked against it.
        val key = store.recoveryCode!!
        compose.onNodeWithText(key).assertExists()
        assertEquals(key, stub.session.getRecoveryCode())
        // The copy button is found by content description; the clipboard then has to hold the same
        // key.
        compose.onNode(hasContentDescription("Copy Master Key")).performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(key, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Signed in only once the key is acknowledged.
        assertEquals(0, signedIn)
        // Done calls onAuthSuccess at once, so no wait is needed before the count is checked.
        compose.onNodeWithText("Done").performClick()
        assertEquals(1, signedIn)
        assertTrue(stub.session.isLoggedIn())
        assertEquals("Gupta General", stub.session.getRetailerName())
    }

    @Test
    fun registrationChecksEachStepAndShowsTheServersRefusal() {
        // The phone is registered first so that creating the store is refused at the end.
        stub.register(phone, pin = "1234")
        open()
        click("New store")
        // A one-letter name is refused with the name message.
        type("Store Name", "G")
        click("Continue")
        compose.onNodeWithText("Please enter your store/shop name.").assertExists()
        // Replaces the text instead of adding to it, which type would do.
        compose.onNodeWithText("Store Name").performTextReplacement("Gupta")
        type("Mobile Number (10 digits)", phone)
        type("Master PIN", "2468")
        click("Continue")
        type("Landmark", "Near main market")
        compose.onAllNodes(hasText("Your answer"))[0].performScrollTo().performTextInput("Patna")
        // " patna " counts as the same answer as "Patna": case and the spaces around it are
        // ignored.
        compose.onAllNodes(hasText("Your answer"))[0].performScrollTo().performTextInput(" patna ")
        click("Create Store")
        compose.onNodeWithText("Answers to Question 1 and Question 2 cannot be identical.").assertExists()

        compose.onNodeWithText(" patna ").performScrollTo().performTextReplacement("Pune")
        click("Create Store")
        waitFor("A store is already registered with this phone number")
        // Still only the store from the first line of this test.
        assertEquals(1, stub.backend.state.stores.size)
        assertFalse(stub.session.isLoggedIn())
    }

    @Test
    fun forgotPinResetsItWithTheSecurityAnswersAndTheNewPinSignsIn() {
        stub.register(phone, pin = "1234")
        open()
        type("Mobile Number (10 digits)", phone)
        click("Forgot Master PIN?")
        // The dialog loads the questions for the phone typed in the form.
        waitFor("1. First school?")
        compose.onNodeWithText("2. Birth city?").assertExists()
        // The trailing space in "DPS " does not stop the reset from going through.
        type("Your Answer 1", "DPS ")
        type("Your Answer 2", "Pune")
        type("New 4-Digit PIN", "5678")
        type("Confirm New 4-Digit PIN", "5678")
        click("Reset PIN")
        // The dialog is known to be closed once its title is gone.
        await { compose.onAllNodes(hasText("Reset Store Master PIN")).fetchSemanticsNodes().isEmpty() }

        assertEquals("5678", store().pin)
        // The new PIN stands in the form: Login signs in with it.
        click("Login")
        await { signedIn == 1 }
        assertEquals("5678", stub.session.getSavedPin())
    }

    @Test
    fun forgotPinResetsItWithTheMasterKey() {
        // register returns the stub's answer, and its recovery_code is the key the reset takes.
        val key = stub.register(phone, pin = "1234").recovery_code!!
        open()
        // Without a phone in the form the dialog opens on the Master Key tab.
        click("Forgot Master PIN?")
        type("Registered Mobile Number", phone)
        // The key is typed in groups of four joined by hyphens, e.g. a 16-character key becomes
        // four groups, so the field has to accept the grouped form.
        type("16-Digit Master Key", key.chunked(4).joinToString("-"))
        type("New 4-Digit PIN", "8642")
        type("Confirm New 4-Digit PIN", "8642")
        click("Reset PIN")
        await { compose.onAllNodes(hasText("Reset Store Master PIN")).fetchSemanticsNodes().isEmpty() }
        assertEquals("8642", store().pin)
    }

    @Test
    fun aResetIsRefusedForMismatchedPinsOrWrongAnswersAndThePinStays() {
        stub.register(phone, pin = "1234")
        open()
        click("Forgot Master PIN?")
        askQuestions()
        type("Your Answer 1", "dps")
        type("Your Answer 2", "mumbai")
        type("New 4-Digit PIN", "5678")
        type("Confirm New 4-Digit PIN", "5679")
        click("Reset PIN")
        // Mismatched PINs are caught in the dialog before any request, so this is asserted without
        // waiting.
        compose.onNodeWithText("PINs do not match. Please re-enter.").assertExists()

        compose.onNodeWithText("Confirm New 4-Digit PIN").performTextReplacement("5678")
        click("Reset PIN")
        // The wrong answers are refused by the stub, and the stored PIN is unchanged.
        waitFor("Security answers do not match")
        assertEquals("1234", store().pin)
    }
}
