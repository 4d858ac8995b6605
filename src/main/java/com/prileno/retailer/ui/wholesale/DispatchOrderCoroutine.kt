/*
 * Sends the dispatch request for one B2B order and reports the outcome by Toast. While the request
 * runs, actionOrderId holds the order's id, and the finally block clears it after success, an
 * error response or an exception. Only a successful response goes on to shareTempoForOrder, with
 * the driver token from the body, and then to refreshIncoming with the shared isLoading and orders
 * states.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.RetailerSessionManager

import kotlinx.coroutines.CoroutineScope

internal class DispatchOrderCoroutine(
    private val order: OrderFullDto,
    private val context: Context,
    private val actionOrderId: MutableState<Int?>,
    private val sessionManager: RetailerSessionManager,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val orders: MutableState<List<OrderFullDto>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        actionOrderId.value = order.id
        try {
            val res = RetailerNetworkModule.apiService.dispatchB2BOrder(order.id)
            if (res.isSuccessful) {
                Toast.makeText(context, "Marked out for delivery", Toast.LENGTH_SHORT).show()
                // driver_token is passed as null when the response body is missing or carries no
                // token.
                shareTempoForOrder(context, sessionManager, order, res.body()?.driver_token)
                refreshIncoming(coroutineScope, sessionManager, context, isLoading, orders)
            } else {
                Toast.makeText(
                    context,
                    ApiErrorMessages.extract(res.errorBody()?.string(), res.code(), "Dispatch failed"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
        } finally {
            actionOrderId.value = null
        }
    }

}
