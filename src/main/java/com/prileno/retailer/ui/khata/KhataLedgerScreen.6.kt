package com.prileno.retailer.ui.khata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Add-entry modal of the khata ledger. Records a credit or a payment; the dialog
 * cannot be dismissed while an entry is being submitted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddKhataEntryDialog(
    initialTypeLabel: String,
    portalEnabled: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (deltaRupees: Double, note: String) -> Boolean,
) {
    // Kept as raw text and parsed only on submit, so any partial input can be typed without being
    // rejected.
    var amountText by remember { mutableStateOf("") }
    // Any label other than "credit" is saved as a payment, and neither type button shows a check
    // mark for it.
    var txnType by remember { mutableStateOf(initialTypeLabel) }
    var noteText by remember { mutableStateOf("") }
    var shareOnWhatsApp by remember { mutableStateOf(true) }
    // Empty means no error; every edit to either field clears it.
    var errorText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    val isCreditEntry = txnType == "credit"
    // Swipe and scrim dismissal are ignored while isSubmitting is true, as is Cancel below.
    ModalBottomSheet(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        modifier = Modifier.testTag(KhataTestTags.AddEntrySheet),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Add udhaar entry",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { txnType = "credit" },
                    modifier = Modifier.weight(1f).testTag(KhataTestTags.AddCreditTxn),
                ) {
                    Text(if (txnType == "credit") "✓ Credit" else "Credit")
                }
                OutlinedButton(
                    onClick = { txnType = "payment" },
                    modifier = Modifier.weight(1f).testTag(KhataTestTags.AddPaymentTxn),
                ) {
                    Text(if (txnType == "payment") "✓ Payment" else "Payment")
                }
            }
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it; errorText = "" },
                label = { Text("Amount (₹)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntryAmountField),
            )
            OutlinedTextField(
                value = noteText,
                onValueChange = { noteText = it; errorText = "" },
                label = { Text("Note (optional)") },
                minLines = 1,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntryNoteField),
            )
            if (errorText.isNotEmpty()) {
                Text(
                    text = errorText,
                    color = KhataDesign.OffcanvasOrange,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag(KhataTestTags.AddEntryError),
                )
            }
            // WhatsApp confirmation switch, shown for credit entries when the portal is enabled.
            if (isCreditEntry && portalEnabled) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(KhataTestTags.AddEntryWhatsappToggle),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Checkbox(
                        checked = shareOnWhatsApp,
                        onCheckedChange = { shareOnWhatsApp = it },
                    )
                    Text("Send WhatsApp confirmation")
                }
            }
            Button(
                onClick = {
                    val amt = KhataMoney.parseToPaise(amountText)
                    if (amt <= 0) {
                        errorText = "Enter a positive amount."
                        return@Button
                    }
                    isSubmitting = true
                    // Credits raise the balance, payments lower it.
                    val delta = if (txnType == "credit") {
                        // Converts paise to rupees, e.g. 12550 paise becomes 125.5, or -125.5 for
                        // a payment.
                        amt / 100.0
                    } else {
                        -(amt / 100.0)
                    }
                    val ok = onSubmit(delta, noteText.ifBlank { txnType })
                    isSubmitting = false
                    if (ok) onDismiss()
                    else errorText = "Couldn't save entry — check field format."
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntrySubmit),
            ) {
                Text("Save entry")
            }
            TextButton(
                onClick = { if (!isSubmitting) onDismiss() },
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntryCancel),
            ) {
                Text("Cancel")
            }
        }
    }
}
