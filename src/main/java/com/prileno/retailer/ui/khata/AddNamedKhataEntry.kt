/*
 * Records a ledger entry for a party given by name and phone instead of an existing id, posting it
 * through the API service and reporting the outcome by toast and the onDone callback. On success
 * it clears isAddingNewParty, may pass the entry and the server's net balance to
 * shareKhataEntryWhatsApp, then hands the caller's loading, error, summary and party state to
 * refreshKhata. An unsuccessful response and a thrown exception both call onDone(false, message)
 * before showing the toast.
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

internal suspend fun addNamedKhataEntry(
    name: String,
    phone: String,
    selectedTab: String,
    amount: Double,
    txnType: String,
    note: String?,
    context: Context,
    storeCountry: StoreCountry,
    onDone: (Boolean, String?) -> Unit,
    shareWhatsApp: Boolean,
    sessionManager: RetailerSessionManager,
    isAddingNewParty: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    summary: MutableState<KhataSummaryResponse?>,
    parties: MutableState<List<KhataPartyDto>>
) {
    try {
        // Only the exact tab value "receivables" gives party type customer; every other tab value
        // is sent as wholesaler.
        val body = AddKhataEntryRequest(
            party_name = name,
            party_phone = phone,
            party_type = if (selectedTab == "receivables") "customer" else "wholesaler",
            amount = amount,
            txn_type = txnType,
            note = note
        )
        val res = RetailerNetworkModule.apiService.addKhataEntry(body)
        if (res.isSuccessful) {
            Toast.makeText(context, "${storeCountry.ledgerLabel} entry recorded for $name!", Toast.LENGTH_SHORT).show()
            // onDone runs before the flag is cleared and before the share and refresh steps.
            onDone(true, null)
            isAddingNewParty.value = false
            // A missing body gives a null balance, which is passed on as is.
            val netBalance = res.body()?.net_balance
            if (shareWhatsApp) shareKhataEntryWhatsApp(context, name, phone, amount, txnType, netBalance, note, sessionManager.getRetailerName())
            refreshKhata(coroutineScope, isLoading, loadError, summary, parties)
        } else {
            val errMsg = khataEntryErrorMessage(res.errorBody()?.string())
            onDone(false, errMsg)
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // The catch also covers exceptions thrown by the toast, share and refresh steps after a
        // successful response.
        val errMsg = "Network error: ${e.localizedMessage}"
        onDone(false, errMsg)
        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
    }
}
