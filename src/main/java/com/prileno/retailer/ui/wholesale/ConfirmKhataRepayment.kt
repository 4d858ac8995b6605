/*
 * Sends a confirm request for one pending B2B khata repayment. On a successful response it shows a
 * toast and reloads both lists by writing them into the two given states. A failed response shows
 * nothing and refreshes nothing. A thrown network error only shows a toast, so every state stays
 * as it was.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.B2BKhataConfirmRequest
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.RetailerSessionManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun confirmKhataRepayment(
    entry: B2BKhataPendingEntry,
    context: Context,
    scope: CoroutineScope,
    manager: RetailerSessionManager,
    myOpenIndents: MutableState<List<OrderFullDto>>,
    pendingKhata: MutableState<List<B2BKhataPendingEntry>>
) {
    try {
        // The request pairs the entry's id with the fixed action "confirm".
        val response = RetailerNetworkModule.apiService.confirmB2BKhataRepayment(
            B2BKhataConfirmRequest(entry.id, "confirm"))
        if (response.isSuccessful) {
            Toast.makeText(context, "Payment confirmed. Receipt locked.", Toast.LENGTH_SHORT).show()
            refreshMyOpenIndents(scope, manager, { myOpenIndents.value = it }, { pendingKhata.value = it })
        }
    } catch (e: CancellationException) {
        // Rethrowing cancellation lets the caller's coroutine stop normally instead of showing a
        // network-error toast.
        throw e
    } catch (e: Exception) {
        // The entry stays pending; the message tells the user it was not confirmed.
        Toast.makeText(context, "Network error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
