/*
 * Sends one khata entry for the party already held in selectedPartyForEntry, reusing that party's
 * id, name and phone. For a wholesaler, every credit goes to the B2B repayment endpoint with no
 * phone lookup, and every other entry goes to the add-entry endpoint. On success it clears the
 * selection, optionally shares to WhatsApp and refreshes the lists, while failures go to a toast
 * and onDone(false, message).
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AddKhataEntryRequest
import com.prileno.retailer.data.model.AddKhataEntryResponse
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.B2BKhataRepaymentRequest
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.ui.khata.shareKhataEntryWhatsApp
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Records a khata entry for the currently selected party. A wholesaler's credit entry is
 * recorded as a B2B repayment.
 */
suspend fun submitSelectedPartyKhataEntry(
    isWholesaler: Boolean,
    txnType: String,
    amount: Double,
    note: String,
    context: Context,
    onDone: (Boolean, String?) -> Unit,
    shareWhatsApp: Boolean,
    sessionManager: RetailerSessionManager,
    selectedPartyForEntry: MutableState<KhataPartyDto?>,
    coroutineScope: CoroutineScope,
    partiesFilter: String,
    isLoading: MutableState<Boolean>,
    summary: MutableState<KhataSummaryResponse?>,
    parties: MutableState<List<KhataPartyDto>>,
    pendingKhata: MutableState<List<B2BKhataPendingEntry>>
) {
    try {
        // The party is copied into a local value before any call, so it stays usable for the share
        // text after the selection is cleared below; a null selection throws here and is reported
        // through the generic catch as a network error.
        val party = selectedPartyForEntry.value!!
        val res = if (isWholesaler && txnType == "credit") {
            RetailerNetworkModule.apiService.recordB2BKhataRepayment(
                B2BKhataRepaymentRequest(party.party_id, amount, note, "gaddi")
            )
        } else {
            RetailerNetworkModule.apiService.addKhataEntry(
                AddKhataEntryRequest(
                    party_id = party.party_id,
                    party_name = party.party_name,
                    party_phone = party.party_phone,
                    party_type = if (isWholesaler) "customer" else "wholesaler",
                    amount = amount,
                    txn_type = txnType,
                    note = note
                )
            )
        }
        if (res.isSuccessful) {
            val roleLabel = if (isWholesaler) "Store" else "Supplier"
            Toast.makeText(context, "$roleLabel entry recorded successfully!", Toast.LENGTH_SHORT).show()
            onDone(true, null)
            // Clearing the selection comes after onDone(true) and only on success, so a failed
            // entry keeps the same party selected for a retry.
            selectedPartyForEntry.value = null
            // The safe cast gives null instead of throwing when the body is not an
            // AddKhataEntryResponse, so the share then receives a null balance.
            val responseBody = res.body() as? AddKhataEntryResponse
            val netBalAfter = responseBody?.net_balance
            if (shareWhatsApp) shareKhataEntryWhatsApp(context, party.party_name, party.party_phone, amount, txnType, netBalAfter, note, sessionManager.getRetailerName())
            refreshSupplierKhata(coroutineScope, partiesFilter, isWholesaler, context, isLoading, summary, parties, pendingKhata)
        } else {
            val errStr = res.errorBody()?.string() ?: ""
            // This validation text mentions only the amount, because the phone here comes from the
            // stored party and not from user input.
            val errMsg = if (errStr.contains("Validation Error")) "Invalid entry. Check amount." else "Failed to record entry. Please try again."
            onDone(false, errMsg)
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // A cancelled caller (the user left the screen) stops here, with no error shown.
        throw e
    } catch (e: Exception) {
        // If the exception carries no message, the text reads "Network error: null".
        val errMsg = "Network error: ${e.localizedMessage}"
        onDone(false, errMsg)
        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
    }
}
