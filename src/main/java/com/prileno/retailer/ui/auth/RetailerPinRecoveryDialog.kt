/*
 * Shows a modal dialog for recovering a forgotten PIN, keeping every form field as remembered
 * Compose state and passing it all to RetailerPinRecoveryDialogContent for display. When the
 * caller supplies a non-blank phone, the dialog fetches that store's security questions at once.
 * fetchQuestions checks the phone length against the country's minimum, then calls the
 * recovery-init endpoint in the dialog's coroutine scope and writes the questions and
 * recovery-code flag back into the shared states. The busy and err states are written by the fetch
 * and read by the content.
 */
package com.prileno.retailer.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.RecoverInitRequest
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.slate900
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog to recover a forgotten PIN.
 */
@Composable
fun RetailerPinRecoveryDialog(
    phone: String,
    country: StoreCountry = StoreCountries.findByCode("IN"),
    onDismiss: () -> Unit,
    onSuccess: (newPin: String, token: String) -> Unit
) {
    val scope = rememberCoroutineScope()

    // A new phone from the caller replaces the typed one, so the refetch below looks it up.
    val typedPhone = remember(phone) { mutableStateOf(phone) }
    // Questions stay null until a successful fetch fills them.
    val q1 = remember { mutableStateOf<String?>(null) }
    val q2 = remember { mutableStateOf<String?>(null) }
    val q3 = remember { mutableStateOf<String?>(null) }
    // Starts false and is overwritten by the response value, which may be null.
    val hasRecoveryCode = remember { mutableStateOf<Boolean?>(false) }
    // Unkeyed remember, so the starting tab is chosen once: 1 when opened without a phone,
    // otherwise 0.
    val tab = remember { mutableStateOf(if (phone.isBlank()) 1 else 0) }

    val a1 = remember { mutableStateOf("") }
    val a2 = remember { mutableStateOf("") }
    val a3 = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }

    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Keyed on phone, so a new caller phone reruns the fetch, which reads typedPhone after
    // remember(phone) has already reset it; a blank phone skips the fetch.
    LaunchedEffect(phone) { if (phone.isNotBlank()) fetchQuestions(country, scope, typedPhone, err, busy, q1, q2, q3, hasRecoveryCode) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = slate900)
        ) {
            RetailerPinRecoveryDialogContent(
                country, scope, tab, typedPhone, code, q1, busy, err, q2, q3, hasRecoveryCode,
                a1, a2, a3, newPin, confirmPin, onDismiss, onSuccess
            ).Content()
        }
    }
}

/**
 * Loads the security questions for the typed phone (api/auth/recover-pin/init) into the dialog's
 * states; called by the dialog when it opens with a phone and by its Send Security Questions button.
 */
internal fun fetchQuestions(
    country: StoreCountry,
    scope: CoroutineScope,
    phone: MutableState<String>,
    errState: MutableState<String?>,
    loading: MutableState<Boolean>,
    q1State: MutableState<String?>,
    q2State: MutableState<String?>,
    q3State: MutableState<String?>,
    hasRecoveryCodeState: MutableState<Boolean?>
) {
    val typedPhone by phone
    var err by errState
    var busy by loading
    var q1 by q1State
    var q2 by q2State
    var q3 by q3State
    var hasRecoveryCode by hasRecoveryCodeState
    // Counts characters after trimming, so with a minimum of 10, " 98765 " gives 5 and sets the
    // error without any request.
    if (typedPhone.trim().length < country.phoneMinDigits) {
        err = "Please enter a valid phone number (at least ${country.phoneMinDigits} digits)."
        return
    }
    // The error from a previous attempt is cleared only once a request actually starts.
    scope.launch {
        busy = true
        err = null
        try {
            val resp = RetailerNetworkModule.apiService.recoverInit(
                RecoverInitRequest(typedPhone.trim())
            )
            // A non-success status or an empty body gives the same not-found message.
            if (resp.isSuccessful && resp.body() != null) {
                val b = resp.body()!!
                q1 = b.q1
                q2 = b.q2
                q3 = b.q3
                hasRecoveryCode = b.hasRecoveryCode
            } else {
                err = "No registered store found with this phone number."
            }
        } catch (e: Exception) {
            // Falls back to the word "error" when the exception has no message.
            err = "Network error: ${e.localizedMessage ?: "error"}"
        } finally {
            // Runs on success, failure and exception alike, so the busy state is always cleared.
            busy = false
        }
    }
}
