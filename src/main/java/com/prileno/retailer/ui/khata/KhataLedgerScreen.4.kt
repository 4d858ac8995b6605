package com.prileno.retailer.ui.khata

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.mintCtaBrush
import com.prileno.retailer.ui.theme.onMint
import org.json.JSONObject

// The ledger action chip composable, the helper that turns a khata entry error body into a message,
// and the function that shares a khata receipt over WhatsApp or the system share sheet.
@Composable
private fun LedgerActionChip(
    label: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false
) {
    val background = if (filled) {
        Modifier.background(mintCtaBrush)
    } else {
        Modifier.background(tint.copy(alpha = 0.08f)).border(1.dp, tint.copy(alpha = 0.22f), RoundedCornerShape(12.dp))
    }
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).then(background).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (filled) onMint else tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}

private fun khataEntryErrorMessage(errorBody: String?): String {
    val raw = errorBody.orEmpty()
    if (raw.isBlank()) return "Failed to record entry. Please try again."

    return try {
        val json = JSONObject(raw)
        // optString gives "" for a missing key, so "message" wins over "error" and the keyword
        // checks run last.
        json.optString("message").ifBlank { json.optString("error") }.ifBlank {
            if (raw.contains("Validation Error", ignoreCase = true)) {
                "Invalid entry details. Please check amount and mobile number."
            } else if (raw.contains("limit", ignoreCase = true)) {
                "This sale is above the credit limit. Tap Set limit to raise it or choose Unlimited."
            } else {
                "Failed to record entry. Please try again."
            }
        }
    } catch (_: Exception) {
        // A body that is not JSON gets the same keyword checks, with "Validation Error" tested
        // before "limit".
        when {
            raw.contains("Validation Error", ignoreCase = true) ->
                "Invalid entry details. Please check amount and mobile number."
            raw.contains("limit", ignoreCase = true) ->
                "This sale is above the credit limit. Tap Set limit to raise it or choose Unlimited."
            else -> "Failed to record entry. Please try again."
        }
    }
}

fun shareKhataEntryWhatsApp(
    context: Context,
    partyName: String,
    partyPhone: String?,
    amount: Double,
    txnType: String,
    netBalance: Double?,
    note: String?,
    storeName: String = "Store"
) {
    val sm = DigiParchiRetailerApp.getInstance().sessionManager
    val country = StoreCountries.findByCode(sm.getCountryCode())

    // Any txnType other than "debit" is shown as a payment received.
    val actionText = if (txnType == "debit") country.gaveCreditLabel else country.gotPaymentLabel
    val actionEmoji = if (txnType == "debit") "🔴" else "🟢"
    val amountFormatted = String.format("%.2f", amount)

    // A positive balance is shown as due and a negative one as advance, with the sign dropped
    // (-250.0 shows as 250.00). A null balance omits the line.
    val balanceStatusText = if (netBalance != null) {
        val balAmount = String.format("%.2f", Math.abs(netBalance))
        when {
            netBalance > 0.0 -> "\n📊 *${country.balanceDueLabel}:* ${country.currencySymbol}$balAmount"
            netBalance < 0.0 -> "\n📊 *${country.advanceBalanceLabel}:* ${country.currencySymbol}$balAmount"
            else -> "\n📊 *Net Balance:* ${country.currencySymbol}0.00 (Cleared)"
        }
    } else {
        ""
    }

    val noteText = if (!note.isNullOrBlank()) "\n📝 *Note:* $note" else ""

    // Receipt text addressed to the customer
    val message = """
        🧾 *DIGIPARCHI ${country.ledgerFullName.uppercase()} RECEIPT*
        ━━━━━━━━━━━━━━━━━━━━
        Dear *$partyName*,
        
        $actionEmoji *Transaction:* $actionText
        💰 *Amount:* ${country.currencySymbol}$amountFormatted$noteText$balanceStatusText
        
        Store: *$storeName*
        ━━━━━━━━━━━━━━━━━━━━
        ⚡ *Digital Transparency by DigiParchi*
    """.trimIndent()

    // A null phone becomes an empty string, and the '+' and spaces are removed so the number is
    // digits only in the link.
    val sanitizedPhone = partyPhone?.trim()?.replace("+", "")?.replace(" ", "") ?: ""
    try {
        val fullPhone = if (sanitizedPhone.isNotBlank()) {
            val code = country.dialCode.replace("+", "")
            // The dial code is added only when the number does not already start with it. With
            // code "+91", "98765 43210" becomes "919876543210", while "919876543210" is left as
            // is.
            if (code.isNotBlank() && !sanitizedPhone.startsWith(code)) "$code$sanitizedPhone" else sanitizedPhone
        } else {
            ""
        }

        // With no phone, the link has no recipient, so the user picks the chat in WhatsApp.
        val intent = if (fullPhone.isNotBlank()) {
            Intent(Intent.ACTION_VIEW).apply {
                // The message is encoded so that newlines, '*' and emoji survive in the query
                // string.
                val url = "https://api.whatsapp.com/send?phone=$fullPhone&text=${Uri.encode(message)}"
                data = Uri.parse(url)
            }
        } else {
            Intent(Intent.ACTION_VIEW).apply {
                val url = "https://api.whatsapp.com/send?text=${Uri.encode(message)}"
                data = Uri.parse(url)
            }
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        context.startActivity(Intent.createChooser(sendIntent, "Share Slip"))
    }
}
