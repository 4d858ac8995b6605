package com.prileno.retailer.ui.wholesale

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataTransactionDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadPartyHistoryAction(
    private val party: KhataPartyDto,
    private val coroutineScope: CoroutineScope,
    private val selectedPartyForHistory: MutableState<KhataPartyDto?>,
    private val isHistoryLoading: MutableState<Boolean>,
    private val historyTransactions: MutableState<List<KhataTransactionDto>>
) : () -> Unit {
    override fun invoke() {
        selectedPartyForHistory.value = party
        // The old list is cleared first so another party's transactions never show while this one
        // loads.
        isHistoryLoading.value = true
        historyTransactions.value = emptyList()
        coroutineScope.launch {
            try {
                val res = RetailerNetworkModule.apiService.getKhataLedger(party.party_id)
                // A success with no body leaves the history empty, the same as a failure. An answer
                // that comes after another party was opened is dropped.
                if (res.isSuccessful && res.body() != null && selectedPartyForHistory.value == party) historyTransactions.value = res.body()!!.transactions
            } catch (e: Exception) {
                // On failure the history simply stays empty
            } finally {
                // Runs on success, error response or exception, so the spinner stops, unless it
                // now belongs to another party's load.
                if (selectedPartyForHistory.value == party) isHistoryLoading.value = false
            }
        }
    }
}
