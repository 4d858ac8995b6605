package com.prileno.retailer.ui.khata

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.KhataTransactionDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate700
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950

import kotlinx.coroutines.launch

private val LedgerCard = Color(0xFF121820)
private val LedgerCardLift = Color(0xFF1A222E)
private val LedgerBorder = Color(0xFF2A3545)
internal val LedgerInk = Color(0xFFF3F6FB)
internal val LedgerMuted = Color(0xFF94A3B8)

/**
 * Shows the customer credit ledger: a receivables total, a searchable list of buyers, and dialogs
 * for new buyers, entries, history and credit limits. All screen state lives in this function and
 * is handed to helper functions as MutableState holders, which update it in place.
 */
@Composable
fun KhataLedgerScreen() {
    val context = LocalContext.current
    // Read once for the life of this composition; later reads of the country code go through this
    // same instance.
    val session = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Keyed on the country code, so the country is looked up again only when that code differs on
    // a later recomposition.
    val country = remember(session.countryCode) { StoreCountries.findByCode(session.countryCode) }
    val scope = rememberCoroutineScope()

    // These holders use remember, not rememberSaveable. They go back to their initial values when
    // the screen leaves composition or the activity is recreated, and the initial load then runs
    // again.
    val parties = remember { mutableStateOf<List<KhataPartyDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val partyFilter = remember { mutableStateOf("all") }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectedParty = remember { mutableStateOf<KhataPartyDto?>(null) }
    val txnType = remember { mutableStateOf("credit") }
    val selectedHistory = remember { mutableStateOf<KhataPartyDto?>(null) }
    val historyTransactions = remember { mutableStateOf<List<KhataTransactionDto>>(emptyList()) }
    val isHistoryLoading = remember { mutableStateOf(false) }
    val selectedLimit = remember { mutableStateOf<KhataPartyDto?>(null) }
    val limitInput = remember { mutableStateOf("") }
    val isSavingLimit = remember { mutableStateOf(false) }
    val summary = remember { mutableStateOf<KhataSummaryResponse?>(null) }
    // A plain value, not state. It is compared below and passed to the add-party handler, so
    // changing it here changes the wording, colours and save behaviour together.
    val selectedTab = "receivables"
    val isAddingNewParty = remember { mutableStateOf(false) }
    val partySearchQuery = remember { mutableStateOf("") }
    // A Unit key runs this once per entry into composition, not on every recomposition. Later
    // reloads go through the refresh button, the retry button and the save handlers.
    LaunchedEffect(Unit) {
        refreshKhata(scope, isLoading, loadError, summary, parties)
    }

    // Recomputed on every recomposition. An empty query matches every party, because contains("")
    // is true. Name matching ignores case, but phone matching is a plain substring test, so "98"
    // matches any number containing those digits.
    val filteredParties = parties.value.filter { party ->
        (party.party_name.contains(partySearchQuery.value, ignoreCase = true) ||
            party.party_phone.contains(partySearchQuery.value))
    }
    // Falls back to 0.0 until the summary arrives or when loading it fails. The headline then
    // shows a zero amount in the neutral ink colour.
    val totalReceivable = summary.value?.total_receivable ?: 0.0

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(slate950)
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Spacer(modifier = Modifier.height(12.dp))

            // Receivables summary card
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = LedgerCard,
                border = BorderStroke(1.dp, emeraldPrimary.copy(alpha = 0.28f))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    emeraldPrimary.copy(alpha = 0.12f),
                                    LedgerCard
                                )
                            )
                        )
                        .padding(horizontal = 16.dp, vertical = 16.dp)
                ) {
                    Text(
                        text = "CUSTOMER CREDIT",
                        color = emeraldPrimary.copy(alpha = 0.9f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Total receivables",
                        color = LedgerMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = CurrencyHelper.format(totalReceivable, country.currencySymbol),
                        color = if (totalReceivable > 0.0) emeraldLight else LedgerInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.4).sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Counts every loaded party, not just the filtered ones, so the count does not
                    // change while searching. A count of 1 gives "buyer"; a count of 0 gives
                    // "buyers".
                    Text(
                        text = "To collect · ${parties.value.size} buyer${if (parties.value.size == 1) "" else "s"}",
                        color = LedgerMuted,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Search field + refresh
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.OutlinedTextField(
                    value = partySearchQuery.value,
                    onValueChange = { partySearchQuery.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 54.dp),
                    textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                        color = LedgerInk,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    shape = RoundedCornerShape(16.dp),
                    colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LedgerInk,
                        unfocusedTextColor = LedgerInk,
                        focusedContainerColor = LedgerCard,
                        unfocusedContainerColor = LedgerCard,
                        cursorColor = emeraldLight,
                        focusedBorderColor = emeraldPrimary.copy(alpha = 0.55f),
                        unfocusedBorderColor = Color.White.copy(alpha = 0.08f),
                        focusedPlaceholderColor = LedgerMuted,
                        unfocusedPlaceholderColor = LedgerMuted.copy(alpha = 0.75f)
                    ),
                    singleLine = true,
                    placeholder = {
                        androidx.compose.material3.Text(
                            text = "Search customers",
                            color = LedgerMuted,
                            fontSize = 14.sp,
                            maxLines = 1
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = emeraldLight.copy(alpha = 0.95f)
                        )
                    },
                    trailingIcon = {
                        if (partySearchQuery.value.isNotEmpty()) {
                            IconButton(onClick = { partySearchQuery.value = "" }) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Clear search",
                                    modifier = Modifier.size(18.dp),
                                    tint = LedgerMuted
                                )
                            }
                        }
                    }
                )
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(LedgerCard)
                        .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                        .clickable { refreshKhata(scope, isLoading, loadError, summary, parties) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Refresh",
                        modifier = Modifier.size(22.dp),
                        tint = emeraldLight
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))


            // The spinner replaces the list only when nothing has been loaded yet. A reload over
            // an existing list keeps the old cards on screen instead of blanking them.
            if (isLoading.value && parties.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = indigoLight)
                }
            } else if (loadError.value != null && parties.value.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(top = 28.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        androidx.compose.material3.Text(
                            text = loadError.value!!,
                            color = roseError,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Button(
                            onClick = {
                                refreshKhata(scope, isLoading, loadError, summary, parties)
                            }
                        ) { androidx.compose.material3.Text("Retry", fontSize = 13.sp) }
                    }
                }
            } else if (filteredParties.isEmpty()) {
                // A miss means the ledger has parties but none match a non-blank query. It
                // switches the icon and text to a search hint and hides the add button.
                val searchMiss = parties.value.isNotEmpty() && partySearchQuery.value.isNotBlank()
                Box(
                    modifier = Modifier.fillMaxSize().padding(
                        top = 28.dp,
                        bottom = if (parties.value.isEmpty()) 24.dp else 90.dp
                    ),
                    contentAlignment = Alignment.TopCenter
                ) {
                    androidx.compose.material3.Card(
                        modifier = Modifier.fillMaxWidth().border(
                            1.dp,
                            cardBorderDark,
                            RoundedCornerShape(14.dp)
                        ),
                        shape = RoundedCornerShape(14.dp),
                        colors = androidx.compose.material3.CardDefaults.cardColors(
                            containerColor = slate900
                        )
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {

                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            searchMiss -> slate700
                                            selectedTab == "receivables" -> emeraldSuccess.copy(alpha = 0.15f)
                                            else -> roseError.copy(alpha = 0.15f)
                                        }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = when {
                                        searchMiss -> Icons.Default.SearchOff
                                        selectedTab == "receivables" -> Icons.Default.PersonAdd
                                        else -> Icons.Default.Storefront
                                    },
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = when {
                                        searchMiss -> slate400
                                        selectedTab == "receivables" -> emeraldSuccess
                                        else -> roseError
                                    }
                                )
                            }

                            Spacer(modifier = Modifier.height(10.dp))

                            Text(
                                text = when {
                                    searchMiss -> "No matching buyers"
                                    // Only the country code "IN" gets the buyer-credit wording;
                                    // every other country gets the customer-account wording.
                                    selectedTab == "receivables" -> if (country.code == "IN") "No Buyer Credit Entries Yet" else "No Customer Credit Accounts Yet"
                                    else -> "No Supplier Dues Recorded"
                                },
                                color = slate100,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(4.dp))

                            Text(
                                text = when {
                                    searchMiss -> "Try another name or phone number."
                                    selectedTab == "receivables" -> "Add a buyer to start credit sales."
                                    else -> "Supplier dues will show here."
                                },
                                color = slate400,
                                fontSize = 11.5.sp,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                lineHeight = 16.sp
                            )

                            // The inline add button appears only for a truly empty ledger. Once
                            // any party exists, the floating button takes over adding.
                            if (!searchMiss && parties.value.isEmpty()) {
                                Spacer(modifier = Modifier.height(14.dp))
                                Button(
                                    onClick = { isAddingNewParty.value = true },
                                    shape = RoundedCornerShape(10.dp),
                                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                        containerColor = if (selectedTab == "receivables") emeraldSuccess else indigoPrimary
                                    ),
                                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                        horizontal = 16.dp, vertical = 8.dp
                                    )
                                ) {
                                    AddBuyerButtonLabel(selectedTab)
                                }
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 90.dp)
                ) {
                    items(filteredParties) { party: KhataPartyDto ->
                        val isReceivable = party.balance > 0
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = androidx.compose.material3.CardDefaults.cardColors(
                                containerColor = LedgerCard
                            ),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
                            elevation = androidx.compose.material3.CardDefaults.cardElevation(
                                defaultElevation = 4.dp
                            ),
                            onClick = {
                                selectedHistory.value = party
                                historyTransactions.value = emptyList()
                            }
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Trimmed so leading spaces do not give a blank avatar. A
                                    // blank name still yields an empty string, and the circle is
                                    // drawn with no letter.
                                    val initial = party.party_name.trim().take(1).uppercase()
                                    val avatarBrush = if (isReceivable) {
                                        Brush.linearGradient(
                                            listOf(emeraldSuccess, emeraldSuccess.copy(alpha = 0.75f))
                                        )
                                    } else {
                                        Brush.linearGradient(
                                            listOf(indigoPrimary, indigoPrimary.copy(alpha = 0.75f))
                                        )
                                    }

                                    Box(
                                        modifier = Modifier
                                            .size(46.dp)
                                            .clip(CircleShape)
                                            .background(avatarBrush),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        androidx.compose.material3.Text(
                                            initial,
                                            color = Color.White,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }

                                    Spacer(modifier = Modifier.width(12.dp))

                                    Column(modifier = Modifier.weight(1f)) {
                                        androidx.compose.material3.Text(
                                            party.party_name,
                                            color = LedgerInk,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )

                                        if (party.party_phone.isNotBlank()) {
                                            Spacer(
                                                modifier = Modifier.height(
                                                    4.dp
                                                )
                                            )
                                            androidx.compose.material3.Text(
                                                text = "Number = ${party.party_phone}",
                                                color = LedgerMuted,
                                                fontSize = 11.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }

                                        // The meta line appears when there are payment terms or
                                        // any limit at all, including a zero limit.
                                        if (party.payment_terms_days > 0 || party.credit_limit != null) {
                                            Spacer(
                                                modifier = Modifier.height(
                                                    4.dp
                                                )
                                            )

                                            Text(
                                                text = buildList {
                                                    if (party.payment_terms_days > 0) {
                                                        add("Terms Left: ${party.payment_terms_days}d")
                                                    }
                                                    // Credit limit chip (a limit of 0 means prepaid only)
                                                    when (val cl = party.credit_limit) {
                                                        null -> {}
                                                        0.0 -> add("Prepaid only")
                                                        else -> add("Limit: ${CurrencyHelper.format(cl, country.currencySymbol)}")
                                                    }
                                                }.joinToString(" · "),
                                                color = LedgerMuted,
                                                fontSize = 10.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }

                                    Column(horizontalAlignment = Alignment.End) {
                                        androidx.compose.material3.Text(
                                            text = CurrencyHelper.format(
                                                kotlin.math.abs(party.balance),
                                                country.currencySymbol
                                            ),
                                            color = if (isReceivable) emeraldLight else roseError,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                        androidx.compose.material3.Text(
                                            if (isReceivable) "To collect" else "On credit",
                                            color = LedgerMuted,
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }

                                Spacer(modifier = Modifier.height(10.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Button(
                                        onClick = {
                                            selectedParty.value = party
                                            txnType.value = "credit"
                                        },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(8.dp),
                                        contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                            0.dp
                                        ),
                                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                            containerColor = if (selectedTab == "receivables") roseError else indigoPrimary
                                        )
                                    ) {
                                        Text(
                                            text = if (selectedTab == "receivables") "+ Udhaar" else "+ Dues",
                                            fontSize = 10.5.sp
                                        )
                                    }

                                    Button(
                                        onClick = {
                                            selectedParty.value = party
                                            txnType.value = "payment"
                                        },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(8.dp),
                                        contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                            0.dp
                                        ),
                                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                            containerColor = if (selectedTab == "receivables") emeraldSuccess else indigoPrimary
                                        )
                                    ) {
                                        Text(
                                            text = if (selectedTab == "receivables") "Mila" else "Dea",
                                            fontSize = 10.5.sp
                                        )
                                    }
                                }

                                if (selectedTab == "receivables") {
                                    Spacer(modifier = Modifier.height(6.dp))

                                    androidx.compose.material3.TextButton(
                                        onClick = {
                                            selectedLimit.value = party
                                            limitInput.value =
                                                party.credit_limit?.takeIf { it > 0 }?.toLong()
                                                    ?.toString() ?: ""
                                        },
                                        contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                            horizontal = 4.dp,
                                            vertical = 0.dp
                                        )
                                    ) {
                                        // This label and the prefill above both treat only a
                                        // positive limit as set. A zero limit shows "Set credit
                                        // limit", even though its chip reads "Prepaid only".
                                        androidx.compose.material3.Text(
                                            if ((party.credit_limit ?: 0.0) > 0) "Edit limit"
                                            else "Set credit limit",
                                            fontSize = 10.sp,
                                            color = amberWarning
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(6.dp))

                                // Transaction history
                                androidx.compose.material3.TextButton(
                                    onClick = {
                                        selectedHistory.value = party
                                        historyTransactions.value = emptyList()
                                    },
                                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                        horizontal = 4.dp,
                                        vertical = 0.dp
                                    )
                                ) {
                                    androidx.compose.material3.Text(
                                        "📊 Transaction History",
                                        fontSize = 10.sp,
                                        color = indigoLight
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // === BOTTOM FAB ===
        if (parties.value.isNotEmpty()) {
            // The floating button is shown only when parties exist. An empty ledger uses the
            // button inside the empty-state card instead.
            val isReceivables = selectedTab == "receivables"
            androidx.compose.material3.FloatingActionButton(
                onClick = { isAddingNewParty.value = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 84.dp),
                shape = CircleShape,
                containerColor = if (isReceivables) emeraldSuccess else indigoPrimary,
                contentColor = if (isReceivables) slate950 else slate100
            ) {
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = "Add New Party",
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }

    // These dialogs sit outside the Box. A dialog opens in its own window, so its place in this
    // layout does not affect where it appears.
    if (isAddingNewParty.value) {
        AddNewPartyKhataDialog(
            isReceivables = selectedTab == "receivables",
            onDismiss = { isAddingNewParty.value = false },
            onSave = { name, phone, amount, type, date, isWA, onDone ->
                addNewPartyFromDialog(
                    scope = scope,
                    selectedTab = selectedTab,
                    context = context,
                    country = country,
                    session = session,
                    isAddingNewParty = isAddingNewParty,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties,
                    name = name,
                    phone = phone,
                    amount = amount,
                    type = type,
                    date = date,
                    isWA = isWA,
                    onDone = onDone
                )
            }
        )
    }

    // Copied to a local so it smart-casts to non-null. The dialog and its save lambda are given
    // this party directly and do not re-read selectedParty.
    val currentEntryParty = selectedParty.value

    if (currentEntryParty != null) {
        AddKhataEntryDialog(
            party = currentEntryParty,
            txnType = txnType.value,
            onDismiss = { selectedParty.value = null },
            onSave = { amount, type, date, isWA, onDone ->
                addKhataEntryFromDialog(
                    scope = scope,
                    party = currentEntryParty,
                    country = country,
                    context = context,
                    session = session,
                    selectedParty = selectedParty,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties,
                    amount = amount,
                    type = type,
                    date = date,
                    isWA = isWA,
                    onDone = onDone
                )
            }
        )
    }

    // Same local copy as for the entry dialog. Clearing selectedHistory on dismiss removes the
    // dialog on the next composition.
    val historyParty = selectedHistory.value
    if (historyParty != null) {
        KhataHistoryDialog(
            party = historyParty,
            transactions = historyTransactions.value,
            isLoading = isHistoryLoading.value,
            onDismiss = { selectedHistory.value = null }
        )
    }

    // Credit limit dialog
    val currentLimitParty = selectedLimit.value
    // Opened by the limit button for one party at a time. The field starts with that party's
    // prefilled value.
    if (currentLimitParty != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                if (!isSavingLimit.value) {
                    selectedLimit.value = null
                }
            },
            confirmButton = {
                LimitSaveButton(
                    limitParty = currentLimitParty,
                    context = context,
                    scope = scope,
                    limitInput = limitInput,
                    isSavingLimit = isSavingLimit,
                    selectedPartyForLimit = selectedLimit,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties
                )
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = { selectedLimit.value = null },
                    enabled = !isSavingLimit.value
                ) {
                    // The Cancel button is disabled by the same isSavingLimit flag that blocks
                    // dismissal above.
                    androidx.compose.material3.Text("Cancel", fontSize = 12.sp)
                }
            },
            title = { androidx.compose.material3.Text("Customer Credit Limit", fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            containerColor = LedgerCard,
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    androidx.compose.material3.Text(
                        "${currentLimitParty.party_name} — how much credit can they take? Choose any amount, or Unlimited.",
                        color = LedgerMuted,
                        fontSize = 12.sp
                    )
                    androidx.compose.material3.OutlinedTextField(
                        value = limitInput.value,
                        onValueChange = { v -> limitInput.value = v.filter { it.isDigit() || it == '.' } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { CreditLimitLabel(country) },
                        placeholder = { androidx.compose.material3.Text("5000 or 0 to clear", fontSize = 12.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                            focusedTextColor = LedgerInk,
                            unfocusedTextColor = LedgerInk,
                            cursorColor = emeraldLight,
                            focusedBorderColor = emeraldLight,
                            unfocusedBorderColor = LedgerBorder,
                            focusedLabelColor = emeraldLight,
                            unfocusedLabelColor = LedgerMuted
                        )
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A preset replaces whatever is in the field. It does not save until the
                        // confirm button is used.
                        listOf("5000", "10000", "50000").forEach { preset ->
                            androidx.compose.material3.TextButton(
                                onClick = { limitInput.value = preset },
                                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                                    horizontal = 10.dp, vertical = 4.dp
                                )
                            ) { AmountPresetLabel(country, preset) }
                        }
                    }
                    // Disabled while a save is running, so a second tap cannot start an
                    // overlapping save.
                    androidx.compose.material3.TextButton(
                        onClick = {
                            limitInput.value = "0"
                            scope.launch {
                                // Runs on the screen's coroutine scope, so the save outlives this
                                // dialog's composition. Unlike the confirm button, this call is
                                // not given limitInput; the "0" written above only updates what
                                // the field shows.
                                saveKhataLimit(
                                    limitParty = currentLimitParty,
                                    context = context,
                                    scope = scope,
                                    isSavingLimit = isSavingLimit,
                                    selectedPartyForLimit = selectedLimit,
                                    isLoading = isLoading,
                                    loadError = loadError,
                                    summary = summary,
                                    parties = parties
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSavingLimit.value,
                        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                            contentColor = amberWarning
                        )
                    ) { androidx.compose.material3.Text("Unlimited (clear limit)", fontSize = 11.sp) }
                }
            }
        )
    }
}
