/*
 * Sums delivered orders into revenue figures and shows them in a bordered dark card as one
 * lazy-list item. On each composition it reads the orders and khata states and derives the totals.
 * It then passes them, with the staff flag, navigation callback, view model, country and
 * web-portal sheet flag, to retailerDashboardSummaryContent, which draws the card body.
 */
package com.prileno.retailer.ui.dashboard

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.slate900
import androidx.compose.runtime.MutableState

internal class RetailerDashboardSummaryItem(
    private val ordersState: State<List<OrderFullDto>>,
    private val khataReceivable: State<Double>,
    private val isStaff: Boolean,
    private val onNavigateToRiderSettlement: () -> Unit,
    private val viewModel: RetailerDashboardViewModel,
    private val storeCountry: StoreCountry,
    private val showWebPortalSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
    scope: LazyItemScope
) {
    // Only orders whose status is exactly "delivered" count. Reading ordersState.value here makes
    // the item recompose when the list changes.
    val deliveredOrders = ordersState.value.filter { it.status == "delivered" }
    val totalRevenue = deliveredOrders.sumOf { it.total_amount }
    val cashTotal = deliveredOrders.filter { it.payment_mode == "cash" }.sumOf { it.total_amount }
    // Orders with any other payment mode add to totalRevenue but to neither split. For example,
    // delivered orders of 100 cash, 50 upi and 30 in another mode give revenue 180, cash 100 and
    // upi 50.
    val upiTotal  = deliveredOrders.filter { it.payment_mode == "upi"  }.sumOf { it.total_amount }
    // The khata amount comes from its own state, not from the orders.
    val khataTotal = khataReceivable.value

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).border(1.dp, cardBorderDark, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = slate900)
    ) {
        // The content builder returns a function that is applied to the Card's ColumnScope
        // receiver, so its children lay out in the card's column.
        retailerDashboardSummaryContent(isStaff = isStaff, onNavigateToRiderSettlement = onNavigateToRiderSettlement, viewModel = viewModel, storeCountry = storeCountry, totalRevenue = totalRevenue, deliveredOrders = deliveredOrders, cashTotal = cashTotal, upiTotal = upiTotal, khataTotal = khataTotal, showWebPortalSheet = showWebPortalSheet)(this)
    }
}
}
