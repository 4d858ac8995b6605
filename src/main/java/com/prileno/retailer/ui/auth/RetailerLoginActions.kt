/*
 * Sends login and registration requests to the retailer API and turns a successful reply into a
 * stored session. Each action class is a suspend function of a CoroutineScope. When invoked, it
 * reads the form values it holds and builds its request inside a lambda. It hands that lambda to
 * runAuthCall, which owns the loading flag, the error text and every session write. Callers learn
 * the outcome only through isLoading, errorText and the success callback. Within runAuthCall the
 * order is fixed: saveSession, then BillingGate.applyFromAuth, then setLastPhone, then the
 * action's own onSaved step.
 */
package com.prileno.retailer.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.GenerateRecoveryCodeRequest
import com.prileno.retailer.data.model.LoginRetailerRequest
import com.prileno.retailer.data.model.RegisterRetailerRequest
import com.prileno.retailer.data.model.RetailerAuthResponse
import com.prileno.retailer.data.model.StaffLoginRequest
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.BillingGate
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.StoreLocationHelper
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

/**
 * Shared by the login and register blocks below: the spinner runs for the whole call, and a
 * successful answer saves the session, the billing state and the last phone before [onSaved].
 */
private suspend fun runAuthCall(
    sessionManager: RetailerSessionManager,
    country: StoreCountry,
    phone: String,
    pin: String,
    isStaff: Boolean,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    fallback: String,
    call: suspend () -> Response<RetailerAuthResponse>,
    onSaved: suspend (RetailerAuthResponse) -> Unit
) {
    isLoading.value = true
    // Clearing the error before the request starts means a message from the previous attempt does
    // not stay on screen while the new one runs.
    errorText.value = null
    try {
        val resp = call()
        val body = resp.body()
        // A success status with no parsed body counts as a failure. For a 2xx reply errorBody is
        // normally null, so extract then gets null text with the status code and the fallback.
        if (resp.isSuccessful && body != null) {
            val user = body.user
            // Server values win, and the chosen StoreCountry fills only the country fields the
            // server leaves null. For example, a null user.currency_symbol stores
            // country.currencySymbol. Category defaults to "Grocery" and role to "retailer". The
            // session is staff when either the caller asks for staff or the reply says isStaff.
            sessionManager.saveSession(
                token = body.token,
                id = user.id,
                name = user.name,
                phone = phone,
                pin = pin,
                isStaff = isStaff || body.isStaff,
                category = user.category ?: "Grocery",
                profileImageUrl = user.profile_image_url,
                countryCode = user.country_code ?: country.code,
                currencySymbol = user.currency_symbol ?: country.currencySymbol,
                currencyCode = user.currency_code ?: country.currencyCode,
                taxName = user.tax_name ?: country.taxName,
                address = user.address,
                landmark = user.landmark,
                role = user.role ?: "retailer"
            )
            // This runs after saveSession and before onSaved, so the success callback only runs
            // once this reply's billing state has been applied.
            BillingGate.applyFromAuth(sessionManager, body)
            sessionManager.setLastPhone(phone)
            // onSaved runs inside the try. If it throws, the exception is caught below and shown
            // as an error, even though the session is already saved by then.
            onSaved(body)
        } else {
            errorText.value = ApiErrorMessages.extract(resp.errorBody()?.string(), resp.code(), fallback)
        }
    } catch (e: Exception) {
        // Network failures land here, as do exceptions from saving, billing or onSaved. The
        // message comes from ApiErrorMessages rather than the fallback text.
        errorText.value = ApiErrorMessages.fromException(e)
    } finally {
        // The spinner stops on every path: success, error reply and exception.
        isLoading.value = false
    }
}

/** Owner login with the typed phone and Master PIN (api/auth/login). */
internal class RetailerPinLoginAction(
    private val sessionManager: RetailerSessionManager,
    private val selectedCountry: StoreCountry,
    private val onAuthSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val phone: MutableState<String>,
    private val pin: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The field values are read once, so edits made while the request runs change neither what
        // is sent nor what is saved.
        val phone = phone.value
        val pin = pin.value
        // This is an owner session (isStaff false). The typed PIN goes to saveSession as well as
        // into the request.
        runAuthCall(sessionManager, selectedCountry, phone, pin, false, isLoading, errorText, "Login failed. Check your phone and PIN.", {
            // The FCM token stored in the session is sent with each login request.
            RetailerNetworkModule.apiService.loginRetailer(LoginRetailerRequest(phone, pin, sessionManager.getFcmToken()))
        }) { onAuthSuccess() }
    }
}

