/*
 * Rejects one pending khata repayment entry on the server and, on success, reloads the supplier
 * khata through refreshSupplierKhata without showing a notice. Because invoke suspends, it must be
 * called from a coroutine.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.B2BKhataConfirmRequest
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse

import kotlinx.coroutines.CoroutineScope

class RejectKhataRepaymentAction(
    private val entry: B2BKhataPendingEntry,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val partiesFilter: String,
    private val isWholesaler: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val summary: MutableState<KhataSummaryResponse?>,
    private val parties: MutableState<List<KhataPartyDto>>,
    private val pendingKhata: MutableState<List<B2BKhataPendingEntry>>
) {
    suspend operator fun invoke() {
        try {
            // This is the same endpoint and request type as confirming; only the action string
            // "reject" differs.
            val res = RetailerNetworkModule.apiService.confirmB2BKhataRepayment(B2BKhataConfirmRequest(entry.id, "reject"))
            if (res.isSuccessful) {
                refreshSupplierKhata(coroutineScope, partiesFilter, isWholesaler, context, isLoading, summary, parties, pendingKhata)
            } else Toast.makeText(context, "Could not reject", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Exceptions thrown by the request, or thrown directly by refreshSupplierKhata, both
            // land here and show the same message.
            Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
        }
    }
}
