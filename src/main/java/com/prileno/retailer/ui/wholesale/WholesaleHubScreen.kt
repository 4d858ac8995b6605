/*
 * Builds the wholesale hub: a tab bar that switches between incoming B2B orders, the restock (Buy)
 * screen and a khata ledger, with the set of tabs decided by whether the signed-in store is a
 * wholesaler or has received orders. The incoming view keeps its order list and its pack and
 * deliver sheets in MutableState holders created inside the composable. The same holders are
 * handed to top-level functions such as refreshIncoming and openDeliver, which launch network
 * calls in the screen's coroutine scope and write the results back so the UI recomposes. While
 * actionOrderId is non-null, the order buttons and the sheets' confirm and cancel buttons are
 * disabled. The khata view loads parties, a summary and pending entries, and opens dialogs for new
 * entries, history and credit limits; toastCreditLimitCtaIfNeeded reads the same receivable
 * parties' max_credit_limit to warn before a credit delivery would pass it.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.EmeraldLight
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate950
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.UpdateOrderStatusRequest
import com.prileno.retailer.data.model.UpdateKhataLimitRequest
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.AmberAction
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.DigiDangerRed
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.SlateDeep
import com.prileno.retailer.utils.CurrencyHelper
import kotlinx.coroutines.launch
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.ui.delivery.shareDeliveryBoyTask
import com.prileno.retailer.utils.RetailerSessionManager
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import com.prileno.retailer.data.model.B2BPreviewDeductionRequest
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.Slate200
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.style.TextAlign
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.KhataTransactionDto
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
import com.prileno.retailer.data.model.AddKhataEntryRequest
import com.prileno.retailer.ui.khata.shareKhataEntryWhatsApp

/**
 * Hub screen with a tab row for incoming orders, restocking and khata, and the content of the selected tab.
 */
@Composable
fun WholesaleHubScreen(
    initialSubTab: Int = 0,
    onBack: (() -> Unit)? = null,
) {
    // The app-wide session manager is fetched once and kept for as long as this hub stays in
    // composition.
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Read again on every recomposition, so a changed stored country code becomes a new remember
    // key on the next line and the country lookup is redone.
    val countryCode = sessionManager.getCountryCode()
    val country = remember(countryCode) { StoreCountries.findByCode(sessionManager.getCountryCode()) }

    // The role is captured once. A role change in the session does not rebuild the tab list until
    // this screen leaves composition and comes back.
    val isWholesaler = remember { sessionManager.isWholesaler() }
    // Starts false, so the first frame never has an Incoming tab. The effect below may flip it,
    // which changes the remember key of hubTabKeys and rebuilds the tab row.
    var showIncomingTab by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. It sets the currency symbol before the child
    // tabs read it. Wholesalers always get the Incoming tab (every order placed to them lists there).
    LaunchedEffect(Unit) {
        CurrencyHelper.defaultSymbol = sessionManager.getCurrencySymbol()
        if (isWholesaler) {
            showIncomingTab = true
            return@LaunchedEffect
        }
        // Only non-wholesalers reach this point. A failed request, a non-success status or an
        // exception all leave the Incoming tab hidden, with no message shown.
        try {
            val res = RetailerNetworkModule.apiService.getB2BOrders()
            if (res.isSuccessful && res.body() != null) {
                // The signed-in store's retailer id is compared with each order's wholesaler_id.
                // For example, with id 42 and orders whose wholesaler_id values are 7 and 42, the
                // second order matches and the tab is shown.
                val myId = sessionManager.getRetailerId()
                // If I am a wholesaler_id on ANY order, I have inbound retailer orders → show Incoming
                if (res.body()!!.orders.any { it.wholesaler_id == myId }) {
                    showIncomingTab = true
                }
            }
        } catch (_: Exception) {}
    }

    // "khata" is always appended, so the list is never empty. Wholesalers get ["incoming", "khata"]. Other
    // users get ["restock", "khata"], or ["incoming", "restock", "khata"] once inbound orders are
    // found.
    val hubTabKeys = remember(showIncomingTab) {
        buildList {
            if (showIncomingTab) add("incoming")
            if (!isWholesaler) add("restock")
            add("khata")
        }
    }
    // Trace of the first tab. initialSubTab 1 selects khata for every role, and any other value
    // acts like 0. Otherwise a non-wholesaler starts on restock. A wholesaler takes the first key
    // of the list as it stands at first composition, which is ["khata"] because showIncomingTab is
    // still false. When the effect then adds "incoming", khata stays selected because it is still
    // in the list.
    var activeTabKey by remember {
        mutableStateOf(
            when {
                initialSubTab == 1 -> "khata"   // initialSubTab=1 opens Khata
                !isWholesaler -> "restock"
                else -> hubTabKeys.firstOrNull() ?: "khata"
            }
        )
    }

    // Keeps the selection valid each time the key list is rebuilt. A selected key that is no
    // longer offered falls back to the first key, or to khata.
    LaunchedEffect(hubTabKeys) {
        if (activeTabKey !in hubTabKeys) {
            activeTabKey = hubTabKeys.firstOrNull() ?: "khata"
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Slate950)) {
        // The header strip holds an optional back button and the segmented tab control.
        Surface(color = Color(0xFF0B1016)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button is drawn only when the caller passes onBack. With null, the tab
                // strip takes the full header width.
                if (onBack != null) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Slate400,
                        )
                    }
                }
                // Segmented control. It takes the width left after the back button, and every tab
                // has weight 1, so two or three tabs share it equally.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF141B24))
                        .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                        .padding(4.dp),
                ) {
                    // One clickable segment per key, in list order. Tapping a segment only changes
                    // activeTabKey, and that value picks the content below.
                    hubTabKeys.forEach { key ->
                        val selected = activeTabKey == key
                        // The khata key is labelled by role: "Store dues" for a wholesaler, who is
                        // owed money, and "Payables" for a buyer.
                        val label = when (key) {
                            "incoming" -> "Incoming"
                            "restock" -> "Buy"
                            else -> if (isWholesaler) "Store dues" else "Payables"
                        }
                        // A selected segment gets a tinted fill and an emerald outline. Unselected
                        // segments add an empty Modifier, so the chain keeps the same shape in
                        // both cases.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (selected) Color(0xFF1C2A24) else Color.Transparent
                                )
                                .then(
                                    if (selected) {
                                        Modifier.border(
                                            1.dp,
                                            EmeraldPrimary.copy(alpha = 0.35f),
                                            RoundedCornerShape(12.dp)
                                        )
                                    } else {
                                        Modifier
                                    }
                                )
                                .clickable { activeTabKey = key }
                                .padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = label,
                                color = if (selected) EmeraldLight else Slate400,
                                fontSize = 13.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                letterSpacing = 0.2.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }

        // The content area fills everything below the header.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Any key other than incoming or restock renders the khata view. Switching branches
            // removes the previous view from composition and discards its remembered state, so
            // returning to Incoming runs its initial load again.
            when (activeTabKey) {
                "incoming" -> IncomingRestocksView()
                "restock" -> WholesaleRestockScreen(onBack = null)
                else -> WholesaleKhataView()
            }
        }
    }
}

// ── Incoming Restocks ────────────────────────────────────────

