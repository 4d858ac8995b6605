/*
 * Renders a read-only status card inside a lazy list item for an order whose items can no longer
 * be edited. Five parallel `when` expressions on `order.status` pick the background tint, accent
 * colour, icon, title and description. The layout then places an icon tile beside a title and
 * description column inside a rounded card. The accent colour is reused at different alphas for
 * the card border, the tile fill, the tile outline and the icon tint. Only `status` and
 * `delivery_boy_name` are read, and no state is held.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Moped
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.emeraldDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400

/**
 * Read-only status banner for an order that can no longer be edited: delivered, out for delivery,
 * cancelled, or any other locked status (a packed bill).
 */
@Composable
fun LazyItemScope.LockedOrderBanner(order: OrderFullDto) {
    Spacer(Modifier.height(10.dp))

    // Only "cancelled" gets the cancelled styling and text; any other locked status, such as a
    // packed bill, falls through to the neutral locked look (the lock icon is shared).
    val bannerBg = when (order.status) {
        "delivered"        -> emeraldDark.copy(alpha = 0.35f)
        "out_for_delivery" -> PackSky.copy(alpha = 0.12f)
        "cancelled"        -> roseError.copy(alpha = 0.2f)
        else               -> indigoLight.copy(alpha = 0.12f)
    }
    // The accent colour is used at full strength for the icon tint and faded elsewhere: 0.45 alpha
    // on the card border, 0.35 on the tile outline and 0.14 on the tile fill.
    val bannerBorder = when (order.status) {
        "delivered"        -> emeraldSuccess
        "out_for_delivery" -> PackSky
        "cancelled"        -> roseError
        else               -> indigoLight
    }
    // There are only three icons, so "cancelled" and every other locked status share the lock
    // icon.
    val bannerIcon = when (order.status) {
        "delivered"        -> Icons.Default.CheckCircle
        "out_for_delivery" -> Icons.Default.Moped
        else               -> Icons.Default.Lock
    }
    // The rider suffix is appended only when `delivery_boy_name` is neither null nor blank;
    // otherwise the title is exactly "Out For Delivery".
    val bannerTitle = when (order.status) {
        "delivered"        -> "Order Completed & Delivered"
        "out_for_delivery" -> "Out For Delivery" + 
                              (if (!order.delivery_boy_name.isNullOrBlank()) " • Rider: ${order.delivery_boy_name}" else "")
        "cancelled"        -> "Order Cancelled"
        else               -> "Bill Locked"
    }
    val bannerDesc = when (order.status) {
        "delivered"        -> "Bill is finalized & locked. No further modifications allowed."
        "out_for_delivery" -> "Order is dispatched with delivery partner. Items are locked during transit."
        "cancelled"        -> "This order was cancelled. Items cannot be edited."
        else               -> "Bill is finalized & locked. Items cannot be edited."
    }

    // `PackCard` is the solid base colour, and the status tint is painted over it by the row's
    // gradient, so the card stays opaque where the gradient fades out.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = PackCard,
        border = BorderStroke(1.dp, bannerBorder.copy(alpha = 0.45f))
    ) {
        // `background` comes before `padding`, so the gradient fills the whole row including the
        // padded area. It fades from `bannerBg` at the left edge to transparent at the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(listOf(bannerBg, Color.Transparent))
                )
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // `clip` comes before `background` so the 44dp tile fill follows the 14dp rounded
            // corners, and the border is drawn with the same shape so it lines up.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(bannerBorder.copy(alpha = 0.14f))
                    .border(1.dp, bannerBorder.copy(alpha = 0.35f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The content description is null, so the title text alone describes the status.
                Icon(bannerIcon, null, modifier = Modifier.size(24.dp), tint = bannerBorder)
            }
            // `weight(1f)` gives the text column all the width left after the 44dp tile and the
            // 12dp spacing, so a long title, such as one with a rider name, wraps instead of
            // pushing the tile.
            Column(Modifier.weight(1f)) {
                Text(
                    bannerTitle,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = slate100
                )
                Spacer(Modifier.height(3.dp))
                // The 16sp line height keeps a wrapped description evenly spaced at its small
                // 11.5sp size.
                Text(
                    bannerDesc,
                    fontSize = 11.5.sp,
                    color = slate400,
                    lineHeight = 16.sp
                )
            }
        }
    }
}
