/*
 * Builds the top bar's two-line title: the order number with a B2B tag for restock orders, then
 * the buyer and a coloured status label, plus the back button the bar pairs with it. The status is
 * picked from the flags the screen derives and from the order's raw status.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate400

/** Order number (with a B2B tag for restock orders), then the buyer and where the order stands. */
@Composable
internal fun PackingScreenTopAppBarTitle(
    orderDetail: State<OrderFullDto?>,
    buyerLabel: String,
    isLocked: Boolean,
    packingIsB2b: Boolean,
    orderId: Int,
    isOrderDelivered: Boolean,
    isOrderOutForDelivery: Boolean,
    isOrderCancelled: Boolean,
) {
    // The first match wins, so the order of the branches matters. A delivered order is also
    // locked, but it shows "Delivered" because that branch comes before isLocked. A "packed" order
    // matches none of the named states and so shows "Bill locked".
    val (statusLabel, statusColor) = when {
        orderDetail.value == null -> "Loading…" to Slate400
        isOrderDelivered -> "Delivered" to EmeraldSuccess
        isOrderOutForDelivery -> "Out for delivery" to PackSky
        isOrderCancelled -> "Cancelled" to RoseError
        isLocked -> "Bill locked" to IndigoLight
        // Only "packing" is named here; "pending", "accepted" or any other open status reads as
        // "New order".
        orderDetail.value?.status == "packing" -> "Packing" to Slate400
        else -> "New order" to Slate400
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the route's order ID, so the number shows before the order has loaded.
            Text("Order #$orderId", color = Slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The tag follows the view model's mode, which can turn on after the load even when
            // the route asked for a store order.
            if (packingIsB2b) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "B2B",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(IndigoLight.copy(alpha = 0.16f))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    color = IndigoLight,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With fill = false the buyer name only takes the room it needs and is cut with an
            // ellipsis when long, so the status label after it stays visible.
            Text(
                buyerLabel,
                modifier = Modifier.weight(1f, fill = false),
                color = Slate400,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(" · $statusLabel", color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * The back arrow mirrors for right-to-left layouts and calls the same onBack the screen was given.
 */
@Composable
internal fun PackingScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Slate300)
    }
}
