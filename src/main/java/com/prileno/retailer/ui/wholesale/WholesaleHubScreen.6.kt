package com.prileno.retailer.ui.wholesale

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.KhataTransactionDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.khata.AddKhataEntryDialog
import com.prileno.retailer.ui.khata.AddNewPartyKhataDialog
import com.prileno.retailer.ui.khata.KhataHistoryDialog
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950
import kotlinx.coroutines.launch

/**
 * Khata screen for both roles. Wholesalers see stores that owe them and can add stores and set
 * credit ceilings. Others see suppliers they owe. Dialog visibility is driven by the nullable
 * "selected party" states below.
 */
@Composable
fun WholesaleKhataView() {
    val context = LocalContext.current
    val sessionManager = remember { DigiParchiRetailerApp.getInstance().sessionManager }
    // This is read once when the screen enters composition. Every role-dependent label, filter,
    // endpoint and button below follows this value.
    val isWholesaler = remember { sessionManager.isWholesaler() }
    val countryCode = sessionManager.getCountryCode()
    // Keyed on countryCode, which is re-read on every recomposition, so a change of country in the
    // session recomputes the store country. A null result hides the country line and empties the
    // label's brackets.
    val storeCountry = remember(countryCode) { StoreCountries.findByCode(sessionManager.getCountryCode()) }
    val scope = rememberCoroutineScope()
    // Wholesalers list the stores that owe them and everyone else lists the suppliers they owe.
    // This string is sent as the party filter on every refresh.
    val partiesFilter = if (isWholesaler) "receivable" else "payable"
    val accentColor = if (isWholesaler) emeraldSuccess else roseError
    var parties by remember { mutableStateOf<List<KhataPartyDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var searchQuery by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf<KhataSummaryResponse?>(null) }
    var isAddingSupplierKhata by remember { mutableStateOf(false) }
    var pendingKhata by remember { mutableStateOf<List<B2BKhataPendingEntry>>(emptyList()) }
    var selectedPartyForEntry by remember { mutableStateOf<KhataPartyDto?>(null) }
    var entryTxnType by remember { mutableStateOf("credit") }
    var selectedPartyForHistory by remember { mutableStateOf<KhataPartyDto?>(null) }
    var historyTransactions by remember { mutableStateOf<List<KhataTransactionDto>>(emptyList()) }
    var isHistoryLoading by remember { mutableStateOf(false) }
    var selectedPartyForLimit by remember { mutableStateOf<KhataPartyDto?>(null) }
    var limitInput by remember { mutableStateOf("") }
    var isSavingLimit by remember { mutableStateOf(false) }

    // Reloads the party list, the khata summary and the pending entries.
    fun refreshSupplierKhata() {
        // The three calls run one after another in a single try. If one throws, the calls after it
        // are skipped. Example: a network error on parties leaves the summary and pending entries
        // unloaded. A non-success response instead keeps that field's previous value.
        scope.launch {
            isLoading = true
            try {
                val partiesResp = DigiParchiRetailerApi.listKhataParties(partiesFilter)
                if (partiesResp.isSuccessful) {
                    parties = partiesResp.body() ?: emptyList()
                }
                val sumResp = DigiParchiRetailerApi.getKhataSummary()
                if (sumResp.isSuccessful) {
                    summary = sumResp.body()
                }
                val pendingResp = DigiParchiRetailerApi.getKhataPending()
                if (pendingResp.isSuccessful) {
                    pendingKhata = pendingResp.body() ?: emptyList()
                }
            } catch (e: Exception) {
                // Only thrown errors reach here. Non-success responses fail silently and keep
                // earlier data.
                Toast.makeText(
                    context,
                    if (isWholesaler) "Could not load store dues" else "Could not load supplier dues",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // This sits in finally so the spinner clears on success, on a failed response and
                // on an exception alike.
                isLoading = false
            }
        }
    }

    // The Unit key runs the first load only once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshSupplierKhata()
    }
    // An empty query matches every party, since every string contains "". Phone is matched
    // case-sensitively, while name ignores case.
    val filteredParties = parties.filter {
        it.party_name.contains(searchQuery, ignoreCase = true) || it.party_phone.contains(searchQuery)
    }
    val totalAmount = if (isWholesaler) {
        // Wholesalers prefer mandi_receivables, fall back to total_receivable, and show 0.0 when
        // the summary is missing or both are null.
        summary?.mandi_receivables ?: summary?.total_receivable ?: 0.0
    } else {
        summary?.total_payable ?: 0.0
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(slate950)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp)
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = slate900),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = if (isWholesaler) "Receivable from stores" else "Payable to suppliers",
                        color = accentColor,
                        fontSize = 12.sp
                    )
                    // This is plain Double interpolation, so 1500.0 shows as "₹ 1500.0" and 12.5
                    // as "₹ 12.5". The rupee sign is used whatever storeCountry is.
                    Text(
                        text = "₹ $totalAmount",
                        color = slate100,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    if (storeCountry != null) {
                        Text(
                            text = storeCountry.name,
                            color = slate400,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The banner appears only when at least one pending entry exists. It shows no count or
            // detail.
            if (pendingKhata.isNotEmpty()) {
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = amberWarning.copy(alpha = 0.12f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, amberWarning.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                ) {
                    Text(
                        text = "Pending khata entries",
                        color = amberWarning,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    placeholder = {
                        Text(
                            text = if (isWholesaler) "Search store name or phone..." else "Search wholesaler name or phone...",
                            color = slate400,
                            fontSize = 11.5.sp
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate100,
                        focusedContainerColor = slate900,
                        unfocusedContainerColor = slate900,
                        focusedBorderColor = amberWarning,
                        unfocusedBorderColor = cardBorderDark
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    leadingIcon = {
                        Icon(
                            Icons.Default.Search,
                            contentDescription = null,
                            tint = slate400,
                            modifier = Modifier.size(16.dp)
                        )
                    },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = null,
                                    tint = slate400,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                )
                IconButton(
                    onClick = { refreshSupplierKhata() },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(slate900)
                        .border(1.dp, cardBorderDark, RoundedCornerShape(10.dp))
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null, tint = slate400)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The spinner replaces the list only while nothing has loaded yet. A refresh with
            // parties already present keeps the list on screen.
            if (isLoading && parties.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = amberWarning)
                }
            } else if (filteredParties.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 24.dp, bottom = 90.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = slate900),
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, cardBorderDark, RoundedCornerShape(12.dp))
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .clip(CircleShape)
                                    .background(accentColor.copy(alpha = 0.15f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.Storefront,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = accentColor
                                )
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = if (isWholesaler) "No Store Dues Recorded" else "No Supplier Dues Yet",
                                color = slate100,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = if (isWholesaler) {
                                    "Add a store and set their credit ceiling before delivering on credit. Dues post here when you deliver on credit with PIN — same as B2C."
                                } else {
                                    "Dues appear after your wholesaler delivers on credit with PIN — same as B2C. Credit limit is set by the wholesaler."
                                },
                                color = slate400,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 15.sp
                            )
                            if (isWholesaler) {
                                Spacer(modifier = Modifier.height(12.dp))
                                Button(
                                    onClick = { isAddingSupplierKhata = true },
                                    colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary),
                                    shape = RoundedCornerShape(8.dp),
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                                ) {
                                    Text(text = "Add store", fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 90.dp)
                ) {
                    items(filteredParties) { party ->
                        Card(
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = slate900),
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, cardBorderDark, RoundedCornerShape(12.dp))
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    text = party.party_name,
                                    color = slate100,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(text = party.party_phone, color = slate400, fontSize = 11.sp)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The type is reset to "credit" on every open, so a previous
                                    // choice never carries over to the next party.
                                    TextButton(onClick = {
                                        entryTxnType = "credit"
                                        selectedPartyForEntry = party
                                    }) {
                                        Text(text = "Add entry", fontSize = 11.sp)
                                    }
                                    // Party and loading flag are set before the fetch starts, so
                                    // the history dialog opens at once in its loading state.
                                    TextButton(onClick = {
                                        selectedPartyForHistory = party
                                        isHistoryLoading = true
                                        scope.launch {
                                            try {
                                                val resp = DigiParchiRetailerApi.getKhataTransactions(party.party_id)
                                                historyTransactions = if (resp.isSuccessful) {
                                                    resp.body() ?: emptyList()
                                                } else {
                                                    emptyList()
                                                }
                                            } catch (e: Exception) {
                                                // A thrown error shows as an empty history, the same
                                                // as a failed response, with no toast.
                                                historyTransactions = emptyList()
                                            } finally {
                                                isHistoryLoading = false
                                            }
                                        }
                                    }) {
                                        Text(text = "History", fontSize = 11.sp)
                                    }
                                    if (isWholesaler) {
                                        // The field is cleared on each open, so the limit typed
                                        // for one store never shows for the next.
                                        TextButton(onClick = {
                                            limitInput = ""
                                            selectedPartyForLimit = party
                                        }) {
                                            Text(text = "Credit limit", fontSize = 11.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only wholesalers get the add button, matching the empty-state "Add store" button. Other
        // roles have no way in this screen to add a party.
        if (isWholesaler) {
            FloatingActionButton(
                onClick = { isAddingSupplierKhata = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 84.dp),
                containerColor = amberWarning,
                contentColor = slate950,
                shape = CircleShape
            ) {
                Icon(Icons.Default.Storefront, contentDescription = "Add store")
            }
        }
    }
    if (isAddingSupplierKhata) {
        AddNewPartyKhataDialog(
            isWholesaler = isWholesaler,
            onDismiss = { isAddingSupplierKhata = false },
            onConfirm = { name, phone, amount, upiId, address, withPin, onResult ->
                scope.launch {
                    try {
                        // The typed amount means different things by role. For wholesalers it is
                        // the store's credit_limit. For others it is the party_opening_balance of
                        // a "borrowing" party. Name, phone, address and UPI are trimmed before
                        // sending.
                        val body = if (isWholesaler) {
                            mapOf(
                                "merchant_id" to sessionManager.getMerchantId(),
                                "store_name" to name.trim(),
                                "store_phone" to phone.trim(),
                                "store_address" to address.trim(),
                                "credit_limit" to amount,
                                "wholesaler_upi" to upiId.trim(),
                                "khata_pin_required" to withPin
                            )
                        } else {
                            mapOf(
                                "merchant_id" to sessionManager.getMerchantId(),
                                "party_name" to name.trim(),
                                "party_phone" to phone.trim(),
                                "party_type" to "borrowing",
                                "party_opening_balance" to amount,
                                "khata_pin_required" to withPin
                            )
                        }
                        val resp = DigiParchiRetailerApi.onboardSupplier(body)
                        if (resp.isSuccessful) {
                            // The dialog is told about success before this screen closes it and
                            // reloads. On failure it stays open with the message passed back.
                            onResult(true, null)
                            Toast.makeText(context, "Party added!", Toast.LENGTH_SHORT).show()
                            isAddingSupplierKhata = false
                            // Reloading after a save brings the new party into the list and the
                            // totals.
                            refreshSupplierKhata()
                        } else {
                            onResult(false, "Failed to save party")
                        }
                    } catch (e: Exception) {
                        onResult(false, "Network error")
                    }
                }
            }
        )
    }
    if (selectedPartyForEntry != null) {
        AddKhataEntryDialog(
            party = selectedPartyForEntry!!,
            txnType = entryTxnType,
            onDismiss = { selectedPartyForEntry = null },
            onConfirm = { amount, type, remarks, withPin, onResult ->
                val party = selectedPartyForEntry
                if (party != null) {
                    scope.launch {
                        try {
                            val body = mapOf(
                                "party_id" to party.party_id,
                                "amount" to amount,
                                "txn_type" to type,
                                "entry_date" to sessionManager.getBusinessDate(),
                                "remarks" to remarks,
                                "khata_pin_required" to withPin
                            )
                            // The same body goes to a different endpoint by role: the mandi entry
                            // call for wholesalers, the plain khata transaction call otherwise.
                            val resp = if (isWholesaler) {
                                DigiParchiRetailerApi.postMandiKhataEntry(body)
                            } else {
                                DigiParchiRetailerApi.addKhataTransaction(body)
                            }
                            if (resp.isSuccessful) {
                                onResult(true, null)
                                Toast.makeText(context, "Entry recorded!", Toast.LENGTH_SHORT).show()
                                selectedPartyForEntry = null
                                // The entry is posted first, then the reload picks up the changed
                                // balance and any pending entries.
                                refreshSupplierKhata()
                            } else {
                                onResult(false, "Failed to add entry")
                            }
                        } catch (e: Exception) {
                            onResult(false, "Network error")
                        }
                    }
                }
            }
        )
    }
    if (selectedPartyForHistory != null) {
        KhataHistoryDialog(
            party = selectedPartyForHistory!!,
            transactions = historyTransactions,
            isLoading = isHistoryLoading,
            onDismiss = { selectedPartyForHistory = null }
        )
    }
    // This also checks isWholesaler, so the limit dialog never opens for other roles even if
    // selectedPartyForLimit were set.
    if (selectedPartyForLimit != null && isWholesaler) {
        val party = selectedPartyForLimit!!
        AlertDialog(
            onDismissRequest = { if (!isSavingLimit) selectedPartyForLimit = null },
            title = { Text(text = "Credit limit") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = party.party_name + " can take credit up to this ceiling on restock deliveries.",
                        color = slate400,
                        fontSize = 12.sp
                    )
                    OutlinedTextField(
                        value = limitInput,
                        onValueChange = { v -> limitInput = v.filter { c -> c.isDigit() || c == '.' } },
                        label = { Text(text = "Credit limit (${storeCountry?.code ?: ""})") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = slate100,
                            unfocusedTextColor = slate100,
                            focusedBorderColor = amberWarning,
                            unfocusedBorderColor = cardBorderDark,
                            focusedLabelColor = amberWarning,
                            unfocusedLabelColor = slate400
                        )
                    )
                    // "Unlimited" fills in 0, so a credit_limit of 0 is what this dialog sends to
                    // mean no ceiling, not a ceiling of zero.
                    TextButton(
                        onClick = { limitInput = "0" },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                    ) {
                        Text(text = "Unlimited")
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val n = limitInput.toDoubleOrNull()
                        if (n == null || n < 0) {
                            // This rejects input that does not parse, such as an empty field or a
                            // second dot, and any negative value. Zero passes because it stands
                            // for Unlimited.
                            Toast.makeText(context, "Enter a valid limit, or tap Unlimited", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch {
                            // This is set inside the coroutine, and the Save button is disabled by
                            // it, which blocks a second submit until finally resets it.
                            isSavingLimit = true
                            try {
                                val resp = DigiParchiRetailerApi.updateSupplierCreditLimit(
                                    party.party_id,
                                    mapOf("credit_limit" to n)
                                )
                                if (resp.isSuccessful) {
                                    Toast.makeText(context, "Credit limit updated", Toast.LENGTH_SHORT).show()
                                    // This closes only on success. A failed or thrown save leaves
                                    // the typed limit in place to retry.
                                    selectedPartyForLimit = null
                                    // The refresh after saving a limit reloads the whole screen,
                                    // not only this party.
                                    refreshSupplierKhata()
                                } else {
                                    Toast.makeText(context, "Could not update credit limit", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
                            } finally {
                                isSavingLimit = false
                            }
                        }
                    },
                    enabled = !isSavingLimit,
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess)
                ) {
                    Text(text = if (isSavingLimit) "Saving..." else "Save")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { selectedPartyForLimit = null },
                    enabled = !isSavingLimit
                ) {
                    Text(text = "Cancel")
                }
            },
            containerColor = slate900
        )
    }
}
