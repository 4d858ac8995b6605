/*
 * Records a ledger entry against an existing party, identified only by its party_id, with the
 * party object supplying the effective party type. The outcome is reported by toast and the onDone
 * callback. A successful response whose status is "pending_approval" gets a message saying it
 * awaits approval in the customer app; any other success uses the store's ledger label. After
 * success it clears selectedPartyForEntry, may share the entry with the returned net balance, and
 * passes the shared khata state to refreshKhata.
 */
package com.prileno.retailer.ui.khata

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AddKhataEntryRequest
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun addPartyKhataEntry(
    party: KhataPartyDto,
    amount: Double,
    txnType: String,
    note: String?,
    storeCountry: StoreCountry,
    context: Context,
    onDone: (Boolean, String?) -> Unit,
    shareWhatsApp: Boolean,
    sessionManager: RetailerSessionManager,
    selectedPartyForEntry: MutableState<KhataPartyDto?>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    summary: MutableState<KhataSummaryResponse?>,
    parties: MutableState<List<KhataPartyDto>>
) {
    try {
        // No name or phone is sent here, unlike addNamedKhataEntry; the server resolves the party
        // from its id.
        val body = AddKhataEntryRequest(
            party_id = party.party_id,
            amount = amount,
            party_type = party.getEffectivePartyType(),
            txn_type = txnType,
            note = note
        )
        val res = RetailerNetworkModule.apiService.addKhataEntry(body)
        if (res.isSuccessful) {
            // A null body yields a null status, so it counts as recorded rather than pending.
            val pendingApproval = res.body()?.status == "pending_approval"
            val successMsg = if (pendingApproval) {
                "Sent to customer app for approval ⏳"
            } else {
                "${storeCountry.ledgerLabel} entry recorded successfully!"
            }
            Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
            onDone(true, null)
            // Clearing the selection happens only on success, so after a failure the same party
            // stays selected for a retry.
            selectedPartyForEntry.value = null
            val netBalance = res.body()?.net_balance
            // The share message uses the name and phone already held on the party object.
            if (shareWhatsApp) shareKhataEntryWhatsApp(context, party.party_name, party.party_phone, amount, txnType, netBalance, note, sessionManager.getRetailerName())
            refreshKhata(coroutineScope, isLoading, loadError, summary, parties)
        } else {
            // The error body is read once as text and turned into a message by
            // khataEntryErrorMessage; the same text goes to onDone and the longer toast.
            val errMsg = khataEntryErrorMessage(res.errorBody()?.string())
            onDone(false, errMsg)
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        val errMsg = "Network error: ${e.localizedMessage}"
        onDone(false, errMsg)
        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
    }
}
