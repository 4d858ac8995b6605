/*
 * Shows one amber notice whose wording follows the shared transaction-type state and recomposes
 * when that state changes.
 */
package com.prileno.retailer.ui.khata

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.AmberWarning

// Approval notice for the selected transaction type
internal class TxnWarningText(private val txnType: MutableState<String>) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // Only the exact value "credit" selects the confirmation message; "debit" and any other
        // value show the approval message.
        Text(
            if (txnType.value == "credit")
                "Dual-handshake: cash receipt will be sent to the customer app for confirmation"
            else
                "Will be sent to the customer app for approval — balance increases only after Accept",
            modifier = Modifier.padding(10.dp),
            color = AmberWarning,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
