package com.prileno.retailer.ui.dashboard

import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.model.OrderFullDto

internal class SelectHandoverOrderAction(
    private val order: OrderFullDto,
    private val selectedHandoverOrder: MutableState<OrderFullDto?>,
) : () -> Unit {
    /**
     * Replaces any earlier selection; the last order clicked wins. Observers of the state
     * recompose.
     */
    override fun invoke() {
        selectedHandoverOrder.value = order
    }
}
