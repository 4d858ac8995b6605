/*
 * Draws the promo row of a lazy list as a full-width card with a half-transparent amber outline on
 * a dark container. The body comes from OffersPromoHeader, which receives the card's ColumnScope.
 * The card is invoked like a function and needs a LazyItemScope, so it is called from a lazy list
 * item.
 */
package com.prileno.retailer.ui.offers

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.Slate900

/**
 * Promo card item for a lazy list, with its content supplied by OffersPromoHeader.
 */
internal object OffersPromoCard {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The outline and the card share RoundedCornerShape(18.dp), so the 1.5.dp border follows
        // the container's rounded corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.5.dp,
                    color = AmberWarning.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(18.dp)
                ),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Slate900),
            content = { OffersPromoHeader(this) }
        )
    }
}
