/*
 * Builds the wholesale restock screen, where a retailer picks a supplier from a directory or types
 * a WhatsApp number, writes free-text order lines with optional agreed prices, chooses a payment
 * term and dispatches the list. WholesaleRestockScreen holds every piece of state as a remembered
 * MutableState and passes those objects to ScreenContent and the bottom bar, so child composables
 * and the top-level functions write the same state the screen reads. On first composition it loads
 * the wholesaler directory, the retailer's open indents and pending khata entries, and restores
 * the last dispatched list from SharedPreferences. Dispatch posts a CreateOrderRequest, saves the
 * list to that cache and then opens WhatsApp with a formatted message for the supplier.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.MutableState
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.NavySurface
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AddWholesalerRequest
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.CreateOrderRequest
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.RetailerStoreCategories
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.data.model.WholesalerDto
import com.prileno.retailer.ui.theme.Indigo600
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.AppConfig
import com.prileno.retailer.utils.RetailerSessionManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getEffectiveTransportText(): String = "Supplier Delivery Van / Tempo"

/**
 * Maps the payment_mode code to the label used in the WhatsApp message. The code "IN" gets fixed
 * wording, and other countries take the credit label from StoreCountry. Any code other than the
 * three listed falls back to generic trade-credit text.
 */
private fun getEffectivePaymentTermText(storeCountry: StoreCountry, paymentTerm: String): String {
    return when (paymentTerm) {
        "b2b_credit" -> if (storeCountry.code == "IN") "Trade Credit (Supplier B2B Ledger)" else "Trade Credit (${storeCountry.supplierCreditLabel})"
        "upi" -> if (storeCountry.code == "IN") "UPI / Advance Bank Transfer" else "Online / Advance Bank Transfer"
        "cash" -> "Cash on Delivery (COD)"
        else -> "Trade Credit Terms"
    }
}

/**
 * Validates the list and the supplier, then posts the order on scope and reports progress through
 * onSubmitting. onSubmitting(true) is sent only after the coroutine starts, and the finally block
 * always resets it, even when the request throws.
 */
