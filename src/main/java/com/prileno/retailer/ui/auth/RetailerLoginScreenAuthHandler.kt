/*
 * Checks login-screen input for store registration, recovery setup, PIN login and staff login, and
 * when the checks pass starts the matching action in a coroutine. Each validate function checks
 * fields in a fixed order, writes the message for the first failing rule into errorText and
 * returns, so only one message shows at a time. Registration has two stages: validateStoreDetails
 * moves registerStep to 2, then validateRecoveryAnswers checks the second-stage fields and
 * launches the recovery setup action with every registration field. Callers pass in the same
 * MutableState holders the screen renders, so the actions can update them directly.
 */
package com.prileno.retailer.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.model.RetailerCategoryItem
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Holds the login screen state and the validation steps for store registration,
// recovery answers, PIN login, recent login and staff login.
internal class RetailerLoginScreenAuthHandler(
    private val selectedCountry: StoreCountry,
    private val coroutineScope: CoroutineScope,
    private val sessionManager: RetailerSessionManager,
    private val onAuthSuccess: () -> Unit,
    private val canUseBiometric: Boolean,
    private val context: Context,
    private val authMode: MutableState<Int>,
    private val registerStep: MutableState<Int>,
    private val countryMenuExpanded: MutableState<Boolean>,
    private val selectedCountryCode: MutableState<String>,
    private val phone: MutableState<String>,
    private val storeName: MutableState<String>,
    private val storeRole: MutableState<String>,
    private val categoriesList: List<RetailerCategoryItem>,
    private val category: MutableState<String>,
    private val pin: MutableState<String>,
    private val pinVisible: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val upiVpa: MutableState<String>,
    private val landmark: MutableState<String>,
    private val q1Expanded: MutableState<Boolean>,
    private val q1: MutableState<String>,
    private val securityQuestionPool: List<String>,
    private val q2: MutableState<String>,
    private val a1: MutableState<String>,
    private val q2Expanded: MutableState<Boolean>,
    private val a2: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val newlyCreatedRecoveryCode: MutableState<String?>,
    private val showResetPinDialog: MutableState<Boolean>,
    private val lastPhone: String,
    private val savedPin: String,
    private val staffPin: MutableState<String>
) {

    // These functions work only on the state holders passed as arguments, not on the constructor
    // properties, so a caller must pass the same instances the UI observes.
    companion object {
        /**
         * Overwrites the shared role state, which validateRecoveryAnswers later passes into the
         * recovery setup action.
         */
        private fun onRoleSelected(roleValue: String, storeRole: MutableState<String>) {
            storeRole.value = roleValue
        }

        fun validateStoreDetails(
            selectedCountry: StoreCountry,
            storeName: MutableState<String>,
            errorText: MutableState<String?>,
            phone: MutableState<String>,
            pin: MutableState<String>,
            registerStep: MutableState<Int>
        ) {
            // Trimming first means a name of only spaces fails here. For example, " A " trims to
            // "A", which has length 1 and is rejected.
            if (storeName.value.trim().length < 2) {
                errorText.value = "Please enter your store/shop name."
                return
            }
            // The minimum length comes from the selected country, so the rule changes with the
            // country picker. Only the character count is compared.
            if (phone.value.trim().length < selectedCountry.phoneMinDigits) {
                errorText.value = "Please enter a valid phone number (at least ${selectedCountry.phoneMinDigits} digits)."
                return
            }
            // The PIN must be exactly 4 characters after trimming. Both shorter and longer values
            // stop the flow at this point.
            if (pin.value.trim().length != 4) {
                errorText.value = "Please enter a 4-digit Master PIN."
                return
            }
            // The old message is cleared only after every rule has passed, so a failed check
            // leaves registerStep unchanged.
            errorText.value = null
            registerStep.value = 2
        }

        fun validateRecoveryAnswers(
            coroutineScope: CoroutineScope,
            landmark: MutableState<String>,
            errorText: MutableState<String?>,
            a1: MutableState<String>,
            a2: MutableState<String>,
            q1: MutableState<String>,
            q2: MutableState<String>,
            sessionManager: RetailerSessionManager,
            context: Context,
            selectedCountry: StoreCountry,
            onAuthSuccess: () -> Unit,
            isLoading: MutableState<Boolean>,
            phone: MutableState<String>,
            storeName: MutableState<String>,
            storeRole: MutableState<String>,
            category: MutableState<String>,
            pin: MutableState<String>,
            upiVpa: MutableState<String>,
            newlyCreatedRecoveryCode: MutableState<String?>
        ) {
            // Rules are checked in order: landmark, then both answers, then distinct questions,
            // then distinct answers. Only the first failure is reported.
            if (landmark.value.trim().length < 3) {
                errorText.value = "Shop address / landmark must be at least 3 characters."
                return
            }
            if (a1.value.trim().isBlank() || a2.value.trim().isBlank()) {
                errorText.value = "Please answer both recovery questions to protect your store."
                return
            }
            // Questions are compared exactly as stored. Answers, by contrast, are compared after
            // trimming and without regard to case.
            if (q1.value == q2.value) {
                errorText.value = "Please select two different security questions."
                return
            }
            // For example, "Delhi" and " delhi " are treated as identical and rejected.
            if (a1.value.trim().equals(a2.value.trim(), ignoreCase = true)) {
                errorText.value = "Answers to Question 1 and Question 2 cannot be identical."
                return
            }
            // The action object is passed as the coroutine block, so it runs with the
            // CoroutineScope receiver. This function returns as soon as the coroutine starts, and
            // any later outcome is written by the action into the state holders it receives.
            coroutineScope.launch(block = RetailerRecoverySetupAction(sessionManager, context, selectedCountry, onAuthSuccess, isLoading, errorText, phone, storeName, storeRole, category, pin, q1, a1, q2, a2, upiVpa, landmark, newlyCreatedRecoveryCode))
        }

        fun validatePinLogin(
            selectedCountry: StoreCountry,
            coroutineScope: CoroutineScope,
            phone: MutableState<String>,
            errorText: MutableState<String?>,
            pin: MutableState<String>,
            sessionManager: RetailerSessionManager,
            onAuthSuccess: () -> Unit,
            isLoading: MutableState<Boolean>
        ) {
            // Unlike registration, the length is taken without trimming. Any surrounding spaces
            // therefore count toward phoneMinDigits.
            if (phone.value.length < selectedCountry.phoneMinDigits) {
                errorText.value = "Please enter a valid phone number (at least ${selectedCountry.phoneMinDigits} digits)."
                return
            }
            // Untrimmed as well, so " 123" has length 4 and passes this check.
            if (pin.value.length != 4) {
                errorText.value = "Please enter 4-digit Master PIN."
                return
            }
            // The action receives the phone and PIN holders themselves, not copies of their
            // current strings.
            coroutineScope.launch(block = RetailerPinLoginAction(sessionManager, selectedCountry, onAuthSuccess, isLoading, errorText, phone, pin))
        }

        /**
         * No checks run here. The phone and PIN passed in go straight to the action.
         */
        fun launchRecentLogin(
            coroutineScope: CoroutineScope,
            lastPhone: String,
            savedPin: String,
            sessionManager: RetailerSessionManager,
            onAuthSuccess: () -> Unit,
            isLoading: MutableState<Boolean>,
            errorText: MutableState<String?>
        ) {
            // The phone and PIN are plain strings captured now, so later edits to the screen
            // fields do not reach this login.
            coroutineScope.launch(block = RetailerRecentLoginAction(lastPhone, savedPin, sessionManager, onAuthSuccess, isLoading, errorText))
        }

        fun validateStaffLogin(
            selectedCountry: StoreCountry,
            coroutineScope: CoroutineScope,
            phone: MutableState<String>,
            errorText: MutableState<String?>,
            staffPin: MutableState<String>,
            sessionManager: RetailerSessionManager,
            onAuthSuccess: () -> Unit,
            isLoading: MutableState<Boolean>
        ) {
            // This is the same phone rule as PIN login, with a staff-specific message. The raw
            // value is measured without trimming.
            if (phone.value.length < selectedCountry.phoneMinDigits) {
                errorText.value = "Please enter a valid store mobile number (at least ${selectedCountry.phoneMinDigits} digits)."
                return
            }
            // The length is checked on staffPin rather than the master pin. The master pin holder
            // is not a parameter here.
            if (staffPin.value.length != 4) {
                errorText.value = "Please enter 4-digit Staff PIN."
                return
            }
            // Only the phone and staffPin holders go to the staff action. Neither the master PIN
            // nor any recovery fields are passed.
            coroutineScope.launch(block = RetailerStaffLoginAction(sessionManager, selectedCountry, onAuthSuccess, isLoading, errorText, phone, staffPin))
        }
    }
}
