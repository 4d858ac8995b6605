package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.coral400
import com.prileno.retailer.ui.theme.goldAccent
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900

// Rider info strip: the rider's avatar, name and phone, with the call and resend-slip buttons.
@Composable
internal fun DeliveryBoyInfoStrip(
    order: OrderFullDto,
    onCallRider: () -> Unit,
    onResendRiderSlip: () -> Unit
) {
    val resolvedBoyName = order.delivery_boy_name
    val resolvedBoyPhone = order.delivery_boy_phone
    // Fetched once and kept across recompositions, since remember has no keys here.
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Look up the saved rider matching this order's name and phone, for the avatar.
    val matchedBoy = remember(resolvedBoyName, resolvedBoyPhone) {
        // Rerun only when the order's rider name or phone changes, so recomposition does not
        // repeat the lookup.
        sessionManager.findDeliveryBoy(resolvedBoyName, resolvedBoyPhone)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = slate900,
        border = BorderStroke(1.dp, cardBorderDark)
    ) {
        // SpaceBetween pushes the action buttons to the far edge, away from the rider details.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SavedRiderAvatar(
                    rider = matchedBoy,
                    fallbackName = resolvedBoyName,
                    sizeDp = 36.dp
                )
                Column {
                    // A null or blank name falls back to a generic label instead of showing
                    // "Rider: " with nothing after it.
                    Text(
                        if (resolvedBoyName.isNullOrBlank()) "Rider Dispatched" else "Rider: $resolvedBoyName",
                        color = slate100,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A blank phone is replaced by a status line, which keeps the second row from
                    // being empty.
                    Text(
                        text = if (resolvedBoyPhone.isNullOrBlank()) "On the road to customer" else resolvedBoyPhone,
                        color = slate400,
                        fontSize = 11.sp
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The call button appears only when the order has a non-blank phone, so
                // onCallRider is never offered without a number.
                if (!resolvedBoyPhone.isNullOrBlank()) {
                    IconButton(
                        onClick = onCallRider,
                        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(slate800)
                    ) {
                        Icon(Icons.Outlined.Call, null, tint = coral400, modifier = Modifier.size(16.dp))
                    }
                }
                // Resend is always shown, even when the name and phone are both missing.
                IconButton(
                    onClick = onResendRiderSlip,
                    modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(slate800)
                ) {
                    Icon(Icons.Outlined.Sms, null, tint = goldAccent, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
