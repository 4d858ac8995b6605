/*
 * Models the packing screen's three states: loading, a loaded order with its items and running
 * total, or an error message.
 */
package com.prileno.retailer.ui.packing

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto

sealed interface PackingUiState {
    object Loading : PackingUiState
    data class Success(
        val order: OrderFullDto,
        val items: List<OrderItemDetailDto>,
        val liveTotal: Double,
    ) : PackingUiState
    data class Error(val message: String) : PackingUiState
}
