/*
 * Draws one centred row holding an arrow icon and a bold label for the credit side of a
 * transaction-type choice, tinted in the success colour while the shared txnType state holds
 * "credit" and grey otherwise. Instances keep their inputs and are called like functions from
 * composable code through invoke; because invoke reads txnType.value, the row recomposes whenever
 * that state is written elsewhere.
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
import androidx.compose.material.icons.filled.CallReceived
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
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.Slate400

/**
 * Mirrors DebitTxnLabel. It differs only in icon, colour, the matched value and the labels
 * shown.
 */
class CreditTxnLabel(
    private val isReceivable: Boolean,
    private val storeCountry: StoreCountry,
    private val txnType: MutableState<String>
){
    @Composable
    operator fun invoke()  {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description marks the icon as decorative, so the text beside it is
            // what describes the row.
            Icon(
                Icons.Default.CallReceived,
                null,
                modifier = Modifier.size(14.dp),
                tint = if (txnType.value == "credit") EmeraldSuccess else Slate400
            )
            Spacer(Modifier.width(5.dp))
            // Receivable ledgers take the country-specific label from storeCountry, while payable
            // ones show the fixed "Paid Supplier" for any country. The colour test is an exact,
            // case-sensitive match, so "Credit" stays grey.
            Text(
                if (isReceivable) storeCountry.gotPaymentLabel else "Paid Supplier",
                color = if (txnType.value == "credit") EmeraldSuccess else Slate400,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
