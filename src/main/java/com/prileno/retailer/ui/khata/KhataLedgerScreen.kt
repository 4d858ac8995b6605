/*
 * Renders a retailer's customer credit ledger in Jetpack Compose: a receivables summary, a
 * searchable list of buyer cards, and dialogs that record entries, add parties, set credit limits
 * and show a party's history. The no-argument KhataLedgerScreen keeps all of its state in
 * remembered MutableState holders. It hands those holders to top-level helpers such as
 * refreshKhata and LimitSaveButton, which write results back so the screen recomposes. Each dialog
 * is shown while its selection state is non-null or true, and it closes once that state is
 * cleared. refreshKhata loads the summary and the receivable parties together, and money text is
 * formatted for the store country read from the session.
 */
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

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AddKhataEntryRequest
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.RetailerSessionManager

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import kotlin.math.abs

import android.content.Context
import com.prileno.retailer.ui.theme.mintCtaBrush
import com.prileno.retailer.ui.theme.onMint
import org.json.JSONObject

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import com.prileno.retailer.ui.theme.*

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.platform.testTag

import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate900

import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Phone
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate800

import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.prileno.retailer.ui.wholesale.LoadPartyHistoryAction
import java.math.RoundingMode

/**
 * Base surface colour for the summary card, search box, refresh tile, party cards and the
 * credit-limit dialog container.
 */
private val LedgerCard = CardBackgroundDark
/**
 * Raised surface tint. In this file it is used only inside KhataPartyCard: the top of its
 * gradient, the credit-limit row and the history button background.
 */
private val LedgerCardLift = Color(0xFF1A222E)
/**
 * Border colour for the limit field's unfocused outline and for the credit-limit row and history
 * button in KhataPartyCard.
 */
private val LedgerBorder = CardBorderDark
/**
 * Main text colour for names, amounts and field text. Being internal, it can be used from any file
 * in the same module.
 */
internal val LedgerInk = Color(0xFFF3F6FB)
/**
 * Secondary text colour for captions, placeholders and the "To collect" and "On credit" labels.
 */
internal val LedgerMuted = Slate400

/**
 * Screen that reads the session and country itself and keeps every piece of UI state locally. It
 * loads data once on entry, then draws one of four bodies: spinner, error, empty card or party
 * list. The add-party, add-entry, history and credit-limit dialogs are composed after the main
 * Box, so they appear above it whenever their state asks for them.
 */
