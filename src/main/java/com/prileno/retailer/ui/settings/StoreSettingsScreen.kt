/*
 * Builds the store settings screen: a Scaffold with a back arrow over one LazyColumn of cards,
 * plus three dialogs drawn outside the list for changing the PIN, showing the recovery key and
 * confirming sign-out. StoreSettingsScreen creates every MutableState once from
 * RetailerSessionManager with remember. It passes the same holders to the cards and to the job
 * functions, so what a card edits is what saveSettings later sends. statusMessage is shared by the
 * cards, the jobs and ChangePinDialog, and appears as its own list item above the actions. Each
 * dialog shows while its flag is true and closes by setting the flag false through onDismiss. The
 * two PIN dialogs run their requests in their own remembered coroutine scopes.
 */
package com.prileno.retailer.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.ChangePinRequest
import com.prileno.retailer.data.model.GenerateRecoveryCodeRequest
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.BiometricHelper
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Store settings: profile card, payout card, security card, staff packing PIN, quick links, save
 * and sign-out. [onLoggedOut] runs after the sign-out confirmation (the caller ends the session);
 * a null [onOpenOffers] or [onOpenWholesale] drops that quick link.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreSettingsScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
    onOpenOffers: (() -> Unit)? = null,
    onOpenWholesale: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The session manager comes from the application singleton, not from a parameter.
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    val coroutineScope = rememberCoroutineScope()
    // remember with no keys reads the country and category once, when the screen enters
    // composition. A later change in the session shows only after the screen is composed again
    // from scratch.
    val storeCountry = remember { StoreCountries.findByCode(sessionManager.getCountryCode()) }
    val storeCategory = remember { sessionManager.getStoreCategory() }

    // A missing URL becomes "", the same empty value removePhoto writes, so the card state is
    // never null.
    val profileImageUrl = remember { mutableStateOf(sessionManager.getProfileImageUrl().orEmpty()) }
    val isUploadingPhoto = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val payoutMode = remember { mutableStateOf(sessionManager.getPayoutMode()) }
    val upiVpa = remember { mutableStateOf(sessionManager.getUpiVpa()) }
    val bankAccountNo = remember { mutableStateOf(sessionManager.getBankAccountNo()) }
    val bankIfsc = remember { mutableStateOf(sessionManager.getBankIfsc()) }
    val bankAccountName = remember { mutableStateOf(sessionManager.getBankAccountName()) }
    val storeAddress = remember { mutableStateOf(sessionManager.getAddress()) }
    val storeLandmark = remember { mutableStateOf(sessionManager.getLandmark()) }
    // A missing staff PIN becomes "" for the text field. saveSettings treats "" as "no PIN typed".
    val staffPin = remember { mutableStateOf(sessionManager.getStaffPin().orEmpty()) }
    // Biometric hardware is checked once per entry into composition, not on every recomposition.
    val biometricHardwareReady = remember { BiometricHelper.isBiometricAvailable(context) }
    val isBiometricEnabled = remember { mutableStateOf(sessionManager.isBiometricEnabled()) }
    val showChangePinDialog = remember { mutableStateOf(false) }
    val showRecoveryUnlockDialog = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }

    // A null Uri (the user backed out of the picker) is ignored. Both launchers below share this
    // callback, so both paths end in uploadStorePhoto.
    val onPhotoPicked: (Uri?) -> Unit = { uri ->
        if (uri != null) {
            uploadStorePhoto(coroutineScope, sessionManager, context, uri, isUploadingPhoto, profileImageUrl, statusMessage)
        }
    }
    // Both launchers are registered on every composition, so pickStorePhoto can choose between
    // them at tap time without changing the order of remembered calls.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), onPhotoPicked)
    val photoFallbackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onPhotoPicked)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Store Settings", color = slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Profile, payouts & security", color = slate400, fontSize = 10.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = slate300)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = slate900)
            )
        },
        containerColor = slate950
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The first item is the profile card. It receives the launchers and the photo state
            // that uploadStorePhoto and removePhoto update.
            item {
                SettingsCard {
                    StoreProfileCardContent(
                        context, photoPickerLauncher, photoFallbackLauncher, profileImageUrl, isUploadingPhoto,
                        sessionManager, coroutineScope, storeCategory, storeCountry, statusMessage
                    )
                }
            }
            item {
                // The payout card gets the same holders that StoreSettingsActionsItem hands to the
                // save, which is how typed payout details reach saveSettings.
                StoreSettingsPayoutCard(
                    storeCountry, context, payoutMode, upiVpa, bankAccountNo, bankIfsc, bankAccountName, storeAddress, storeLandmark
                )
            }
            item {
                // Dialog visibility is controlled from inside the security card by setting
                // showChangePinDialog or showRecoveryUnlockDialog to true.
                StoreSettingsSecurityCard(
                    sessionManager, biometricHardwareReady, context, isBiometricEnabled, showChangePinDialog, showRecoveryUnlockDialog
                )
            }
            // isStaff() is read on each recomposition, not remembered. A staff session never sees
            // the card for setting the helpers' PIN.
            if (!sessionManager.isStaff()) {
                item { StaffPinCard(coroutineScope, staffPin, isSaving, sessionManager, statusMessage) }
            }
            item { QuickLinksItem(onOpenOffers, onOpenWholesale) }
            // The message item is added only while statusMessage is non-null. Every job clears it
            // to null before starting, which removes the old message.
            statusMessage.value?.let { message ->
                item { Text(message, color = slate300, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
            }
            item {
                StoreSettingsActionsItem(
                    coroutineScope, sessionManager, isSaving, storeCountry, statusMessage, upiVpa, staffPin,
                    bankAccountNo, bankIfsc, bankAccountName, payoutMode, showLogoutConfirm
                )
            }
        }
    }

    // The dialogs sit after the Scaffold. AlertDialog draws in its own window, so the position
    // here does not affect layout.
    if (showChangePinDialog.value) {
        ChangePinDialog(sessionManager, statusMessage, onDismiss = { showChangePinDialog.value = false })
    }
    if (showRecoveryUnlockDialog.value) {
        RecoveryKeyDialog(sessionManager, onDismiss = { showRecoveryUnlockDialog.value = false })
    }
    // The confirm button clears the flag before calling onLoggedOut, so the dialog is gone even if
    // the caller keeps this screen composed.
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { Text("Sign out?", color = slate100, fontWeight = FontWeight.Bold) },
            text = { Text("You will need your phone number and PIN to sign in again.", color = slate300, fontSize = 12.sp) },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutConfirm.value = false
                    onLoggedOut()
                }) { Text("Sign out", color = roseError, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm.value = false }) { Text("Cancel", color = slate300) }
            },
            containerColor = slate900,
            shape = RoundedCornerShape(20.dp)
        )
    }
}

