/*
 * Renders a dialog body for resetting a store's 4-digit PIN, either by answering security
 * questions or by entering an emergency Master Key, and sends the reset to the server. The class
 * owns no state of its own: every field is a MutableState handed in by the caller, so values
 * survive recomposition and are shared with fetchQuestions. Content shows a question-fetch button
 * until q1 is filled, then shows the answer fields. Reset PIN calls submit, which validates
 * locally, launches the request on the given scope, and then either calls onSuccess or writes the
 * error state.
 */
package com.prileno.retailer.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.RecoverVerifyRequest
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate200
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.ApiErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * recoveryTabState selects the mode: 1 means Master Key, and any other value takes the
 * security-question branch in both Content and submit. onSuccess receives the new PIN first and
 * the server token second.
 */
class RetailerPinRecoveryDialogContent(
    private val country: StoreCountry,
    private val scope: CoroutineScope,
    private val recoveryTabState: MutableState<Int>,
    private val inputPhoneState: MutableState<String>,
    private val recoveryCodeInputState: MutableState<String>,
    private val q1State: MutableState<String?>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorTextState: MutableState<String?>,
    private val q2State: MutableState<String?>,
    private val q3State: MutableState<String?>,
    private val hasRecoveryCodeState: MutableState<Boolean?>,
    private val answer1State: MutableState<String>,
    private val answer2State: MutableState<String>,
    private val answer3State: MutableState<String>,
    private val newPinState: MutableState<String>,
    private val confirmPinState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSuccess: (String, String) -> Unit
) {

    // Current values of the dialog's shared states
    private val recoveryTab: Int get() = recoveryTabState.value
    /**
     * Each getter reads .value on every access, so a read inside Content ties that composable to
     * the state and redraws it when the caller or fetchQuestions changes the value.
     */
    private val inputPhone: String get() = inputPhoneState.value
    private val recoveryCodeInput: String get() = recoveryCodeInputState.value
    private val q1: String? get() = q1State.value
    private val isLoading: Boolean get() = isLoadingState.value
    private val errorText: String? get() = errorTextState.value
    private val q2: String? get() = q2State.value
    private val q3: String? get() = q3State.value
    private val answer1: String get() = answer1State.value
    private val answer2: String get() = answer2State.value
    private val answer3: String get() = answer3State.value
    private val newPin: String get() = newPinState.value
    private val confirmPin: String get() = confirmPinState.value

    /**
     * The layout is driven entirely by the shared states: the tab picks the Master Key or question
     * section, q1 and q3 decide which question fields appear, and isLoading disables both action
     * buttons.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Security,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = EmeraldSuccess
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Reset Store Master PIN",
                    color = Slate100,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Text(
                text = "Recover access to your store counter using security questions or Master Key:",
                color = Slate400,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
            )

            // Tab Selector
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The chip writes the tab state directly, and the phone, PIN, key and answer
                // values are kept when switching, so entered data survives a tab change.
                FilterChip(
                    selected = recoveryTab == 0,
                    onClick = { recoveryTabState.value = 0 },
                    label = { Text("Security Questions") },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = EmeraldSuccess,
                        selectedLabelColor = Slate950
                    )
                )
                FilterChip(
                    selected = recoveryTab == 1,
                    onClick = { recoveryTabState.value = 1 },
                    label = { Text("Master Key") },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AmberWarning,
                        selectedLabelColor = Slate950
                    )
                )
            }

            // Registered Mobile Number Field
            OutlinedTextField(
                value = inputPhone,
                onValueChange = { 
                    val digits = it.filter { c -> c.isDigit() }
                    if (digits.length <= country.phoneMaxDigits) {
                        // Non-digits are stripped first, and the whole edit is then dropped if it
                        // would exceed phoneMaxDigits. With a maximum of 10, pasting "+91 98765
                        // 43210" yields 12 digits and leaves the previous value unchanged.
                        inputPhoneState.value = digits
                    }
                },
                label = { Text("Registered Mobile Number", color = Slate400) },
                leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null, tint = Slate400) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                shape = RoundedCornerShape(10.dp)
            )

            // On the Master Key tab the key field below uppercases input with Locale.ROOT, so
            // results don't depend on the device language. It applies no length or format limit,
            // and dashes are kept as typed.
            if (recoveryTab == 1) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = Slate800)
                ) {
                    Text(
                        text = "Enter the 16-digit Emergency Master Key saved for your store.",
                        color = Slate400,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(10.dp)
                    )
                }

                // Recovery Code Field
                OutlinedTextField(
                    value = recoveryCodeInput,
                    onValueChange = { recoveryCodeInputState.value = it.uppercase(Locale.ROOT) },
                    label = { Text("16-Digit Master Key", color = Slate400) },
                    placeholder = { Text("XXXX-XXXX-XXXX-XXXX", color = Slate400) },
                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = Slate400) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    shape = RoundedCornerShape(10.dp)
                )
            } else {
                // Security Questions Section
                if (q1 == null) {
                    // q1 stays null until the question fetch fills it, so this button is the only
                    // way into the answer fields. It passes the phone, loading, error and question
                    // states to fetchQuestions and is disabled while isLoading is true.
                    Button(
                        onClick = { fetchQuestions(country, scope, inputPhoneState, errorTextState, isLoadingState, q1State, q2State, q3State, hasRecoveryCodeState) },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess)
                    ) {
                        Text("Send Security Questions")
                    }
                } else {
                    // Only the hint is shown here; the answers are sent trimmed but with their
                    // case unchanged.
                    Text(
                        text = "💡 Answers are not case-sensitive:",
                        color = EmeraldSuccess,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )

                    // The first two questions are always rendered once q1 is set.
                    Text(text = "1. $q1", color = Slate200, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    OutlinedTextField(
                        value = answer1,
                        onValueChange = { answer1State.value = it },
                        placeholder = { Text("Your Answer 1", color = Slate400) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp),
                        shape = RoundedCornerShape(10.dp)
                    )

                    Text(text = "2. $q2", color = Slate200, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    OutlinedTextField(
                        value = answer2,
                        onValueChange = { answer2State.value = it },
                        placeholder = { Text("Your Answer 2", color = Slate400) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp),
                        shape = RoundedCornerShape(10.dp)
                    )

                    // The third question and its field appear only when q3 has non-blank text;
                    // otherwise answer3 stays hidden and is sent as null.
                    if (!q3.isNullOrBlank()) {
                        Text(text = "3. $q3", color = Slate200, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                        OutlinedTextField(
                            value = answer3,
                            onValueChange = { answer3State.value = it },
                            placeholder = { Text("Your Answer 3", color = Slate400) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 10.dp),
                            shape = RoundedCornerShape(10.dp)
                        )
                    }
                }
            }

            // New PIN Details
            OutlinedTextField(
                value = newPin,
                onValueChange = { if (it.length <= 4 && it.all { c -> c.isDigit() }) newPinState.value = it },
                label = { Text("New 4-Digit PIN", color = Slate400) },
                placeholder = { Text("0000", color = Slate400) },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = Slate400) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                shape = RoundedCornerShape(10.dp)
            )

            // Like the new-PIN field above, an edit is accepted only if the whole new text is at
            // most 4 characters, all digits. Otherwise the keystroke is ignored, so the value
            // always holds 0 to 4 digits and submit only has to check for exactly 4.
            OutlinedTextField(
                value = confirmPin,
                onValueChange = { if (it.length <= 4 && it.all { c -> c.isDigit() }) confirmPinState.value = it },
                label = { Text("Confirm New 4-Digit PIN", color = Slate400) },
                placeholder = { Text("0000", color = Slate400) },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = Slate400) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                shape = RoundedCornerShape(10.dp)
            )

            // The `!!` is needed because errorText is a property with a custom getter, which
            // Kotlin will not smart-cast after the null check.
            if (errorText != null) {
                Text(
                    text = errorText!!,
                    color = RoseError,
                    fontSize = 11.5.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // Action buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel runs onDismiss directly without touching any state. The 0.4/0.6 weights
                // split the row's width, minus the 8dp gap, between Cancel and Reset PIN.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(0.4f).height(46.dp),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("Cancel")
                }
                // Disabled only while isLoading is true; the coroutine in submit sets it and
                // clears it again in its finally block.
                Button(
                    onClick = { submit() },
                    modifier = Modifier.weight(0.6f).height(46.dp),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess)
                ) {
                    Text("Reset PIN")
                }
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure writes its message and returns before any
     * network call: phone length, PIN length, PIN match, then the tab-specific input.
     */
    private fun submit() {
        val cleanInput = inputPhone.trim()
        // The phone field already holds only digits, so this check enforces only the country's
        // lower bound. For example, with a minimum of 8, "1234567" fails.
        val minDigits = country.phoneMinDigits
        if (cleanInput.length < minDigits) {
            errorTextState.value = "Please enter a valid phone number (at least $minDigits digits)."
            return
        }
        // "123" fails here; "1234" against a confirmation of "1243" passes this check and fails
        // the match check below.
        if (newPin.length != 4) {
            errorTextState.value = "New PIN must be exactly 4 digits."
            return
        }
        if (newPin != confirmPin) {
            errorTextState.value = "PINs do not match. Please re-enter."
            return
        }

        // The Master Key is only checked for being non-blank, not for 16 characters or the shown
        // format, so any other validation happens on the server.
        if (recoveryTab == 1) {
            val code = recoveryCodeInput.trim()
            if (code.isBlank()) {
                errorTextState.value = "Please enter your 16-digit Emergency Master Key."
                return
            }
        } else {
            // Only the first two answers are required; answer3 is not checked even when a third
            // question is shown.
            if (answer1.trim().isBlank() || answer2.trim().isBlank()) {
                errorTextState.value = "Please answer both security questions."
                return
            }
        }

        // The reset runs in a coroutine on the given scope through api/auth/recover-pin/verify,
        // with the Master Key on tab 1 and the answers otherwise. onSuccess receives the new PIN and
        // the token the server returns with it.
        scope.launch {
            // The previous error is cleared so a stale message disappears once a new attempt
            // starts.
            isLoadingState.value = true
            errorTextState.value = null
            try {
                // cleanInput was captured before launch, but the key, answers and PINs are read
                // from the states when the coroutine builds the request.
                val request = if (recoveryTab == 1) {
                    RecoverVerifyRequest(phone = cleanInput, recovery_code = recoveryCodeInput.trim(), new_pin = newPin)
                } else {
                    // A blank third answer becomes null, so "   " is sent as null rather than an
                    // empty string.
                    RecoverVerifyRequest(phone = cleanInput, answer1 = answer1.trim(), answer2 = answer2.trim(), answer3 = answer3.trim().ifBlank { null }, new_pin = newPin)
                }
                // recoverVerify returns a Retrofit-style response: HTTP errors come back as a
                // non-successful response, while network and parsing failures throw and are
                // handled by the catch.
                val resp = RetailerNetworkModule.apiService.recoverVerify(request)
                val body = resp.body()
                // Success requires both a 2xx status and a parsed body. A missing token is passed
                // to onSuccess as an empty string.
                if (resp.isSuccessful && body != null) {
                    onSuccess(newPin, body.token.orEmpty())
                } else {
                    // This also covers a 2xx response with no body. In that case errorBody() is
                    // null, so ApiErrorMessages.extract receives null together with the status
                    // code and the fallback message.
                    errorTextState.value = ApiErrorMessages.extract(resp.errorBody()?.string(), resp.code(), "PIN reset failed. Please check your details.")
                }
            } catch (e: Exception) {
                // Any thrown exception is turned into a user-facing message in the same error
                // state instead of escaping the scope.
                errorTextState.value = ApiErrorMessages.fromException(e)
            } finally {
                // Runs on success, failure and exception alike, so Reset PIN and the question
                // button are always re-enabled afterwards.
                isLoadingState.value = false
            }
        }
    }
}
