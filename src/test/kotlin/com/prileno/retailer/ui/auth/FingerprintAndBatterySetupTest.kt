package com.prileno.retailer.ui.auth

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.prileno.retailer.MainActivity
import com.prileno.retailer.StubBackendRule
import com.prileno.retailer.ui.battery.BatterySetupWizardScreen
import com.prileno.retailer.ui.theme.DigiParchiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Fingerprint sign-in and the battery setup that follows sign-in. Both screens are hosted in the
 * app's own activity: the fingerprint prompt needs a FragmentActivity.
 */
@RunWith(RobolectricTestRunner::class)
class FingerprintAndBatterySetupTest {
    @get:Rule val stub = StubBackendRule()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /** Polls until [done], letting the main looper run between polls (waitUntil alone does not). */
    private fun await(done: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); done() }

    /** MainActivity already holds a ComposeView: the screen goes into it. */
    private fun show(screen: @Composable () -> Unit) = compose.runOnUiThread {
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent { DigiParchiTheme(screen) }
    }

    @Test
    fun theFingerprintPromptSignsInWithTheSavedPhoneAndPinOnItsOwnAndFromTheButton() {
        // An earlier sign-in on this phone left its phone and PIN; the user has since logged out.
        stub.signUp("9800000001", pin = "1234", name = "Sharma Kirana")
        stub.session.logout()
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        var signedIn = 0
        show { RetailerLoginScreen(onAuthSuccess = { signedIn++ }) }

        // The prompt opens by itself; the user cancelling it leaves the form, with the phone filled in.
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        compose.waitForIdle()
        assertFalse(stub.session.isLoggedIn())
        compose.onNodeWithText("9800000001").assertExists()

        compose.onNodeWithText("Login with Fingerprint").performScrollTo().performClick()
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await { signedIn == 1 }
        assertTrue(stub.session.isLoggedIn())
        assertEquals("Sharma Kirana", stub.session.getRetailerName())
    }

    @Test
    fun batterySetupOpensTheSystemRequestForThisAppThenMarksSetupDone() {
        var finished = 0
        show { BatterySetupWizardScreen(onFinished = { finished++ }) }
        compose.onNodeWithText("Battery optimisation is still on for this app").assertExists()

        compose.onNodeWithText("Allow background running").performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${activity.packageName}", request.dataString)

        // The user allows it in the system dialog and comes back to the app.
        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(activity.packageName, true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("✓ Unrestricted background use is allowed").assertExists()

        assertFalse(stub.session.isBatterySetupDone())
        compose.onNodeWithText("Continue").performClick()
        assertTrue(stub.session.isBatterySetupDone())
        assertEquals(1, finished)
    }
}
