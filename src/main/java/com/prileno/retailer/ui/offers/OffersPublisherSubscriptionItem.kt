/*
 * Adds one item to a lazy list: vertical spacing around a card with an indigo border on a dark
 * background.
 */
package com.prileno.retailer.ui.offers

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.retailer.data.model.OfferSubscriptionDto
import com.prileno.retailer.data.model.OfferSubscriptionStatusResponse
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.Slate900

// ─── SUBSCRIPTION ITEM CARD (rendered inside LazyColumn) ──────────────────────

fun LazyListScope.OffersPublisherSubscriptionItem(status: OfferSubscriptionStatusResponse, sub: OfferSubscriptionDto) {
    // All three elements sit in a single lazy item, so the spacers scroll with the card.
    item {
        Spacer(Modifier.height(10.dp))
        // The border uses the same 16dp rounded shape as the card, so its outline follows the
        // corners; the colour is indigo at half alpha.
        Card(
            modifier = Modifier.fillMaxWidth().border(1.2.dp, IndigoPrimary.copy(0.5f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Slate900)
    ) {
    }
        // The bottom gap is larger than the 10dp top gap, which separates consecutive cards.
        Spacer(Modifier.height(14.dp))
    }
}