/** Staff login with the store's phone and the Staff PIN (api/auth/staff-login). */
internal class RetailerStaffLoginAction(
    private val sessionManager: RetailerSessionManager,
    private val selectedCountry: StoreCountry,
    private val onAuthSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val phone: MutableState<String>,
    private val staffPin: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val phone = phone.value
        val staffPin = staffPin.value
        // The staff PIN is not kept: saveSession stores no PIN for staff sessions.
        runAuthCall(sessionManager, selectedCountry, phone, "", true, isLoading, errorText, "Staff login failed. Check the phone and Staff PIN.", {
            RetailerNetworkModule.apiService.loginStaff(StaffLoginRequest(phone, staffPin, sessionManager.getFcmToken()))
        }) { onAuthSuccess() }
    }
}

/** Fingerprint login: the phone and PIN saved by an earlier owner login (api/auth/login). */
internal class RetailerRecentLoginAction(
    private val lastPhone: String,
    private val savedPin: String,
    private val sessionManager: RetailerSessionManager,
    private val onAuthSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // There is no form here, so the country used for fallbacks is looked up from the code
        // already stored in the session.
        val country = StoreCountries.findByCode(sessionManager.getCountryCode())
        // The saved phone and PIN are sent again and saved again on success. The failure text
        // points the user back to PIN sign-in.
        runAuthCall(sessionManager, country, lastPhone, savedPin, false, isLoading, errorText, "Login failed. Please sign in with your PIN.", {
            RetailerNetworkModule.apiService.loginRetailer(LoginRetailerRequest(lastPhone, savedPin, sessionManager.getFcmToken()))
        }) { onAuthSuccess() }
    }
}

/**
 * Registers the store with both steps' fields (api/auth/register). The recovery key comes with the
 * answer or from api/auth/recovery-code/generate; it is saved and shown in the recovery-key dialog,
 * whose Done button signs in. Without a key the user is signed in at once.
 */
internal class RetailerRecoverySetupAction(
    private val sessionManager: RetailerSessionManager,
    private val context: Context,
    private val selectedCountry: StoreCountry,
    private val onAuthSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val phone: MutableState<String>,
    private val storeName: MutableState<String>,
    private val storeRole: MutableState<String>,
    private val category: MutableState<String>,
    private val pin: MutableState<String>,
    private val q1: MutableState<String>,
    private val a1: MutableState<String>,
    private val q2: MutableState<String>,
    private val a2: MutableState<String>,
    private val upiVpa: MutableState<String>,
    private val landmark: MutableState<String>,
    private val newlyCreatedRecoveryCode: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Registration trims phone and PIN, and the trimmed values are used for both the request
        // and the saved session. The login actions send their fields as typed.
        val phone = phone.value.trim()
        val pin = pin.value.trim()
        // When no location is known, lat and lng go as null.
        val location = StoreLocationHelper.getLastKnownLocation(context)
        // Question choices are sent as they are, while the answers, store name and landmark are
        // trimmed. A blank UPI VPA is sent as null rather than as empty text.
        val request = RegisterRetailerRequest(
            phone = phone,
            name = storeName.value.trim(),
            role = storeRole.value,
            category = category.value,
            pin = pin,
            security_q1 = q1.value,
            security_a1 = a1.value.trim(),
            security_q2 = q2.value,
            security_a2 = a2.value.trim(),
            upi_vpa = upiVpa.value.trim().ifBlank { null },
            landmark = landmark.value.trim(),
            lat = location?.lat,
            lng = location?.lng,
            fcm_token = sessionManager.getFcmToken(),
            country_code = selectedCountry.code
        )
        // Registration shares the owner-login save path, with isStaff false and the trimmed PIN.
        runAuthCall(sessionManager, selectedCountry, phone, pin, false, isLoading, errorText, "Registration failed. Please try again.", {
            RetailerNetworkModule.apiService.registerRetailer(request)
        }) { body ->
            val code = body.recovery_code?.takeIf { it.isNotBlank() } ?: try {
                // This second request runs only after the session from registration is saved. It
                // sends the same PIN. Any exception here yields null instead of an error message,
                // because the store already exists.
                RetailerNetworkModule.apiService.generateRecoveryCode(GenerateRecoveryCodeRequest(pin)).body()?.recovery_code
            } catch (e: Exception) {
                null
            }
            // With no usable key the user is signed in right away. Otherwise onAuthSuccess is not
            // called here.
            if (code.isNullOrBlank()) {
                onAuthSuccess()
            } else {
                // The key is written to the session before it is put in the state that the dialog
                // reads.
                sessionManager.saveRecoveryCode(code)
                newlyCreatedRecoveryCode.value = code
            }
        }
    }
}
