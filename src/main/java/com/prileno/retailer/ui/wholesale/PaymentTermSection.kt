/*
 * Shows a labelled three-way payment selector and writes the chosen key into a
 * MutableState<String> owned by the caller. The class delegates its paymentTerm property to that
 * state. Reading it in the composable therefore triggers recomposition when it changes, and
 * tapping a segment updates the caller's value directly. Each option pairs a stored key with a
 * visible label, and only the third label depends on the store's country.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.slate500

// State captured by the payment term picker.
internal class PaymentTermSection(
    val storeCountry: StoreCountry,
    paymentTermState: MutableState<String>,
) {
    /**
     * Through getValue/setValue delegation, reading or assigning paymentTerm reads or writes
     * paymentTermState.value; the class keeps no copy of its own.
     */
    var paymentTerm by paymentTermState
}

@Composable
internal operator fun PaymentTermSection.invoke() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "PAYMENT",
            color = slate500,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.2.sp,
        )
        // The keys stay fixed whatever is shown. A store with country code "IN" sees "UPI" as the
        // third label and any other store sees "Online", while the stored key remains "upi" in
        // both cases.
        val paymentOptions = listOf(
            "b2b_credit" to "Credit",
            "cash" to "Cash",
            "upi" to if (storeCountry.code == "IN") "UPI" else "Online",
        )
        // Segmented control joined into one pill.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0B1016))
                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
                .padding(4.dp),
        ) {
            // Each pair is destructured into key and label. Selection is a plain string
            // comparison, so if paymentTerm holds a value outside the three keys, no segment is
            // highlighted until one is tapped.
            paymentOptions.forEach { (value, label) ->
                val selected = paymentTerm == value
                // weight(1f) gives the three segments equal width. clip comes before background so
                // the highlight takes the 11.dp rounded shape. clickable comes before padding, so
                // the whole padded area responds to taps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (selected) Color(0xFF1C2A24) else Color.Transparent)
                        .clickable { paymentTerm = value }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected segment shows emerald semibold text, and the others show slate
                    // medium text.
                    Text(
                        label,
                        color = if (selected) emeraldLight else slate500,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
