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
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.*

/**
 * Minimalist interactive dialog for quick adding of regular bookkeeping logs (DEBIT or CREDIT)
 * Combining Smart Amount Keypad, Optional Note, and the WhatsApp Share reminder checkbox
 */
@Composable
fun AddKhataEntryDialog(
    party: KhataPartyDto,
    initialTxnType: String = "debit",
    onDismiss: () -> Unit,
    onSubmit: (amount: Double, txnType: String, note: String?, shareOnWhatsApp: Boolean, onResult: (Boolean, String?) -> Unit) -> Unit
) {
    // --- UI STATE ---
    var amountText by remember { mutableStateOf("") }
    // Read only on first composition, so later changes to initialTxnType are ignored. A value
    // other than "debit" or "credit" leaves both radio buttons unselected and takes the green
    // accent, because isDebit is false.
    var txnType by remember { mutableStateOf(initialTxnType) } // debit or credit
    var noteText by remember { mutableStateOf("") }
    // Sharing is opted in by default, so a receipt share is requested unless the user unticks it.
    var shareOnWhatsApp by remember { mutableStateOf(true) } // Checkbox defaults to ON
    var errorText by remember { mutableStateOf<String?>(null) }
    // While true, this blocks outside-tap and back dismissal, disables Cancel and disables the
    // confirm button, so only one onSubmit call is in flight at a time.
    var isSubmitting by remember { mutableStateOf(false) }

    // Determined Color based on transaction type (Debit = Credit Given = Red/Rose, Credit = Payment Received = Green/Emerald)
    val isDebit = txnType == "debit"
    // One accent drives the currency or Qty prefix, the amount field's focused border and the
    // confirm button, so all three switch together when the entry type changes.
    val targetAccent = if (isDebit) roseError else emeraldSuccess

    // Not keyed, so the session manager is looked up once for the life of this dialog.
    val session = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Keyed on countryCode, so the country is looked up again only when a recomposition sees a
    // different code.
    val storeCountry: StoreCountry = remember(session.countryCode) {
        StoreCountries.findByCode(session.countryCode)
    }

    // The dialog never closes itself on success. The onResult callback only clears isSubmitting or
    // shows an error, so closing after a successful record has to come from outside.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        containerColor = slate900,
        shape = RoundedCornerShape(20.dp),
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(indigoPrimary.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.ReceiptLong, null, Modifier.size(22.dp), tint = indigoLight)
                }
                Column {
                    Text(
                        text = "${storeCountry.ledgerLabel} Entry: ${party.party_name}",
                        color = slate100,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A positive net balance is shown in red and zero or negative in green. The
                    // "%.2f" pattern pads to two decimals, so 1234.5 shows as 1234.50.
                    // String.format uses the default locale, so the decimal separator follows the
                    // device.
                    Text(
                        text = "${party.party_phone} • Current: ${storeCountry.currencySymbol}${"%.2f".format(party.net_balance)}",
                        color = if (party.net_balance > 0) roseError else emeraldSuccess,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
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
                // 1. ENTRY TYPE TOGGLE SELECTOR (Debit/Credit)
                // If customer, show direction header explaining Debit/Credit perspective.
                if (party.effectivePartyType == "customer") {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = amberWarning.copy(alpha = 0.15f),
                        border = BorderStroke(0.5.dp, amberWarning.copy(alpha = 0.5f))
                    ) {
                        // The explanation is shown only for customer parties, and its line follows
                        // the selected type.
                        Text(
                            text = "Customer Ledger Auditing Perspectives: \n• " +
                                if (txnType == "debit") "Debit (Credit Given): Increases balance they owe you."
                                else "Credit (Payment Received): Decreases balance they owe you.",
                            color = amberWarning,
                            fontSize = 10.5.sp,
                            lineHeight = 14.sp,
                            modifier = Modifier.padding(8.dp)
                        )
                    }
                }

                Text(
                    text = "Select Entry Type:",
                    color = slate300,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
                // Each option can be selected through its whole Surface or its RadioButton. Both
                // set the same txnType, so they cannot disagree.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(slate950)
                        .border(0.5.dp, cardBorderDark, RoundedCornerShape(12.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Debit Option Selector
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { txnType = "debit" },
                        shape = RoundedCornerShape(10.dp),
                        color = if (txnType == "debit") roseError.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (txnType == "debit") BorderStroke(1.dp, roseError) else null
                    ) {
                        // Debit label mapping for Shopkeeper audit perspectives
                        val debitLabel = when (party.effectivePartyType) {
                            "supplier" -> "Debit / Payment Paid (-)"
                            "customer" -> "Debit / Credit Given (+)"
                            else -> "${storeCountry.ledgerLabel} Debit / Given (-)"
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.padding(vertical = 10.dp)
                        ) {
                            RadioButton(
                                selected = txnType == "debit",
                                onClick = { txnType = "debit" },
                                colors = RadioButtonDefaults.colors(selectedColor = roseError, unselectedColor = slate500),
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = debitLabel,
                                color = if (txnType == "debit") roseLight else slate300,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }

                    // Credit Option Selector
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { txnType = "credit" },
                        shape = RoundedCornerShape(10.dp),
                        color = if (txnType == "credit") emeraldSuccess.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (txnType == "credit") BorderStroke(1.dp, emeraldSuccess) else null
                    ) {
                        // Credit label mapping for Shopkeeper audit perspectives
                        val creditLabel = when (party.effectivePartyType) {
                            "supplier" -> "Credit / Gave Goods (+)"
                            "customer" -> "Credit / Payment Received (-)"
                            else -> "${storeCountry.ledgerLabel} Credit / Got Credit (+)"
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.padding(vertical = 10.dp)
                        ) {
                            RadioButton(
                                selected = txnType == "credit",
                                onClick = { txnType = "credit" },
                                colors = RadioButtonDefaults.colors(selectedColor = emeraldSuccess, unselectedColor = slate500),
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = creditLabel,
                                color = if (txnType == "credit") emeraldLight else slate300,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }

                // 2. AMOUNT INPUT FIELD
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { 
                        // Accept only digits and dots
                        if (it.all { char -> char.isDigit() || char == '.' }) {
                            amountText = it
                            // Any accepted edit clears a pending validation or submit error.
                            if (errorText != null) {
                                errorText = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = slate100,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    label = { 
                        Text(
                            if (storeCountry.usesParchi) "Bill Receipt Amount *"
                            else "Amount (${storeCountry.currencySymbol}) *",
                            fontSize = 11.sp
                        ) 
                    },
                    placeholder = { Text("2500.00", color = slate600) },
                    leadingIcon = { 
                        Text(
                            text = if (storeCountry.usesParchi) "Qty" else storeCountry.currencySymbol,
                            color = targetAccent,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 12.dp, end = 4.dp)
                        ) 
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = targetAccent,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // 3. QUICK AMOUNT SHORTCUT KEYPAD
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The shortcut steps are fixed numbers whatever the store country. They are
                    // labelled with the currency symbol even when the amount field reads as Qty.
                    listOf(100, 200, 500, 1000).forEach { shortcutAmt ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Empty or unparsable text such as "." or "1.2.3" counts as 0,
                                    // so a shortcut tap replaces it instead of failing.
                                    val currVal = amountText.toDoubleOrNull() ?: 0.0
                                    // From zero the shortcut becomes the amount itself. Otherwise
                                    // it is added on, so tapping 100 then 500 gives 600.
                                    val nextAddition = if (currVal == 0.0) shortcutAmt else currVal + shortcutAmt
                                    // The sum is written back as a whole number. Any typed
                                    // fraction is cut off: "12.75" plus 100 becomes "112".
                                    amountText = nextAddition.toInt().toString()
                                    if (errorText != null) {
                                        errorText = null
                                    }
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = slate800,
                            border = BorderStroke(0.5.dp, cardBorderDark)
                        ) {
                            Text(
                                text = "+${storeCountry.currencySymbol}${shortcutAmt}",
                                color = slate300,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(vertical = 6.dp)
                            )
                        }
                    }
                }

                // 4. OPTIONAL TRANSACTION NOTE
                OutlinedTextField(
                    value = noteText,
                    onValueChange = { noteText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Txn Note / Details (Optional)", fontSize = 11.sp) },
                    placeholder = { Text("E.g. Paid via PhonePe / Cheque No 892", color = slate600) },
                    leadingIcon = { Icon(Icons.Default.Description, null, tint = slate500, modifier = Modifier.size(16.dp)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // 5. SHARE TRANSACTION CHECKBOX OPTION
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { shareOnWhatsApp = !shareOnWhatsApp }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The Row's clickable also toggles the flag, so tapping the label text or the
                    // box changes the same state.
                    Checkbox(
                        checked = shareOnWhatsApp,
                        onCheckedChange = { shareOnWhatsApp = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = emeraldSuccess,
                            uncheckedColor = slate500,
                            checkmarkColor = slate950
                        )
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column {
                        Text(
                            text = "Share ledger receipt on WhatsApp",
                            color = if (shareOnWhatsApp) emeraldSuccess else slate300,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Sends live transparency slip to customer",
                            color = slate500,
                            fontSize = 10.sp
                        )
                    }
                }

                // This one slot holds both the local amount check and a message returned through
                // onResult. The newest one replaces the other.
                if (errorText != null) {
                    Text(
                        text = errorText!!,
                        color = roseError,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val value = amountText.toDoubleOrNull()
                    if (value == null || value <= 0.0) {
                        // Empty text, "0", "0.00" and unparsable input all fail here, before
                        // isSubmitting is set. A rejected tap never reaches onSubmit.
                        errorText = "Please enter an amount greater than 0"
                        // Returning here keeps isSubmitting false, so the dialog stays editable
                        // and dismissable.
                        return@Button
                    }
                    errorText = null
                    isSubmitting = true
                    val noteParam = noteText.trim().ifEmpty { null }
                    onSubmit(value, txnType, noteParam, shareOnWhatsApp) { success, msg ->
                        isSubmitting = false
                        // A failure with a null message only re-enables the form and shows
                        // nothing. A success leaves any earlier message cleared, because errorText
                        // was reset before submitting.
                        if (!success && msg != null) {
                            errorText = msg
                        }
                    }
                },
                modifier = Modifier.height(42.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = targetAccent
                )
            ) {
                // The spinner replaces the label for the whole time isSubmitting is true, until
                // onResult is called. If onResult is never called, the button stays disabled.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = targetAccent,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "Record Entry",
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = slate950
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSubmitting
            ) {
                // Cancel calls onDismiss directly instead of going through onDismissRequest. Its
                // own enabled flag is what stops it during submission.
                Text(text = "Cancel", color = slate400, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    )
}
