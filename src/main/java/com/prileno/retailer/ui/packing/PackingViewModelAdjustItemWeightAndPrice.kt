package com.prileno.retailer.ui.packing

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AdjustItemRequest

/**
 * Only failures reload the order, so after a rejected or lost save the screen is brought back in
 * line with the server.
 */
internal suspend fun PackingViewModel.adjustItemWeightAndPrice(orderId: Int, itemId: Int, weight: Double, price: Double) {
        try {
            val res = RetailerNetworkModule.apiService.adjustItem(orderId, itemId, AdjustItemRequest(weight, price))
            if (!res.isSuccessful) {
                _packErrorMessage.value = extractErrorMessage(res.errorBody()?.string().orEmpty())
                    ?: "Could not save weight/price. Please try again."
                fetchOrderInternal(orderId)
            }
        } catch (e: Exception) {
            _packErrorMessage.value = e.localizedMessage ?: "Network error saving weight/price"
            fetchOrderInternal(orderId)
        }
    }
