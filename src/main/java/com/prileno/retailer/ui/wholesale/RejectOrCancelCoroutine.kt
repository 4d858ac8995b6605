/*
 * Rejects or cancels one B2B order depending on the session's role, then reports the outcome by
 * Toast. While the request runs, actionOrderId marks the order as busy, and the finally block
 * resets it whether the call succeeds, fails or throws. Only a successful response leads to
 * refreshIncoming with the shared isLoading and orders states.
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

internal class RejectOrCancelCoroutine(
    private val order: OrderFullDto,
    private val sessionManager: RetailerSessionManager,
    private val context: Context,
    private val actionOrderId: MutableState<Int?>,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val orders: MutableState<List<OrderFullDto>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        actionOrderId.value = order.id
        try {
            // Wholesalers reject the order; everyone else cancels it
            val asReject = sessionManager.isWholesaler()
            // Both endpoints take the order id and a body map with a single "reason" entry. The
            // asReject flag chosen here also picks the success and failure texts below.
            val res = if (asReject)
                RetailerNetworkModule.apiService.rejectB2BOrder(order.id, mapOf("reason" to "Rejected from wholesale hub"))
            else
                RetailerNetworkModule.apiService.cancelB2BOrder(order.id, mapOf("reason" to "Cancelled from wholesale hub"))
            if (res.isSuccessful) {
                Toast.makeText(context, if (asReject) "Restock rejected" else "Restock cancelled", Toast.LENGTH_SHORT).show()
                refreshIncoming(coroutineScope, sessionManager, context, isLoading, orders)
            } else {
                Toast.makeText(
                    context,
                    ApiErrorMessages.extract(
                        res.errorBody()?.string(),
                        res.code(),
                        if (asReject) "Reject failed" else "Cancel failed"
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // Any exception thrown by the request ends here, so no refresh happens in that case.
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
        } finally {
            actionOrderId.value = null
        }
    }
}
