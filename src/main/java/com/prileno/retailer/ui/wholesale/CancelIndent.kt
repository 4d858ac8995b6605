/*
 * Cancels a wholesale indent through the retailer API and reports the result in a short toast. On
 * success it refreshes the open indents and pending khata lists. Failures show the server's error
 * text or a fallback message.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelIndent(
    order: OrderFullDto,
    context: Context,
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    myOpenIndents: MutableState<List<OrderFullDto>>,
    pendingKhata: MutableState<List<B2BKhataPendingEntry>>
) {
    try {
        // Every cancellation sends the same fixed reason in its request body.
        val res = RetailerNetworkModule.apiService.cancelB2BOrder(order.id, mapOf("reason" to "Cancelled by retailer"))
        if (res.isSuccessful) {
            Toast.makeText(context, "Indent #${order.id} cancelled", Toast.LENGTH_SHORT).show()
            // The two lambdas write the refreshed results into the caller's MutableStates.
            refreshMyOpenIndents(coroutineScope, sessionManager, { myOpenIndents.value = it }, { pendingKhata.value = it })
        } else {
            // The error body is cut to 120 characters. A missing or blank body falls back to
            // "Cancel failed".
            val msg = res.errorBody()?.string()?.take(120)
            Toast.makeText(context, msg?.takeIf { it.isNotBlank() } ?: "Cancel failed", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Exceptions thrown by the request are caught here, and their message is shown.
        Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
