package com.prileno.retailer.ui.packing

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AdjustItemRequest
import com.prileno.retailer.data.model.OrderItemDetailDto

/**
 * Every outcome (success, HTTP error or exception) reloads the order, so the shown stock status
 * follows the server whatever happened.
 */
internal suspend fun PackingViewModel.toggleOutOfStock(
        orderId: Int,
        item: OrderItemDetailDto,
        newAvailability: Int,
    ) {
        try {
            // Only availabilityStatus is passed, so the other request fields keep their default
            // values.
            val res = RetailerNetworkModule.apiService.adjustItem(
                orderId,
                item.id,
                AdjustItemRequest(availabilityStatus = newAvailability),
            )
            if (res.isSuccessful) {
                fetchOrderInternal(orderId)
            } else {
                _packErrorMessage.value = extractErrorMessage(res.errorBody()?.string().orEmpty())
                    ?: "Could not update stock status. Please try again."
                fetchOrderInternal(orderId)
            }
        } catch (e: Exception) {
            _packErrorMessage.value = e.localizedMessage ?: "Network error updating stock status"
            fetchOrderInternal(orderId)
        }
    }
