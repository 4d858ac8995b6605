/*
 * Shows a customer's free-text note as a card inside a lazy list item. The invoke operator emits a
 * spacer and a bordered card, and the private content function fills the card with a fixed label
 * above the order's raw_text.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate800

/**
 * Bordered card with the customer's note in the packing list, preceded by a small spacer.
 */
internal class CustomerNoteCard(
    private val order: OrderFullDto
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Emitted ahead of the card as a separate child of the caller's layout, which gives an 8dp
        // gap above the card.
        Spacer(Modifier.height(8.dp))
        val cardShape = RoundedCornerShape(12.dp)

        // The border is drawn with the same 12dp radius as cardShape, so the outline follows the
        // card's corners. Changing one radius without the other would misalign them.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(0.5.dp, IndigoPrimary.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = Slate800),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            CustomerNoteContent(order)
        }
    }
}

/** The customer's own written list (raw_text), sent with the order instead of or beside items. */
@Composable
private fun CustomerNoteContent(order: OrderFullDto) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            "CUSTOMER'S NOTE",
            color = IndigoLight,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
        )
        Spacer(Modifier.height(6.dp))
        // orEmpty turns a null raw_text into an empty string, so the card still renders with just
        // its label.
        Text(order.raw_text.orEmpty(), color = Slate100, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
