/*
 * Draws the retailer sign-in screen with three modes, owner login, staff login and new-store
 * registration, picked by a segmented tab row. Every form field lives in a remembered
 * MutableState, and most of these holders are handed to RetailerLoginColumnContent, which draws
 * the form for the current mode and writes back into the same holders. On first composition the
 * screen fills in the last used phone. When fingerprint unlock applies, it shows a biometric
 * prompt whose success runs RetailerRecentLoginAction in the screen's coroutine scope. Two
 * overlays sit on top of the form: a recovery-key dialog that calls onAuthSuccess only when
 * confirmed, and a PIN-recovery dialog that puts the reset PIN back into the form.
 */
package com.prileno.retailer.ui.auth

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.RetailerCategoryItem
import com.prileno.retailer.data.model.RetailerStoreCategories
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.*
import com.prileno.retailer.utils.BiometricHelper
import kotlinx.coroutines.launch

/**
 * onAuthSuccess is passed down to the login paths inside the form and to the biometric login, and
 * the recovery-key dialog's confirm button also calls it.
 */
@Composable
fun RetailerLoginScreen(onAuthSuccess: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager

    // Tabs state: 0=Login, 1=Staff Login, 2=Register Store
    val authModeState = remember { mutableStateOf(0) }
    // The MutableState holder is kept apart from the delegated var so the same object can be
    // passed to RetailerLoginColumnContent, which can then change the mode from inside the form.
    var authMode by authModeState
    val registerStepState = remember { mutableStateOf(1) } // 1 or 2 for register
    // The New store tab resets this to 1, so a return to registration always starts at the first
    // step.
    var registerStep by registerStepState

    // Country Selection
    val selectedCountryCodeState = remember { mutableStateOf(sessionManager.getCountryCode().ifBlank { "IN" }) }
    // A blank stored country code falls back to "IN" for the initial selection only; later changes
    // come from the country menu through selectedCountryCodeState.
    val selectedCountryCode by selectedCountryCodeState
    val countryMenuExpanded = remember { mutableStateOf(false) }
    // Keyed on the code, so the country lookup reruns only when the selection changes, not on
    // every recomposition.
    val selectedCountry = remember(selectedCountryCode) { StoreCountries.findByCode(selectedCountryCode) }

    // Form fields
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val storeName = remember { mutableStateOf("") }
    val storeRole = remember { mutableStateOf("retailer") }
    val category = remember { mutableStateOf("Grocery") }
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val pinVisible = remember { mutableStateOf(false) }
    val staffPin = remember { mutableStateOf("") }
    val landmark = remember { mutableStateOf("") }
    val upiVpa = remember { mutableStateOf("") }

    // Security Credentials Fields
    val securityQuestionPool = listOf(
        "1. What was the name of your first school?",
        "2. In which city or town were you born?",
        "3. What is your mother's maiden name?",
        "4. What is your all-time favorite food?",
        "5. What was your childhood nickname?",
        "6. What was your favorite childhood sport or game?",
        "7. What was the name of your first pet?"
    )
    // Both questions default to different pool entries (first and second), so the two pickers
    // never start out on the same question.
    val q1 = remember { mutableStateOf(securityQuestionPool[0]) }
    val a1 = remember { mutableStateOf("") }
    val q1Expanded = remember { mutableStateOf(false) }

    val q2 = remember { mutableStateOf(securityQuestionPool[1]) }
    val a2 = remember { mutableStateOf("") }
    val q2Expanded = remember { mutableStateOf(false) }

    // Recovery success dialog state
    val newlyCreatedRecoveryCodeState = remember { mutableStateOf<String?>(null) }
    // A non-null value is what makes the recovery-key dialog below appear; clearing it hides the
    // dialog.
    var newlyCreatedRecoveryCode by newlyCreatedRecoveryCodeState
    val showResetPinDialogState = remember { mutableStateOf(false) }
    // Only this screen's PIN-recovery dialog reads this; it is set through the state holder passed
    // into the form content.
    var showResetPinDialog by showResetPinDialogState

    val errorTextState = remember { mutableStateOf<String?>(null) }
    var errorText by errorTextState
    // Shared with the form and with the biometric login action, so both drive the same loading
    // indicator.
    val isLoading = remember { mutableStateOf(false) }

    val categoriesList: List<RetailerCategoryItem> = RetailerStoreCategories.ALL

    // These remember blocks have no key, so last phone and saved PIN are read once while the
    // screen stays in composition; later session changes are not picked up.
    val lastPhone = remember { sessionManager.getLastPhone() }
    val savedPin = remember { sessionManager.getSavedPin() }
    // Requires both device support and the stored opt-in; the result is cached for the life of the
    // composition.
    val isBiometricSupported = remember { BiometricHelper.isBiometricAvailable(context) && sessionManager.isBiometricEnabled() }
    // This is not remembered and is re-evaluated on each recomposition. Example: a saved phone and
    // PIN on a staff session gives false, so no prompt is shown.
    val canUseBiometric = isBiometricSupported && !lastPhone.isNullOrBlank() && !savedPin.isNullOrBlank() && !sessionManager.isStaff()

    // Trigger auto prompt if returning user
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, and the blank check keeps an
        // already typed phone from being replaced.
        if (phone.isBlank() && !lastPhone.isNullOrBlank()) {
            phone = lastPhone
        }
        // The prompt needs a FragmentActivity; if the context is not one, nothing is shown. An
        // empty onError leaves the user on the form after a cancel or failure.
        if (canUseBiometric && authMode == 0) {
            (context as? FragmentActivity)?.let { activity ->
                BiometricHelper.showBiometricPrompt(
                    activity = activity,
                    title = "Unlock DigiParchi Counter",
                    subtitle = "Touch fingerprint sensor to enter shop counter",
                    onSuccess = {
                        // On Success login directly!
                        coroutineScope.launch {
                            // This runs in the screen's own scope, so the login is cancelled if
                            // the screen leaves composition. The two states let the action drive
                            // the spinner and the error text of this form.
                            RetailerRecentLoginAction(lastPhone, savedPin.orEmpty(), sessionManager, onAuthSuccess, isLoading, errorTextState)(this)
                        }
                    },
                    onError = {}
                )
            }
        }
    }

    // imePadding shrinks the area when the keyboard opens, and together with the scrolling Column
    // this keeps lower fields reachable.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(atmosphereBrush)
            .statusBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Scrollable Content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // 1. Branding Mark
            DigiParchiBrandMark(markSize = 64.dp)

            Spacer(modifier = Modifier.height(16.dp))

            // Heading texts
            val headline = when (authMode) {
                1 -> "Staff login"
                2 -> if (registerStep == 1) "Open your store" else "Settlement details"
                else -> "Sign in to counter"
            }
            Text(
                text = headline,
                color = slate100,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium
            )
            // Follows the same mode and step choice as the headline so the two texts always match.
            val subtitle = when (authMode) {
                1 -> "Owner away — pack slips only"
                2 -> if (registerStep == 1) "Zero commission · Live in minutes" else "Direct store payout · PIN recovery"
                else -> "Phone + PIN · Fingerprint unlock"
            }
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                color = slate400,
                fontSize = 12.sp,
                style = MaterialTheme.typography.bodySmall
            )

            // 2. Segmented Tabs (Owner | Staff | New store)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cardBackgroundDark)
                    .border(1.dp, cardBorderDark, RoundedCornerShape(12.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each tab clears errorText so a message from one mode does not carry over into
                // another.
                TabButton("Owner", authMode == 0, { authMode = 0; errorText = null }, Modifier.weight(1f))
                TabButton("Staff", authMode == 1, { authMode = 1; errorText = null }, Modifier.weight(1f))
                // Besides clearing the error, this tab sets the step back to 1, so switching away
                // mid-registration and back restarts at store details.
                TabButton("New store", authMode == 2, { authMode = 2; registerStep = 1; errorText = null }, Modifier.weight(1f))
            }

            Spacer(modifier = Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, cardBorderDark, RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackgroundDark)
            ) {
                // The holders are passed by position, so this order must match the parameter list
                // of RetailerLoginColumnContent. The returned lambda is invoked with the Card's
                // ColumnScope as this. A null saved PIN is turned into an empty string here.
                RetailerLoginColumnContent(
                    selectedCountry, coroutineScope, sessionManager, onAuthSuccess,
                    canUseBiometric, context, authModeState, registerStepState, countryMenuExpanded,
                    selectedCountryCodeState, phoneState, storeName, storeRole, categoriesList,
                    category, pinState, pinVisible, errorTextState, upiVpa, landmark, q1Expanded, q1,
                    securityQuestionPool, q2, a1, q2Expanded, a2, isLoading, newlyCreatedRecoveryCodeState,
                    showResetPinDialogState, lastPhone, savedPin.orEmpty(), staffPin
                )(this)
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // Display newly created Master Recovery Code!
    if (newlyCreatedRecoveryCode != null) {
        // onDismissRequest does nothing, so a back press or an outside tap cannot close the
        // dialog. The confirm button clears the code first and then calls onAuthSuccess, so
        // navigation happens only after the user acknowledges the key.
        AlertDialog(
            onDismissRequest = { /* Dialog cannot be dismissed */ },
            confirmButton = {
                Button(
                    onClick = {
                        newlyCreatedRecoveryCode = null
                        onAuthSuccess()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    RecoveryDoneLabel()
                }
            },
            title = {
                RecoveryDialogTitle()
            },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "For store security, an Emergency Master Key has been generated. You can copy it now or view it anytime later in Store Settings:",
                        color = slate300,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().border(1.dp, emeraldSuccess.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
                        colors = CardDefaults.cardColors(containerColor = slate800)
                    ) {
                        // Gets the key together with the context, which the copy content needs for
                        // its own platform calls.
                        RecoveryKeyCopyContent(context, newlyCreatedRecoveryCode)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        "💡 Don't worry! You do not need this key for daily operation. It is only needed if you ever forget your Master PIN and security answers.",
                        color = slate400,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
            },
            containerColor = slate900,
            shape = RoundedCornerShape(20.dp)
        )
    }

    // PIN Recovery Dialog!
    if (showResetPinDialog) {
        // On success the dialog closes and the new PIN is written into the form. The
        // user stays here and must still sign in; nothing authenticates automatically.
        RetailerPinRecoveryDialog(
            phone = phone,
            country = selectedCountry,
            onDismiss = { showResetPinDialog = false },
            onSuccess = { resetPin, _ ->
                showResetPinDialog = false
                pin = resetPin
                Toast.makeText(context, "Master PIN reset successfully! Please login with your new PIN.", Toast.LENGTH_LONG).show()
            }
        )
    }
}

@Composable
fun TabButton(title: String, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping comes before background and clickable, so both the highlight and the touch ripple
    // follow the rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) emeraldPrimary else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        // A selected tab shows dark, extra-bold text on the emerald fill; an unselected tab shows
        // muted medium text on a transparent background.
        Text(
            text = title,
            color = if (isSelected) slate950 else slate400,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium
        )
    }
}
