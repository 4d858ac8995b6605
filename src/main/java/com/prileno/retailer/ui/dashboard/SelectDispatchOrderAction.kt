package com.prileno.retailer.ui.dashboard

import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.model.OrderFullDto

internal class SelectDispatchOrderAction(
    private val order: OrderFullDto,
    private val selectedDispatchOrder: MutableState<OrderFullDto?>,
) : () -> Unit {
    /**
     * Replaces any earlier selection; the last order clicked wins. Observers of the state
     * recompose.
     */
    override fun invoke() {
        selectedDispatchOrder.value = order
    }
}
