package com.prileno.retailer.ui.packing

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.SuggestSubstituteRequest

internal suspend fun PackingViewModel.suggestSubstitute(
        orderId: Int,
        itemId: Int,
        subName: String,
        subPrice: Double,
        onDone: (Boolean) -> Unit,
    ) {
        try {
            val res = RetailerNetworkModule.apiService.suggestSubstitute(
                orderId,
                itemId,
                SuggestSubstituteRequest(subName, subPrice),
            )
            if (!res.isSuccessful) {
                _packErrorMessage.value = extractErrorMessage(res.errorBody()?.string().orEmpty())
                    ?: "Could not suggest substitute"
                // onDone runs exactly once on every path: false on an HTTP error or exception, and
                // true only after the order is reloaded.
                onDone(false)
                return
            }
            fetchOrderInternal(orderId)
            onDone(true)
        } catch (e: Exception) {
            // Unlike the other edits, a failed suggestion does not reload the order.
            _packErrorMessage.value = e.localizedMessage ?: "Network error suggesting substitute"
            onDone(false)
        }
    }
