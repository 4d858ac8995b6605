package com.prileno.retailer.ui.dashboard

import android.content.Context
import com.prileno.retailer.data.model.OrderFullDto

internal class StopAlarmAndPackAction(
    private val viewModel: RetailerDashboardViewModel,
    private val context: Context,
    private val onNavigateToPacking: (orderId: Int, isB2b: Boolean) -> Unit,
    private val order: OrderFullDto,
) : () -> Unit {
    /**
     * Silences the alarm before leaving the screen. Navigation happens at once, with no status
     * update, and isB2b is always false.
     */
    override fun invoke() {
        viewModel.stopAlarm(context)
        onNavigateToPacking(order.id, false)
    }
}
