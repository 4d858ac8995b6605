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
 * Header block of the promo card. It is drawn as the Card content in OffersPublisherScreenLambda4,
 * which passes its ColumnScope in.
 */
internal object OffersPublisherScreenLambda3 {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val text = "\u2b50 PRO STORE MARKETING"
        // The gradient fades the amber tint from 15% alpha at the top to transparent at the
        // bottom, so it blends into the card's container colour. Padding comes after background,
        // so the gradient also fills the padded area.
        val top = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(AmberWarning.copy(alpha = 0.15f), Color.Transparent)
                )
            )
            .padding(18.dp)
        val centerHorizontally = Alignment.CenterHorizontally
        Column(
            modifier = top,
            horizontalAlignment = centerHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Clip comes before background so the fill takes the 20.dp rounded shape. The border
            // uses the same radius so the outline matches the fill. Padding comes last to keep the
            // badge text inset 10.dp by 4.dp.
            val constructorImpl = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(AmberWarning.copy(alpha = 0.2f))
                .border(width = 1.dp, AmberWarning.copy(alpha = 0.6f), shape = RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp)
            val topStart = Alignment.TopStart
            Box(
                modifier = constructorImpl,
                contentAlignment = topStart
            ) {
                val amberColor = AmberWarning
                Text(
                    text = text,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black,
                    color = amberColor,
                    letterSpacing = 0.8.sp
                )
            }
            // The spacers set the vertical rhythm: 10.dp under the badge and 4.dp under the
            // headline.
            Spacer(modifier = Modifier.height(height = 10.dp))
            val textAlign = TextAlign.Center
            val text2 = "Boost Local Sales with Deals \ud83d\ude80"
            val slate = Slate100
            // TextAlign.Center centres wrapped lines. The Column's CenterHorizontally only centres
            // the Text box.
            Text(
                text = text2,
                fontSize = 17.5.sp,
                fontWeight = FontWeight.Black,
                color = slate,
                textAlign = textAlign
            )
            Spacer(modifier = Modifier.height(height = 4.dp))
            val textAlign2 = TextAlign.Center
            val text3 = "Promote daily store offers on the Customer App's Top Deals Carousel. Attract 5x more walk-ins and local grocery orders!"
            val secondaryText = Slate300
            // A 17.sp lineHeight on 12.sp text adds about 5.sp of leading per line in the
            // multi-line body.
            Text(
                text = text3,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                color = secondaryText,
                textAlign = textAlign2
            )
        }
    }
}
