/*
 * Renders one lazy-list row as a full-width dark card with a rounded 1.dp outline, and passes the
 * card's ColumnScope to OffersPublisherBenefitsContent to build the body. It takes a
 * LazyItemScope, so it is called like a function from inside a lazy list item block.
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
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.Slate900

/**
 * Lazy-list card with a 1.dp dark outline. Its content comes from OffersPublisherBenefitsContent
 * inside the card's ColumnScope.
 */
internal object OffersBenefitsCard {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The border and the card shape both use RoundedCornerShape(14.dp). If only one of them
        // changed, the outline corners would no longer line up with the container's rounded edge.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = CardBorderDark,
                    shape = RoundedCornerShape(14.dp)
                ),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Slate900),
            content = { OffersPublisherBenefitsContent(this) }
        )
    }
}
