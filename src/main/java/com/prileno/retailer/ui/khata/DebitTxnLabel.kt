/*
 * Draws the debit counterpart of the credit label: a centred row with an outgoing-arrow icon and a
 * bold label, shown in the error colour while the shared txnType state equals "debit" and in grey
 * for any other value.
 */
package com.prileno.retailer.ui.khata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate400

/**
 * Holds the inputs for one label; invoke reads txnType.value, so the row recomposes whenever
 * another part of the screen writes that state.
 */
class DebitTxnLabel(
    private val isReceivable: Boolean,
    private val storeCountry: StoreCountry,
    private val txnType: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tint and the text colour repeat the same comparison, so both switch
            // together, and the match is exact and case-sensitive.
            Icon(
                Icons.Default.CallMade,
                null,
                modifier = Modifier.size(14.dp),
                tint = if (txnType.value == "debit") RoseError else Slate400
            )
            Spacer(Modifier.width(5.dp))
            // Receivable ledgers show storeCountry.gaveCreditLabel, while payable ones show the
            // fixed "Supplier Due" regardless of country.
            Text(
                if (isReceivable) storeCountry.gaveCreditLabel else "Supplier Due",
                color = if (txnType.value == "debit") RoseError else Slate400,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