internal fun dispatchRestockOrder(context: Context, scope: CoroutineScope, itemsList: List<OrderItemRequest>, selectedWholesaler: WholesalerDto?, manualSupplierPhone: String, storeCountry: StoreCountry, paymentTerm: String, transportMode: String, vehicleDriverDetails: String, prefs: SharedPreferences, sessionManager: RetailerSessionManager, onBack: (() -> Unit)?, onSubmitting: (Boolean) -> Unit, onItemsCleared: (List<OrderItemRequest>) -> Unit) {
    if (itemsList.isEmpty()) {
        Toast.makeText(context, "Please add at least one item to restock", Toast.LENGTH_SHORT).show()
        return
    }
    // A directory wholesaler wins over the typed number, so manualSupplierPhone is ignored
    // whenever selectedWholesaler has an id.
    val targetWholesalerId = selectedWholesaler?.id
    val targetPhone = if (targetWholesalerId != null) selectedWholesaler!!.phone else manualSupplierPhone.trim()
    // The minimum of 10 counts characters after trimming, not digits, so spaces and a '+' count
    // toward it. A directory wholesaler skips this check entirely.
    if (targetWholesalerId == null && targetPhone.length < 10) {
        Toast.makeText(context, "Please select a wholesaler or enter a valid mobile number", Toast.LENGTH_SHORT).show()
        return
    }
    val transportString = getEffectiveTransportText()
    val paymentString = getEffectivePaymentTermText(storeCountry, paymentTerm)
    scope.launch {
        onSubmitting(true)
        try {
            // Every line is sent as quantity 1.0 with unit "line", whatever the item text says.
            // The quantity lives inside item_name, for example "4 bori 50kg rice".
            val itemsToSubmit = itemsList.map { it.copy(quantity_requested = 1.0, unit = "line") }
            // Only one of wholesaler_id and wholesaler_phone is filled: the phone is sent only
            // when no directory wholesaler is chosen. A transport mode of "my_transport" maps to
            // pickup and anything else maps to delivery.
            val req = CreateOrderRequest(wholesaler_id = targetWholesalerId, wholesaler_phone = if (targetWholesalerId == null) targetPhone else null, wholesaler_name = selectedWholesaler?.name, category = selectedWholesaler?.category ?: "Wholesale Restock", fulfillment_type = if (transportMode == "my_transport") "pickup" else "delivery", payment_mode = paymentTerm, transport_mode = transportMode, vehicle_details = vehicleDriverDetails.trim(), items = itemsToSubmit)
            val res = RetailerNetworkModule.apiService.createRestockOrder(req)
            if (res.isSuccessful && res.body() != null) {
                val created = res.body()!!.order
                val orderId = created.id
                Toast.makeText(context, "Wholesale restock list #$orderId dispatched!", Toast.LENGTH_LONG).show()
                // Written only after a successful dispatch, and it stores the items as typed
                // rather than the rewritten copies. The screen's LaunchedEffect reads this key
                // back, so the next visit starts with the last dispatched list even though it is
                // cleared below.
                prefs.edit().putString("last_restock_items", Gson().toJson(itemsList)).apply()
                // Numbers each line from 1 and bolds the name in WhatsApp style. With a price_hint
                // of "1200" and a currency symbol of "₹", a line reads "1. *rice* — Agreed ₹1200".
                val listText = itemsList.mapIndexed { index, item ->
                    val priceInfo = if (!item.price_hint.isNullOrBlank()) " — Agreed ${storeCountry.currencySymbol}${item.price_hint}" else ""
                    "${index + 1}. *${item.item_name}*$priceInfo"
                }.joinToString("\n")
                // A server slip_url is used as-is when it starts with "http", and is otherwise
                // treated as a path for AppConfig.getWebUrl. Only when slip_url is blank does the
                // code build the slip path from slip_token, URL-encoding the token. With neither
                // value present, the slip line is left out.
                val slipUrl = created.slip_url?.trim()?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http")) it else AppConfig.getWebUrl(it) }
                    ?: created.slip_token?.takeIf { it.isNotBlank() }?.let { tok -> AppConfig.getWebUrl("/order/slip/$orderId?t=${URLEncoder.encode(tok, "UTF-8")}") }
                val slipLine = if (!slipUrl.isNullOrBlank()) "\n*Digital restock slip:*\n$slipUrl\n" else ""
                // trimIndent drops the blank first and last lines made by the leading and trailing
                // "\n". None of the lines are indented, so nothing else is stripped.
                val shareMsg = "\n*Restock list #$orderId*\nFrom: ${sessionManager.getRetailerName()}\nTo: ${selectedWholesaler?.name ?: "Supplier"}\n\n$listText\n\n$transportString · $paymentString\n$slipLine\nPlease confirm & pack on DigiParchi.\n".trimIndent()
                try {
                    val targetWa = targetPhone.trim().replace("+", "").replace(" ", "")
                    // The country dial code is prefixed unless the number already starts with it
                    // and is longer than a local number. With "+91", "98765 43210" becomes
                    // "9876543210" and then "919876543210", the local "9198765432" becomes
                    // "919198765432", while "+919876543210" stays "919876543210". A blank dial
                    // code leaves the number unchanged.
                    val waContact = if (storeCountry.dialCode.replace("+", "").let { dial -> dial.isNotBlank() && !(targetWa.startsWith(dial) && targetWa.length > storeCountry.phoneMaxDigits) }) "${storeCountry.dialCode.replace("+", "")}$targetWa" else targetWa
                    // The message goes through Uri.encode so newlines, '*' and '&' in item names
                    // survive as one text query parameter.
                    val waIntent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://api.whatsapp.com/send?phone=$waContact&text=${Uri.encode(shareMsg)}") }
                    context.startActivity(waIntent)
                } catch (_: Exception) { }
                // The list is cleared and onBack is called even if WhatsApp could not be opened,
                // because that failure is swallowed above. The order already exists on the server
                // at this point.
                onItemsCleared(emptyList())
                onBack?.invoke()
            } else {
                // A 409 status or an error body mentioning "already registered" gets the same
                // message, so the server text is matched case-insensitively as well as the status
                // code.
                val errStr = res.errorBody()?.string() ?: ""
                val displayMsg = when {
                    res.code() == 409 || errStr.contains("already registered", ignoreCase = true) -> "That phone is already a customer/retailer. Use a different supplier number."
                    res.code() == 404 -> "Wholesaler not found. Select from directory or add a new supplier."
                    else -> "Failed to dispatch restock indent. Please try again."
                }
                Toast.makeText(context, displayMsg, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            onSubmitting(false)
        }
    }
}

/**
 * Draws the bottom bar with a single Dispatch button. The button is enabled only while nothing is
 * submitting and the list has at least one line, and a tap calls onDispatch.
 */
@Composable
private fun BuyStepBottomBar(buyStep: String, onStepChange: (String) -> Unit, isSubmitting: Boolean, itemsList: List<OrderItemRequest>, onDispatch: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(Slate900).border(1.dp, Slate800, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
        TextButton(onClick = onDispatch, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !isSubmitting && itemsList.isNotEmpty(), colors = ButtonDefaults.textButtonColors(containerColor = Indigo600, contentColor = Color.White, disabledContainerColor = Slate800), shape = RoundedCornerShape(8.dp)) { Text("Dispatch", fontWeight = FontWeight.Black) }
    }
}

/**
 * Renders the scrolling body for whichever step buyStep holds, and receives the screen's
 * MutableState objects so that edits made inside the rows write straight back to the screen. Open
 * indents and pending khata cards are added below the content in both steps.
 */
@Composable
private fun ScreenContent(padding: PaddingValues, buyStep: MutableState<String>, filteredWholesalers: List<WholesalerDto>, wholesalers: MutableState<List<WholesalerDto>>, selectedSupplierCategory: MutableState<String>, selectedWholesaler: MutableState<WholesalerDto?>, manualSupplierPhone: MutableState<String>, showAddWholesalerDialog: MutableState<Boolean>, itemName: MutableState<String>, expectedPriceText: MutableState<String>, itemsList: MutableState<List<OrderItemRequest>>, myOpenIndents: MutableState<List<OrderFullDto>>, pendingKhata: MutableState<List<B2BKhataPendingEntry>>, paymentTerm: MutableState<String>, storeCountry: StoreCountry, speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context, scope: CoroutineScope, sessionManager: RetailerSessionManager) {
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = EmeraldPrimary, unfocusedBorderColor = Color.White.copy(alpha = 0.15f), focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = EmeraldPrimary, focusedContainerColor = NavySurface, unfocusedContainerColor = NavySurface)
    LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Step "shops" picks the supplier (or a WhatsApp number); step "list" builds the indent for it.
        if (buyStep.value == "shops") {
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { WholesaleRestockSupplierItemContent(filteredWholesalers, showAddWholesalerDialog, wholesalers, selectedSupplierCategory, selectedWholesaler, manualSupplierPhone, buyStep) } }
        } else {
            item { RestockItemEntry(fieldColors, itemName, speechLauncher, context, expectedPriceText, storeCountry, itemsList) }
            // One row per order line, keyed by position. Each row gets the whole itemsList state,
            // so it can replace or remove its own entry.
            items(itemsList.value) { WholesaleRestockItemRow(it, storeCountry, itemsList) }
            item { with(PaymentTermItem(storeCountry, paymentTerm)) { Item() } }
        }
        // The delivery-pin card and the open-indents list appear only while at least one open
        // indent is loaded. Both read the same myOpenIndents state.
        if (myOpenIndents.value.isNotEmpty()) {
            item { with(DeliveryPinCard(myOpenIndents)) { Item() } }
            item { OpenIndentsItem(myOpenIndents, scope, context, sessionManager, pendingKhata)(this) }
        }
        if (pendingKhata.value.isNotEmpty()) {
            item { Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Slate900)) { with(PendingKhataCardContent(pendingKhata, scope, context, sessionManager, myOpenIndents)) { invoke() } } }
        }
    }
}

