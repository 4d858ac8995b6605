package com.prileno.retailer.ui.khata

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950

/**
 * Dialog for adding a party with its first ledger entry. onSubmit receives the trimmed name,
 * trimmed phone digits, a positive amount, "debit" or "credit", the note (null when blank), the
 * WhatsApp flag, and a completion callback taking (success, error message).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNewPartyKhataDialog(
    isReceivable: Boolean, // true = customer entry, false = supplier entry
    onDismiss: () -> Unit,
    onSubmit: (String, String, Double, String, String?, Boolean, (Boolean, String?) -> Unit) -> Unit
) {
    var partyName by remember { mutableStateOf("") }
    var partyPhone by remember { mutableStateOf("") }
    var amountStr by remember { mutableStateOf("") }
    // Customers start on "debit" and suppliers on "credit". The string is passed unchanged to
    // onSubmit, so it must stay one of these two values.
    var txnType by remember { mutableStateOf(if (isReceivable) "debit" else "credit") } // "debit" = credit given, otherwise "credit"
    var noteStr by remember { mutableStateOf("") }
    // WhatsApp sharing starts on for customer entries and off for supplier entries.
    var sendWhatsApp by remember { mutableStateOf(isReceivable) }
    // Edits to name, phone or amount, and preset taps, clear this message. Editing the note does
    // not.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // While true, both buttons are disabled and outside taps do not dismiss the dialog, so a
    // second submit cannot start before the callback runs.
    var loading by remember { mutableStateOf(false) }

    // Derived on every recomposition, so a tap on either entry-type button recolours the amount
    // field, the currency symbol and the Save button together.
    val isDebit = txnType == "debit"
    val themeGradientColor = if (isDebit) roseError else emeraldSuccess

    // Resolve current dynamic country option settings (validation format/limits & labels)
    val sessionManager = remember { DigiParchiRetailerApp.getInstance().sessionManager }
    // Looked up again only when the country code read during recomposition differs from the
    // previous one. Phone length limits, dial code, currency and labels all come from this value.
    val countryOpt = remember(sessionManager.countryCode) {
        StoreCountries.findByCode(sessionManager.countryCode)
    }

    // Outside taps and back are ignored while a submit is pending.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        containerColor = slate900,
        shape = RoundedCornerShape(20.dp),
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Icon background bubble
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background((if (isReceivable) indigoPrimary else amberWarning).copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Decorative only, so it has no content description.
                    Icon(
                        imageVector = if (isReceivable) Icons.Filled.PersonAdd else Icons.Filled.LocalShipping,
                        contentDescription = null,
                        tint = if (isReceivable) indigoLight else amberWarning,
                        modifier = Modifier.size(22.dp)
                    )
                }
                Column {
                    Text(
                        text = "New ${if (isReceivable) countryOpt.customerCreditLabel else countryOpt.supplierCreditLabel} Entry",
                        fontSize = 16.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = slate100
                    )
                    Text(
                        text = if (isReceivable) "Record counter credit sale or advance" else "Record supplier credit due or payment",
                        fontSize = 11.sp,
                        color = slate400
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Name Input
                OutlinedTextField(
                    value = partyName,
                    onValueChange = { 
                        partyName = it
                        errorMsg = null
                    },
                    label = { Text("${if (isReceivable) "Customer" else "Supplier"} Name (Kisi Ka Naam)", fontSize = 11.5.sp, color = slate400) },
                    placeholder = {
                        Text(
                            "Enter ${if (isReceivable) countryOpt.customerCreditLabel else countryOpt.supplierCreditLabel} party name",
                            color = slate500
                        )
                    },
                    leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null, tint = slate400) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // Phone Input
                OutlinedTextField(
                    value = partyPhone,
                    onValueChange = { 
                        if (it.length <= countryOpt.phoneMaxDigits && it.all { k -> k.isDigit() }) {
                            // An edit is accepted only if the whole new text is digits within the
                            // max length. Otherwise it is dropped entirely, so a pasted "+" or a
                            // space leaves the old value unchanged.
                            partyPhone = it
                            errorMsg = null
                        }
                    },
                    label = { 
                        Text(
                            "${countryOpt.phoneDialCode} Mobile Number", 
                            fontSize = 11.5.sp, 
                            color = slate400 
                        ) 
                    },
                    placeholder = { Text("${countryOpt.phoneMinDigits}-digit number", color = slate500) },
                    leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null, tint = slate400) },
                    prefix = { Text(countryOpt.phoneDialCode, color = slate300) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // Entry Type Switch Toggle
                Text(
                    "Select Entry Type:",
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = slate300
                )
                // Two-button segmented toggle. Exactly one side is highlighted, because both sides
                // read the same isDebit.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(slate950)
                        .border(0.5.dp, cardBorderDark, RoundedCornerShape(12.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Udhaar Diya button (debit)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { 
                                // "Udhaar Diya" for customers and "Maal Liya" for suppliers both
                                // record "debit".
                                txnType = "debit" 
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (isDebit) roseError.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (isDebit) BorderStroke(1.dp, roseError) else null
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = if (isReceivable) "Udhaar Diya" else "Maal Liya",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (isDebit) roseError else slate400
                            )
                            Text(
                                text = "(Credit/Due)",
                                fontSize = 9.5.sp,
                                color = if (isDebit) roseError.copy(alpha = 0.8f) else slate500
                            )
                        }
                    }

                    // Paisa Mila button (credit)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { 
                                // "Paisa Mila" for customers and "Paisa Diya" for suppliers both
                                // record "credit".
                                txnType = "credit" 
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (!isDebit) emeraldSuccess.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (!isDebit) BorderStroke(1.dp, emeraldSuccess) else null
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = if (isReceivable) "Paisa Mila" else "Paisa Diya",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (!isDebit) emeraldSuccess else slate400
                            )
                            Text(
                                text = "(Payment/Clear)",
                                fontSize = 9.5.sp,
                                color = if (!isDebit) emeraldSuccess.copy(alpha = 0.8f) else slate500
                            )
                        }
                    }
                }

                // Amount Input
                OutlinedTextField(
                    value = amountStr,
                    onValueChange = { 
                        if (it.all { k -> k.isDigit() || k == '.' }) {
                            // Only digits and '.' pass, so minus signs cannot be typed. Text like
                            // "1.2.3" can still be entered; the submit check rejects it because it
                            // does not parse. Empty text passes so the field can be cleared.
                            amountStr = it
                            errorMsg = null
                        }
                    },
                    label = { Text("Enter Amount (${countryOpt.currencyCode}) *", fontSize = 11.5.sp, color = slate400) },
                    placeholder = { Text("e.g. 500", color = slate500) },
                    leadingIcon = {
                        Text(
                            countryOpt.currencySymbol,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = themeGradientColor
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, color = slate100),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = themeGradientColor,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // Presets horizontal row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Presets add to the current amount rather than replacing it. For example,
                    // tapping 500 then 200 gives "700".
                    val presets = listOf(100, 200, 500, 1000)
                    presets.forEach { preset ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Empty or unparsable text, such as "" or "1.2.", counts as 0,
                                    // so the tapped preset replaces it.
                                    val current = amountStr.toDoubleOrNull() ?: 0.0
                                    // The sum is truncated to a whole number. For example, "12.75"
                                    // plus 100 becomes "112", and "0.5" plus 100 becomes "100".
                                    amountStr = if (current == 0.0) preset.toString() else (current + preset).toInt().toString()
                                    errorMsg = null
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = slate800,
                            border = BorderStroke(0.5.dp, cardBorderDark)
                        ) {
                            Text(
                                text = "${countryOpt.currencySymbol}$preset",
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                color = slate200,
                                modifier = Modifier.padding(vertical = 6.dp),
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            )
                        }
                    }
                }

                // Description/Note Input
                OutlinedTextField(
                    value = noteStr,
                    onValueChange = { noteStr = it },
                    label = { Text("Description / Note (Kisi Kis Cheez Ka)", fontSize = 11.5.sp, color = slate400) },
                    placeholder = { Text("e.g. 2kg Cement, 50kg Sugar", color = slate500) },
                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null, tint = slate400) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // WhatsApp toggle checkbox
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { sendWhatsApp = !sendWhatsApp }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the row click and the checkbox itself toggle the same flag.
                    Checkbox(
                        checked = sendWhatsApp,
                        onCheckedChange = { sendWhatsApp = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = emeraldSuccess,
                            uncheckedColor = slate500,
                            checkmarkColor = slate950
                        )
                    )
                    Spacer(Modifier.width(4.dp))
                    Column {
                        Text(
                            text = "Share ledger receipt on WhatsApp",
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (sendWhatsApp) emeraldSuccess else slate300
                        )
                        Text(
                            text = "Sends live transparency slip to ${if (isReceivable) "customer" else "supplier"}",
                            fontSize = 10.sp,
                            color = slate500
                        )
                    }
                }

                // Shown only while a validation or submit error is set.
                errorMsg?.let { msg ->
                    Text(
                        text = msg,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = roseError,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (partyName.trim().length < 2) {
                        // Checks run in order: name, then phone, then amount. Only the first
                        // failure is reported, and nothing is submitted.
                        errorMsg = "Please enter a valid name (at least 2 letters)"
                        // Name needs at least 2 characters after trimming. For example, " A "
                        // fails.
                        return@Button
                    }
                    if (partyPhone.trim().length < countryOpt.phoneMinDigits || partyPhone.trim().length > countryOpt.phoneMaxDigits) {
                        // Length must lie between the country's min and max digit counts, but this
                        // message names only the minimum.
                        errorMsg = "Please enter a valid ${countryOpt.phoneMinDigits}-digit mobile number"
                        // The phone field accepts digits only, so this check is on length alone.
                        return@Button
                    }
                    val amt = amountStr.toDoubleOrNull()
                    if (amt == null || amt <= 0) {
                        // Zero is rejected, as is any text that does not parse as a number, such
                        // as "." or "1..2".
                        errorMsg = "Please enter an amount greater than 0"
                        // After this point all three checks have passed, and loading is set before
                        // onSubmit so the buttons lock immediately.
                        return@Button
                    }

                    loading = true
                    errorMsg = null
                    onSubmit(
                        partyName.trim(),
                        partyPhone.trim(),
                        amt,
                        txnType,
                        noteStr.trim().ifEmpty { null },
                        sendWhatsApp
                    ) { success, err ->
                        loading = false
                        // Loading is cleared whether or not the submit succeeded. A message
                        // appears only on failure with a non-null error, so a failure without a
                        // message re-enables the form silently. Nothing in this dialog closes it
                        // on success.
                        if (!success && err != null) {
                            // Inputs are kept as they are, so the user can correct them and retry.
                            errorMsg = err
                        }
                    }
                },
                enabled = !loading,
                modifier = Modifier.height(42.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = themeGradientColor)
            ) {
                // Colour follows the entry type: rose for debit, emerald for credit.
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) {
                // Disabled while a submit is pending, matching the blocked outside-tap dismissal.
                Text("Cancel")
            }
        }
    )
}
