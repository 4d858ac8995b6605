/*
 * Renders one day of rider settlement history as a collapsible section. A tappable header shows
 * the day label, drop count and cash and digital totals. Tapping reports the day's date through
 * onToggleDay, while the caller keeps the open state and passes it back as dayOpen, so the section
 * only expands after the caller updates that flag. When open, each rider is drawn with
 * HistoryRiderRow, or a placeholder appears if there are none, followed by a ledger total only
 * when it is positive.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.RiderSettlementHistoryDayDto
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.utils.SavedDeliveryBoy

@Composable
fun DaySettlementContent(
    day: RiderSettlementHistoryDayDto,
    dayOpen: Boolean,
    onToggleDay: (String) -> Unit,
    currencySymbol: String,
    digitalLabel: String,
    ledgerLabel: String,
    savedRiders: List<SavedDeliveryBoy>,
) {
    Column(modifier = Modifier.padding(10.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggleDay(day.date) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = formatSettlementDayLabel(day.date),
                    color = Slate100,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The plural suffix is dropped only for exactly one, so 1 gives "1 drop" while 0
                // or 2 give "drops"; "%.0f" rounds totals to whole units, so 249.6 shows as 250.
                Text(
                    text = "${day.drop_count} drop${if (day.drop_count == 1) "" else "s"} · Cash $currencySymbol${"%.0f".format(day.total_cash)} · $digitalLabel $currencySymbol${"%.0f".format(day.total_upi)}",
                    color = Slate400,
                    fontSize = 11.sp,
                )
            }
            Icon(
                imageVector = if (dayOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Slate400,
            )
        }

        // When closed, only the header is drawn, and the rider rows and ledger line are not
        // composed at all.
        if (dayOpen) {
            Spacer(modifier = Modifier.height(8.dp))
            if (day.riders.isEmpty()) {
                Text(
                    text = "No rider breakdown",
                    color = Slate500,
                    fontSize = 11.sp,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The labels, currency symbol and savedRiders are passed unchanged to every
                    // rider row.
                    day.riders.forEach { rider ->
                        HistoryRiderRow(
                            rider = rider,
                            currencySymbol = currencySymbol,
                            digitalLabel = digitalLabel,
                            ledgerLabel = ledgerLabel,
                            savedRiders = savedRiders,
                        )
                    }
                }
            }
            // Zero or negative totals hide this line; unlike the header, it keeps two decimals, so
            // 12.5 shows as 12.50.
            if (day.total_khata > 0) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "$ledgerLabel $currencySymbol${"%.2f".format(day.total_khata)}",
                    color = IndigoLight,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