/**
 * Shares its 14.dp shape, border and slate900 color with StoreSettingsPayoutCard. A change to one
 * should be made to the other so the cards still match.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, cardBorderDark, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = slate900),
        content = content
    )
}

/**
 * The helpers' packing PIN: four digits, saved through saveStaffPin (profile staff_pin). The save
 * runs in the screen's scope, so scrolling this lazy item away does not cancel it.
 */
@Composable
private fun StaffPinCard(
    coroutineScope: CoroutineScope,
    staffPin: MutableState<String>,
    isSaving: MutableState<Boolean>,
    sessionManager: RetailerSessionManager,
    statusMessage: MutableState<String?>,
) {
    // The context is passed on to saveStaffPin.
    val context = LocalContext.current
    SettingsCard {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Staff Packing PIN", color = slate100, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Text(
                "Helpers sign in with the store phone and this PIN to pack orders.",
                color = slate400,
                fontSize = 10.5.sp,
                modifier = Modifier.padding(top = 1.dp, bottom = 8.dp)
            )
            // Typing only edits staffPin. Nothing is sent until Set PIN is pressed.
            OutlinedTextField(
                value = staffPin.value,
                onValueChange = { v -> staffPin.value = v.filter { it.isDigit() }.take(4) },
                label = { Text("Staff PIN") },
                placeholder = { Text("4 digits") },
                leadingIcon = { Icon(Icons.Default.Badge, contentDescription = null, tint = indigoLight) },
                trailingIcon = {
                    TextButton(
                        onClick = {
                            coroutineScope.launch { saveStaffPin(staffPin.value, sessionManager, context, isSaving, statusMessage) }
                        },
                        enabled = staffPin.value.length == 4 && !isSaving.value
                    ) { Text("Set PIN", fontWeight = FontWeight.Bold) }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
        }
    }
}

/**
 * Shared by both dialogs: it applies the same digit filter and four-digit cap, and masks the
 * input. The caller keeps the value and applies each change through onValueChange.
 */
@Composable
private fun PinField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it.isDigit() }.take(4)) },
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
    )
}

