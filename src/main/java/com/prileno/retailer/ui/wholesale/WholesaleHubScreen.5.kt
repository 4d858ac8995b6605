package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate200
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate900

// Card that shows one incoming B2B order and the actions that its status allows.
@Composable
private fun IncomingB2BOrderCard(
    order: OrderFullDto,
    currencySymbol: String,
    isBusy: Boolean,
    mintedPin: String?,
    onPack: () -> Unit,
    onDeliver: () -> Unit,
    onDispatchOnly: () -> Unit = {},
    onCancel: () -> Unit = {},
) {
    // Lowercasing makes every status check below case-insensitive. A status that matches no branch
    // gets the indigo badge, the "PENDING" label and no action buttons.
    val status = order.status.lowercase()
    val canPack = status in listOf("pending", "packing", "accepted")
    val canDispatchOnly = status == "packed"
    // "packed" is in both this list and canDispatchOnly, so a packed order shows Ship and
    // Delivered side by side.
    val canDeliver = status in listOf("dispatched", "packed", "out_for_delivery")
    // Only pending orders can be rejected. Once packing starts, the cancel button is no longer
    // offered.
    val canCancel = status == "pending"

    // Retailer fields come before customer fields. The literal "Retailer" is used only when both
    // names are null.
    val displayName = order.retailer_name ?: order.customer_name ?: "Retailer"
    // The phone may come from a different party than the name, e.g. a null retailer_name with a
    // non-null retailer_phone.
    val mobileStr = order.retailer_phone ?: order.customer_phone

    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Slate900),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name column take only the space left after the badge, so a
                // long name is cut to one line and the badge stays visible.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "#${order.id} · $displayName",
                        color = Slate100,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // A phone that is null, empty or only whitespace is omitted rather than shown
                    // as a blank line.
                    if (!mobileStr.isNullOrBlank()) {
                        Text(
                            text = mobileStr,
                            color = Slate400,
                            fontSize = 11.sp,
                        )
                    }
                }

                val bgClr = when (status) {
                    "pending" -> IndigoPrimary.copy(alpha = 0.2f)
                    "packed" -> AmberWarning.copy(alpha = 0.2f)
                    "out_for_delivery" -> AmberWarning.copy(alpha = 0.2f)
                    "dispatched" -> AmberWarning.copy(alpha = 0.2f)
                    "delivered" -> EmeraldSuccess.copy(alpha = 0.2f)
                    else -> IndigoPrimary.copy(alpha = 0.2f)
                }
                Surface(shape = RoundedCornerShape(6.dp), color = bgClr) {
                    Text(
                        text = when (status) {
                            "out_for_delivery" -> "OUT FOR DISPATCH"
                            "dispatched" -> "SHIPPED"
                            "delivered" -> "ACCEPTED"
                            "packed" -> "PACKED"
                            "packing" -> "PACKING"
                            "accepted" -> "ACCEPTED"
                            else -> "PENDING"
                        },
                        color = when (status) {
                            "pending" -> IndigoPrimary
                            "packing" -> AmberWarning
                            "packed" -> AmberWarning
                            "out_for_delivery" -> AmberWarning
                            "dispatched" -> AmberWarning
                            "delivered" -> EmeraldSuccess
                            else -> IndigoPrimary
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Underscores become spaces and the text is upper-cased, e.g. "cash_on_delivery"
                // becomes "CASH ON DELIVERY".
                Text(
                    text = order.payment_mode.replace('_', ' ').uppercase(),
                    color = Slate400,
                    fontSize = 10.5.sp,
                )
                // Two decimals with no grouping, e.g. 1234.5 with "₹" gives "₹1234.50".
                // String.format uses the device's default locale, so the decimal separator can
                // differ.
                Text(
                    text = "$currencySymbol${String.format("%.2f", order.total_amount)}",
                    color = Slate200,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Every visible button has weight 1f, so one, two or three buttons split the row width
            // equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This also covers "pending", so a new order shows Pack here and Reject / Cancel
                // below.
                if (canPack) {
                    // isBusy disables every action on the card at once, which stops a second tap
                    // while a request is in flight.
                    Button(
                        onClick = onPack,
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary),
                    ) {
                        Text("Pack", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }

                if (canDispatchOnly) {
                    Button(
                        onClick = onDispatchOnly,
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AmberWarning),
                    ) {
                        Text("Ship", color = Color.Black, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }

                if (canDeliver) {
                    Button(
                        onClick = onDeliver,
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                    ) {
                        Text("Delivered", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            if (canCancel) {
                Spacer(Modifier.height(6.dp))
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy
                ) {
                    Text("Reject / Cancel", color = Color(0xFFEF4444), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
