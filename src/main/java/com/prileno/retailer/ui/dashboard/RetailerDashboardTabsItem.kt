/*
 * Renders the dashboard's row of four status filter tabs, each with a label and an order count
 * chip. The invoke extension reads the shared orders state, counts orders per status, and draws
 * one tab per entry. The selected key lives in a MutableState owned by the caller. Clicking a tab
 * writes its key there, so this row and anything else reading that state recompose together.
 */
package com.prileno.retailer.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900

/**
 * Holds no state of its own; both the order list and the selected key are supplied and owned by
 * the caller.
 */
internal class RetailerDashboardTabsItem(
    private val orders: State<List<OrderFullDto>>,
    private val selectedTab: MutableState<String>
) {
    /**
     * Declared as an operator extension on LazyItemScope so it can be called with invoke syntax
     * inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val allOrders = orders.value
        // Statuses are matched by exact string equality, so any other status counts only toward
        // All; for example, statuses pending, pending, packed and cancelled give 2, 0, 1 and 4.
        val pendingCount = allOrders.count { it.status == "pending" }
        val packingCount = allOrders.count { it.status == "packing" }
        val packedCount = allOrders.count { it.status == "packed" }
        val allCount = allOrders.size

        // Each tab: status key, visible label, order count badge
        val tabs = listOf(
            Triple("pending", "Incoming", pendingCount),
            Triple("packing", "Packing", packingCount),
            Triple("packed", "Ready", packedCount),
            Triple("all", "All", allCount)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(slate900)
                .border(0.5.dp, cardBorderDark, RoundedCornerShape(10.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Each tab takes weight 1f, so the four tabs share the row's width equally.
            tabs.forEach { (key, label, count) ->
                val isSelected = selectedTab.value == key
                // The click handler only stores the key; the highlight comes from the next
                // recomposition comparing selectedTab.value with each tab's key.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(7.dp))
                        .background(
                            if (isSelected) indigoPrimary else Color.Transparent
                        )
                        .clickable { selectedTab.value = key }
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            label,
                            color = if (isSelected) slate100 else slate400,
                            fontSize = 11.5.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                        // Selection wins over the count: a selected tab gets translucent white on
                        // indigo. Otherwise a nonzero count gets a 25% alpha tint of its status
                        // colour, and zero falls back to slate800.
                        val chipBg = if (isSelected) {
                            Color.White.copy(alpha = 0.25f)
                        } else if (count > 0) {
                            // The "all" key has no status colour, so its chip stays slate800 even
                            // when there are orders.
                            when (key) {
                                "pending" -> roseError.copy(alpha = 0.25f)
                                "packing" -> amberWarning.copy(alpha = 0.25f)
                                "packed" -> emeraldSuccess.copy(alpha = 0.25f)
                                else -> slate800
                            }
                        } else {
                            slate800
                        }
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(chipBg)
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                count.toString(),
                                color = if (isSelected) {
                                    Color.White
                                } else if (count > 0) {
                                    // Follows the same selected, nonzero and zero cases as the
                                    // chip background, so the text and chip colours stay paired;
                                    // All uses slate300 when nonzero.
                                    when (key) {
                                        "pending" -> roseError
                                        "packing" -> amberWarning
                                        "packed" -> emeraldSuccess
                                        else -> slate300
                                    }
                                } else {
                                    // A zero count on an unselected tab is shown dimmed.
                                    slate500
                                },
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
