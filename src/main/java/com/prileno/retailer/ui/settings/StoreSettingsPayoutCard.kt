/*
 * Wraps the payout and store location form in a full-width card with a 1dp border and a dark
 * container, so it can sit as one item of the settings lazy list.
 */
package com.prileno.retailer.ui.settings

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.slate900

/**
 * Lazy-list item that draws one full-width bordered card. Its body is
 * StoreSettingsPayoutCardContent, which receives these same state holder objects, so both read
 * and write one set of values.
 */
@Composable
internal fun LazyItemScope.StoreSettingsPayoutCard(
    storeCountry: StoreCountry,
    context: Context,
    payoutMode: MutableState<String>,
    upiVpa: MutableState<String>,
    bankAccountNo: MutableState<String>,
    bankIfsc: MutableState<String>,
    bankAccountName: MutableState<String>,
    storeAddress: MutableState<String>,
    storeLandmark: MutableState<String>,
) {
    // The border and the card both use a 14dp rounded shape. If the two shapes differed, the
    // outline would not follow the card's clipped corners.
    Card(modifier = Modifier.fillMaxWidth().border(
        width = 1.dp,
        color = cardBorderDark,
        shape = RoundedCornerShape(14.dp)
    ), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = slate900)) {
        // Arguments are positional, so their order must match the content function's parameters.
        // Several are MutableState<String>, so swapping two of them would still compile but would
        // bind the wrong fields.
        StoreSettingsPayoutCardContent(
            storeCountry, context, payoutMode, upiVpa, bankAccountNo, bankIfsc, bankAccountName, storeAddress, storeLandmark
        )
    }
}