@Composable
fun IncomingRestocksView() {
    val context = LocalContext.current
    val manager = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Keyed on the stored country code, so the currency symbol follows a country change on
    // recomposition.
    val storeCountry = remember(manager.getCountryCode()) { StoreCountries.findByCode(manager.getCountryCode()) }
    val scope = rememberCoroutineScope()
    val currency = storeCountry.currencySymbol
    // Each piece of state is made as a MutableState holder and then delegated to a local var. The
    // var is used inside this composable, while the holder itself goes to top-level helpers, so
    // both write to the same state.
    val ordersState = remember { mutableStateOf<List<OrderFullDto>>(emptyList()) }
    var orders by ordersState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    // Id of the order whose network action is in flight. Non-null disables the card buttons of
    // every order, the Accept button and the sheets' confirm and cancel buttons, which allows one
    // order action at a time.
    val actionOrderIdState = remember { mutableStateOf<Int?>(null) }
    var actionOrderId by actionOrderIdState

    // A non-null packTarget opens the pack sheet. packPrices keeps the raw typed text per item id,
    // so partial input such as "12." survives until it is parsed.
    val packTargetState = remember { mutableStateOf<OrderFullDto?>(null) }
    var packTarget by packTargetState
    val packItemsState = remember { mutableStateOf<List<OrderItemDetailDto>>(emptyList()) }
    var packItems by packItemsState
    val packPricesState = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var packPrices by packPricesState
    // Starts true, so the "Also mark Out for Delivery" box is ticked unless the user clears it.
    val packAlsoDispatchState = remember { mutableStateOf(true) }
    var packAlsoDispatch by packAlsoDispatchState

    // A non-null deliverTarget opens the doorstep checklist. Items, marks, PIN, preview, mode and
    // proof all describe that one order.
    val deliverTargetState = remember { mutableStateOf<OrderFullDto?>(null) }
    var deliverTarget by deliverTargetState
    val deliverItemsState = remember { mutableStateOf<List<OrderItemDetailDto>>(emptyList()) }
    var deliverItems by deliverItemsState
    // Ids of item lines marked missing or damaged. Each change re-runs the preview effect below.
    val missingIdsState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var missingIds by missingIdsState
    val deliverPinState = remember { mutableStateOf("") }
    var deliverPin by deliverPinState
    // Null means no preview is known, and the sheet then shows the order's own total.
    val previewTotalState = remember { mutableStateOf<Double?>(null) }
    var previewTotal by previewTotalState
    // Only the default before the first sheet opens. openDeliver overwrites it from the order's
    // payment mode.
    val deliverPayModeState = remember { mutableStateOf("b2b_credit") }
    var deliverPayMode by deliverPayModeState
    // The proof is kept as a ready-to-send data URL, and its label is what the upload button shows
    // after "Proof:".
    val deliverProofDataUriState = remember { mutableStateOf<String?>(null) }
    var deliverProofDataUri by deliverProofDataUriState
    val deliverProofLabelState = remember { mutableStateOf<String?>(null) }
    var deliverProofLabel by deliverProofLabelState

    // Gallery or file picker for the UPI proof. A picked image is read and encoded in a coroutine.
    // A cancelled pick, where the uri is null, clears both the proof and its label.
    val upiProofPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    // Reading runs on the IO dispatcher inside prepareUploadImageBytes. An
                    // unreadable file throws, the exception is swallowed here, and the previous
                    // proof stays.
                    val prepared = prepareUploadImageBytes(context, uri)
                    deliverProofDataUri = toDataUrl(prepared); deliverProofLabel = prepared.label
                } catch (_: Exception) {}
            }
        } else { deliverProofDataUri = null; deliverProofLabel = null }
    }

    // A local wrapper that passes this view's own holders, so the fetched list and the loading
    // flag land in the state this list reads.
    fun refreshIncoming() {
        // Every B2B order placed to this store, delivered ones included; a failed fetch keeps the list.
        com.prileno.retailer.ui.wholesale.refreshIncoming(scope, manager, context, isLoadingState, ordersState)
    }

    // Recomputes the bill shown in the deliver sheet, deducting lines marked missing.
    fun refreshPreview() {
        // Without an open sheet there is no order to price, so nothing is sent.
        val o = deliverTarget ?: return
        scope.launch {
            try {
                // Sends the marked ids for the open order. The server computes the deducted total.
                val pr = RetailerNetworkModule.apiService.previewB2BDeduction(
                    o.id,
                    B2BPreviewDeductionRequest(missingIds.toList())
                )
                // A non-success status or an empty body leaves previewTotal as it was: the order
                // total set at open, or the last preview.
                if (pr.isSuccessful && pr.body() != null) {
                    previewTotal = pr.body()!!.preview_total
                }
            } catch (_: Exception) {
                // Local estimate when the preview call fails
                val sum = deliverItems.sumOf { if (it.id in missingIds) 0.0 else it.unit_price }
                previewTotal = sum
            }
        }
    }

    // Loads once each time this view enters composition.
    LaunchedEffect(Unit) { refreshIncoming() }
    // Runs when the sheet opens or closes and on every toggle of a missing mark. Opening the sheet
    // therefore asks for a first preview with an empty set.
    LaunchedEffect(missingIds, deliverTarget) {
        if (deliverTarget != null) { refreshPreview() }
    }

    // Unparsable or blank prices count as 0. For example, "120.5", "" and "1.2.3" give a grand
    // total of 120.5.
    val packGrand = packItems.sumOf { packPrices[it.id]?.toDoubleOrNull() ?: 0.0 }

    Column(modifier = Modifier.fillMaxSize().background(Slate950).padding(horizontal = 12.dp)) {
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Incoming Restocks", color = Slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Flat-price bill \u2192 tempo \u2192 PIN at doorstep", color = Slate400, fontSize = 11.sp)
            }
            // Manual refresh. The current cards stay on screen during the reload, because the
            // spinner only replaces an empty list.
            IconButton(onClick = { refreshIncoming() }, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Slate900).border(1.dp, CardBorderDark, RoundedCornerShape(10.dp))) {
                Text("\u21BB")
            }
        }
        Spacer(modifier = Modifier.height(10.dp))

        when {
            // The spinner shows only when loading with no orders yet. Later refreshes keep the
            // existing cards visible.
            isLoading && orders.isEmpty() -> { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = EmeraldSuccess) } }
            // Once loading ends with no orders, an empty bordered card is shown in place of the
            // list.
            orders.isEmpty() -> { Card(modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Slate900)) {} }
            else -> {
                // The 90dp bottom padding lets the last card scroll clear of the bottom edge.
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 90.dp)) {
                    // Items are keyed by order id, so ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(orders, key = { it.id }) { order ->
                        val openPack = { com.prileno.retailer.ui.wholesale.openPack(scope, context, actionOrderIdState, packItemsState, packPricesState, packAlsoDispatchState, packTargetState, order) }
                        // The deliver click is built for each card from this order and the deliver
                        // sheet's holders.
                        val openDeliver = OpenDeliverClick(order, scope, context, actionOrderIdState, deliverItemsState, missingIdsState, deliverPinState, previewTotalState, deliverPayModeState, deliverProofDataUriState, deliverProofLabelState, deliverTargetState)
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // isBusy is true while any order has an action running, not only this
                            // one. No minted PIN is passed from this list.
                            IncomingB2BOrderCard(order, currency, actionOrderId != null, null, onPack = openPack, onDeliver = openDeliver,
                                onDispatchOnly = DispatchOrderClick(scope, order, context, actionOrderIdState, manager, isLoadingState, ordersState),
                                onCancel = RejectOrCancelClick(scope, order, manager, context, actionOrderIdState, isLoadingState, ordersState))
                            // A new order is accepted before it is packed.
                            if (order.status == "pending") {
                                    // The Accept row sits under the card and only shows while the
                                    // order is pending.
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // Marks the order busy, posts "accepted", then starts a
                                        // reload. The reload runs once the call returns, whatever
                                        // its status code, while an exception skips it. The
                                        // finally block clears the busy id right away, without
                                        // waiting for the reload it started.
                                        Button(onClick = { scope.launch { try { actionOrderId = order.id; RetailerNetworkModule.apiService.updateOrderStatus(order.id, UpdateOrderStatusRequest("accepted")); refreshIncoming() } catch (_: Exception) {} finally { actionOrderId = null } } }, enabled = actionOrderId == null, modifier = Modifier.weight(0.32f).height(40.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Slate800), contentPadding = PaddingValues(0.dp)) {
                                            Text("ACCEPT", color = EmeraldSuccess, fontSize = 10.sp, fontWeight = FontWeight.Black)
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Pack sheet (flat-price + optional dispatch) ──
    if (packTarget != null) {
        // Tapping outside is ignored while an action is running, so the sheet cannot close
        // mid-submit.
        AlertDialog(
            onDismissRequest = { if (actionOrderId == null) { packTarget = null } },
            confirmButton = {
                TextButton(enabled = actionOrderId == null, onClick = {
                    submitPack(context, scope, packTargetState, packItemsState, packPricesState, actionOrderIdState, packAlsoDispatchState, manager, isLoadingState, ordersState)
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { packTarget = null }, enabled = actionOrderId == null) { Text("Cancel") } },
            title = { Text("Flat Invoice #${packTarget!!.id}", color = Slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Enter Final Line Price (${CurrencyHelper.getSymbol()}) for each free-text line. No per-kg math.", color = Slate400, fontSize = 12.sp)
                // One price field per item line of the order being packed.
                packItems.forEach {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(it.item_name, color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Only digits and dots are kept, so "12a.5" becomes "12.5". The map is
                        // rebuilt with + on each change so the state sees a new value.
                        OutlinedTextField(value = packPrices[it.id].orEmpty(), onValueChange = { v -> packPrices = packPrices + (it.id to v.filter { c -> c.isDigit() || c == '.' }) }, label = { Text("Final Line Price") }, modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(8.dp))
                    }
                }
                // The grand total is recomputed from packGrand on every keystroke and shown with
                // two decimals.
                Text("Grand Total: ${currency}${String.format("%.2f", packGrand)}", color = EmeraldSuccess, fontSize = 14.sp, fontWeight = FontWeight.Black)
                // The flag is passed to submitPack through its holder.
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = packAlsoDispatch, onCheckedChange = { packAlsoDispatch = it }, colors = CheckboxDefaults.colors(checkedColor = EmeraldSuccess)); Text("Also mark Out for Delivery (tempo)", color = Slate300, fontSize = 12.sp) }
            } },
            containerColor = Slate900,
        )
    }

    // ── Deliver sheet (missing toggle + PIN) ──
    if (deliverTarget != null) {
        // Captured once as non-null so the dialog's lambdas can use it without further checks.
        val target = deliverTarget!!
        // Closing the sheet clears the PIN and proof. Items and missing marks stay, and the next
        // openDeliver resets them.
        AlertDialog(
            onDismissRequest = { if (actionOrderId == null) { deliverTarget = null; deliverPin = ""; deliverProofDataUri = null; deliverProofLabel = null } },
            confirmButton = {
                TextButton(enabled = actionOrderId == null, onClick = {
                    confirmDeliver(context, scope, deliverTargetState, deliverPinState, deliverPayModeState, deliverProofDataUriState, actionOrderIdState, deliverItemsState, missingIdsState, previewTotalState, deliverProofLabelState, manager, isLoadingState, ordersState)
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { deliverTarget = null; deliverPin = ""; deliverProofDataUri = null; deliverProofLabel = null }, enabled = actionOrderId == null) { Text("Cancel") } },
            title = { Text("Doorstep Checklist #${target.id}", color = Slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Toggle Missing/Damaged to auto-deduct before PIN. Ask retailer for their secret PIN.", color = Slate400, fontSize = 12.sp)
                deliverItems.forEach {
                    val absent = missingIds.contains(it.id)
                    // Tapping a row flips its id in or out of the set. The new set starts a fresh
                    // preview through the effect above.
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (absent) RoseError.copy(alpha = 0.12f) else Slate800).clickable { missingIds = if (absent) missingIds - it.id else missingIds + it.id }.padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Unit prices are shown rounded to whole units, while the bill below keeps
                        // two decimals.
                        Column(modifier = Modifier.weight(1f)) { Text(it.item_name, color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text("${currency}${String.format("%.0f", it.unit_price)}", color = Slate400, fontSize = 11.sp) }
                        Text(if (absent) "\u2715 Missing" else "\u2713 Delivered", color = if (absent) RoseError else EmeraldSuccess, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Before any preview arrives, the bill falls back to the order's stored total.
                val amt = previewTotal ?: target.total_amount
                Text("Updated bill: ${currency}${String.format("%.2f", amt)}", color = EmeraldSuccess, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text("Settle as", color = Slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each pair holds the mode key stored in state and its button label. The key
                    // is what confirmDeliver receives through deliverPayModeState.
                    listOf("b2b_credit" to "Credit", "upi" to "UPI", "cash" to "Cash").forEach { (mode, lbl) ->
                        val active = deliverPayMode == mode
                        // Any mode can be chosen at any time. The active one is tinted emerald.
                        Surface(modifier = Modifier.weight(1f).clickable { deliverPayMode = mode }, shape = RoundedCornerShape(8.dp), color = if (active) EmeraldSuccess.copy(alpha = 0.22f) else Slate800) { Text(lbl, modifier = Modifier.padding(vertical = 8.dp), color = if (active) EmeraldSuccess else Slate300, fontSize = 10.sp, fontWeight = FontWeight.Black, maxLines = 1) }
                    }
                }
                // The proof picker is offered only in UPI mode. Switching to another mode keeps
                // any proof already picked in state.
                if (deliverPayMode == "upi") { TextButton(onClick = { upiProofPicker.launch("image/*") }, contentPadding = PaddingValues(0.dp, 0.dp)) { Text(if (deliverProofLabel.isNullOrEmpty()) "Upload proof" else "Proof: ${deliverProofLabel}") } }
                OutlinedTextField(
                    value = deliverPin,
                    onValueChange = { if (it.length <= 6) deliverPin = it.filter { c -> c.isDigit() } },
                    label = { Text("Retailer PIN") },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true,
                )
            } },
            containerColor = Slate900,
        )
    }
}

/**
 * These read and write helpers each wrap one MutableState holder, so code outside the composable
 * can reach the screen's state through holders passed to it. Writes recompose whatever reads that
 * state.
 */
private fun readOrders(orders: MutableState<List<OrderFullDto>>): List<OrderFullDto> = orders.value

private fun writeOrders(
    orders: MutableState<List<OrderFullDto>>,
    list: List<OrderFullDto>,
) {
    orders.value = list
}

private fun readIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value

private fun writeIsLoading(
    isLoading: MutableState<Boolean>,
    value: Boolean,
) {
    isLoading.value = value
}

internal fun readActionOrderId(actionOrderId: MutableState<Int?>): Int? = actionOrderId.value

internal fun writeActionOrderId(
    actionOrderId: MutableState<Int?>,
    id: Int?,
) {
    actionOrderId.value = id
}

private fun readPackTarget(packTarget: MutableState<OrderFullDto?>): OrderFullDto? = packTarget.value

private fun writePackTarget(
    packTarget: MutableState<OrderFullDto?>,
    dto: OrderFullDto?,
) {
    packTarget.value = dto
}

private fun readPackItems(packItems: MutableState<List<OrderItemDetailDto>>): List<OrderItemDetailDto> = packItems.value

private fun writePackItems(
    packItems: MutableState<List<OrderItemDetailDto>>,
    list: List<OrderItemDetailDto>,
) {
    packItems.value = list
}

private fun readPackPrices(packPrices: MutableState<Map<Int, String>>): Map<Int, String> = packPrices.value

private fun writePackPrices(
    packPrices: MutableState<Map<Int, String>>,
    map: Map<Int, String>,
) {
    packPrices.value = map
}

private fun readPackAlsoDispatch(packAlsoDispatch: MutableState<Boolean>): Boolean = packAlsoDispatch.value

private fun writePackAlsoDispatch(
    packAlsoDispatch: MutableState<Boolean>,
    value: Boolean,
) { packAlsoDispatch.value = value }

private fun readDeliverTarget(deliverTarget: MutableState<OrderFullDto?>): OrderFullDto? = deliverTarget.value

private fun writeDeliverTarget(
    deliverTarget: MutableState<OrderFullDto?>,
    dto: OrderFullDto?,
) {
    deliverTarget.value = dto
}

private fun readDeliverItems(deliverItems: MutableState<List<OrderItemDetailDto>>): List<OrderItemDetailDto> = deliverItems.value

private fun writeDeliverItems(
    deliverItems: MutableState<List<OrderItemDetailDto>>,
    list: List<OrderItemDetailDto>,
) {
    deliverItems.value = list
}

private fun readMissingIds(missingIds: MutableState<Set<Int>>): Set<Int> = missingIds.value

private fun writeMissingIds(
    missingIds: MutableState<Set<Int>>,
    set: Set<Int>,
) {
    missingIds.value = set
}

private fun readDeliverPin(deliverPin: MutableState<String>): String = deliverPin.value

private fun writeDeliverPin(
    deliverPin: MutableState<String>,
    s: String,
) { deliverPin.value = s }

private fun readPreviewTotal(previewTotal: MutableState<Double?>): Double? = previewTotal.value

private fun writePreviewTotal(
    previewTotal: MutableState<Double?>,
    d: Double?,
) {
    previewTotal.value = d
}

private fun readDeliverPayMode(deliverPayMode: MutableState<String>): String = deliverPayMode.value

private fun writeDeliverPayMode(
    deliverPayMode: MutableState<String>,
    s: String,
) { deliverPayMode.value = s }

internal fun readDeliverProofDataUri(deliverProofDataUri: MutableState<String>): String = deliverProofDataUri.value

internal fun writeDeliverProofDataUri(
    deliverProofDataUri: MutableState<String>,
    s: String,
) {
    deliverProofDataUri.value = s
}

internal fun readDeliverProofLabel(deliverProofLabel: MutableState<String>): String = deliverProofLabel.value

internal fun writeDeliverProofLabel(
    deliverProofLabel: MutableState<String>,
    s: String,
) {
    deliverProofLabel.value = s
}

/**
 * A cancelled pick (null uri) returns and leaves the current proof in place. Otherwise reading and
 * encoding run in a new coroutine through applyUpiProof.
 */
private fun upiProofPickedCallback(
    coroutineScope: CoroutineScope,
    context: Context,
    deliverProofDataUri: MutableState<String>,
    deliverProofLabel: MutableState<String>,
    uri: Uri?,
) {
    if (uri == null) return
    coroutineScope.launch { applyUpiProof(context, uri, deliverProofDataUri, deliverProofLabel) }
}


/**
 * The match ignores case and treats null as no mode. "B2B_CREDIT" and "Khata" count as credit,
 * while "upi" and "cash" do not.
 */
private fun isCreditMode(mode: String?): Boolean {
    val m = (mode ?: "").lowercase()

    return m == "b2b_credit" || m == "khata"
}

/** Warns when a credit-mode order would go past the retailer's Khata credit limit. */
internal suspend fun toastCreditLimitCtaIfNeeded(
    context: Context,
    dto: OrderFullDto,

    billHint: Double,
) {
    // Cash and UPI orders are never checked against a limit.
    if (!isCreditMode(dto.payment_mode)) return

    // The party id comes from retailer_id, then customer_id. With neither set, there is no party
    // to look up and no warning.
    val retailerId = dto.retailer_id ?: dto.customer_id ?: return

    try {
        // Every call fetches the whole receivable party list. A failed or empty response ends the
        // check silently.
        val res = RetailerNetworkModule.apiService.getKhataParties("receivable")

        if (!res.isSuccessful || res.body() == null) return

        val party =
            res.body()!!.parties.firstOrNull { it.party_id == retailerId }

        // A store with no party row, or with a null limit, is checked against a default ceiling of
        // 1000.
        val cap = party?.max_credit_limit ?: 1000.0

        // A zero or negative ceiling skips the check. This matches the khata dialog's Unlimited
        // button, which saves 0.
        if (cap <= 0.0) return

        // Only a positive net balance counts as already reserved. A balance of -200, an advance,
        // counts as 0.
        val reserved = max(0.0, party?.net_balance ?: 0.0)

        // Example: a ceiling of 5000, a net balance of 3800 and a bill of 1500 give 5300, which is
        // above 5000, so the toast shows. A bill of 1200 gives exactly 5000 and shows nothing.
        if (reserved + billHint > cap) {
            Toast.makeText(
                context,
                "Set credit limit in Khata for this retailer (limit ${CurrencyHelper.format(cap)} too low for ~${CurrencyHelper.format(billHint)}). Or settle Cash/UPI at deliver.",
                Toast.LENGTH_LONG,
            ).show()
        }
    } catch (_: Exception) {
    }
}

/** Shares the order's Tempo link through the same path as delivery dispatch. */
internal fun shareTempoForOrder(
    context: Context,
    sessionManager: RetailerSessionManager,
    order: OrderFullDto,
    driverToken: String?,
) {
    // A non-blank token from the caller wins, otherwise the token stored on the order is used.
    val token = driverToken?.takeIf { it.isNotBlank() } ?: order.driver_token
    // With neither token there is no link to share, so the user is told to dispatch again and
    // nothing is sent.
    if (token.isNullOrBlank()) {
        Toast.makeText(context, "Tempo link missing — try Tempo Out again", Toast.LENGTH_SHORT).show()
        return
    }
    // Retailer contact fields fall back to the customer fields one by one, so the shared task
    // always carries a name, phone and address when either source has them.
    val shareOrder =
        order.copy(
            retailer_name = order.retailer_name ?: order.customer_name,
            retailer_phone = order.retailer_phone ?: order.customer_phone,
            retailer_address = order.retailer_address ?: order.customer_address,
            driver_token = token,
        )
    // A blank store name is replaced with "Wholesale" in the shared message.
    shareDeliveryBoyTask(
        context,
        shareOrder,
        storeName = sessionManager.getRetailerName().ifBlank { "Wholesale" },
    )
}

/**
 * Loads B2B orders into the given holders. Both the Incoming view and the order actions use it, so
 * every path shows the same list.
 */
internal fun refreshIncoming(
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    context: Context,
    isLoading: MutableState<Boolean>,
    orders: MutableState<List<OrderFullDto>>,
) {
    coroutineScope.launch {
        // Set at the start of every reload. The view shows a spinner only when the list is also
        // empty.
        writeIsLoading(isLoading, true)

        try {
            val res = RetailerNetworkModule.apiService.getB2BOrders()

            if (res.isSuccessful && res.body() != null) {
                val myId = sessionManager.getRetailerId()

                var list = res.body()!!.orders

                // A non-wholesaler keeps only orders addressed to it as wholesaler. For example,
                // with id 42, orders whose wholesaler_id values are 42, 7 and 42 leave two.
                if (!sessionManager.isWholesaler()) {
                    list = list.filter { it.wholesaler_id == myId }
                }

                // Wholesaler sees ALL orders placed to them — no status filter

                writeOrders(orders, list)
            } else {
                // On a non-success status the previous list stays and only a toast is shown.
                Toast.makeText(context, "Could not load incoming B2B orders.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Incoming orders unavailable: ${e.localizedMessage ?: "network"}",
                Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // Cleared on success and failure alike, so the spinner can never stay on.
            writeIsLoading(isLoading, false)
        }
    }
}

// Opens the doorstep checklist of one order (OpenDeliverClick): loads its lines, resets the sheet.
internal fun openDeliver(
    scope: CoroutineScope, context: Context, actionOrderIdState: MutableState<Int?>,
    deliverItemsState: MutableState<List<OrderItemDetailDto>>, missingIdsState: MutableState<Set<Int>>,
    deliverPinState: MutableState<String>, previewTotalState: MutableState<Double?>, deliverPayModeState: MutableState<String>,
    deliverProofDataUriState: MutableState<String?>, deliverProofLabelState: MutableState<String?>,
    deliverTargetState: MutableState<OrderFullDto?>, order: OrderFullDto,
) {
    // Property delegates over the passed holders, so the plain assignments below write straight
    // into the deliver sheet's shared state.
    var deliverTarget by deliverTargetState
    var deliverItems by deliverItemsState
    var missingIds by missingIdsState
    var deliverPin by deliverPinState
    var previewTotal by previewTotalState
    var deliverPayMode by deliverPayModeState
    var deliverProofDataUri by deliverProofDataUriState
    var deliverProofLabel by deliverProofLabelState
    var actionOrderId by actionOrderIdState

    // This inner function shadows the outer one of the same name and is called once at the end
    // with the same order.
    fun openDeliver(order: OrderFullDto) {
        scope.launch {
            // Busy is set before the detail fetch, which disables every order button until the
            // finally block.
            actionOrderId = order.id
            try {
                val resp = RetailerNetworkModule.apiService.getB2BOrderDetail(order.id)
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    val o = body.order
                    // Every field of the sheet is reset from the fetched detail, so leftovers from
                    // a previous order, such as marks or PIN, never carry over.
                    deliverItems = body.items
                    missingIds = emptySet()
                    deliverPin = ""
                    // The preview starts at the server's total, and the preview effect then
                    // replaces it.
                    previewTotal = o.total_amount
                    // Unknown payment modes (including khata) fall back to B2B credit
                    deliverPayMode = when (o.payment_mode.lowercase()) {
                        "b2b_credit", "upi", "cash" -> o.payment_mode.lowercase()
                        else -> "b2b_credit"
                    }
                    // A proof picked for an earlier order is dropped.
                    deliverProofDataUri = null
                    deliverProofLabel = null
                    // The target is set last, so when the sheet and the preview effect react to
                    // it, the items, marks and mode are already the new order's.
                    deliverTarget = o
                    // The limit check uses the order's full total, before any item is marked
                    // missing.
                    toastCreditLimitCtaIfNeeded(context, o, o.total_amount)
                } else {
                    // The sheet stays closed when the detail cannot be loaded.
                    Toast.makeText(context, "Could not load slip for delivery", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Load error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after success, failure or exception alike, which re-enables the buttons.
                actionOrderId = null
            }
        }
    }
    openDeliver(order)
}

// Card that shows one incoming B2B order and the actions that its status allows.
@Composable
private fun IncomingB2BOrderCard(
    order: OrderFullDto,
    currencySymbol: String,
    isBusy: Boolean,
    mintedPin: String?,
    onPack: () -> Unit,
    onDeliver: () -> Unit,
    onDispatchOnly: () -> Unit = {},
    onCancel: () -> Unit = {},
) {
    // Lowercased, so status checks and labels ignore the server's casing.
    val status = order.status.lowercase()
    // Which buttons show, by status: pending, accepted and packing show Pack; packed shows both
    // Ship and Delivered; dispatched and out_for_delivery show Delivered; pending also shows
    // Reject. Delivered and unknown statuses show no action buttons.
    val canPack = status in listOf("pending", "packing", "accepted")
    val canDispatchOnly = status == "packed"
    val canDeliver = status in listOf("dispatched", "packed", "out_for_delivery")
    val canCancel = status == "pending"

    // The header name falls back from the retailer name to the customer name, then to "Retailer".
    val displayName = order.retailer_name ?: order.customer_name ?: "Retailer"
    val mobileStr = order.retailer_phone ?: order.customer_phone

    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Slate900),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "#${order.id} · $displayName",
                        color = Slate100,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The phone line is left out when both phone fields are null or blank.
                    if (!mobileStr.isNullOrBlank()) {
                        Text(
                            text = mobileStr,
                            color = Slate400,
                            fontSize = 11.sp,
                        )
                    }
                }

                // Badge background by status. "packing" and "accepted" fall to the indigo default,
                // while the text colour for packing is amber.
                val bgClr = when (status) {
                    "pending" -> IndigoPrimary.copy(alpha = 0.2f)
                    "packed" -> AmberWarning.copy(alpha = 0.2f)
                    "out_for_delivery" -> AmberWarning.copy(alpha = 0.2f)
                    "dispatched" -> AmberWarning.copy(alpha = 0.2f)
                    "delivered" -> EmeraldSuccess.copy(alpha = 0.2f)
                    else -> IndigoPrimary.copy(alpha = 0.2f)
                }
                Surface(shape = RoundedCornerShape(6.dp), color = bgClr) {
                    // Any status not listed, including unknown ones, is labelled PENDING.
                    // "out_for_delivery" is shown as "OUT FOR DISPATCH".
                    Text(
                        text = when (status) {
                            "out_for_delivery" -> "OUT FOR DISPATCH"
                            "dispatched" -> "SHIPPED"
                            "delivered" -> "DELIVERED"
                            "packed" -> "PACKED"
                            "packing" -> "PACKING"
                            "accepted" -> "ACCEPTED"
                            else -> "PENDING"
                        },
                        color = when (status) {
                            "pending" -> IndigoPrimary
                            "packing" -> AmberWarning
                            "packed" -> AmberWarning
                            "out_for_delivery" -> AmberWarning
                            "dispatched" -> AmberWarning
                            "delivered" -> EmeraldSuccess
                            else -> IndigoPrimary
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Underscores become spaces and the text is uppercased, so "b2b_credit" reads "B2B
                // CREDIT".
                Text(
                    text = order.payment_mode.replace('_', ' ').uppercase(),
                    color = Slate400,
                    fontSize = 10.5.sp,
                )
                Text(
                    text = "$currencySymbol${String.format("%.2f", order.total_amount)}",
                    color = Slate200,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every action button is disabled while any order action is running.
                if (canPack) {
                    Button(
                        onClick = onPack,
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary),
                    ) {
                        Text("Pack", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }

                if (canDispatchOnly) {
                    Button(
                        onClick = onDispatchOnly,
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AmberWarning),
                    ) {
                        Text("Ship", color = Color.Black, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }

                if (canDeliver) {
                    Button(
                        onClick = onDeliver,
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isBusy,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                    ) {
                        Text("Delivered", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Reject / Cancel is offered only on pending orders, on its own full-width row.
            if (canCancel) {
                Spacer(Modifier.height(6.dp))
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy
                ) {
                    Text("Reject / Cancel", color = DigiDangerRed, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Ledger of khata parties for the signed-in store. A wholesaler sees stores that owe it
 * (receivable), and other users see suppliers they owe (payable). It loads parties, a summary and
 * pending entries, and opens dialogs for adding entries, viewing history and setting credit
 * limits.
 */
@Composable
fun WholesaleKhataView() {
    val context = LocalContext.current
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    val isWholesaler = remember { sessionManager.isWholesaler() }
    val countryCode = sessionManager.getCountryCode()
    val storeCountry = remember(countryCode) { StoreCountries.findByCode(sessionManager.getCountryCode()) }
    val scope = rememberCoroutineScope()
    // The filter passed to every party fetch in this view follows the role, so wholesalers and
    // buyers never share one list.
    val partiesFilter = if (isWholesaler) "receivable" else "payable"
    // Emerald marks money owed to the store, and rose marks money it owes.
    val accentColor = if (isWholesaler) emeraldSuccess else roseError
    // As in the incoming view, these holders are delegated locally and also passed to top-level
    // helpers that write into them.
    val partiesState = remember { mutableStateOf<List<KhataPartyDto>>(emptyList()) }
    var parties by partiesState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    var searchQuery by remember { mutableStateOf("") }
    val summaryState = remember { mutableStateOf<KhataSummaryResponse?>(null) }
    var summary by summaryState
    val isAddingSupplierKhataState = remember { mutableStateOf(false) }
    var isAddingSupplierKhata by isAddingSupplierKhataState
    val pendingKhataState = remember { mutableStateOf<List<B2BKhataPendingEntry>>(emptyList()) }
    var pendingKhata by pendingKhataState
    val selectedPartyForEntryState = remember { mutableStateOf<KhataPartyDto?>(null) }
    var selectedPartyForEntry by selectedPartyForEntryState
    // The dialog's starting transaction type. Add entry sets it to "credit" each time before
    // opening.
    var entryTxnType by remember { mutableStateOf("credit") }
    val selectedPartyForHistoryState = remember { mutableStateOf<KhataPartyDto?>(null) }
    var selectedPartyForHistory by selectedPartyForHistoryState
    val historyTransactionsState = remember { mutableStateOf<List<KhataTransactionDto>>(emptyList()) }
    var historyTransactions by historyTransactionsState
    val isHistoryLoadingState = remember { mutableStateOf(false) }
    var isHistoryLoading by isHistoryLoadingState
    val selectedPartyForLimitState = remember { mutableStateOf<KhataPartyDto?>(null) }
    var selectedPartyForLimit by selectedPartyForLimitState
    val limitInputState = remember { mutableStateOf("") }
    var limitInput by limitInputState
    // While true, the limit dialog cannot be dismissed and its buttons are disabled.
    var isSavingLimit by remember { mutableStateOf(false) }

    // Reloads the party list, the khata summary and the pending entries.
    fun refreshSupplierKhata() {
        // Fetches parties, summary and pending entries in that order, inside one coroutine. Each
        // piece updates only when its own call succeeds, so one failed call keeps that piece's
        // previous value.
        scope.launch {
            isLoading = true
            try {
                val partiesResp = RetailerNetworkModule.apiService.getKhataParties(partiesFilter)
                if (partiesResp.isSuccessful) {
                    // A successful response with an empty body clears the list to empty.
                    parties = partiesResp.body()?.parties ?: emptyList()
                }
                val sumResp = RetailerNetworkModule.apiService.getKhataSummary()
                if (sumResp.isSuccessful) {
                    summary = sumResp.body()
                }
                val pendingResp = RetailerNetworkModule.apiService.getB2BKhataPending()
                if (pendingResp.isSuccessful) {
                    pendingKhata = pendingResp.body()?.entries ?: emptyList()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    if (isWholesaler) "Could not load store dues" else "Could not load supplier dues",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                isLoading = false
            }
        }
    }

    // Loads once each time the view enters composition.
    LaunchedEffect(Unit) {
        refreshSupplierKhata()
    }
    // The name is matched ignoring case, and the phone as typed. An empty query matches every
    // party. For example, "ram" matches "Ramesh Traders".
    val filteredParties = parties.filter {
        it.party_name.contains(searchQuery, ignoreCase = true) || it.party_phone.contains(searchQuery)
    }
    // A wholesaler's headline prefers mandi_receivables, then total_receivable. A missing summary
    // shows 0.0.
    val totalAmount = if (isWholesaler) {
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
                    // The amount is the raw Double after a fixed "₹ " prefix, so 1500 shows as "₹
                    // 1500.0".
                    Text(
                        text = "₹ $totalAmount",
                        color = slate100,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The country name line is drawn only when a country was found for the stored
                    // code.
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
            // The amber pending card appears only when there is at least one pending entry.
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
                    // The value this call returns is invoked with the card's ColumnScope as
                    // receiver. It is given the same holders, so it can change pending entries,
                    // parties and summary directly.
                    WholesaleKhataCardContent(isWholesaler, pendingKhataState, scope, context, partiesFilter, isLoadingState, summaryState, partiesState)(this)
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The search query filters the already-loaded list locally, with no request per
                // keystroke.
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
                            // The clear button appears only when there is text to clear.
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
                // Reruns all three loads. The current list stays visible while they run.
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
            // The spinner appears only before any parties have loaded. Later reloads keep the
            // list.
            if (isLoading && parties.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = amberWarning)
                }
            } else if (filteredParties.isEmpty()) {
                // Shown both when the store has no parties and when the search matches none of
                // them.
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
                            // Only a wholesaler can add a store from the empty state, mirroring
                            // the floating button below.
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
                // Bottom padding lets the last card scroll above the floating button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 90.dp)
                ) {
                    // Items have no key, so list positions are keyed by index.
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
                                    // The type is set before the party, so the dialog that opens
                                    // always starts on "credit".
                                    TextButton(onClick = {
                                        entryTxnType = "credit"
                                        selectedPartyForEntry = party
                                    }) {
                                        Text(text = "Add entry", fontSize = 11.sp)
                                    }
                                    // Party and loading flag are set before the fetch starts, so
                                    // the history dialog opens at once in its loading state. An
                                    // answer that comes after another party was opened is dropped.
                                    TextButton(onClick = {
                                        selectedPartyForHistory = party
                                        isHistoryLoading = true
                                        scope.launch {
                                            try {
                                                val resp = RetailerNetworkModule.apiService.getKhataLedger(party.party_id)
                                                // A non-success status shows an empty history, the
                                                // same as a party with no transactions.
                                                if (selectedPartyForHistory == party) historyTransactions = if (resp.isSuccessful) {
                                                    resp.body()?.transactions ?: emptyList()
                                                } else {
                                                    emptyList()
                                                }
                                            } catch (e: Exception) {
                                                if (selectedPartyForHistory == party) historyTransactions = emptyList()
                                            } finally {
                                                if (selectedPartyForHistory == party) isHistoryLoading = false
                                            }
                                        }
                                    }) {
                                        Text(text = "History", fontSize = 11.sp)
                                    }
                                    if (isWholesaler) {
                                        // Only wholesalers can set how much credit a store may
                                        // take.
                                        TextButton(onClick = EditCreditLimitAction(party, selectedPartyForLimitState, limitInputState)) {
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
        if (isWholesaler) {
            // Sits above the list's bottom padding so it does not cover the last card's buttons.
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
    // The add-party dialog is open while this flag is true. submitKhataEntry drives the same flag.
    if (isAddingSupplierKhata) {
        AddNewPartyKhataDialog(
            isReceivable = isWholesaler,
            onDismiss = { isAddingSupplierKhata = false },
            onSubmit = { name, phone, amount, txnType, note, shareWhatsApp, onResult ->
                scope.launch {
                    // All holders are passed along, so the submit path can reload parties, summary
                    // and pending entries after saving.
                    submitWholesaleKhataEntry(isWholesaler, txnType, amount, note.orEmpty(), name, phone, context, onResult, shareWhatsApp, sessionManager, partiesState, isAddingSupplierKhataState, scope, partiesFilter, isLoadingState, summaryState, pendingKhataState)
                }
            }
        )
    }
    // Opens for the party picked with Add entry and closes when the selection is cleared.
    if (selectedPartyForEntry != null) {
        AddKhataEntryDialog(
            party = selectedPartyForEntry!!,
            initialTxnType = entryTxnType,
            onDismiss = { selectedPartyForEntry = null },
            onSubmit = { amount, type, remarks, shareWhatsApp, onResult ->
                scope.launch {
                    // The party comes from selectedPartyForEntryState, read when the submit work
                    // runs rather than captured here.
                    submitSelectedPartyKhataEntry(isWholesaler, type, amount, remarks.orEmpty(), context, onResult, shareWhatsApp, sessionManager, selectedPartyForEntryState, scope, partiesFilter, isLoadingState, summaryState, partiesState, pendingKhataState)
                }
            }
        )
    }
    // The history dialog shows loading until the fetch started from the History button finishes
    // for this same party.
    if (selectedPartyForHistory != null) {
        KhataHistoryDialog(
            party = selectedPartyForHistory!!,
            transactions = historyTransactions,
            isLoading = isHistoryLoading,
            onDismiss = { selectedPartyForHistory = null }
        )
    }
    // The role is checked again, so a non-wholesaler never sees the limit editor even with a party
    // selected.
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
                    // Only digits and dots can be typed, so a negative value cannot be entered.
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
                    // Unlimited saves 0. toastCreditLimitCtaIfNeeded treats a ceiling of 0 or less
                    // as no limit.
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
                            // Reached for empty text or text that does not parse, such as "1.2.3".
                            // The dialog stays open.
                            Toast.makeText(context, "Enter a valid limit, or tap Unlimited", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch {
                            // Set inside the coroutine before the request, which locks the dialog
                            // until the finally block.
                            isSavingLimit = true
                            try {
                                val resp = RetailerNetworkModule.apiService.updateKhataLimit(
                                    party.party_id,
                                    UpdateKhataLimitRequest(max_credit_limit = n)
                                )
                                if (resp.isSuccessful) {
                                    Toast.makeText(context, "Credit limit updated", Toast.LENGTH_SHORT).show()
                                    // On success the dialog closes first and then the list
                                    // reloads, so the new limit appears on the party.
                                    selectedPartyForLimit = null
                                    refreshSupplierKhata()
                                } else {
                                    // On failure the dialog stays open with the typed value, so
                                    // the user can retry.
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

// State readers and writers for the khata views, the supplier khata refresh, and the
// submit helpers that start khata entry work in a coroutine.
fun readParties(state: MutableState<List<KhataPartyDto>>): List<KhataPartyDto> = state.value
/**
 * Each of these read and write helpers wraps one khata holder, so top-level functions can update
 * the khata view's state.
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
/**
 * Reloads the khata view from outside the composable. The summary is fetched first, then parties,
 * then pending entries, each written only when its call succeeds.
 */
fun refreshSupplierKhata(coroutineScope: CoroutineScope, partiesFilter: String, isWholesaler: Boolean, context: Context, isLoading: MutableState<Boolean>, summary: MutableState<KhataSummaryResponse?>, parties: MutableState<List<KhataPartyDto>>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>) {
    coroutineScope.launch {
        // The loading flag is true for the whole run and cleared in finally.
        writeLoading(isLoading, true)
        try {
            val summaryRes = RetailerNetworkModule.apiService.getKhataSummary()
            if (summaryRes.isSuccessful) {
                writeSummary(summary, summaryRes.body())
            }
            val res = RetailerNetworkModule.apiService.getKhataParties(partiesFilter)
            // Only a failed party load gets its own toast. Failed summary or pending loads leave
            // the old values quietly.
            if (res.isSuccessful && res.body() != null) {
                writeParties(parties, res.body()!!.parties)
            } else {
                val label = if (isWholesaler) "store receivables" else "supplier ledger"
                Toast.makeText(context, "Could not load $label. Tap refresh.", Toast.LENGTH_SHORT).show()
            }
            val pend = RetailerNetworkModule.apiService.getB2BKhataPending()
            if (pend.isSuccessful && pend.body() != null) {
                writePendingKhata(pendingKhata, pend.body()!!.entries)
            }
        } catch (e: Exception) {
            // An exception at any step skips the steps after it.
            val label = if (isWholesaler) "Store receivables" else "Supplier ledger"
            Toast.makeText(context, "$label unavailable: ${e.localizedMessage ?: "network"}", Toast.LENGTH_SHORT).show()
        } finally {
            writeLoading(isLoading, false)
        }
    }
}
/**
 * Saves a khata entry from the add-party dialog, then reloads the view. isAddingSupplierKhata is
 * true while the save runs and false afterwards, including after an early return or an error.
 */
private fun submitKhataEntry(coroutineScope: CoroutineScope, isWholesaler: Boolean, context: Context, sessionManager: RetailerSessionManager, parties: MutableState<List<KhataPartyDto>>, isAddingSupplierKhata: MutableState<Boolean>, partiesFilter: String, isLoading: MutableState<Boolean>, summary: MutableState<KhataSummaryResponse?>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>, name: String, phone: String, amount: Double, txnType: String, note: String?, shareWhatsApp: Boolean, onDone: (Boolean, String?) -> Unit) {
    coroutineScope.launch {
        writeAddingSupplierKhata(isAddingSupplierKhata, true)
        try {
            if (isWholesaler) {
                val retailerId = sessionManager.getRetailerId()
                // A retailer id of 0 or less means no usable login. The user is asked to log in
                // again, and the finally block still resets the flag.
                if (retailerId <= 0) {
                    Toast.makeText(context, "Log in again to add a retailer", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val res = RetailerNetworkModule.apiService.addKhataEntry(
                    AddKhataEntryRequest(
                        party_id = retailerId,
                        txn_type = txnType,
                        amount = amount,
                        note = note,
                    )
                )
                // Success needs both an HTTP success and no error field in the body.
                if (res.isSuccessful && res.body()?.error == null) {
                    // The toast is built from the type: each underscore-separated word is
                    // capitalised, so "payment_received" shows "Payment Received".
                    Toast.makeText(context, txnType.split("_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        shareKhataEntryWhatsApp(context, name, phone, amount, txnType, res.body()?.net_balance, note, sessionManager.getRetailerName())
                    }
                    // onDone is called only on success, before the reload starts. Failures report
                    // through a toast alone.
                    onDone(true, null)
                    refreshSupplierKhata(coroutineScope, partiesFilter, true, context, isLoading, summary, parties, pendingKhata)
                } else {
                    Toast.makeText(context, res.body()?.message ?: "Could not perform entry", Toast.LENGTH_SHORT).show()
                }
            } else {
                // The buyer's branch names the party by name and phone rather than by id.
                val res = RetailerNetworkModule.apiService.addKhataEntry(
                    AddKhataEntryRequest(
                        txn_type = txnType,
                        amount = amount,
                        note = note,
                        party_name = name,
                        party_phone = phone,
                    )
                )
                if (res.isSuccessful && res.body()?.error == null) {
                    // The prefix test is case-sensitive: "CREDIT_GIVEN" gives "Credit saved",
                    // while "credit" or any other type gives "Payment received".
                    val msg = if (txnType.startsWith("CREDIT_")) "Credit saved" else "Payment received"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        shareKhataEntryWhatsApp(context, name, phone, amount, txnType, res.body()?.net_balance, note, sessionManager.getRetailerName())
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
/**
 * Saves an entry for the party picked in the list, read from its holder when the coroutine starts.
 * Success calls onDone and reloads the view. It does not clear the selection itself.
 */
private fun submitSelectedPartyEntry(coroutineScope: CoroutineScope, isWholesaler: Boolean, context: Context, sessionManager: RetailerSessionManager, selectedPartyForEntry: MutableState<KhataPartyDto?>, partiesFilter: String, isLoading: MutableState<Boolean>, summary: MutableState<KhataSummaryResponse?>, parties: MutableState<List<KhataPartyDto>>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>, amount: Double, txnType: String, note: String?, shareWhatsApp: Boolean, onDone: (Boolean, String?) -> Unit) {
    coroutineScope.launch {
        // With no party selected by then, nothing is sent and onDone is not called.
        val p = readSelectedPartyForEntry(selectedPartyForEntry) ?: return@launch
        try {
            if (isWholesaler) {
                val res = RetailerNetworkModule.apiService.addKhataEntry(
                    AddKhataEntryRequest(
                        party_id = p.party_id,
                        txn_type = txnType,
                        amount = amount,
                        note = note,
                    )
                )
                if (res.isSuccessful && res.body()?.error == null) {
                    Toast.makeText(context, txnType.split("_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        shareKhataEntryWhatsApp(context, p.party_name, p.party_phone, amount, txnType, res.body()?.net_balance, note, sessionManager.getRetailerName())
                    }
                    onDone(true, null)
                    refreshSupplierKhata(coroutineScope, partiesFilter, true, context, isLoading, summary, parties, pendingKhata)
                } else {
                    Toast.makeText(context, res.body()?.message ?: "Could not perform entry", Toast.LENGTH_SHORT).show()
                }
            } else {
                // The buyer's branch sends the party id together with its name and phone.
                val res = RetailerNetworkModule.apiService.addKhataEntry(
                    AddKhataEntryRequest(
                        party_id = p.party_id,
                        txn_type = txnType,
                        amount = amount,
                        note = note,
                        party_name = p.party_name,
                        party_phone = p.party_phone,
                    )
                )
                if (res.isSuccessful && res.body()?.error == null) {
                    val msg = if (txnType.startsWith("CREDIT_")) "Credit saved" else "Payment received"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    if (shareWhatsApp) {
                        shareKhataEntryWhatsApp(context, p.party_name, p.party_phone, amount, txnType, res.body()?.net_balance, note, sessionManager.getRetailerName())
                    }
                    onDone(true, null)
                    refreshSupplierKhata(coroutineScope, partiesFilter, false, context, isLoading, summary, parties, pendingKhata)
                } else {
                    Toast.makeText(context, res.body()?.message ?: "Could not save entry", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Exceptions toast, and onDone is not called.
            Toast.makeText(context, "Could not perform entry: ${e.localizedMessage ?: "network"}", Toast.LENGTH_SHORT).show()
        }
    }
}

/** A picked image read for upload, with the label shown beside "Proof:". */
internal class PreparedUploadImage(val bytes: ByteArray, val mimeType: String, val label: String)

/** Reads the picked UPI proof image off the main thread. */
internal suspend fun prepareUploadImageBytes(context: Context, uri: Uri): PreparedUploadImage = withContext(Dispatchers.IO) {
    /**
     * The whole image is read into memory on the IO dispatcher, so large files cost their full
     * size in bytes.
     */
    val resolver = context.contentResolver
    /**
     * A provider that returns no stream throws IOException, and callers decide whether to swallow
     * it.
     */
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw java.io.IOException("Cannot read $uri")
    /**
     * The MIME type falls back to image/jpeg. The label keeps only the text after the last slash
     * of the decoded last path segment, so "primary:DCIM/receipt.jpg" gives "receipt.jpg"; with no
     * segment the label is "proof".
     */
    PreparedUploadImage(bytes, resolver.getType(uri) ?: "image/jpeg", uri.lastPathSegment?.substringAfterLast('/') ?: "proof")
}

/** The proof as a data URL, the form payment_proof_image is sent in. */
internal fun toDataUrl(image: PreparedUploadImage): String =
    "data:${image.mimeType};base64," + Base64.encodeToString(image.bytes, Base64.NO_WRAP)

/** Sets the UPI proof of the deliver sheet from a picked image. */
internal suspend fun applyUpiProof(context: Context, uri: Uri, deliverProofDataUri: MutableState<String>, deliverProofLabel: MutableState<String>) {
    // If reading throws, neither holder is changed.
    val prepared = prepareUploadImageBytes(context, uri)
    // The data URL and the label are set together, so the button label always matches the encoded
    // image.
    deliverProofDataUri.value = toDataUrl(prepared); deliverProofLabel.value = prepared.label
}
