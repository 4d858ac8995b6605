package com.prileno.retailer.ui.dashboard

import android.app.AlertDialog
import android.content.Context
import com.prileno.retailer.data.model.OrderFullDto

internal class RejectOrderDialogAction(
    private val context: Context,
    private val order: OrderFullDto,
    private val viewModel: RetailerDashboardViewModel,
) : () -> Unit {
    /**
     * Asks before cancelling, and nothing changes until "Reject" is pressed. "Keep" has a null
     * listener, so it only dismisses the dialog.
     */
    override fun invoke() {
        AlertDialog.Builder(context)
            .setTitle("Reject order?")
            .setMessage("Cancel order #${order.id}? The customer will see this as cancelled.")
            .setPositiveButton("Reject", RejectOrderClickListener(viewModel, context, order))
            .setNegativeButton("Keep", null)
            .show()
    }
}
