package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.B2BCustomerKhataEntryRequest
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.KhataEntryRequest
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.KhataTransactionDto
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the khata views, the supplier khata refresh, and the
// submit helpers that start khata entry work in a coroutine.
fun readParties(state: MutableState<List<KhataPartyDto>>): List<KhataPartyDto> = state.value
/**
 * These helpers only get or set the state value, with no checks or copying of their own.
 */
private fun writeParties(state: MutableState<List<KhataPartyDto>>, list: List<KhataPartyDto>) { state.value = list }
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSearchQuery(state: MutableState<String>): String = state.value
private fun writeSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readSummary(state: MutableState<KhataSummaryResponse?>): KhataSummaryResponse? = state.value
private fun writeSummary(state: MutableState<KhataSummaryResponse?>, response: KhataSummaryResponse?) { state.value = response }
private fun readAddingSupplierKhata(state: MutableState<Boolean>): Boolean = state.value
fun writeAddingSupplierKhata(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readPendingKhata(state: MutableState<List<B2BKhataPendingEntry>>): List<B2BKhataPendingEntry> = state.value
private fun writePendingKhata(state: MutableState<List<B2BKhataPendingEntry>>, list: List<B2BKhataPendingEntry>) { state.value = list }
fun readSelectedPartyForEntry(state: MutableState<KhataPartyDto?>): KhataPartyDto? = state.value
fun writeSelectedPartyForEntry(state: MutableState<KhataPartyDto?>, dto: KhataPartyDto?) { state.value = dto }
private fun readEntryTxnType(state: MutableState<String>): String = state.value
fun writeEntryTxnType(state: MutableState<String>, value: String) { state.value = value }
private fun readSelectedPartyForHistory(state: MutableState<KhataPartyDto?>): KhataPartyDto? = state.value
fun writeSelectedPartyForHistory(state: MutableState<KhataPartyDto?>, dto: KhataPartyDto?) { state.value = dto }
private fun readHistoryTransactions(state: MutableState<List<KhataTransactionDto>>): List<KhataTransactionDto> = state.value
fun writeHistoryTransactions(state: MutableState<List<KhataTransactionDto>>, list: List<KhataTransactionDto>) { state.value = list }
private fun readHistoryLoading(state: MutableState<Boolean>): Boolean = state.value
fun writeHistoryLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelectedPartyForLimit(state: MutableState<KhataPartyDto?>): KhataPartyDto? = state.value
fun writeSelectedPartyForLimit(state: MutableState<KhataPartyDto?>, dto: KhataPartyDto?) { state.value = dto }
private fun readLimitInput(state: MutableState<String>): String = state.value
fun writeLimitInput(state: MutableState<String>, value: String) { state.value = value }
fun readSavingLimit(state: MutableState<Boolean>): Boolean = state.value
fun writeSavingLimit(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun refreshSupplierKhata(coroutineScope: CoroutineScope, partiesFilter: String, isWholesaler: Boolean, context: Context, isLoading: MutableState<Boolean>, summary: MutableState<KhataSummaryResponse?>, parties: MutableState<List<KhataPartyDto>>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>) {
    coroutineScope.launch {
        writeLoading(isLoading, true)
        try {
            // The three calls run in order, and an exception in any of them skips the rest. A
            // failed summary or pending call keeps the old value without telling the user; only a
            // failed parties call shows a toast.
            val summaryRes = RetailerNetworkModule.apiService.getKhataSummary()
            if (summaryRes.isSuccessful) {
                // A successful response with no body writes null here, clearing any summary shown
                // before.
                writeSummary(summary, summaryRes.body())
            }
            val res = RetailerNetworkModule.apiService.getKhataParties(partiesFilter)
            if (res.isSuccessful && res.body() != null) {
                writeParties(parties, res.body()!!.parties)
            } else {
                // The same refresh serves both modes; only the wording of the error changes.
                val label = if (isWholesaler) "store receivables" else "supplier ledger"
                Toast.makeText(context, "Could not load $label. Tap refresh.", Toast.LENGTH_SHORT).show()
            }
            val pend = RetailerNetworkModule.apiService.getB2BKhataPending()
            if (pend.isSuccessful && pend.body() != null) {
                writePendingKhata(pendingKhata, pend.body()!!.entries)
            }
        } catch (e: Exception) {
            val label = if (isWholesaler) "Store receivables" else "Supplier ledger"
            Toast.makeText(context, "$label unavailable: ${e.localizedMessage ?: "network"}", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success, failure and exception alike, so the loading indicator cannot stay
            // on after the call ends.
            writeLoading(isLoading, false)
        }
    }
}
private fun submitKhataEntry(coroutineScope: CoroutineScope, isWholesaler: Boolean, context: Context, sessionManager: RetailerSessionManager, parties: MutableState<List<KhataPartyDto>>, isAddingSupplierKhata: MutableState<Boolean>, partiesFilter: String, isLoading: MutableState<Boolean>, summary: MutableState<KhataSummaryResponse?>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>, name: String, phone: String, amount: Double, txnType: String, note: String?, shareWhatsApp: Boolean, onDone: (Boolean, String?) -> Unit) {
    coroutineScope.launch {
        writeAddingSupplierKhata(isAddingSupplierKhata, true)
        try {
            if (isWholesaler) {
                // The wholesaler entry goes to the retailer id held in the session; name and phone
                // are only used for the WhatsApp share.
                val retailerId = sessionManager.getRetailerId()
                if (retailerId.isNullOrBlank()) {
                    Toast.makeText(context, "Log in again to add a retailer", Toast.LENGTH_SHORT).show()
                    // Returning from the launch block still runs the finally below, so the adding
                    // flag is cleared even when no request is sent.
                    return@launch
                }
                val res = RetailerNetworkModule.apiService.postB2BCustomerEntry(
                    B2BCustomerKhataEntryRequest(
                        retailerId = retailerId,
                        transactionType = txnType,
                        amount = amount,
                        note = note,
                    )
                )
                if (res.isSuccessful && res.body()?.success == true) {
                    // Turns the transaction type into a toast label by splitting on underscores
                    // and capitalising each piece, e.g. "payment_received" becomes "Payment
                    // Received". Letters already uppercase stay as they are.
                    Toast.makeText(context, txnType.split("_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        openKhataEntryWhatsApp(context, sessionManager, name, phone, txnType, amount, note)
                    }
                    // onDone is only ever called with (true, null), and only after a successful
                    // save; failures and exceptions report through a toast and skip it.
                    onDone(true, null)
                    // The refresh starts its own coroutine on the same scope and is not awaited;
                    // onDone has already run, so callers see success before the lists reload.
                    refreshSupplierKhata(coroutineScope, partiesFilter, true, context, isLoading, summary, parties, pendingKhata)
                } else {
                    // The server's message is shown when there is one; otherwise a fixed fallback
                    // is used.
                    Toast.makeText(context, res.body()?.message ?: "Could not perform entry", Toast.LENGTH_SHORT).show()
                }
            } else {
                val res = RetailerNetworkModule.apiService.postKhataEntry(
                    KhataEntryRequest(
                        transactionType = txnType,
                        amount = amount,
                        note = note,
                        buyerName = name,
                        buyerPhone = phone,
                    )
                )
                if (res.isSuccessful && res.body()?.success == true) {
                    // The prefix check is case-sensitive; any type not starting with "CREDIT_" is
                    // reported as "Payment received".
                    val msg = if (txnType.startsWith("CREDIT_")) "Credit saved" else "Payment received"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        openKhataEntryWhatsApp(context, sessionManager, name, phone, txnType, amount, note)
                    }
                    onDone(true, null)
                    refreshSupplierKhata(coroutineScope, partiesFilter, false, context, isLoading, summary, parties, pendingKhata)
                } else {
                    Toast.makeText(context, res.body()?.message ?: "Could not save entry", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Could not perform entry: ${e.localizedMessage ?: "network"}", Toast.LENGTH_SHORT).show()
        } finally {
            writeAddingSupplierKhata(isAddingSupplierKhata, false)
        }
    }
}
private fun submitSelectedPartyEntry(coroutineScope: CoroutineScope, isWholesaler: Boolean, context: Context, sessionManager: RetailerSessionManager, selectedPartyForEntry: MutableState<KhataPartyDto?>, partiesFilter: String, isLoading: MutableState<Boolean>, summary: MutableState<KhataSummaryResponse?>, parties: MutableState<List<KhataPartyDto>>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>, amount: Double, txnType: String, note: String?, shareWhatsApp: Boolean, onDone: (Boolean, String?) -> Unit) {
    coroutineScope.launch {
        // The party is read once when the coroutine starts, so clearing the selection later does
        // not change the in-flight request. With no selection it returns without a toast.
        val p = readSelectedPartyForEntry(selectedPartyForEntry) ?: return@launch
        // Unlike submitKhataEntry, this path never sets isAddingSupplierKhata, so no busy flag
        // covers this request.
        try {
            if (isWholesaler) {
                val res = RetailerNetworkModule.apiService.postB2BCustomerEntry(
                    B2BCustomerKhataEntryRequest(
                        retailerId = p.retailerId,
                        transactionType = txnType,
                        amount = amount,
                        note = note,
                    )
                )
                if (res.isSuccessful && res.body()?.success == true) {
                    Toast.makeText(context, txnType.split("_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        openKhataEntryWhatsApp(context, sessionManager, p.name, p.phone, txnType, amount, note)
                    }
                    onDone(true, null)
                    refreshSupplierKhata(coroutineScope, partiesFilter, true, context, isLoading, summary, parties, pendingKhata)
                } else {
                    Toast.makeText(context, res.body()?.message ?: "Could not perform entry", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Outside wholesaler mode the entry carries the selected party's supplierId along
                // with its name and phone.
                val res = RetailerNetworkModule.apiService.postKhataEntry(
                    KhataEntryRequest(
                        supplierId = p.supplierId,
                        transactionType = txnType,
                        amount = amount,
                        note = note,
                        buyerName = p.name,
                        buyerPhone = p.phone,
                    )
                )
                if (res.isSuccessful && res.body()?.success == true) {
                    val msg = if (txnType.startsWith("CREDIT_")) "Credit saved" else "Payment received"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        openKhataEntryWhatsApp(context, sessionManager, p.name, p.phone, txnType, amount, note)
                    }
                    onDone(true, null)
                    refreshSupplierKhata(coroutineScope, partiesFilter, false, context, isLoading, summary, parties, pendingKhata)
                } else {
                    Toast.makeText(context, res.body()?.message ?: "Could not save entry", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Could not perform entry: ${e.localizedMessage ?: "network"}", Toast.LENGTH_SHORT).show()
        }
    }
}
