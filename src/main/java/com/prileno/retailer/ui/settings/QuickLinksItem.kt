/*
 * Renders a dark "Grow & Manage" card that holds up to two tappable tiles, one for offers and one
 * for wholesale. QuickLinksItem checks each callback for null to decide which tiles appear, and
 * passes each non-null callback straight to StoreQuickLinkCard as its click handler. The tiles
 * share the row width equally, so a single tile fills the row and two tiles split it in half. When
 * both callbacks are null, the card still shows its heading above an empty row.
 */
package com.prileno.retailer.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.QuickLinksItem(
    onOpenOffers: (() -> Unit)?,
    onOpenWholesale: (() -> Unit)?,
) {
    // The border uses the same 14dp rounded shape as the card, so the outline follows the card's
    // corners instead of drawing square edges over them.
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, cardBorderDark, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = slate900),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Grow & Manage", fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = slate100)
            Spacer(modifier = Modifier.height(8.dp))
            // spacedBy puts the 8dp gap only between children, so a lone tile gets no extra space
            // at either edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null callback leaves the tile out entirely rather than showing it disabled.
                if (onOpenOffers != null) {
                    StoreQuickLinkCard(
                        icon = Icons.Default.LocalOffer,
                        title = "Offers",
                        subtitle = "Publish deals",
                        accent = amberWarning,
                        onClick = onOpenOffers,
                        modifier = Modifier.weight(1f),
                    )
                }
                if (onOpenWholesale != null) {
                    StoreQuickLinkCard(
                        icon = Icons.Default.LocalShipping,
                        title = "Wholesale",
                        subtitle = "Restock hub",
                        accent = indigoLight,
                        onClick = onOpenWholesale,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** One tappable tile of the quick links row: an icon in the accent colour over a title and subtitle. */
@Composable
private fun StoreQuickLinkCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier (here the row weight) comes first and clickable is added after it, so
    // the whole weighted tile area responds to taps.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = slate800,
        border = BorderStroke(0.5.dp, accent.copy(alpha = 0.4f)),
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null, so accessibility services treat the icon as decorative
            // and rely on the title text beside it.
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                Text(title, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = slate100)
                Text(subtitle, fontSize = 10.sp, color = slate400)
            }
        }
    }
}
