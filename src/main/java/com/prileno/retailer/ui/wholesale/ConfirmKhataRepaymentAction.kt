/*
 * Confirms one pending khata repayment entry on the server. When the server accepts it, the action
 * shows a short notice and reloads the supplier khata through refreshSupplierKhata, passing on the
 * same scope, filter, role flag and state holders it was built with.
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

class ConfirmKhataRepaymentAction(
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
            // Sends the entry's id with the action string "confirm". Rejecting uses the same
            // endpoint with "reject".
            val res = RetailerNetworkModule.apiService.confirmB2BKhataRepayment(B2BKhataConfirmRequest(entry.id, "confirm"))
            if (res.isSuccessful) {
                Toast.makeText(context, "Confirmed & locked", Toast.LENGTH_SHORT).show()
                // The reload runs only after a successful response, so a refused request leaves
                // the state holders as they were.
                refreshSupplierKhata(coroutineScope, partiesFilter, isWholesaler, context, isLoading, summary, parties, pendingKhata)
            } else Toast.makeText(context, "Could not confirm", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
        }
    }
}
