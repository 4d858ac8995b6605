/*
 * Checks whether the device can authenticate with strong or weak biometrics and, if it can, shows
 * the system biometric prompt, reporting the outcome through two caller callbacks. The
 * availability check, its message and the prompt all use one authenticator constant, so they stay
 * in step. Cancellation is silent, and any other error reaches onError as text.
 */
package com.prileno.retailer.utils

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {

    /**
     * Device credentials are not in this set, which is why the prompt must carry a negative
     * button.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun isBiometricAvailable(context: Context): Boolean {
        val manager = BiometricManager.from(context)
        return manager.canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun availabilityMessage(context: Context): String {
        val manager = BiometricManager.from(context)
        // No-hardware and hardware-unavailable share one message, and any unlisted code gets the
        // generic text.
        return when (manager.canAuthenticate(AUTHENTICATORS)) {
            BiometricManager.BIOMETRIC_SUCCESS -> "Fingerprint / face ready"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                "No fingerprint or face enrolled. Add one in Settings → Security first."
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                "This device has no fingerprint sensor available."
            else -> "Biometric unlock is not available right now."
        }
    }

    fun showBiometricPrompt(
        activity: FragmentActivity,
        title: String = "Unlock DigiParchi",
        subtitle: String = "Use fingerprint or face to unlock",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Checking first lets an unusable device report the availability message before any prompt
        // is built.
        if (!isBiometricAvailable(activity)) {
            onError(availabilityMessage(activity))
            return
        }

        // Callbacks run on the main thread, so onSuccess and onError may touch the UI.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Cancellation and the PIN button are not reported as errors
                    when (errorCode) {
                        // A tap on the PIN button arrives here as ERROR_NEGATIVE_BUTTON, so
                        // neither callback fires for it.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> Unit
                        else -> onError(errString.toString())
                    }
                }

                // A single unrecognised attempt leaves the prompt open for a retry.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Use 4-Digit PIN")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()

        biometricPrompt.authenticate(promptInfo)
    }
}