/**
 * Fetches the directory once per call. onWholesalers is called only for a successful response with
 * a body. Failures and exceptions only show a toast and leave the current list as it was.
 */
private fun loadWholesalers(scope: CoroutineScope, context: Context, onWholesalers: (List<WholesalerDto>) -> Unit) {
    scope.launch {
        try {
            val res = RetailerNetworkModule.apiService.getWholesalers()
            if (res.isSuccessful && res.body() != null) {
                onWholesalers(res.body()!!.wholesalers)
            } else {
                Toast.makeText(
                    context,
                    "Could not load wholesaler directory. Pull or tap + Add to continue.",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Wholesaler list unavailable: ${e.localizedMessage ?: "network error"}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/**
 * Fills the open-indent and pending-khata lists in two sequential requests. Orders are kept only
 * when their retailer_id equals the session id and their lowercased status is pending, packed,
 * dispatched or out_for_delivery, so "Packed" counts as open. A non-success orders response still
 * lets the khata request run, but an exception in either request skips the rest silently, and the
 * previous state stays.
 */
internal fun refreshMyOpenIndents(scope: CoroutineScope, sessionManager: RetailerSessionManager, onOpen: (List<OrderFullDto>) -> Unit, onKhata: (List<B2BKhataPendingEntry>) -> Unit) {
    scope.launch {
        try {
            val myId = sessionManager.getRetailerId()
            val res = RetailerNetworkModule.apiService.getB2BOrders()
            if (res.isSuccessful && res.body() != null) onOpen(res.body()!!.orders.filter { it.retailer_id == myId && it.status.lowercase() in listOf("pending", "packed", "dispatched", "out_for_delivery") })
            val pend = RetailerNetworkModule.apiService.getB2BKhataPending()
            if (pend.isSuccessful && pend.body() != null) onKhata(pend.body()!!.entries)
        } catch (_: Exception) { }
    }
}

/**
 * Starts the system recognizer with a free-form language model. If no activity can handle the
 * intent, launch throws, and the user sees a toast instead. The spoken result comes back through
 * the speechLauncher callback in WholesaleRestockScreen.
 */
private fun launchVoiceInput(speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context) {
    try {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak full restock line (e.g. 4 bori 50kg Mansoori rice)") }
        speechLauncher.launch(intent)
    } catch (e: Exception) { Toast.makeText(context, "Voice input not available on this device", Toast.LENGTH_SHORT).show() }
}

/**
 * Checks that the trimmed name has at least 2 characters and the trimmed phone at least 10, then
 * posts the new supplier. onAdding brackets the request and is reset in finally. onAdded runs only
 * when a successful response has a body.
 */
private fun handleAddWholesaler(context: Context, scope: CoroutineScope, name: String, phone: String, category: String, address: String, onAdding: (Boolean) -> Unit, onAdded: (WholesalerDto) -> Unit) {
    if (name.trim().length < 2) { Toast.makeText(context, "Please enter wholesaler name", Toast.LENGTH_SHORT).show(); return }
    if (phone.trim().length < 10) { Toast.makeText(context, "Please enter a valid mobile number", Toast.LENGTH_SHORT).show(); return }
    scope.launch {
        onAdding(true)
        try {
            // A blank address is sent as null rather than as an empty string.
            val req = AddWholesalerRequest(name = name.trim(), phone = phone.trim(), category = category.trim(), address = address.takeIf { it.isNotBlank() }?.trim())
            val res = RetailerNetworkModule.apiService.addWholesaler(req)
            if (res.isSuccessful && res.body() != null) {
                onAdded(res.body()!!.wholesaler)
                Toast.makeText(context, "Supplier added", Toast.LENGTH_SHORT).show()
            } else {
                val errStr = res.errorBody()?.string() ?: ""
                val msg = when {
                    res.code() == 409 -> "That phone is already a customer/retailer account. Use a different supplier number."
                    errStr.contains("already registered", ignoreCase = true) -> "That phone is already a customer/retailer account. Use a different supplier number."
                    else -> "Could not save wholesaler"
                }
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) { Toast.makeText(context, "Error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show() } finally { onAdding(false) }
    }
}

/**
 * Appends one free-text line with an optional price, then clears both input fields through onName
 * and onPrice. A blank name stops with a toast, and nothing is changed. The list is never checked
 * for duplicates, so the same line can be added twice.
 */
internal fun addCustomItem(context: Context, itemName: String, expectedPriceText: String, itemsList: List<OrderItemRequest>, onName: (String) -> Unit, onPrice: (String) -> Unit, onItems: (List<OrderItemRequest>) -> Unit) {
    if (itemName.isBlank()) { Toast.makeText(context, "Type or speak a full line (e.g. 4 bori 50kg Mansoori rice)", Toast.LENGTH_SHORT).show(); return }
    // Digits and the decimal point are kept, so "₹ 1,200" gives 1200.0 and "12.5" gives 12.5. Empty,
    // digit-free or zero input gives null, which means no price_hint and a rate of 0.0.
    val rateValue = expectedPriceText.filter { it.isDigit() || it == '.' }.toDoubleOrNull()?.takeIf { it > 0 }
    // price_hint is rounded to a whole number while unit_price keeps the full value. For 12.5, the
    // hint becomes "13" because the formatter rounds half up, and unit_price stays 12.5.
    val newItem = OrderItemRequest(item_name = itemName.trim(), quantity_requested = 1.0, unit = "line", price_hint = rateValue?.let { String.format("%.0f", it) }, unit_price = rateValue ?: 0.0)
    onItems(itemsList + newItem); onName(""); onPrice("")
}

/**
 * Recomputed on every read, and "All" always comes first, ahead of the category names.
 */
val SUPPLIER_CATEGORIES: List<String>
    get() = listOf("All") + RetailerStoreCategories.ALL.map { it.name }

/**
 * Entry composable for the restock flow. A null onBack means the screen sits inside another
 * container, so the top bar with Back and Voice is hidden. A non-null onBack is also called after
 * a successful dispatch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WholesaleRestockScreen(onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    // Recomputed only when the session's country code changes. The same StoreCountry drives
    // payment labels, currency symbols and the WhatsApp dial-code prefix.
    val storeCountry = remember(sessionManager.getCountryCode()) { StoreCountries.findByCode(sessionManager.getCountryCode()) }
    val prefs = remember { context.getSharedPreferences("retailer_restock_cache", Context.MODE_PRIVATE) }

    // Each state is kept both as the MutableState object, which is handed to children, and as a
    // delegated var for local reads and writes. Both refer to the same value, so a write through
    // either one recomposes everything that reads it.
    val buyStepState = remember { mutableStateOf("shops") }
    var buyStep by buyStepState
    val wholesalersState = remember { mutableStateOf<List<WholesalerDto>>(emptyList()) }
    var wholesalers by wholesalersState
    val selectedWholesalerState = remember { mutableStateOf<WholesalerDto?>(null) }
    var selectedWholesaler by selectedWholesalerState
    val selectedSupplierCategoryState = remember { mutableStateOf("All") }
    var selectedSupplierCategory by selectedSupplierCategoryState
    
    val manualSupplierPhoneState = remember { mutableStateOf("") }
    var manualSupplierPhone by manualSupplierPhoneState
    val showAddWholesalerDialogState = remember { mutableStateOf(false) }
    var showAddWholesalerDialog by showAddWholesalerDialogState
    // These dialog fields are local to this composable. Cancel keeps whatever was typed, and a
    // successful add clears everything except the category.
    var newWholesalerName by remember { mutableStateOf("") }
    var newWholesalerPhone by remember { mutableStateOf("") }
    var newWholesalerCategory by remember { mutableStateOf(RetailerStoreCategories.ALL.first().name) }
    var newWholesalerAddress by remember { mutableStateOf("") }
    var isAddingWholesaler by remember { mutableStateOf(false) }

    val itemNameState = remember { mutableStateOf("") }
    var itemName by itemNameState
    val expectedPriceTextState = remember { mutableStateOf("") }
    var expectedPriceText by expectedPriceTextState
    val itemsListState = remember { mutableStateOf<List<OrderItemRequest>>(emptyList()) }
    var itemsList by itemsListState

    val paymentTermState = remember { mutableStateOf("b2b_credit") }
    var paymentTerm by paymentTermState // cash, upi, b2b_credit
    // Fixed on this screen, so dispatchRestockOrder sees a mode other than "my_transport" and
    // sends fulfillment_type "delivery" with empty vehicle details.
    val transportMode = "wholesaler_delivery"
    val vehicleDriverDetails = ""
    
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val myOpenIndentsState = remember { mutableStateOf<List<OrderFullDto>>(emptyList()) }
    var myOpenIndents by myOpenIndentsState
    val pendingKhataState = remember { mutableStateOf<List<B2BKhataPendingEntry>>(emptyList()) }
    var pendingKhata by pendingKhataState

    // Only the first recognition match is used, and it replaces the current item text instead of
    // appending to it. A cancelled or blank result leaves the field as it was. The line is added
    // only when the user adds it.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val matches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val spokenText = matches?.firstOrNull() ?: ""
            if (spokenText.isNotBlank()) {
                itemName = spokenText
            }
        }
    }

    // Runs once when the screen enters composition. The two network loads launch on the remembered
    // scope, not on this effect's scope, so they continue on their own. The cached list is
    // restored only while itemsList is still empty, and a parse failure is ignored.
    LaunchedEffect(Unit) {
        loadWholesalers(scope, context) { wholesalers = it }
        refreshMyOpenIndents(scope, sessionManager, { myOpenIndents = it }, { pendingKhata = it })
        try { val cached = prefs.getString("last_restock_items", null); if (!cached.isNullOrBlank() && itemsList.isEmpty()) { val restored = Gson().fromJson<List<OrderItemRequest>>(cached, object : TypeToken<List<OrderItemRequest>>() {}.type); if (!restored.isNullOrEmpty()) itemsList = restored } } catch (_: Exception) { }
    }

    // With "All" every wholesaler is listed. Otherwise the category text must contain the selected
    // name, ignoring case, and a wholesaler with a null category is excluded.
    val filteredWholesalers = remember(wholesalers, selectedSupplierCategory) { if (selectedSupplierCategory == "All") wholesalers else wholesalers.filter { it.category?.contains(selectedSupplierCategory, ignoreCase = true) == true } }

    val embeddedInHub = onBack == null
    Scaffold(
        topBar = { if (!embeddedInHub) { TopAppBar(title = {}, navigationIcon = { TextButton(onClick = { onBack?.invoke() }) { Text("Back") } }, actions = { TextButton(onClick = { launchVoiceInput(speechLauncher, context) }) { Text("Voice") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate900)) } },
        bottomBar = { RestockBottomBar(selectedWholesalerState, manualSupplierPhoneState, itemsListState, context, storeCountry, scope, prefs, sessionManager, { onBack?.invoke() }, buyStepState, isSubmittingState, paymentTermState, transportMode, vehicleDriverDetails)() },
        containerColor = Slate950
    ) { padding ->
        ScreenContent(padding, buyStepState, filteredWholesalers, wholesalersState, selectedSupplierCategoryState, selectedWholesalerState, manualSupplierPhoneState, showAddWholesalerDialogState, itemNameState, expectedPriceTextState, itemsListState, myOpenIndentsState, pendingKhataState, paymentTermState, storeCountry, speechLauncher, context, scope, sessionManager)
    }

    if (showAddWholesalerDialog) {
        // Tapping outside the dialog does nothing while a save is running. On success, the new
        // supplier moves to the front of the directory, and any entry with the same id is dropped
        // so it appears once. It is then selected, the flow jumps to the "list" step and the
        // dialog closes.
        AlertDialog(onDismissRequest = { if (!isAddingWholesaler) showAddWholesalerDialog = false }, title = { Text("Add Supplier") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = newWholesalerName, onValueChange = { newWholesalerName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Wholesaler name") }, placeholder = { Text("Shop / firm name") }, singleLine = true, shape = RoundedCornerShape(8.dp))
                OutlinedTextField(value = newWholesalerPhone, onValueChange = { newWholesalerPhone = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Mobile number") }, placeholder = { Text("10-digit mobile") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, shape = RoundedCornerShape(8.dp))
                Text("Supplier Category", color = Slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                val categoryNames = RetailerStoreCategories.ALL.map { it.name }
                // Tapping a category only sets newWholesalerCategory, and its default is the first
                // category in RetailerStoreCategories.ALL.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) { items(categoryNames) { cat -> TextButton(onClick = { newWholesalerCategory = cat }) { Text(cat) } } }
                OutlinedTextField(value = newWholesalerAddress, onValueChange = { newWholesalerAddress = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Address (optional)") }, placeholder = { Text("Market, city") }, singleLine = true, shape = RoundedCornerShape(8.dp))
            }
        }, confirmButton = { Button(onClick = { handleAddWholesaler(context, scope, newWholesalerName, newWholesalerPhone, newWholesalerCategory, newWholesalerAddress, { isAddingWholesaler = it }, { wholesalers = listOf(it) + wholesalers.filter { w -> w.id != it.id }; selectedWholesaler = it; buyStep = "list"; showAddWholesalerDialog = false; newWholesalerName = ""; newWholesalerPhone = ""; newWholesalerAddress = "" }) }, enabled = !isAddingWholesaler) { Text("Add") } }, dismissButton = { TextButton(onClick = { showAddWholesalerDialog = false }, enabled = !isAddingWholesaler) { Text("Cancel") } }, containerColor = Slate900)
    }
}
