/*
 * Builds the centred top section of the promo card: a pill badge, a headline and a description
 * stacked in that order with 10.dp and 4.dp gaps. An amber vertical gradient that fades to
 * transparent sits behind all three. The section renders inside the ColumnScope that
 * OffersPromoCard's Card content provides.
 */
package com.prileno.retailer.ui.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate300

/**
 * Header block of the promo card. It is drawn as the Card content in OffersPromoCard,
 * which passes its ColumnScope in.
 */
internal object OffersPromoHeader {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Background comes before padding(18.dp), so the gradient fills the full width including
        // the padded margin; swapping the two would inset the tint. The tint starts at 15% amber
        // at the top and fades to transparent at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(AmberWarning.copy(alpha = 0.15f), Color.Transparent)
                    )
                )
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Clip runs before background, so the 20% amber fill stays inside the rounded corners.
            // The 1.dp border uses the same 20.dp shape, and padding comes last so it spaces the
            // label away from the outline.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(AmberWarning.copy(alpha = 0.2f))
                    .border(width = 1.dp, AmberWarning.copy(alpha = 0.6f), shape = RoundedCornerShape(20.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The label uses full-strength amber and extra letter spacing so it stands out
                // against the paler badge fill.
                Text(
                    text = "\u2b50 PRO STORE MARKETING",
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black,
                    color = AmberWarning,
                    letterSpacing = 0.8.sp
                )
            }
            Spacer(modifier = Modifier.height(height = 10.dp))
            Text(
                text = "Boost Local Sales with Deals \ud83d\ude80",
                fontSize = 17.5.sp,
                fontWeight = FontWeight.Black,
                color = Slate100,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(height = 4.dp))
            // The description wraps onto several centred lines, and lineHeight 17.sp sets the
            // spacing between them at the 12.sp size.
            Text(
                text = "Promote daily store offers on the Customer App's Top Deals Carousel. Attract 5x more walk-ins and local grocery orders!",
                fontSize = 12.sp,
                lineHeight = 17.sp,
                color = Slate300,
                textAlign = TextAlign.Center
            )
        }
    }
}
