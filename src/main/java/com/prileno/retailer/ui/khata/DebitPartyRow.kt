/*
 * Draws the debit counterpart of the credit label row: a centered outgoing-arrow icon and a bold
 * label, rose while the shared txnType state equals "debit" and grey for any other value. When
 * this row and the credit row are given the same state, setting it to "debit" highlights this row
 * and greys the other, and "credit" does the reverse.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate400

// Label row of the debit transaction option
internal class DebitPartyRow(
    private val party: KhataPartyDto,
    private val storeCountry: StoreCountry,
    private val txnType: MutableState<String>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tint and label color repeat the same test, so changing the highlighted value means
            // editing both lines.
            Icon(
                Icons.Default.CallMade, null,
                modifier = Modifier.size(14.dp),
                tint = if (txnType.value == "debit") RoseError else Slate400
            )
            Spacer(Modifier.width(5.dp))
            // Customer parties get the store country's credit label; every other effective type,
            // whatever its spelling, gets the fixed "Supplier Due" text.
            Text(
                if (party.getEffectivePartyType() == "customer") storeCountry.gaveCreditLabel else "Supplier Due",
                color = if (txnType.value == "debit") RoseError else Slate400,
                fontSize = 11.5.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
