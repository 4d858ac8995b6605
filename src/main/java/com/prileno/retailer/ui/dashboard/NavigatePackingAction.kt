package com.prileno.retailer.ui.dashboard

import com.prileno.retailer.data.model.OrderFullDto

internal class NavigatePackingAction(
    private val onNavigateToPacking: (orderId: Int, isB2b: Boolean) -> Unit,
    private val order: OrderFullDto,
) : () -> Unit {
    /**
     * Always opens packing as a retail (non-B2B) order.
     */
    override fun invoke() {
        onNavigateToPacking(order.id, false)
    }
}
