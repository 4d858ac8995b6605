package com.prileno.retailer.ui.dashboard

import com.prileno.retailer.data.model.OrderFullDto

internal class NavigatePackingAction(
    private val onNavigateToPacking: (orderId: Int, isPickup: Boolean) -> Unit,
    private val order: OrderFullDto,
) : () -> Unit {
    /**
     * Always opens packing as a non-pickup order.
     */
    override fun invoke() {
        onNavigateToPacking(order.id, false)
    }
}