/** Changes the 4-digit master PIN through api/auth/change-pin, then the session's saved PIN. */
@Composable
private fun ChangePinDialog(
    sessionManager: RetailerSessionManager,
    statusMessage: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition. Closing the dialog therefore
    // also cancels a running request.
    val coroutineScope = rememberCoroutineScope()
    // These fields live only inside the dialog. They are dropped when the dialog closes, so each
    // opening starts empty.
    var currentPin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Back presses and outside taps are ignored while busy, so the dialog cannot be closed in the
    // middle of a request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Change Master PIN", color = slate100, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PinField(currentPin, { currentPin = it }, "Current PIN")
                PinField(newPin, { newPin = it }, "New PIN")
                PinField(confirmPin, { confirmPin = it }, "Confirm new PIN")
                error?.let { Text(it, color = roseError, fontSize = 11.5.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && currentPin.length == 4 && newPin.length == 4 && confirmPin.length == 4,
                onClick = {
                    if (newPin != confirmPin) {
                        // The mismatch is caught on the device and no request is sent. The button
                        // is already disabled until all three fields have four digits.
                        error = "The new PINs do not match."
                        return@TextButton
                    }
                    busy = true
                    error = null
                    coroutineScope.launch {
                        try {
                            // The server receives both the current and the new PIN. The current
                            // PIN is checked there, not against the saved one.
                            val res = RetailerNetworkModule.apiService.changePin(ChangePinRequest(currentPin, newPin))
                            if (res.isSuccessful) {
                                // The session PIN changes only after the server accepts, so a
                                // failed call leaves the old PIN in place.
                                sessionManager.updatePin(newPin)
                                res.body()?.token?.let { sessionManager.updateAuthToken(it) }
                                statusMessage.value = "Master PIN changed."
                                // onDismiss comes last. Clearing the flag removes the dialog,
                                // which cancels this scope, and finally still resets busy.
                                onDismiss()
                            } else {
                                // Failures show inside the dialog; only a success writes to the
                                // screen's statusMessage.
                                error = errorText(res, null)
                            }
                        } catch (e: Exception) {
                            error = ApiErrorMessages.fromException(e)
                        } finally {
                            busy = false
                        }
                    }
                }
            ) { Text("Change PIN", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel", color = slate300) } },
        containerColor = slate900,
        shape = RoundedCornerShape(20.dp)
    )
}

/**
 * Asks for the master PIN, then shows the 16-digit recovery key: the one saved on this device when
 * the PIN matches the saved PIN, otherwise a key generated by api/auth/recovery-code/generate
 * (which checks the PIN) and saved to the session.
 */
@Composable
private fun RecoveryKeyDialog(sessionManager: RetailerSessionManager, onDismiss: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    // The clipboard is read here because the Copy button's click lambda is not composable and
    // cannot read a composition local.
    val clipboard = LocalClipboardManager.current
    var pin by remember { mutableStateOf("") }
    // null means the PIN entry view. Once set, the body shows the key and the confirm button
    // becomes Copy.
    var recoveryKey by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("16-Digit Recovery Key", color = slate100, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // A local val is needed for the smart cast, because recoveryKey is a delegated
                // var.
                val key = recoveryKey
                if (key == null) {
                    Text("Enter your Master PIN to see your recovery key.", color = slate300, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(10.dp))
                    PinField(pin, { pin = it }, "Master PIN")
                } else {
                    // chunked(4) groups the key for reading, for example "0000111122223333" shows
                    // as "0000 1111 2222 3333". Copy still takes the unspaced key.
                    Text(
                        key.chunked(4).joinToString(" "),
                        color = emeraldSuccess,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Keep it offline. It resets your Master PIN if you forget it.",
                        color = amberWarning,
                        fontSize = 11.sp
                    )
                }
                error?.let {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(it, color = roseError, fontSize = 11.5.sp)
                }
            }
        },
        confirmButton = {
            val key = recoveryKey
            if (key != null) {
                TextButton(onClick = { clipboard.setText(AnnotatedString(key)) }) { Text("Copy", fontWeight = FontWeight.Bold) }
            } else {
                // On tap, a non-blank saved key with a PIN equal to the saved PIN is shown at
                // once, with no request. Any other case, including no saved key, goes to the
                // server.
                TextButton(
                    enabled = !busy && pin.length == 4,
                    onClick = {
                        val saved = sessionManager.getRecoveryCode()
                        if (!saved.isNullOrBlank() && pin == sessionManager.getSavedPin()) {
                            recoveryKey = saved
                            return@TextButton
                        }
                        busy = true
                        error = null
                        coroutineScope.launch {
                            try {
                                // The server checks the PIN and answers with a key that replaces
                                // the saved one.
                                val res = RetailerNetworkModule.apiService.generateRecoveryCode(GenerateRecoveryCodeRequest(pin))
                                // The body is read before isSuccessful is checked. A failed
                                // response has no body, so code is null and the error branch runs.
                                val code = res.body()?.recovery_code
                                if (res.isSuccessful && !code.isNullOrBlank()) {
                                    // The key is saved as received but shown trimmed. The next
                                    // local match therefore shows the untrimmed saved value.
                                    sessionManager.saveRecoveryCode(code)
                                    recoveryKey = code.trim()
                                } else {
                                    error = errorText(res, null)
                                }
                            } catch (e: Exception) {
                                error = ApiErrorMessages.fromException(e)
                            } finally {
                                // Cleared on every path, so Show Key and Close work again after a
                                // failure.
                                busy = false
                            }
                        }
                    }
                ) { Text("Show Key", fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Close", color = slate300) } },
        containerColor = slate900,
        shape = RoundedCornerShape(20.dp)
    )
}
