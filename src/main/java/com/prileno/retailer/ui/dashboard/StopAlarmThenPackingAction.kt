package com.prileno.retailer.ui.dashboard

import android.content.Context
import com.prileno.retailer.data.model.OrderFullDto

internal class StopAlarmThenPackingAction(
    private val viewModel: RetailerDashboardViewModel,
    private val context: Context,
    private val order: OrderFullDto,
    private val onNavigateToPacking: (orderId: Int, isB2b: Boolean) -> Unit,
) : () -> Unit {
    /**
     * The alarm stops before the request, whatever its outcome. Navigation runs only through
     * onSuccess, after the status becomes "packing".
     */
    override fun invoke() {
        viewModel.stopAlarm(context)
        viewModel.updateOrderStatus(
            context,
            order.id,
            "packing",
            onSuccess = NavigatePackingAction(onNavigateToPacking, order),
        )
    }
}
