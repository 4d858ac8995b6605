/*
 * Builds the body of the dashboard's daily summary card as a composable lambda on `ColumnScope`,
 * which the caller runs inside its own card column. Every figure arrives already computed, so this
 * code only formats amounts and counts `deliveredOrders`. The layout runs top to bottom: a header
 * with the revenue total, three payment tiles, an owner-only settlement banner, then a portal
 * button. The only shared state it writes is `showWebPortalSheet`, which the caller owns and reads
 * to decide whether to show the portal sheet. Taps are handled by calling back through
 * `onNavigateToRiderSettlement` or `viewModel`.
 */
package com.prileno.retailer.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldDark
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate950

/**
 * Content of the dashboard's daily summary card.
 */
internal fun retailerDashboardSummaryContent(
    isStaff: Boolean,
    onNavigateToRiderSettlement: () -> Unit,
    viewModel: RetailerDashboardViewModel,
    storeCountry: StoreCountry,
    totalRevenue: Double,
    deliveredOrders: List<OrderFullDto>,
    cashTotal: Double,
    upiTotal: Double,
    khataTotal: Double,
    showWebPortalSheet: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // ── Total + order count ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left group of the header row. `SpaceBetween` in the outer row pushes this group to
            // the start and the revenue text to the end.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rounded 32dp tile behind the wallet icon. Its background is `emeraldSuccess` at
                // 15% alpha, so it reads as a tint of the icon colour.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(emeraldSuccess.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Decorative only, so `contentDescription` is null and screen readers skip it.
                    // The text beside it carries the meaning.
                    Icon(
                        Icons.Default.AccountBalanceWallet,
                        contentDescription = null,
                        tint = emeraldSuccess,
                        modifier = Modifier.size(17.dp)
                    )
                }
                // Stacks the fixed caption above the delivered-order count.
                Column {
                    Text(
                        "TODAY'S COUNTER PULSE",
                        color = slate400,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                    // Shows the size of the list exactly as passed in, with no filtering here. For
                    // example, three orders gives "3 order(s) delivered today", and an empty list
                    // gives "0 order(s) delivered today".
                    Text(
                        "${deliveredOrders.size} order(s) delivered today",
                        color = slate300,
                        fontSize = 11.sp
                    )
                }
            }
            // The currency symbol goes straight before the amount, with no space and no grouping
            // separator. `%.2f` always shows two decimals, so 1234.5 with symbol "₹" renders
            // "₹1234.50" and 0.0 renders "₹0.00".
            Text(
                "${storeCountry.currencySymbol}${String.format("%.2f", totalRevenue)}",
                color = emeraldSuccess,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }

        // Vertical gap between the header and the payment tiles.
        Spacer(Modifier.height(10.dp))

        // ── Cash / UPI / Khata mini-cards ─────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Cash
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .border(
                        0.5.dp,
                        cardBorderDark,
                        RoundedCornerShape(8.dp)
                    ),
                shape = RoundedCornerShape(8.dp),
                color = slate950,
            ) {
                // Inner padding for the cash tile. All three tiles use the same padding, font
                // sizes and `weight(1f)`, so the row's width, minus its two 6dp gaps, is split
                // into three equal columns.
                Column(
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 7.dp
                    )
                ) {
                    // Small caption for the cash tile. The emoji is part of the string, so it is
                    // sized by `fontSize` like the text.
                    Text(
                        "💵 CASH",
                        color = slate400,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Formatted the same way as the header total, using `cashTotal`. It is shown
                    // in `emeraldSuccess`, matching the header figure.
                    Text(
                        "${storeCountry.currencySymbol}${String.format("%.2f", cashTotal)}",
                        color = emeraldSuccess,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            // UPI
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .border(
                        0.5.dp,
                        cardBorderDark,
                        RoundedCornerShape(8.dp)
                    ),
                shape = RoundedCornerShape(8.dp),
                color = slate950,
            ) {
                // Inner padding for the UPI tile, matching the cash tile so the three tiles line
                // up.
                Column(
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 7.dp
                    )
                ) {
                    // Caption for the UPI tile.
                    Text(
                        "📱 UPI",
                        color = slate400,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Same formatting as the other tiles, using `upiTotal`. It uses
                    // `emeraldPrimary` to set it apart from cash.
                    Text(
                        "${storeCountry.currencySymbol}${String.format("%.2f", upiTotal)}",
                        color = emeraldPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            // Khata
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .border(
                        0.5.dp,
                        cardBorderDark,
                        RoundedCornerShape(8.dp)
                    ),
                shape = RoundedCornerShape(8.dp),
                color = slate950,
            ) {
                // Inner padding for the khata tile, matching the other two tiles.
                Column(
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 7.dp
                    )
                ) {
                    // Caption for the khata tile.
                    Text(
                        "📋 KHATA",
                        color = slate400,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Same formatting as the other tiles, using `khataTotal`. It is coloured
                    // `amberWarning`, unlike the two green tiles.
                    Text(
                        "${storeCountry.currencySymbol}${String.format("%.2f", khataTotal)}",
                        color = amberWarning,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }

        // Spacing, a thin divider and spacing together separate the payment figures from the
        // action rows below.
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(thickness = 0.5.dp, color = slate800)
        Spacer(Modifier.height(8.dp))

        // ── Rider Settlement notice (owner only) ──────────────────────
        if (!isStaff) {
            // Shown only when `isStaff` is false, so staff users never see this banner or reach
            // `onNavigateToRiderSettlement` from the card. The whole surface is clickable,
            // including its text and arrow.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        0.5.dp,
                        amberWarning.copy(alpha = 0.4f),
                        RoundedCornerShape(8.dp)
                    )
                    .clickable { onNavigateToRiderSettlement() },
                shape = RoundedCornerShape(8.dp),
                color = amberWarning.copy(alpha = 0.12f),
            ) {
                // `SpaceBetween` places the emoji and text group at the start and the arrow icon
                // at the far end of the banner.
                Row(
                    modifier = Modifier.padding(
                        horizontal = 12.dp,
                        vertical = 9.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Groups the scooter emoji with the two text lines, keeping them 8dp apart.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Uses an emoji glyph rather than an `Icon`, so its size follows
                        // `fontSize`.
                        Text("🛵", fontSize = 14.sp)
                        // Stacks the banner's title above its prompt line.
                        Column {
                            // The title is fixed text. It does not depend on any parameter, so it
                            // appears whenever the banner is shown.
                            Text(
                                "Online Deliveries Pending Settlement",
                                color = slate300,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The trailing "->" is part of the string, so it sits in addition to
                            // the arrow icon drawn at the row's end.
                            Text(
                                text = "Check Track Deliveries  ->",
                                color = amberWarning,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Unlike the wallet icon, this arrow has a content description, so
                    // accessibility services announce it.
                    Icon(
                        imageVector = Icons.Default.ArrowForward,
                        contentDescription = "Navigate",
                        tint = amberWarning,
                        modifier = Modifier.size(12.dp)
                    )
                }
            }
            // This spacer sits inside the `if` block, so the 8dp gap before the portal button
            // exists only when the banner is shown.
            Spacer(Modifier.height(8.dp))
        }

        // ── View on Web ───────────
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    0.5.dp,
                    emeraldPrimary.copy(alpha = 0.4f),
                    RoundedCornerShape(8.dp)
                )
                .clickable {
                    // Calls the view model first, then raises the flag below, so the check is
                    // started in the same tap that opens the sheet.
                    viewModel.checkWebLoginCode()
                    // Writing the `MutableState` triggers recomposition in whatever reads it,
                    // normally the caller that shows the portal sheet. This code only sets the
                    // flag to true and never resets it.
                    showWebPortalSheet.value = true
                },
            shape = RoundedCornerShape(8.dp),
            color = emeraldDark.copy(alpha = 0.28f),
        ) {
            // `Arrangement.Center` centres the icon, label and arrow as one group across the
            // button.
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative browser icon, with a null description like the wallet icon.
                Icon(
                    Icons.Default.OpenInBrowser,
                    null,
                    tint = emeraldPrimary,
                    modifier = Modifier.size(14.dp)
                )
                // Gap between the browser icon and the label.
                Spacer(Modifier.width(6.dp))
                // Fixed label for the portal button.
                Text(
                    "Store Portal Login",
                    color = emeraldPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
                // Slightly smaller gap before the trailing arrow than before the label.
                Spacer(Modifier.width(4.dp))
                // Uses the auto-mirrored arrow, so it flips direction in right-to-left layouts,
                // unlike the banner's arrow.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    null,
                    tint = emeraldPrimary,
                    modifier = Modifier.size(12.dp)
                )
            }
        }
    }
}