@Composable
fun KhataLedgerScreen() {
    // Kept so that it can be passed to the entry, add-party and limit helpers, which need a
    // Context.
    val context = LocalContext.current
    // Looked up once and kept for the life of this composition; the session object itself is not
    // re-fetched on recomposition.
    val session = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Keyed on the current country code, so the lookup runs again only when getCountryCode()
    // returns a different value during a recomposition.
    val country = remember(session.getCountryCode()) { StoreCountries.findByCode(session.getCountryCode()) }
    // Scope tied to this composition. Coroutines started by refreshKhata and by the dialog submit
    // lambdas are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Full list from the last load. refreshKhata replaces it as a whole, and sets it to empty on
    // any failure.
    val parties = remember { mutableStateOf<List<KhataPartyDto>>(emptyList()) }
    // Starts true, so the very first frame shows the spinner instead of the empty-state card
    // before the load coroutine has run.
    val isLoading = remember { mutableStateOf(true) }
    val partyFilter = remember { mutableStateOf("all") }
    // Null means no error. It is shown only while parties is empty, so an error message never sits
    // on top of a loaded list.
    val loadError = remember { mutableStateOf<String?>(null) }
    // When non-null, AddKhataEntryDialog is composed for this party; setting it back to null
    // removes the dialog.
    val selectedPartyForEntry = remember { mutableStateOf<KhataPartyDto?>(null) }
    // Written by the card's two action buttons in the same click that selects the party: "debit"
    // for the Udhaar button and "credit" for the Mila button. The entry dialog reads it as its
    // starting type.
    val txnType = remember { mutableStateOf("credit") }
    // When non-null, KhataHistoryDialog is shown for this party; its OK button and outside taps
    // set it back to null.
    val selectedPartyForHistory = remember { mutableStateOf<KhataPartyDto?>(null) }
    // History rows and their loading flag are passed together with selectedPartyForHistory to
    // LoadPartyHistoryAction, and the history dialog reads them on every recomposition.
    val historyTransactions = remember { mutableStateOf<List<KhataTransactionDto>>(emptyList()) }
    val isHistoryLoading = remember { mutableStateOf(false) }
    // The credit-limit dialog is open while this is non-null. limitInput holds the field text, and
    // isSavingLimit blocks Cancel, outside dismissal and both save buttons.
    val selectedPartyForLimit = remember { mutableStateOf<KhataPartyDto?>(null) }
    val limitInput = remember { mutableStateOf("") }
    val isSavingLimit = remember { mutableStateOf(false) }
    // Null until a summary request succeeds; totalReceivable below falls back to 0.0 in that case.
    val summary = remember { mutableStateOf<KhataSummaryResponse?>(null) }
    // A plain constant rather than state, so every check against it in this screen takes the
    // receivables branch.
    val selectedTab = "receivables"
    // Set to true by the empty-state add button and by the floating action button; the add-party
    // dialog's onDismiss sets it back to false.
    val isAddingNewParty = remember { mutableStateOf(false) }
    // Search text. Filtering is recomputed from it on every recomposition, so nothing else needs
    // to be told when it changes.
    val partySearchQuery = remember { mutableStateOf("") }
    // Runs once, when the screen first enters composition. refreshKhata launches its own coroutine
    // on scope and returns right away, so this effect ends at once while the load continues in
    // scope.
    LaunchedEffect(Unit) {
        refreshKhata(scope, isLoading, loadError, summary, parties)
    }

    // Name matching ignores case, and phone matching is a plain substring test. An empty query
    // matches every party because contains("") is true. For example, "ra" matches a party named
    // "Ravi", and "987" matches the phone "9876543210".
    val filteredParties = parties.value.filter { party ->
        (party.party_name.contains(partySearchQuery.value, ignoreCase = true) ||
            party.party_phone.contains(partySearchQuery.value))
    }
    // The total comes from the server summary, not from summing the list, so it can differ from
    // the balances of the parties shown after a search.
    val totalReceivable = summary.value?.total_receivable ?: 0.0

    // A Box so that the floating action button can be aligned to BottomEnd on top of the scrolling
    // column.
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
                // The gradient is drawn inside the Surface's rounded shape. It runs from a faint
                // emerald wash at the top to the plain card colour at the bottom.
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
                    // Emerald only when the total is above zero; zero or a negative total uses the
                    // normal ink colour.
                    Text(
                        text = CurrencyHelper.format(totalReceivable, country.currencySymbol),
                        color = if (totalReceivable > 0.0) emeraldLight else LedgerInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.4).sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Counts every loaded party, not the filtered list. For example, 1 gives "1
                    // buyer", while 0 or 3 give "0 buyers" or "3 buyers".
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
                // Only stores the text. Filtering happens on the next recomposition through
                // filteredParties, so typing does no network work.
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
                            // The clear icon is composed only while the query is non-empty.
                            // Tapping it empties the query, which also removes the icon.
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
                // Same 54 dp height as the search field's minimum, so the two line up in the row.
                // A tap refreshes at once; if parties are already loaded, they stay on screen
                // during the reload, because the spinner branch needs an empty list.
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

            // The branches are checked in order. An empty list while loading shows the spinner, an
            // empty list with an error shows the retry message, a filter with no results shows the
            // empty card, and otherwise the list is shown. A failed refresh empties parties, so
            // once loading ends the screen lands in the error branch.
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
                        // The branch condition has already checked that loadError is non-null, so
                        // the !! here relies on that check.
                        androidx.compose.material3.Text(
                            text = loadError.value!!,
                            color = roseError,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Retry runs the same refreshKhata as the first load, which clears
                        // loadError and shows the spinner again until it finishes.
                        Button(
                            onClick = {
                                refreshKhata(scope, isLoading, loadError, summary, parties)
                            }
                        ) { androidx.compose.material3.Text("Retry", fontSize = 13.sp) }
                    }
                }
            } else if (filteredParties.isEmpty()) {
                // True only when parties exist and a non-blank query filtered all of them out. It
                // switches the card below to the search-miss icon, colours and wording.
                val searchMiss = parties.value.isNotEmpty() && partySearchQuery.value.isNotBlank()
                // The bottom padding grows to 90 dp whenever parties exist, which is the same case
                // in which the floating action button is drawn at the bottom end.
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
                                            // searchMiss is tested first in this and the next
                                            // three when blocks, so a search miss always uses the
                                            // slate look no matter which tab is selected.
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
                                    // Stores whose country code is "IN" see the "Buyer" wording,
                                    // while all other countries see "Customer".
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
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp
                            )

                            // The add button appears only when the ledger really has no parties.
                            // When a search misses, the floating action button remains the way to
                            // add one.
                            if (!searchMiss && parties.value.isEmpty()) {
                                Spacer(modifier = Modifier.height(14.dp))
                                Button(
                                    onClick = { isAddingNewParty.value = true },
                                    shape = RoundedCornerShape(10.dp),
                                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                        containerColor = if (selectedTab == "receivables") emeraldSuccess else indigoPrimary
                                    ),
                                    contentPadding = PaddingValues(
                                        horizontal = 16.dp, vertical = 8.dp
                                    )
                                ) {
                                    // The label's icon, spacer and text are placed inside the
                                    // Button's content row.
                                    AddBuyerButtonLabel(selectedTab)
                                }
                            }
                        }
                    }
                }
            } else {
                // The 90 dp bottom content padding lets the last card scroll up past the floating
                // action button, which sits 84 dp above the bottom.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 90.dp)
                ) {
                    // A balance above zero counts as receivable. A party at exactly zero or below
                    // gets the indigo avatar, the rose amount and the "On credit" caption.
                    items(filteredParties) { party: KhataPartyDto ->
                        val isReceivable = party.net_balance > 0
                        // Tapping the card body does the same as the "Transaction History" button:
                        // it builds a LoadPartyHistoryAction and calls it at once.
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
                                LoadPartyHistoryAction(party, scope, selectedPartyForHistory, isHistoryLoading, historyTransactions)()
                            }
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The first character of the trimmed name, in upper case. A
                                    // blank name gives an empty string, which leaves the avatar
                                    // circle with no letter.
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

                                    // weight(1f) lets the name column take the leftover width and
                                    // end long names with an ellipsis, so the balance column stays
                                    // pinned to the right.
                                    Column(modifier = Modifier.weight(1f)) {
                                        androidx.compose.material3.Text(
                                            party.party_name,
                                            color = LedgerInk,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )

                                        // The phone line and its spacer are left out when the
                                        // phone is blank, so the card gets shorter.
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

                                        // This line is drawn only if at least one of its parts
                                        // will be non-empty, so the joined text below is never
                                        // blank.
                                        if (party.payment_terms_days > 0 || party.max_credit_limit != null) {
                                            Spacer(
                                                modifier = Modifier.height(
                                                    4.dp
                                                )
                                            )

                                            // The parts are joined with " · ". For example, 15
                                            // terms days and a 5000 limit give "Terms Left: 15d ·
                                            // Limit: " followed by the formatted 5000. A null
                                            // limit adds nothing, and an exact 0.0 limit adds
                                            // "Unlimited".
                                            Text(
                                                text = buildList {
                                                    if (party.payment_terms_days > 0) {
                                                        add("Terms Left: ${party.payment_terms_days}d")
                                                    }
                                                    // Credit limit chip (a limit of 0 means unlimited)
                                                    when (val cl = party.max_credit_limit) {
                                                        null -> {}
                                                        0.0 -> add("Unlimited")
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

                                    // The amount is shown without its sign, so -250 and 250 both
                                    // print as the formatted 250; the direction is carried by the
                                    // colour and the caption below.
                                    Column(horizontalAlignment = Alignment.End) {
                                        androidx.compose.material3.Text(
                                            text = CurrencyHelper.format(
                                                kotlin.math.abs(party.net_balance),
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
                                    // Selecting the party and setting the type happen in one click
                                    // handler, so the dialog's first composition already sees
                                    // "debit" as its initial type.
                                    Button(
                                        onClick = {
                                            selectedPartyForEntry.value = party
                                            txnType.value = "debit"
                                        },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(8.dp),
                                        contentPadding = PaddingValues(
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

                                    // The same as the Udhaar button, except that it opens the
                                    // entry dialog starting on "credit".
                                    Button(
                                        onClick = {
                                            selectedPartyForEntry.value = party
                                            txnType.value = "credit"
                                        },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(8.dp),
                                        contentPadding = PaddingValues(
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

                                // selectedTab is fixed to "receivables" in this screen, so every
                                // card offers the credit-limit button.
                                if (selectedTab == "receivables") {
                                    Spacer(modifier = Modifier.height(6.dp))

                                    // toLong() drops any fraction, so a stored limit of 7500.75
                                    // opens the field as "7500".
                                    androidx.compose.material3.TextButton(
                                        onClick = {
                                            selectedPartyForLimit.value = party
                                            limitInput.value =
                                                party.max_credit_limit?.takeIf { it > 0 }?.toLong()
                                                    ?.toString() ?: ""
                                        },
                                        contentPadding = PaddingValues(
                                            horizontal = 4.dp,
                                            vertical = 0.dp
                                        )
                                    ) {
                                        // This label and the prefill above both treat only a
                                        // positive limit as set. A zero limit shows "Set credit
                                        // limit", and its chip reads "Unlimited".
                                        androidx.compose.material3.Text(
                                            if ((party.max_credit_limit ?: 0.0) > 0) "Edit limit"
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
                                        LoadPartyHistoryAction(party, scope, selectedPartyForHistory, isHistoryLoading, historyTransactions)()
                                    },
                                    contentPadding = PaddingValues(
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
            // The floating action button is drawn only when at least one party exists. With none,
            // the empty-state card's own add button opens the same dialog.
            val isReceivables = selectedTab == "receivables"
            // Aligned to BottomEnd of the outer Box and lifted 84 dp, which puts it above the
            // list's 90 dp bottom padding.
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

    // The dialog's submit lambda launches addNamedKhataEntry on the screen scope and passes on the
    // dialog's onDone unchanged. The dialog's Save button stays disabled until something calls
    // onDone.
    if (isAddingNewParty.value) {
        AddNewPartyKhataDialog(
            isReceivable = selectedTab == "receivables",
            onDismiss = { isAddingNewParty.value = false },
            onSubmit = { name, phone, amount, type, note, isWA, onDone ->
                scope.launch { addNamedKhataEntry(
                    coroutineScope = scope,
                    selectedTab = selectedTab,
                    context = context,
                    storeCountry = country,
                    sessionManager = session,
                    isAddingNewParty = isAddingNewParty,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties,
                    name = name,
                    phone = phone,
                    amount = amount,
                    txnType = type,
                    note = note,
                    shareWhatsApp = isWA,
                    onDone = onDone
                ) }
            }
        )
    }

    // Copied to a local so it smart-casts to non-null. The dialog and its save lambda are given
    // this party directly and do not re-read selectedPartyForEntry.
    val currentEntryParty = selectedPartyForEntry.value

    // The dialog's remember calls take no keys, so its amount, note and type fields reset only
    // after selectedPartyForEntry goes back to null and the dialog leaves composition.
    // initialTxnType is read only on its first composition.
    if (currentEntryParty != null) {
        AddKhataEntryDialog(
            party = currentEntryParty,
            initialTxnType = txnType.value,
            onDismiss = { selectedPartyForEntry.value = null },
            onSubmit = { amount, type, note, isWA, onDone ->
                scope.launch { addPartyKhataEntry(
                    coroutineScope = scope,
                    party = currentEntryParty,
                    storeCountry = country,
                    context = context,
                    sessionManager = session,
                    selectedPartyForEntry = selectedPartyForEntry,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties,
                    amount = amount,
                    txnType = type,
                    note = note,
                    shareWhatsApp = isWA,
                    onDone = onDone
                ) }
            }
        )
    }

    // Same local copy as for the entry dialog. Clearing selectedPartyForHistory on dismiss removes the
    // dialog on the next composition.
    val historyParty = selectedPartyForHistory.value
    // The dialog takes the current historyTransactions and isHistoryLoading on every
    // recomposition, so it moves from spinner to rows as LoadPartyHistoryAction updates them.
    if (historyParty != null) {
        KhataHistoryDialog(
            party = historyParty,
            transactions = historyTransactions.value,
            isLoading = isHistoryLoading.value,
            onDismiss = { selectedPartyForHistory.value = null }
        )
    }

    // Credit limit dialog
    val currentLimitParty = selectedPartyForLimit.value
    // This dialog is shown only while a party is selected for its limit. It works on the local
    // copy, so its save actions still have the party even if the selection is cleared mid-save.
    if (currentLimitParty != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                if (!isSavingLimit.value) {
                    // Outside taps and back presses are ignored while a save is in flight, so the
                    // spinner in the Save button stays visible until the save finishes.
                    selectedPartyForLimit.value = null
                }
            },
            confirmButton = {
                LimitSaveButton(
                    limitParty = currentLimitParty,
                    context = context,
                    scope = scope,
                    limitInput = limitInput,
                    isSavingLimit = isSavingLimit,
                    selectedPartyForLimit = selectedPartyForLimit,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties
                )
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = { selectedPartyForLimit.value = null },
                    enabled = !isSavingLimit.value
                ) {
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
                    // The party name comes from the local copy, so the prompt does not change
                    // while the dialog is open.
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
                        // A preset replaces the field text instead of adding to it; tapping
                        // "10000" after "5000" leaves "10000".
                        listOf("5000", "10000", "50000").forEach { preset ->
                            androidx.compose.material3.TextButton(
                                onClick = { limitInput.value = preset },
                                contentPadding = PaddingValues(
                                    horizontal = 10.dp, vertical = 4.dp
                                )
                            ) { AmountPresetLabel(country, preset) }
                        }
                    }
                    // Clears the limit in one tap. It writes "0" into the field and starts
                    // updatePartyKhataLimit with 0.0 straight away, without using Save, and it is
                    // disabled while a save is running.
                    androidx.compose.material3.TextButton(
                        onClick = {
                            limitInput.value = "0"
                            scope.launch {
                                // The limit is passed as 0.0 directly instead of being parsed from
                                // limitInput, so the field text has no effect on this save.
                                updatePartyKhataLimit(
                                    limitParty = currentLimitParty,
                                    limit = 0.0,
                                    context = context,
                                    coroutineScope = scope,
                                    isSavingLimit = isSavingLimit,
                                    selectedPartyForLimit = selectedPartyForLimit,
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

/**
 * Variant of the screen whose caller supplies the country, the session and the tab. It keeps its
 * own copy of the ledger state. It builds two submit handlers that post entries through the API
 * service, can share a WhatsApp receipt, and then reload the ledger with refreshKhata. Here
 * selectedTab decides whether a new party is sent as a customer or as a wholesaler.
 */
@Composable
fun KhataLedgerScreen(
    storeCountry: StoreCountry,
    sessionManager: RetailerSessionManager,
    selectedTab: String
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    val parties = remember { mutableStateOf<List<KhataPartyDto>>(emptyList()) }
    // Starts false here, unlike the no-argument screen, because this variant starts no load when
    // it is first composed.
    val isLoading = remember { mutableStateOf(false) }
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
    val summary = remember { mutableStateOf<KhataSummaryResponse?>(null) }
    var isAddingNewParty by remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }

    // Runs in coroutineScope so that the dialog can return at once. Every result, success or
    // failure, is reported back through onDone, which clears the dialog's loading state.
    val onAddPartySubmitted: (String, String, Double, String, String?, Boolean, (Boolean, String?) -> Unit) -> Unit =
        { name, phone, amount, txnType, note, shareWhatsApp, onDone ->
            coroutineScope.launch {
                try {
                    // A blank phone is sent as null. selectedTab "receivables" maps to party_type
                    // "customer", and any other tab maps to "wholesaler".
                    val request = AddKhataEntryRequest(
                        party_name = name,
                        party_phone = phone.ifBlank { null },
                        party_type = if (selectedTab == "receivables") "customer" else "wholesaler",
                        amount = amount,
                        txn_type = txnType,
                        note = note
                    )
                    // The reply body supplies the new party's id and balance. The fallbacks below
                    // apply whenever the body is null.
                    val txRes = RetailerNetworkModule.apiService.addKhataEntry(request)

                    // Without a body, the id falls back to 0 and the balance is worked out
                    // locally. For example, 500 sent as "credit" gives 500.0, and 500 sent as
                    // "debit" gives -500.0.
                    val party = KhataPartyDto(
                        party_id = txRes.body()?.party_id ?: 0,
                        party_name = name,
                        party_phone = phone,
                        net_balance = txRes.body()?.net_balance ?: if (txnType == "credit") amount else -amount
                    )

                    // Open WhatsApp if requested
                    if (shareWhatsApp && party.party_phone.isNotBlank()) {
                        // The share happens before the dialog is closed, so the WhatsApp hand-off
                        // starts while the add-party flow is still on screen.
                        shareKhataEntryWhatsApp(context, party.party_name, party.party_phone, amount, txnType, party.net_balance, note, sessionManager.getRetailerName())
                    }

                    // Close the add-party dialog
                    isAddingNewParty = false
                    // Reports success so the dialog resets its loading flag; isAddingNewParty was
                    // already cleared on the line above.
                    onDone(true, null)

                    // Reload summary and parties
                    refreshKhata(coroutineScope, isLoading, loadError, summary, parties)
                } catch (e: Exception) {
                    // A failure is written both to loadError and to the dialog through onDone, so
                    // the dialog can show the same text under its fields.
                    val message = e.localizedMessage ?: "Failed to register party"
                    loadError.value = message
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
                // Like the add-party handler, but for an existing party, with every result passed
                // back through onDone.
                try {
                    // Existing entries reuse the party's own id and type rather than
                    // selectedTab.
                    val request = AddKhataEntryRequest(
                        party_id = party.party_id,
                        party_phone = party.party_phone,
                        party_type = party.getEffectivePartyType(),
                        amount = amount,
                        txn_type = txnType,
                        note = note
                    )
                    // The reply's net_balance, when present, is taken as the party's new balance.
                    val txRes = RetailerNetworkModule.apiService.addKhataEntry(request)

                    // Without a body, the balance is updated locally from the current one. For
                    // example, a balance of 1200 with 300 as "credit" gives 1500, and with 300 as
                    // "debit" gives 900.
                    val updatedParty = party.copy(
                        net_balance = txRes.body()?.net_balance ?: if (txnType == "credit") party.net_balance + amount else party.net_balance - amount
                    )

                    // Share receipt via WhatsApp if requested
                    if (shareWhatsApp && updatedParty.party_phone.isNotBlank()) {
                        // The receipt carries the updated balance, so the message shows the
                        // balance after this entry.
                        shareKhataEntryWhatsApp(context, updatedParty.party_name, updatedParty.party_phone, amount, txnType, updatedParty.net_balance, note, sessionManager.getRetailerName())
                    }

                    // Close the entry dialog
                    selectedPartyForEntry = null
                    // The entry dialog was removed on the line above by clearing
                    // selectedPartyForEntry, and onDone then reports success to its callback.
                    onDone(true, null)

                    // Refresh
                    refreshKhata(coroutineScope, isLoading, loadError, summary, parties)
                } catch (e: Exception) {
                    // The same failure path as for adding a party; the message goes to both
                    // loadError and the dialog.
                    val message = e.localizedMessage ?: "Failed to record ledger entry"
                    loadError.value = message
                    onDone(false, message)
                }
            }
        }
}

/**
 * Vertical customer / supplier card with icon header and balance typography.
 */
@Composable
fun KhataPartyCard(
    party: KhataPartyDto,
    isReceivable: Boolean,
    onAddEntry: (type: String) -> Unit,
    onViewHistory: () -> Unit,
    showCreditLimit: Boolean = false,
    canEditCreditLimit: Boolean = false,
    onSetCreditLimit: (() -> Unit)? = null,
    allowOpenCreditDebit: Boolean = true
) {
    // Needed so the WhatsApp reminder button can call startActivity and show its Toast.
    val context = LocalContext.current
    val session = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Country settings (currency symbol, dial code, labels, phone length) are looked up again
    // whenever the stored country code changes.
    val country = remember(session.getCountryCode()) { StoreCountries.findByCode(session.getCountryCode()) }
    // Emerald for customers and rose for suppliers. It tints the icon tile, the "Supplier" tag and
    // a positive balance.
    val accent = if (isReceivable) emeraldLight else roseError
    // A balance above zero is drawn in the accent colour; zero or a negative balance uses plain
    // ink.
    val balancePositive = party.net_balance > 0.0
    // The balance is shown without its sign, and the caption below depends only on isReceivable,
    // not on the sign.
    val balanceAbs = abs(party.net_balance)

    // The whole card opens history. The chips and icon buttons inside handle their own clicks, so
    // tapping them does not also open history.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onViewHistory),
        shape = RoundedCornerShape(18.dp),
        color = LedgerCard,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier
                .background(
                    Brush.verticalGradient(
                        listOf(LedgerCardLift.copy(alpha = 0.4f), LedgerCard)
                    )
                )
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(accent.copy(alpha = 0.14f))
                            .border(1.dp, accent.copy(alpha = 0.28f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isReceivable) Icons.Filled.Person else Icons.Filled.Store,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = accent
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = party.party_name,
                            color = LedgerInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        // "No phone" replaces a blank number, so this line always takes up space,
                        // unlike the phone line in the screen's own list.
                        Text(
                            text = party.party_phone.ifBlank { "No phone" },
                            color = LedgerMuted,
                            fontSize = 12.sp
                        )
                        // Shown only on supplier cards, under the phone line.
                        if (!isReceivable) {
                            Text(
                                text = "Supplier",
                                color = accent.copy(alpha = 0.85f),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.3.sp
                            )
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                    Text(
                        text = CurrencyHelper.format(balanceAbs, country.currencySymbol),
                        color = if (balancePositive) accent else LedgerInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.3).sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = if (isReceivable) "To collect" else "To pay",
                        color = LedgerMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The limit row is optional, and the 10 dp spacer after it is added only when the row
            // is drawn.
            if (showCreditLimit) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(LedgerCardLift.copy(alpha = 0.55f))
                        .border(1.dp, LedgerBorder, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isReceivable) "Credit limit" else "Supplier credit limit",
                            color = LedgerMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A limit of zero or below shows "Unlimited" in amber; otherwise the limit
                        // is formatted in the store currency.
                        Text(
                            text = if (party.max_credit_limit <= 0) "Unlimited"
                            else CurrencyHelper.format(party.max_credit_limit, country.currencySymbol),
                            color = if (party.max_credit_limit <= 0) amberWarning else LedgerInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Appears only on supplier cards that cannot be edited here.
                        if (!canEditCreditLimit && !isReceivable) {
                            Text(
                                text = "Set by wholesaler",
                                color = LedgerMuted,
                                fontSize = 10.sp
                            )
                        }
                    }
                    // The "Set limit" button needs both the flag and a non-null callback; either
                    // one alone shows nothing.
                    if (canEditCreditLimit && onSetCreditLimit != null) {
                        TextButton(
                            onClick = onSetCreditLimit,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(text = "Set limit", color = amberWarning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Customer cards: "Payment" sends "credit" and "Credit sale" sends "debit" to
                // onAddEntry. The filled chip gets a slightly larger weight (1.15 against 1), so
                // it is a little wider.
                if (isReceivable) {
                    LedgerActionChip(
                        label = "Payment",
                        tint = emeraldLight,
                        onClick = { onAddEntry("credit") },
                        modifier = Modifier.weight(1.15f),
                        filled = true
                    )
                    LedgerActionChip(
                        label = "Credit sale",
                        tint = roseError,
                        onClick = { onAddEntry("debit") },
                        modifier = Modifier.weight(1f)
                    )
                    // Builds the number for the WhatsApp link from the stored phone. Plus signs
                    // and spaces are removed, and the country dial code (without "+") is put in
                    // front unless the number already starts with it and is longer than a local
                    // number. For example, "98765 43210" with dial code "+91" becomes
                    // "919876543210", and "+91 98765 43210" becomes the same, while the local
                    // "9198765432" becomes "919198765432". A blank phone leaves only the dial
                    // code. The statement uses the signed net_balance with two decimals, not the
                    // absolute value shown on the card, and the settle hint mentions UPI only when
                    // the country code is "IN".
                    IconButton(
                        onClick = {
                            var rawPhone = party.party_phone.trim().replace("+", "").replace(" ", "")
                            val dial = country.dialCode.replace("+", "")
                            if (dial.isNotBlank() && !(rawPhone.startsWith(dial) && rawPhone.length > country.phoneMaxDigits)) rawPhone = dial + rawPhone
                            val dueBalance = String.format("%.2f", party.net_balance)
                            val settleHint = if (country.code == "IN") "UPI or cash" else "digital payment or card/cash"
                            val msg = """
                                *DIGIPARCHI ${country.ledgerFullName.uppercase()} STATEMENT*
                                ━━━━━━━━━━━━━━━━━━━━
                                Dear *${party.party_name}*,
                                
                                Balance update for your credit account:
                                
                                *${country.balanceDueLabel}:* ${country.currencySymbol}$dueBalance
                                *Merchant:* ${session.getRetailerName()}
                                
                                You can settle via $settleHint at our store counter.
                                
                                _Thank you for your trusted patronage!_
                                ━━━━━━━━━━━━━━━━━━━━
                                *Powered by DigiParchi ${country.ledgerLabel}*
                            """.trimIndent()
                            try {
                                // ACTION_VIEW with an https link to WhatsApp's send endpoint,
                                // carrying the normalised phone and the statement text.
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    // Uri.encode percent-encodes the message, so its line breaks,
                                    // asterisks and non-ASCII characters reach the link as a
                                    // single query value.
                                    data = Uri.parse("https://api.whatsapp.com/send?phone=$rawPhone&text=${Uri.encode(msg)}")
                                }
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // Any exception thrown by startActivity ends up here and produces
                                // the same short Toast.
                                Toast.makeText(context, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(emeraldPrimary.copy(alpha = 0.12f))
                            .border(1.dp, emeraldPrimary.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                    ) {
                        Icon(Icons.Filled.Share, contentDescription = "Send WhatsApp reminder", modifier = Modifier.size(18.dp), tint = emeraldLight)
                    }
                } else {
                    // Supplier cards: "Paid supplier" sends "credit"; "Credit restock" sends
                    // "debit" and appears only when allowOpenCreditDebit is true.
                    LedgerActionChip(
                        label = "Paid supplier",
                        tint = emeraldLight,
                        onClick = { onAddEntry("credit") },
                        modifier = Modifier.weight(1.15f),
                        filled = true
                    )
                    if (allowOpenCreditDebit) {
                        LedgerActionChip(
                            label = "Credit restock",
                            tint = roseError,
                            onClick = { onAddEntry("debit") },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // The history button appears on both card types and calls the same onViewHistory
                // as tapping the card.
                IconButton(
                    onClick = onViewHistory,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(LedgerCardLift)
                        .border(1.dp, LedgerBorder, RoundedCornerShape(12.dp))
                ) {
                    Icon(Icons.Filled.History, contentDescription = "Transaction history", modifier = Modifier.size(18.dp), tint = LedgerMuted)
                }
            }
        }
    }
}

// The ledger action chip composable, the helper that turns a khata entry error body into a message,
// and the function that shares a khata receipt over WhatsApp or the system share sheet.
@Composable
private fun LedgerActionChip(
    label: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false
) {
    // Builds the chip's fill. A filled chip uses the mint call-to-action brush with onMint text;
    // an outlined chip uses an 8% tint fill and a 22% tint border in its own colour.
    val background = if (filled) {
        Modifier.background(mintCtaBrush)
    } else {
        Modifier.background(tint.copy(alpha = 0.08f)).border(1.dp, tint.copy(alpha = 0.22f), RoundedCornerShape(12.dp))
    }
    // The caller's modifier (usually a weight) comes first. clip then rounds both the fill and the
    // click ripple to 12 dp, and the padding is applied last, inside the clickable area.
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).then(background).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (filled) onMint else tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}

/**
 * Turns an error body into one line of text. Null or blank input gives the generic retry text. A
 * JSON object gives its "message" field, or else its "error" field. Otherwise, keyword checks
 * choose between the validation, credit-limit and generic messages. For example, {"error":"Over
 * limit"} gives "Over limit", and the plain text "credit limit exceeded" gives the credit-limit
 * advice.
 */
internal fun khataEntryErrorMessage(errorBody: String?): String {
    // orEmpty turns a null body into "", so the blank check below covers both null and whitespace.
    val raw = errorBody.orEmpty()
    if (raw.isBlank()) return "Failed to record entry. Please try again."

    return try {
        // JSONObject throws for anything that is not a JSON object, such as plain text or an
        // array; those cases go to the catch branch below.
        val json = JSONObject(raw)
        // optString gives "" for a missing key. If both fields are blank, the same keyword checks
        // as in the catch branch run on the raw body.
        json.optString("message").ifBlank { json.optString("error") }.ifBlank {
            if (raw.contains("Validation Error", ignoreCase = true)) {
                "Invalid entry details. Please check amount and mobile number."
            } else if (raw.contains("limit", ignoreCase = true)) {
                "This sale is above the credit limit. Tap Set limit to raise it or choose Unlimited."
            } else {
                "Failed to record entry. Please try again."
            }
        }
    } catch (_: Exception) {
        // "Validation Error" is checked before "limit", so a body containing both gives the
        // validation message.
        when {
            raw.contains("Validation Error", ignoreCase = true) ->
                "Invalid entry details. Please check amount and mobile number."
            raw.contains("limit", ignoreCase = true) ->
                "This sale is above the credit limit. Tap Set limit to raise it or choose Unlimited."
            else -> "Failed to record entry. Please try again."
        }
    }
}

/**
 * Builds a receipt for one entry and opens it in WhatsApp, addressed to the party's number when
 * there is one. The country is read from the app session, not passed in. If starting the WhatsApp
 * view fails, the same text is offered through the system share chooser.
 */
fun shareKhataEntryWhatsApp(
    context: Context,
    partyName: String,
    partyPhone: String?,
    amount: Double,
    txnType: String,
    netBalance: Double?,
    note: String?,
    storeName: String = "Store"
) {
    // Read on every call, so the labels and currency follow the session's current country code.
    val country = StoreCountries.findByCode(DigiParchiRetailerApp.instance.sessionManager.getCountryCode())

    // "debit" uses the country's gave-credit label; every other type, including "credit", uses the
    // got-payment label.
    val actionText = if (txnType == "debit") country.gaveCreditLabel else country.gotPaymentLabel
    val actionEmoji = if (txnType == "debit") "🔴" else "🟢"
    // String.format without a Locale uses the device's default locale, so where decimals are
    // written with a comma, 12.5 becomes "12,50".
    val amountFormatted = String.format("%.2f", amount)

    // A positive balance prints as due and a negative one as advance, both without sign. For
    // example, -150.5 shows the advance label with "150.50", exactly 0.0 shows as cleared, and
    // null leaves the line out.
    val balanceStatusText = if (netBalance != null) {
        val balAmount = String.format("%.2f", Math.abs(netBalance))
        when {
            netBalance > 0.0 -> "\n📊 *${country.balanceDueLabel}:* ${country.currencySymbol}$balAmount"
            netBalance < 0.0 -> "\n📊 *${country.advanceBalanceLabel}:* ${country.currencySymbol}$balAmount"
            else -> "\n📊 *Net Balance:* ${country.currencySymbol}0.00 (Cleared)"
        }
    } else {
        ""
    }

    // The note line is added only for a non-blank note; it is placed between the amount and the
    // balance line.
    val noteText = if (!note.isNullOrBlank()) "\n📝 *Note:* $note" else ""

    // Receipt text addressed to the customer
    val message = """
        🧾 *DIGIPARCHI ${country.ledgerFullName.uppercase()} RECEIPT*
        ━━━━━━━━━━━━━━━━━━━━
        Dear *$partyName*,
        
        $actionEmoji *Transaction:* $actionText
        💰 *Amount:* ${country.currencySymbol}$amountFormatted$noteText$balanceStatusText
        
        Store: *$storeName*
        ━━━━━━━━━━━━━━━━━━━━
        ⚡ *Digital Transparency by DigiParchi*
    """.trimIndent()

    // A null phone becomes "", and plus signs and spaces are removed before the dial-code check
    // below.
    val sanitizedPhone = partyPhone?.trim()?.replace("+", "")?.replace(" ", "") ?: ""
    try {
        val fullPhone = if (sanitizedPhone.isNotBlank()) {
            val code = country.dialCode.replace("+", "")
            // The dial code is added unless the number already starts with it and is longer than a
            // local number. With code "+91", "98765 43210" and "9198765432" become "919876543210"
            // and "919198765432", while "919876543210" is left as is.
            if (code.isNotBlank() && !(sanitizedPhone.startsWith(code) && sanitizedPhone.length > country.phoneMaxDigits)) "$code$sanitizedPhone" else sanitizedPhone
        } else {
            ""
        }

        // With no phone, the link carries only the text parameter and no recipient.
        val intent = if (fullPhone.isNotBlank()) {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://api.whatsapp.com/send?phone=$fullPhone&text=${Uri.encode(message)}")
            }
        } else {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(message)}")
            }
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // Fallback used when the WhatsApp view cannot be started: a plain-text ACTION_SEND that
        // carries the same receipt.
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // The chooser lists every app that can take plain text.
        context.startActivity(Intent.createChooser(sendIntent, "Share Slip"))
    }
}

/**
 * Minimalist interactive dialog for quick adding of regular bookkeeping logs (DEBIT or CREDIT)
 * Combining Smart Amount Keypad, Optional Note, and the WhatsApp Share reminder checkbox
 */
@Composable
fun AddKhataEntryDialog(
    party: KhataPartyDto,
    initialTxnType: String = "debit",
    onDismiss: () -> Unit,
    onSubmit: (amount: Double, txnType: String, note: String?, shareOnWhatsApp: Boolean, onResult: (Boolean, String?) -> Unit) -> Unit
) {
    // --- UI STATE ---
    var amountText by remember { mutableStateOf("") }
    var txnType by remember { mutableStateOf(initialTxnType) } // debit or credit
    var noteText by remember { mutableStateOf("") }
    var shareOnWhatsApp by remember { mutableStateOf(true) } // Checkbox defaults to ON
    // Null hides the error line. An accepted keystroke or a shortcut tap clears it, and a failed
    // submit sets it.
    var errorText by remember { mutableStateOf<String?>(null) }
    // True from a valid Save until onResult is called. While it is true, outside dismissal and
    // both buttons are blocked, and Save shows a spinner.
    var isSubmitting by remember { mutableStateOf(false) }

    // Determined Color based on transaction type (Debit = Credit Given = Red/Rose, Credit = Payment Received = Green/Emerald)
    val isDebit = txnType == "debit"
    // The same accent also colours the amount prefix, the amount field's focused border and the
    // Save button, so they all change colour when the type is switched.
    val targetAccent = if (isDebit) roseError else emeraldSuccess

    val session = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Used for the ledger label in the title, the currency in the balance line, the amount prefix
    // and the shortcut labels.
    val storeCountry: StoreCountry = remember(session.getCountryCode()) {
        StoreCountries.findByCode(session.getCountryCode())
    }

    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        containerColor = slate900,
        shape = RoundedCornerShape(20.dp),
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(indigoPrimary.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.ReceiptLong, null, Modifier.size(22.dp), tint = indigoLight)
                }
                Column {
                    Text(
                        text = "${storeCountry.ledgerLabel} Entry: ${party.party_name}",
                        color = slate100,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Shows the signed balance with two decimals; it is rose when the party owes
                    // (above zero) and emerald otherwise.
                    Text(
                        text = "${party.party_phone} • Current: ${storeCountry.currencySymbol}${"%.2f".format(party.net_balance)}",
                        color = if (party.net_balance > 0) roseError else emeraldSuccess,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // 1. ENTRY TYPE TOGGLE SELECTOR (Debit/Credit)
                // If customer, show direction header explaining Debit/Credit perspective.
                if (party.getEffectivePartyType() == "customer") {
                    // Only customer parties see this banner, and its bullet text follows the type
                    // currently selected.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = amberWarning.copy(alpha = 0.15f),
                        border = BorderStroke(0.5.dp, amberWarning.copy(alpha = 0.5f))
                    ) {
                        Text(
                            text = "Customer Ledger Auditing Perspectives: \n• " +
                                if (txnType == "debit") "Debit (Credit Given): Increases balance they owe you."
                                else "Credit (Payment Received): Decreases balance they owe you.",
                            color = amberWarning,
                            fontSize = 10.5.sp,
                            lineHeight = 14.sp,
                            modifier = Modifier.padding(8.dp)
                        )
                    }
                }

                Text(
                    text = "Select Entry Type:",
                    color = slate300,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
                // Segmented toggle. Both the Surface and its RadioButton write txnType, so tapping
                // the label or the radio gives the same result.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(slate950)
                        .border(0.5.dp, cardBorderDark, RoundedCornerShape(12.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Debit Option Selector
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { txnType = "debit" },
                        shape = RoundedCornerShape(10.dp),
                        color = if (txnType == "debit") roseError.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (txnType == "debit") BorderStroke(1.dp, roseError) else null
                    ) {
                        // Debit label mapping for Shopkeeper audit perspectives
                        val debitLabel = when (party.getEffectivePartyType()) {
                            "supplier" -> "Debit / Payment Paid (-)"
                            "customer" -> "Debit / Credit Given (+)"
                            else -> "${storeCountry.ledgerLabel} Debit / Given (-)"
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.padding(vertical = 10.dp)
                        ) {
                            RadioButton(
                                selected = txnType == "debit",
                                onClick = { txnType = "debit" },
                                colors = RadioButtonDefaults.colors(selectedColor = roseError, unselectedColor = slate500),
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // debitLabel depends on the party type from getEffectivePartyType();
                            // any type other than supplier or customer falls back to a wording
                            // that includes the ledger label.
                            Text(
                                text = debitLabel,
                                color = if (txnType == "debit") roseLight else slate300,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }

                    // Credit Option Selector
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { txnType = "credit" },
                        shape = RoundedCornerShape(10.dp),
                        color = if (txnType == "credit") emeraldSuccess.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (txnType == "credit") BorderStroke(1.dp, emeraldSuccess) else null
                    ) {
                        // Credit label mapping for Shopkeeper audit perspectives
                        val creditLabel = when (party.getEffectivePartyType()) {
                            "supplier" -> "Credit / Gave Goods (+)"
                            "customer" -> "Credit / Payment Received (-)"
                            else -> "${storeCountry.ledgerLabel} Credit / Got Credit (+)"
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.padding(vertical = 10.dp)
                        ) {
                            RadioButton(
                                selected = txnType == "credit",
                                onClick = { txnType = "credit" },
                                colors = RadioButtonDefaults.colors(selectedColor = emeraldSuccess, unselectedColor = slate500),
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = creditLabel,
                                color = if (txnType == "credit") emeraldLight else slate300,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }

                // 2. AMOUNT INPUT FIELD
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { 
                        // Accept only digits and dots
                        if (it.all { char -> char.isDigit() || char == '.' }) {
                            // The edit is applied only if every character is a digit or a dot.
                            // Pasting "1,000" leaves the field as it was instead of storing a
                            // cleaned value.
                            amountText = it
                            if (errorText != null) {
                                errorText = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = slate100,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    label = { 
                        Text(
                            if (storeCountry.usesParchi) "Bill Receipt Amount *"
                            else "Amount (${storeCountry.currencySymbol}) *",
                            fontSize = 11.sp
                        ) 
                    },
                    placeholder = { Text("2500.00", color = slate600) },
                    leadingIcon = { 
                        Text(
                            text = if (storeCountry.usesParchi) "Qty" else storeCountry.currencySymbol,
                            color = targetAccent,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 12.dp, end = 4.dp)
                        ) 
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = targetAccent,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // 3. QUICK AMOUNT SHORTCUT KEYPAD
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each shortcut adds to the current amount. An empty or unparseable field
                    // counts as zero, so the shortcut value replaces it.
                    listOf(100, 200, 500, 1000).forEach { shortcutAmt ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Text that does not parse, such as "1.2.", counts as 0.0, so
                                    // a shortcut tap then replaces it with the shortcut amount.
                                    val currVal = amountText.toDoubleOrNull() ?: 0.0
                                    val newAmount = if (currVal == 0.0) shortcutAmt else currVal + shortcutAmt
                                    // toInt() drops decimals. For example, "250.75" plus the 100
                                    // shortcut becomes "350".
                                    amountText = newAmount.toInt().toString()
                                    if (errorText != null) {
                                        errorText = null
                                    }
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = slate800,
                            border = BorderStroke(0.5.dp, cardBorderDark)
                        ) {
                            Text(
                                text = "+${storeCountry.currencySymbol}${shortcutAmt}",
                                color = slate300,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(vertical = 6.dp)
                            )
                        }
                    }
                }

                // 4. OPTIONAL TRANSACTION NOTE
                OutlinedTextField(
                    value = noteText,
                    onValueChange = { noteText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Txn Note / Details (Optional)", fontSize = 11.sp) },
                    placeholder = { Text("E.g. Paid via PhonePe / Cheque No 892", color = slate600) },
                    leadingIcon = { Icon(Icons.Default.Description, null, tint = slate500, modifier = Modifier.size(16.dp)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // 5. SHARE TRANSACTION CHECKBOX OPTION
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { shareOnWhatsApp = !shareOnWhatsApp }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The row around the checkbox also toggles the value, so tapping the labels
                    // works the same as tapping the box.
                    Checkbox(
                        checked = shareOnWhatsApp,
                        onCheckedChange = { shareOnWhatsApp = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = emeraldSuccess,
                            uncheckedColor = slate500,
                            checkmarkColor = slate950
                        )
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column {
                        Text(
                            text = "Share ledger receipt on WhatsApp",
                            color = if (shareOnWhatsApp) emeraldSuccess else slate300,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Sends live transparency slip to customer",
                            color = slate500,
                            fontSize = 10.sp
                        )
                    }
                }

                // Shows validation errors from Save and failure messages sent back through
                // onResult.
                if (errorText != null) {
                    Text(
                        text = errorText!!,
                        color = roseError,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val value = amountText.toDoubleOrNull()
                    if (value == null || value <= 0.0) {
                        // Empty text, a lone "." and zero all end here. They either fail to parse
                        // or are not above 0.
                        errorText = "Please enter an amount greater than 0"
                        // Leaves only the click lambda; isSubmitting stays false, so the dialog
                        // remains editable.
                        return@Button
                    }
                    errorText = null
                    isSubmitting = true
                    val noteParam = noteText.trim().ifEmpty { null }
                    onSubmit(value, txnType, noteParam, shareOnWhatsApp) { success, msg ->
                        isSubmitting = false
                        // A failure with no message keeps the old error text; success only resets
                        // isSubmitting, and closing the dialog is left to the caller's state.
                        if (!success && msg != null) {
                            errorText = msg
                        }
                    }
                },
                modifier = Modifier.height(42.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = targetAccent
                )
            ) {
                // The spinner replaces the label while the entry is being sent, and Save stays
                // disabled until onResult arrives.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = targetAccent,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "Record Entry",
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = slate950
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSubmitting
            ) {
                // The Cancel button calls onDismiss directly; it is disabled while submitting, so
                // it cannot interrupt a send.
                Text(text = "Cancel", color = slate400, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    )
}

/**
 * Add-entry modal of the khata ledger. Records a credit or a payment; the dialog
 * cannot be dismissed while an entry is being submitted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddKhataEntryDialog(
    initialTxnType: String,
    portalEnabled: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (deltaRupees: Double, note: String) -> Boolean,
) {
    // Raw text, checked only when Save is pressed through KhataMoney.parseToPaise.
    var amountText by remember { mutableStateOf("") }
    // Any type other than "credit" is saved as a payment, and neither type button shows a check
    // mark for it.
    var txnType by remember { mutableStateOf(initialTxnType) }
    var noteText by remember { mutableStateOf("") }
    var shareOnWhatsApp by remember { mutableStateOf(true) }
    // An empty string means no error. Editing either field clears it.
    var errorText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    // Decides whether the WhatsApp checkbox row is shown; it is recomputed whenever the type
    // buttons change txnType.
    val isCreditEntry = txnType == "credit"
    // The sheet ignores dismissal while isSubmitting is true; the Cancel button below checks the
    // same flag.
    ModalBottomSheet(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        modifier = Modifier.testTag(KhataTestTags.AddEntrySheet),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Add udhaar entry",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two buttons set "credit" and "payment". A check mark appears only on the one
                // whose value exactly matches txnType.
                OutlinedButton(
                    onClick = { txnType = "credit" },
                    modifier = Modifier.weight(1f).testTag(KhataTestTags.AddCreditTxn),
                ) {
                    Text(if (txnType == "credit") "✓ Credit" else "Credit")
                }
                OutlinedButton(
                    onClick = { txnType = "payment" },
                    modifier = Modifier.weight(1f).testTag(KhataTestTags.AddPaymentTxn),
                ) {
                    Text(if (txnType == "payment") "✓ Payment" else "Payment")
                }
            }
            // Any text is accepted here. Bad input, such as letters, shows up only when Save turns
            // it into zero paise.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it; errorText = "" },
                label = { Text("Amount (₹)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntryAmountField),
            )
            OutlinedTextField(
                value = noteText,
                onValueChange = { noteText = it; errorText = "" },
                label = { Text("Note (optional)") },
                minLines = 1,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntryNoteField),
            )
            // The error line is tagged so that tests can find it, and it uses the sheet's
            // ErrorOrange colour.
            if (errorText.isNotEmpty()) {
                Text(
                    text = errorText,
                    color = KhataDesign.ErrorOrange,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag(KhataTestTags.AddEntryError),
                )
            }
            // WhatsApp confirmation switch, shown for credit entries when the portal is enabled.
            if (isCreditEntry && portalEnabled) {
                // Shown only for credit entries when portalEnabled is true; payments never show
                // this row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(KhataTestTags.AddEntryWhatsappToggle),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Checkbox(
                        checked = shareOnWhatsApp,
                        onCheckedChange = { shareOnWhatsApp = it },
                    )
                    Text("Send WhatsApp confirmation")
                }
            }
            // Amounts are parsed to whole paise with half-up rounding. "abc", "0" and "0.004" all
            // give 0 and are rejected, while "0.005" gives 1 paise.
            Button(
                onClick = {
                    val amt = KhataMoney.parseToPaise(amountText)
                    if (amt <= 0) {
                        // Rejected input keeps the sheet open with this message, and isSubmitting
                        // is never set.
                        errorText = "Enter a positive amount."
                        return@Button
                    }
                    isSubmitting = true
                    // Credits raise the balance, payments lower it.
                    val delta = if (txnType == "credit") {
                        // Converts paise back to currency units and signs them by type. For
                        // example, "125.50" gives 12550 paise, which becomes 125.5 for a credit
                        // and -125.5 for a payment.
                        amt / 100.0
                    } else {
                        -(amt / 100.0)
                    }
                    val ok = onSubmit(delta, noteText.ifBlank { txnType })
                    isSubmitting = false
                    if (ok) onDismiss()
                    else errorText = "Couldn't save entry — check field format."
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntrySubmit),
            ) {
                // onSubmit returns synchronously. isSubmitting is cleared right after it returns,
                // and the sheet closes only when onSubmit reports true.
                Text("Save entry")
            }
            // Goes through the same isSubmitting check as the sheet's own dismissal.
            TextButton(
                onClick = { if (!isSubmitting) onDismiss() },
                modifier = Modifier.fillMaxWidth().testTag(KhataTestTags.AddEntryCancel),
            ) {
                Text("Cancel")
            }
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// History Modal
// ──────────────────────────────────────────────────────────────────────────────
@Composable
fun KhataHistoryDialog(
    party: KhataPartyDto,
    transactions: List<KhataTransactionDto>,
    isLoading: Boolean,
    onDismiss: () -> Unit
) {
    // The session is taken from the application instance, just as in the screen and the entry
    // dialogs.
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    val storeCountry = remember(sessionManager.getCountryCode()) { StoreCountries.findByCode(sessionManager.getCountryCode()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("OK")
            }
        },
        title = {
            Column {
                Text("${storeCountry.ledgerLabel} History: ${party.party_name}", color = Slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The balance is printed with Double's default text, not CurrencyHelper, so 1500.0
                // shows as "1500.0". It is rose when above zero.
                Text(
                    "Net Balance: ${storeCountry.currencySymbol}${party.net_balance}",
                    color = if (party.net_balance > 0) RoseError else EmeraldSuccess,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Box(modifier = Modifier.size(300.dp, 360.dp)) {
                // Loading takes priority over the row list, so rows from an earlier load are
                // hidden while a new load is running.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = IndigoLight)
                } else if (transactions.isEmpty()) {
                    Text("No ledger transactions found", color = Slate400, fontSize = 12.sp, modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are laid out by index in the order they were received; this dialog
                        // does not sort them.
                        items(transactions.size) { idx ->
                            KhataHistoryItem(transactions[idx], storeCountry)
                        }
                    }
                }
            }
        },
        containerColor = Slate900
    )
}

/**
 * Dialog for adding a party with its first entry. It collects a name, a phone, an amount, a type
 * and a note, and checks them against the store country's phone length. Its loading state runs
 * from Save until the onSubmit callback reports back. isReceivable sets the wording, the starting
 * type ("debit" for customers, "credit" for suppliers) and whether WhatsApp sharing starts
 * checked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNewPartyKhataDialog(
    isReceivable: Boolean, // true = customer entry, false = supplier entry
    onDismiss: () -> Unit,
    onSubmit: (String, String, Double, String, String?, Boolean, (Boolean, String?) -> Unit) -> Unit
) {
    var partyName by remember { mutableStateOf("") }
    var partyPhone by remember { mutableStateOf("") }
    var amountStr by remember { mutableStateOf("") }
    var txnType by remember { mutableStateOf(if (isReceivable) "debit" else "credit") } // "debit" = credit given, otherwise "credit"
    var noteStr by remember { mutableStateOf("") }
    // WhatsApp sharing starts checked for customers and unchecked for suppliers.
    var sendWhatsApp by remember { mutableStateOf(isReceivable) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // While true, Save and Cancel are disabled and outside dismissal is ignored.
    var loading by remember { mutableStateOf(false) }

    val isDebit = txnType == "debit"
    // Rose for debit and emerald for credit. It tints the amount prefix, the focused amount border
    // and the Save button.
    val entryAccent = if (isDebit) roseError else emeraldSuccess

    // Resolve current dynamic country option settings (validation format/limits & labels)
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    val storeCountry = remember(sessionManager.getCountryCode()) {
        // Supplies the dial code, the phone length limits, the currency and the party labels used
        // throughout the dialog.
        StoreCountries.findByCode(sessionManager.getCountryCode())
    }

    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        containerColor = slate900,
        shape = RoundedCornerShape(20.dp),
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Icon background bubble
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background((if (isReceivable) indigoPrimary else amberWarning).copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (isReceivable) Icons.Filled.PersonAdd else Icons.Filled.LocalShipping,
                        contentDescription = null,
                        tint = if (isReceivable) indigoLight else amberWarning,
                        modifier = Modifier.size(22.dp)
                    )
                }
                Column {
                    Text(
                        text = "New ${if (isReceivable) storeCountry.customerCreditLabel else storeCountry.supplierCreditLabel} Entry",
                        fontSize = 16.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = slate100
                    )
                    Text(
                        text = if (isReceivable) "Record counter credit sale or advance" else "Record supplier credit due or payment",
                        fontSize = 11.sp,
                        color = slate400
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Name Input
                OutlinedTextField(
                    value = partyName,
                    onValueChange = { 
                        partyName = it
                        errorMsg = null
                    },
                    label = { Text("${if (isReceivable) "Customer" else "Supplier"} Name (Kisi Ka Naam)", fontSize = 11.5.sp, color = slate400) },
                    placeholder = {
                        Text(
                            "Enter ${if (isReceivable) storeCountry.customerCreditLabel else storeCountry.supplierCreditLabel} party name",
                            color = slate500
                        )
                    },
                    leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null, tint = slate400) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // Phone Input
                OutlinedTextField(
                    value = partyPhone,
                    onValueChange = { 
                        if (it.length <= storeCountry.phoneMaxDigits && it.all { k -> k.isDigit() }) {
                            // Only digits are allowed, up to phoneMaxDigits. A longer or non-digit
                            // paste is rejected as a whole, and the field keeps its old text.
                            partyPhone = it
                            errorMsg = null
                        }
                    },
                    label = { 
                        Text(
                            "${storeCountry.dialCode} Mobile Number", 
                            fontSize = 11.5.sp, 
                            color = slate400 
                        ) 
                    },
                    placeholder = { Text("${storeCountry.phoneMinDigits}-digit number", color = slate500) },
                    leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null, tint = slate400) },
                    prefix = { Text(storeCountry.dialCode, color = slate300) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // Entry Type Switch Toggle
                Text(
                    "Select Entry Type:",
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = slate300
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(slate950)
                        .border(0.5.dp, cardBorderDark, RoundedCornerShape(12.dp))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Udhaar Diya button (debit)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { 
                                // Switching the type only changes txnType; the amount is kept.
                                txnType = "debit" 
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (isDebit) roseError.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (isDebit) BorderStroke(1.dp, roseError) else null
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Customers see the Udhaar and Paisa Mila wording, and suppliers see
                            // Maal Liya and Paisa Diya, while the type values stay "debit" and
                            // "credit".
                            Text(
                                text = if (isReceivable) "Udhaar Diya" else "Maal Liya",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (isDebit) roseError else slate400
                            )
                            Text(
                                text = "(Credit/Due)",
                                fontSize = 9.5.sp,
                                color = if (isDebit) roseError.copy(alpha = 0.8f) else slate500
                            )
                        }
                    }

                    // Paisa Mila button (credit)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { 
                                txnType = "credit" 
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (!isDebit) emeraldSuccess.copy(alpha = 0.2f) else Color.Transparent,
                        border = if (!isDebit) BorderStroke(1.dp, emeraldSuccess) else null
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = if (isReceivable) "Paisa Mila" else "Paisa Diya",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (!isDebit) emeraldSuccess else slate400
                            )
                            Text(
                                text = "(Payment/Clear)",
                                fontSize = 9.5.sp,
                                color = if (!isDebit) emeraldSuccess.copy(alpha = 0.8f) else slate500
                            )
                        }
                    }
                }

                // Amount Input
                OutlinedTextField(
                    value = amountStr,
                    onValueChange = { 
                        if (it.all { k -> k.isDigit() || k == '.' }) {
                            // Accepts only digits and dots, with the same all-or-nothing rule as
                            // the phone field.
                            amountStr = it
                            errorMsg = null
                        }
                    },
                    label = { Text("Enter Amount (${storeCountry.currencyCode}) *", fontSize = 11.5.sp, color = slate400) },
                    placeholder = { Text("e.g. 500", color = slate500) },
                    leadingIcon = {
                        Text(
                            storeCountry.currencySymbol,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = entryAccent
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, color = slate100),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = entryAccent,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // Presets horizontal row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    listOf(100, 200, 500, 1000).forEach { preset ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    val current = amountStr.toDoubleOrNull() ?: 0.0
                                    // A zero or unparseable amount is replaced by the preset;
                                    // otherwise the sum is cut to a whole number. For example,
                                    // "250" plus 100 gives "350", and "12.5" plus 100 gives "112".
                                    amountStr = if (current == 0.0) preset.toString() else (current + preset).toInt().toString()
                                    errorMsg = null
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = slate800,
                            border = BorderStroke(0.5.dp, cardBorderDark)
                        ) {
                            Text(
                                text = "${storeCountry.currencySymbol}$preset",
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                color = slate200,
                                modifier = Modifier.padding(vertical = 6.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // Description/Note Input
                OutlinedTextField(
                    value = noteStr,
                    onValueChange = { noteStr = it },
                    label = { Text("Description / Note (Kisi Kis Cheez Ka)", fontSize = 11.5.sp, color = slate400) },
                    placeholder = { Text("e.g. 2kg Cement, 50kg Sugar", color = slate500) },
                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null, tint = slate400) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = slate100,
                        unfocusedTextColor = slate200,
                        focusedBorderColor = indigoLight,
                        unfocusedBorderColor = cardBorderDark
                    )
                )

                // WhatsApp toggle checkbox
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { sendWhatsApp = !sendWhatsApp }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = sendWhatsApp,
                        onCheckedChange = { sendWhatsApp = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = emeraldSuccess,
                            uncheckedColor = slate500,
                            checkmarkColor = slate950
                        )
                    )
                    Spacer(Modifier.width(4.dp))
                    Column {
                        Text(
                            text = "Share ledger receipt on WhatsApp",
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (sendWhatsApp) emeraldSuccess else slate300
                        )
                        Text(
                            text = "Sends live transparency slip to ${if (isReceivable) "customer" else "supplier"}",
                            fontSize = 10.sp,
                            color = slate500
                        )
                    }
                }

                // Shows either a validation message from Save or the error text sent back through
                // onSubmit's callback.
                errorMsg?.let { msg ->
                    Text(
                        text = msg,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = roseError,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (partyName.trim().length < 2) {
                        // At least two characters after trimming are needed, so " A " is rejected.
                        errorMsg = "Please enter a valid name (at least 2 letters)"
                        return@Button
                    }
                    if (partyPhone.trim().length < storeCountry.phoneMinDigits || partyPhone.trim().length > storeCountry.phoneMaxDigits) {
                        // The phone is required, and its length must lie between phoneMinDigits
                        // and phoneMaxDigits. With both set to 10, "98765" is rejected.
                        errorMsg = "Please enter a valid ${storeCountry.phoneMinDigits}-digit mobile number"
                        return@Button
                    }
                    val amt = amountStr.toDoubleOrNull()
                    if (amt == null || amt <= 0) {
                        // Empty text, "." and zero amounts stop here, before loading is set.
                        errorMsg = "Please enter an amount greater than 0"
                        return@Button
                    }

                    loading = true
                    errorMsg = null
                    onSubmit(
                        partyName.trim(),
                        partyPhone.trim(),
                        amt,
                        txnType,
                        noteStr.trim().ifEmpty { null },
                        sendWhatsApp
                    ) { success, err ->
                        loading = false
                        // Failure without a message just re-enables the form; success leaves the
                        // dialog open until the caller clears isAddingNewParty.
                        if (!success && err != null) {
                            errorMsg = err
                        }
                    }
                },
                enabled = !loading,
                modifier = Modifier.height(42.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = entryAccent)
            ) {
                // Disabled while loading, so a second tap cannot send the same entry twice.
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) {
                Text("Cancel")
            }
        }
    )
}

// Load khata summary and parties
internal fun refreshKhata(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    summary: MutableState<KhataSummaryResponse?>,
    parties: MutableState<List<KhataPartyDto>>
) {
    // Launches on the caller's scope and returns at once. Callers cannot wait for it; they see the
    // result only through the state holders.
    coroutineScope.launch {
        isLoading.value = true
        // Clears the previous error before the request, so the error branch cannot show while this
        // load is running.
        loadError.value = null
        try {
            // A failed summary leaves the previous summary in place and does not set loadError;
            // only the parties request decides whether there was an error.
            val summaryRes = RetailerNetworkModule.apiService.getKhataSummary()
            if (summaryRes.isSuccessful) summary.value = summaryRes.body()

            // Only the "receivable" parties are requested, whatever tab the caller is on.
            val partiesRes = RetailerNetworkModule.apiService.getKhataParties("receivable")
            if (partiesRes.isSuccessful && partiesRes.body() != null) {
                // The !! follows the null check on the line above.
                parties.value = partiesRes.body()!!.parties
            } else {
                // A non-success reply or an empty body clears the list, so the screen moves to its
                // error branch.
                loadError.value = "Could not load credit ledger"
                parties.value = emptyList()
            }
        } catch (e: Exception) {
            // Network or parsing exceptions use their localized message, or a fixed fallback when
            // that message is null.
            loadError.value = e.localizedMessage ?: "Network error loading ledger"
            parties.value = emptyList()
        } finally {
            // Runs after success, failure and cancellation alike, so the spinner always stops.
            isLoading.value = false
        }
    }
}

/**
 * Confirm button of the credit-limit dialog. A blank field saves 0 (Unlimited), as the field
 * opens blank for a party without a positive limit.
 */
@Composable
internal fun LimitSaveButton(
    limitParty: KhataPartyDto,
    context: Context,
    scope: CoroutineScope,
    limitInput: MutableState<String>,
    isSavingLimit: MutableState<Boolean>,
    selectedPartyForLimit: MutableState<KhataPartyDto?>,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    summary: MutableState<KhataSummaryResponse?>,
    parties: MutableState<List<KhataPartyDto>>
) {
    // Parsed on each composition from the current field text. Blank gives 0.0 (Unlimited),
    // "7500.5" gives 7500.5, and "5.0.0" gives null, which disables the button.
    val limit = limitInput.value.ifBlank { "0" }.toDoubleOrNull()
    // Uses the limit parsed during this composition; the enabled flag below keeps a null limit
    // from reaching the click.
    Button(
        onClick = {
            if (limit != null) scope.launch {
                updatePartyKhataLimit(
                    limitParty = limitParty,
                    limit = limit,
                    context = context,
                    isSavingLimit = isSavingLimit,
                    selectedPartyForLimit = selectedPartyForLimit,
                    coroutineScope = scope,
                    isLoading = isLoading,
                    loadError = loadError,
                    summary = summary,
                    parties = parties
                )
            }
        },
        enabled = !isSavingLimit.value && limit != null,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess)
    ) {
        // The spinner replaces the label while isSavingLimit is true, so Save cannot be pressed
        // again during a save.
        if (isSavingLimit.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = slate950, strokeWidth = 2.dp)
        } else {
            Text("Save limit", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = slate950)
        }
    }
}

/**
 * Emits an icon, a spacer and a text directly into the caller's layout, so inside a Button they
 * line up in its row.
 */
@Composable
private fun AddBuyerButtonLabel(selectedTab: String) {
    Icon(imageVector = Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = if (selectedTab == "receivables") "Add Buyer" else "Add Supplier",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Field label that shows the store's currency symbol in brackets.
 */
@Composable
private fun CreditLimitLabel(country: StoreCountry) {
    Text("Credit limit (${country.currencySymbol})", fontSize = 12.sp)
}

/**
 * Label for a preset limit button: the currency symbol followed by the preset text, in emerald.
 */
@Composable
private fun AmountPresetLabel(country: StoreCountry, preset: String) {
    Text("${country.currencySymbol}$preset", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = emeraldLight)
}

/**
 * One row of the history dialog: a debit (credit given) raises what the party owes and shows in
 * RoseError, a credit (payment received) lowers it and shows in EmeraldSuccess.
 */
@Composable
private fun KhataHistoryItem(txn: KhataTransactionDto, storeCountry: StoreCountry) {
    // Any type other than "debit" is shown as a payment, with a minus sign and emerald colour.
    val isDebit = txn.txn_type == "debit"
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isDebit) storeCountry.gaveCreditLabel else storeCountry.gotPaymentLabel,
                color = Slate100,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The sign is added by type, and the amount is formatted as given. A debit of 300
            // shows as "+" followed by the formatted 300.
            Text(
                text = (if (isDebit) "+" else "-") + CurrencyHelper.format(txn.amount, storeCountry.currencySymbol),
                color = if (isDebit) RoseError else EmeraldSuccess,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // The note line is drawn only for a non-blank note.
        if (!txn.note.isNullOrBlank()) {
            Text(txn.note, color = Slate400, fontSize = 11.sp)
        }
        // Keeps the first 16 characters of an ISO-style timestamp (date, hour and minute) and
        // swaps the "T" separator for a space.
        Text(txn.created_at.take(16).replace("T", " "), color = Slate400, fontSize = 10.sp)
        // Confirmed entries and entries with no status show nothing here; any other status is
        // shown in amber with underscores turned into spaces, so "pending_approval" reads "pending
        // approval".
        if (txn.status != null && txn.status != "confirmed") {
            Text(txn.status.replace("_", " "), color = AmberWarning, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // Drawn after every row, including the last one.
    HorizontalDivider(color = Slate800)
}

/** No StoreCountry preset counts amounts in parchi quantities, so every country takes the money wording. */
private val StoreCountry.usesParchi: Boolean get() = false

/** KhataPartyDto carries no payment terms, so no party shows days of terms left. */
private val KhataPartyDto.payment_terms_days: Int get() = 0

/** Test tags of the add-entry sheet. */
private object KhataTestTags {
    /**
     * Each tag is attached with testTag inside the bottom-sheet version of AddKhataEntryDialog,
     * the only place in this file that uses them.
     */
    const val AddEntrySheet = "khata_add_entry_sheet"
    const val AddCreditTxn = "khata_add_credit_txn"
    const val AddPaymentTxn = "khata_add_payment_txn"
    const val AddEntryAmountField = "khata_add_entry_amount"
    const val AddEntryNoteField = "khata_add_entry_note"
    const val AddEntryError = "khata_add_entry_error"
    const val AddEntryWhatsappToggle = "khata_add_entry_whatsapp"
    const val AddEntrySubmit = "khata_add_entry_submit"
    const val AddEntryCancel = "khata_add_entry_cancel"
}

private object KhataDesign {
    /**
     * Error text colour used only by the bottom-sheet entry dialog, taken from the theme's
     * Coral400.
     */
    val ErrorOrange = Coral400
}

/**
 * Works in BigDecimal, so decimal text turns into exact paise without binary rounding. For
 * example, "1.234" gives 123, "0.005" gives 1, "-2" gives -200, "1E3" gives 100000, and blank text
 * gives 0.
 */
private object KhataMoney {
    /** "125.50" gives 12550 paise; text that is not a number gives 0. */
    fun parseToPaise(text: String): Long =
        text.trim().toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong() ?: 0L
}
