package com.prileno.retailer.ui.dashboard

import android.content.Context
import android.content.DialogInterface
import com.prileno.retailer.data.model.OrderFullDto

internal class RejectOrderClickListener(
    private val viewModel: RetailerDashboardViewModel,
    private val context: Context,
    private val order: OrderFullDto,
) : DialogInterface.OnClickListener {
    /**
     * Ignores both the dialog and which button was pressed. It is only wired to the positive
     * button, so "cancelled" is sent only on confirmation.
     */
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) {
        viewModel.updateOrderStatus(context, order.id, "cancelled")
    }
}
