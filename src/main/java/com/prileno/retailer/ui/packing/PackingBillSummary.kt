/*
 * Draws the packing screen's bill header from precomputed values, with a label and formatted total
 * on the left and a capsule-shaped progress badge on the right. The caller supplies every flag and
 * number through the constructor. Only the item count is read from the State during composition,
 * which makes this composable recompose when that list changes. isLocked switches the label, the
 * gradient tint and the badge wording, while allItemsProcessed and isOrderOutForDelivery choose
 * the colors.
 */
package com.prileno.retailer.ui.packing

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.utils.CurrencyHelper

/**
 * Bill summary row showing the running order total and the packing progress badge.
 */
internal class PackingBillSummary(
    private val isLocked: Boolean,
    private val billAccent: Color,
    private val allItemsProcessed: Boolean,
    private val isOrderOutForDelivery: Boolean,
    private val liveOrderTotal: Double,
    private val currencySym: String,
    private val packedCount: Int,
    private val items: State<List<OrderItemDetailDto>>
) {
    @Composable
    operator fun invoke() {
        // Badge color: amber while items remain, sky once out for delivery, otherwise green
        val status = when {
            // This branch is checked first, so an order with unprocessed items shows amber even
            // when isOrderOutForDelivery is already true.
            !allItemsProcessed -> AmberWarning
            isOrderOutForDelivery -> PackSky
            else -> EmeraldSuccess
        }
        // The gradient fades from a 10% tint at the left edge to transparent. A locked bill takes
        // the caller's billAccent, and an open one is always tinted emerald.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            if (isLocked) billAccent.copy(alpha = 0.10f) else EmeraldPrimary.copy(alpha = 0.10f),
                            Color.Transparent
                        )
                    )
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column the width left after the unweighted badge is measured,
            // so a long total narrows the column rather than the badge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (isLocked) "FINAL BILL" else "LIVE BILL",
                    color = PackMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp
                )
                Spacer(Modifier.height(4.dp))
                // These rules differ from the badge's. A zero or negative total shows in PackInk
                // whatever the flags are, and sky needs both locked and out for delivery. So an
                // unlocked, fully processed, out-for-delivery order with a positive total shows a
                // green amount next to a sky badge.
                val textColor = when {
                    liveOrderTotal <= 0 -> PackInk
                    isLocked && isOrderOutForDelivery -> PackSky
                    else -> EmeraldSuccess
                }
                Text(
                    text = CurrencyHelper.format(liveOrderTotal, currencySym),
                    color = textColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp
                )
            }
            // A 999dp radius exceeds half the badge height, so the corners clamp into a full
            // capsule. Sharing one shape between clip and border keeps them aligned.
            val boxShape = RoundedCornerShape(999.dp)
            Box(
                modifier = Modifier
                    .clip(boxShape)
                    .background(status.copy(alpha = 0.14f))
                    .border(1.dp, status.copy(alpha = 0.35f), boxShape)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The leading space separates the word from the count. Reading items.value below
                // makes the denominator follow the list's current size.
                val suffix = if (isLocked) " finalized" else " ready"
                // For example, 3 packed of 5 items reads "3 / 5 ready", or "3 / 5 finalized" when
                // locked. An empty list gives "0 / 0 ready".
                // Text uses the full-strength status color, while the background uses it at 14%
                // alpha and the border at 35%.
                Text(
                    text = "$packedCount / ${items.value.size}$suffix",
                    color = status,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
