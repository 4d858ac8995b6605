package com.prileno.retailer.ui.khata

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.CreateKhataTransactionRequest
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.KhataTransactionDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.ReceiptShareService
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.launch

@Composable
fun KhataLedgerScreen(
    storeCountry: StoreCountry,
    sessionManager: RetailerSessionManager,
    selectedTab: String
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    var parties by remember { mutableStateOf<List<KhataPartyDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var selectedFilter by remember { mutableStateOf("all") }
    var searchQuery by remember { mutableStateOf("") }
    var selectedPartyForEntry by remember { mutableStateOf<KhataPartyDto?>(null) }
    var entryTxnType by remember { mutableStateOf("credit") }
    var selectedPartyForHistory by remember { mutableStateOf<KhataPartyDto?>(null) }
    var historyTransactions by remember { mutableStateOf<List<KhataTransactionDto>>(emptyList()) }
    var isHistoryLoading by remember { mutableStateOf(false) }
    var selectedPartyForLimit by remember { mutableStateOf<KhataPartyDto?>(null) }
    var limitInput by remember { mutableStateOf("") }
    var isSavingLimit by remember { mutableStateOf(false) }
    var summary by remember { mutableStateOf<KhataSummaryResponse?>(null) }
    var isAddingNewParty by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Load khata summary and parties
    fun refreshKhata() {
        // Each call starts a separate coroutine, so overlapping refreshes each write state and the
        // last one to finish wins.
        coroutineScope.launch {
            isLoading = true
            loadError = null
            try {
                val summaryRes = RetailerNetworkModule.apiService.getKhataSummary()
                // A failed summary call sets no error and leaves the previous summary in place.
                if (summaryRes.isSuccessful) summary = summaryRes.body()

                // Parties are always requested as "receivable", whatever selectedFilter holds.
                val partiesRes = RetailerNetworkModule.apiService.getKhataParties("receivable")
                if (partiesRes.isSuccessful && partiesRes.body() != null) {
                    parties = partiesRes.body()!!.parties
                } else {
                    loadError = "Could not load credit ledger"
                    parties = emptyList()
                }
            } catch (e: Exception) {
                // An exception from either call empties the list, but a summary already fetched is
                // kept.
                loadError = e.localizedMessage ?: "Network error loading ledger"
                parties = emptyList()
            } finally {
                isLoading = false
            }
        }
    }

    val onAddPartySubmitted: (String, String, Double, String, String?, Boolean, (Boolean, String?) -> Unit) -> Unit =
        { name, phone, amount, txnType, note, shareWhatsApp, onDone ->
            coroutineScope.launch {
                try {
                    val request = CreateKhataTransactionRequest(
                        customerName = name,
                        customerPhone = phone.ifBlank { null },
                        tab = selectedTab,
                        amount = amount,
                        transactionType = txnType,
                        note = note
                    )
                    val txRes = RetailerNetworkModule.apiService.createKhataTransaction(request)

                    // If the response carries no party, a local one is built so the receipt can
                    // still be shared. The balance is signed by type: a debit of 250 gives -250.
                    // It is used only for sharing, since the list is reloaded below.
                    val party = txRes.body()?.party ?: KhataPartyDto(
                        customerName = name,
                        phone = phone,
                        currentBalance = if (txnType == "credit") amount else -amount
                    )

                    // Open WhatsApp if requested
                    if (shareWhatsApp && party.phone.isNotBlank()) {
                        ReceiptShareService.shareKhataReceiptViaWhatsApp(context, party, amount, txnType, storeCountry)
                    }

                    // Close the add-party dialog
                    isAddingNewParty = false
                    // The dialog gets its result before the reload. refreshKhata launches its own
                    // coroutine, so this does not wait for the ledger to load.
                    onDone(true, null)

                    // Reload summary and parties
                    refreshKhata()
                } catch (e: Exception) {
                    // On failure isAddingNewParty is left unchanged, so the dialog stays open with
                    // the message.
                    val message = e.localizedMessage ?: "Failed to register party"
                    loadError = message
                    onDone(false, message)
                }
            }
        }

    // Builds the submit handler of the entry dialog for the given party
    fun onEntrySubmitted(
        party: KhataPartyDto
    ): (Double, String, String?, Boolean, (Boolean, String?) -> Unit) -> Unit =
        { amount, txnType, note, shareWhatsApp, onDone ->
            coroutineScope.launch {
                try {
                    // Existing entries reuse the party's own tab and due date rather than
                    // selectedTab.
                    val request = CreateKhataTransactionRequest(
                        customerName = party.customerName,
                        customerPhone = party.phone,
                        tab = party.tab,
                        amount = amount,
                        transactionType = txnType,
                        note = note,
                        dueDate = party.dueDate
                    )
                    val txRes = RetailerNetworkModule.apiService.createKhataTransaction(request)

                    // If the response carries no party, the balance is adjusted locally for the
                    // receipt. A balance of 1000 becomes 1200 after a credit of 200, or 800 after
                    // a debit.
                    val updatedParty = txRes.body()?.party ?: party.copy(
                        currentBalance = if (txnType == "credit") party.currentBalance + amount else party.currentBalance - amount
                    )

                    // Share receipt via WhatsApp if requested
                    if (shareWhatsApp && updatedParty.phone.isNotBlank()) {
                        ReceiptShareService.shareKhataReceiptViaWhatsApp(context, updatedParty, amount, txnType, storeCountry)
                    }

                    // Close the entry dialog
                    selectedPartyForEntry = null
                    onDone(true, null)

                    // Refresh
                    refreshKhata()
                } catch (e: Exception) {
                    val message = e.localizedMessage ?: "Failed to record ledger entry"
                    loadError = message
                    onDone(false, message)
                }
            }
        }
}
