/*
 * Sends one khata entry typed in by name and phone, then reports the outcome through a toast and
 * the onDone callback. A wholesaler's credit goes to the B2B repayment endpoint when the phone
 * matches a loaded party, and every other case goes to the add-entry endpoint with no party id.
 * Only on success does it close the form, optionally share to WhatsApp and refresh the khata
 * lists, while cancellation is passed up untouched.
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
 * Records a khata entry for a party entered by name and phone. A wholesaler's credit entry for a
 * party already known by the same phone digits is recorded as a B2B repayment instead.
 */
suspend fun submitWholesaleKhataEntry(
    isWholesaler: Boolean,
    txnType: String,
    amount: Double,
    note: String,
    name: String,
    phone: String,
    context: Context,
    onDone: (Boolean, String?) -> Unit,
    shareWhatsApp: Boolean,
    sessionManager: RetailerSessionManager,
    parties: MutableState<List<KhataPartyDto>>,
    isAddingSupplierKhata: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    partiesFilter: String,
    isLoading: MutableState<Boolean>,
    summary: MutableState<KhataSummaryResponse?>,
    pendingKhata: MutableState<List<B2BKhataPendingEntry>>
) {
    try {
        val res = if (isWholesaler && txnType == "credit") {
            // Phones are compared by digits only, so "+91 98765-43210" matches "919876543210", but
            // "98765 43210" does not match "+91 9876543210" because of the extra country digits;
            // the first match wins, and an entered phone with no digits matches any party whose
            // phone has none.
            val existingParty = parties.value.find { it.party_phone.filter { c -> c.isDigit() } == phone.filter { it.isDigit() } }
            if (existingParty != null) {
                // The repayment carries only the matched party's id, so the typed name is not sent
                // and appears only in the toast and share text.
                RetailerNetworkModule.apiService.recordB2BKhataRepayment(
                    B2BKhataRepaymentRequest(existingParty.party_id, amount, note, "gaddi")
                )
            } else {
                RetailerNetworkModule.apiService.addKhataEntry(
                    AddKhataEntryRequest(party_id = null, party_name = name, party_phone = phone, party_type = "customer", amount = amount, txn_type = txnType, note = note)
                )
            }
        } else {
            // The party type sent depends on the role: a wholesaler's debit records the party as
            // "customer", and a retailer's entry of either type records it as "wholesaler".
            RetailerNetworkModule.apiService.addKhataEntry(
                AddKhataEntryRequest(party_id = null, party_name = name, party_phone = phone, party_type = if (isWholesaler) "customer" else "wholesaler", amount = amount, txn_type = txnType, note = note)
            )
        }

        if (res.isSuccessful) {
            val roleLabel = if (isWholesaler) "Store" else "Supplier"
            Toast.makeText(context, "$roleLabel entry recorded for $name!", Toast.LENGTH_SHORT).show()
            onDone(true, null)
            // The form flag is cleared after onDone(true) and only on success, so a failed entry
            // keeps the typed values on screen.
            isAddingSupplierKhata.value = false
            // The safe cast yields null instead of throwing when the body is not an
            // AddKhataEntryResponse, so the share then receives a null balance.
            val responseBody = res.body() as? AddKhataEntryResponse
            val netBalAfter = responseBody?.net_balance
            if (shareWhatsApp) shareKhataEntryWhatsApp(context, name, phone, amount, txnType, netBalAfter, note, sessionManager.getRetailerName())
            // The refresh runs only after success, so a rejected entry leaves the shown summary,
            // parties and pending lists as they were.
            refreshSupplierKhata(coroutineScope, partiesFilter, isWholesaler, context, isLoading, summary, parties, pendingKhata)
        } else {
            val errStr = res.errorBody()?.string() ?: ""
            // Only an error body containing "Validation Error" gets the input hint, and any other
            // failure or an empty body gets the generic retry text.
            val errMsg = if (errStr.contains("Validation Error")) "Invalid entry details. Please check amount and mobile number." else "Failed to record entry. Please try again."
            onDone(false, errMsg)
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // A cancelled caller (the user left the screen) stops here, with no error shown.
        throw e
    } catch (e: Exception) {
        // Any other exception lands here, not only network failures.
        val errMsg = "Network error: ${e.localizedMessage}"
        onDone(false, errMsg)
        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
    }
}
