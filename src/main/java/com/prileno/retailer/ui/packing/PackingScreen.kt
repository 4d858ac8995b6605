/*
 * Shows one order being packed. It collects the view model's flows into State holders and keeps
 * the per-order form and dialog flags. From these it derives the lock, status, rate and total
 * values that the top bar, bottom bar and body draw from. The bottom bar and the list rows raise
 * flags such as showDispatchSheet, activeAdjustItem or activeSubstituteItem, and this function
 * answers each flag with its dialog. Each dialog sends its change through a view model call and
 * closes from that call's callback or on its own button. The load runs in an effect keyed on the
 * order, after the currency symbol has been set.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.delivery.DispatchDeliveryBoySheet
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.OnMint
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.CurrencyHelper

/**
 * Packing one order (store order, or a restock order when [isB2b]): the list of lines, the live
 * bill, and the bottom panel that moves the order on (start, complete with code, hand over or
 * dispatch). [onOpenOrder] opens the next order picked from the queue.
 */
@Composable
fun PackingScreen(
    orderId: Int,
    isB2b: Boolean,
    onBack: () -> Unit,
    onOpenOrder: (Int, Boolean) -> Unit,
) {
    // The flows below are the screen's only source of order data, and the State holders are passed
    // on as they are, so each panel reads the current value when it recomposes.
    val viewModel: PackingViewModel = viewModel()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Remembered without keys, so the session manager and the currency symbol are read once while
    // the screen stays in composition.
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    val currencySym = remember { sessionManager.getCurrencySymbol() }

    // These stay as State objects rather than delegated values because the body, bars and dialogs
    // take the holders and read .value themselves.
    val uiState = viewModel.uiState.collectAsState()
    val orderDetail = viewModel.order.collectAsState()
    val items = viewModel.items.collectAsState()
    val pickupCodeError = viewModel.pickupCodeError.collectAsState()
    val isActionLoading = viewModel.isActionLoading.collectAsState()
    val queueOrders = viewModel.queueOrders.collectAsState()
    // A non-null message shows the error dialog at the end of this function, and the dialog stays
    // until clearPackError resets it.
    val packErrorMessage by viewModel.packErrorMessage.collectAsState()
    // The view model may switch B2B on from the order itself, so its mode wins over the route's.
    val packingIsB2b by viewModel.b2bMode.collectAsState()

    // Keyed on orderId, so opening another order from the queue starts with empty fields, no open
    // dialog and the filter off, instead of carrying them over from the last order.
    val hidePackedItems = remember(orderId) { mutableStateOf(false) }
    val addItemName = remember(orderId) { mutableStateOf("") }
    val addItemQty = remember(orderId) { mutableStateOf("") }
    val addItemPrice = remember(orderId) { mutableStateOf("") }
    val activeSubstituteItem = remember(orderId) { mutableStateOf<OrderItemDetailDto?>(null) }
    val activeAdjustItem = remember(orderId) { mutableStateOf<OrderItemDetailDto?>(null) }
    val enteredPickupCode = remember(orderId) { mutableStateOf("") }
    val showDispatchSheet = remember(orderId) { mutableStateOf(false) }
    val counterHandoverCode = remember(orderId) { mutableStateOf("") }
    val counterHandoverError = remember(orderId) { mutableStateOf<String?>(null) }
    val showCounterHandoverDialog = remember(orderId) { mutableStateOf(false) }
    val showNextOrderPicker = remember(orderId) { mutableStateOf(false) }

    // Reruns when the route's order or mode changes. The symbol is set before the load, so rows
    // drawn from the loaded items already use the store's symbol.
    LaunchedEffect(orderId, isB2b) {
        // Line amounts in the rows are formatted with the store's symbol.
        CurrencyHelper.defaultSymbol = currencySym
        viewModel.loadOrder(orderId, isB2b)
    }

    // One snapshot of the order for this pass; the flags below are all derived from it, so they
    // agree with each other.
    val order = orderDetail.value
    val isOrderOutForDelivery = order?.status == "out_for_delivery"
    val isOrderDelivered = order?.status == "delivered"
    val isOrderCancelled = order?.status == "cancelled"
    // Only an open order can change; from "packed" on the server refuses edits to the bill.
    val isLocked = order != null && order.status !in listOf("pending", "accepted", "packing")
    val itemList = items.value
    // Uses the total from a Success state and falls back to summing the items locally in any other
    // state, such as during a reload.
    val liveOrderTotal = (uiState.value as? PackingUiState.Success)?.liveTotal ?: viewModel.calculateLiveTotal(itemList)
    // Only available lines count. An unavailable line (is_available == 0) at price 0 never blocks,
    // but an available line at 0.0 does: with three lines where one is unavailable at 0 and one is
    // available at 0, one line is listed.
    val missingRateItems = itemList.filter { it.is_available != 0 && it.unit_price <= 0.0 }
    // An empty basket can never be completed or dispatched, even though it has no missing rates.
    val canCompleteOrDispatch = itemList.isNotEmpty() && missingRateItems.isEmpty()
    // Each line must be either unavailable or pack-ready, and an empty list gives false.
    val allItemsProcessed = itemList.isNotEmpty() && itemList.all { it.is_available == 0 || it.isPackReady() }
    // Blank values count as absent, so a blank name falls through to the phone and then to a label
    // picked by the view model's mode.
    val buyerLabel = order?.customer_name?.takeIf { it.isNotBlank() }
        ?: order?.customer_phone?.takeIf { it.isNotBlank() }
        ?: if (packingIsB2b) "Restock buyer" else "Customer"
    // The order's own retailer name wins, and the session's name fills in when the order has none.
    val storeName = order?.retailer_name?.takeIf { it.isNotBlank() } ?: sessionManager.getRetailerName()

    Scaffold(
        topBar = {
            PackingScreenTopAppBarContent(
                orderDetail, buyerLabel, isLocked, packingIsB2b, orderId, isOrderDelivered,
                isOrderOutForDelivery, isOrderCancelled, onBack, context, items, viewModel,
            )
        },
        bottomBar = {
            if (order != null) {
                // The bar needs a loaded order, so it is absent while loading and on load errors.
                PackingBottomBar(
                    orderDetail, packingIsB2b, haptic, viewModel, orderId, canCompleteOrDispatch, items,
                    missingRateItems, context, liveOrderTotal, currencySym, pickupCodeError, enteredPickupCode,
                    showDispatchSheet, counterHandoverCode, counterHandoverError, showCounterHandoverDialog,
                    queueOrders, showNextOrderPicker,
                )
            }
        },
        floatingActionButton = {
            // A finished or locked bill frees the packer for the queue (out for delivery has its
            // own "Pack next order" button in the bottom panel).
            if (isLocked && !isOrderOutForDelivery && queueOrders.value.isNotEmpty()) {
                // Refreshes the queue before showing the picker, so the list it opens with may
                // change once the refresh lands.
                ExtendedFloatingActionButton(
                    onClick = {
                        viewModel.refreshNextQueueOrder(orderId)
                        showNextOrderPicker.value = true
                    },
                    containerColor = EmeraldPrimary,
                    contentColor = OnMint,
                ) {
                    // Draws from the same queue state the picker lists.
                    PackingScreenNextOrderButtonContent(queueOrders)
                }
            }
        },
        containerColor = Slate950,
    ) { innerPadding ->
        PackingScreenBody(
            isLocked, items, isOrderOutForDelivery, isOrderDelivered, isOrderCancelled, allItemsProcessed,
            liveOrderTotal, isActionLoading, viewModel, orderId, packingIsB2b, uiState, orderDetail, onBack,
            hidePackedItems, currencySym, addItemName, addItemQty, addItemPrice, activeSubstituteItem,
            activeAdjustItem,
        )(innerPadding)
    }

    // Raised from the bottom bar; it also needs a loaded order because the sheet is built around
    // it.
    if (showDispatchSheet.value && order != null) {
        // On confirm, the status moves to "out_for_delivery" with the driver's name and phone, and
        // the sheet closes from the update's completion callback rather than at once.
        DispatchDeliveryBoySheet(
            order = order,
            storeName = storeName,
            onDismiss = { showDispatchSheet.value = false },
            onConfirmDispatched = { name, phone ->
                viewModel.updateOrderStatus(
                    orderId,
                    "out_for_delivery",
                    deliveryBoyName = name,
                    deliveryBoyPhone = phone,
                ) { showDispatchSheet.value = false }
            },
            // Without a link the sheet gets the order back as it was, which only stops its spinner.
            onEnsureDriverLink = { onReady -> viewModel.ensureDriverLink(orderId, onReady) { onReady(order) } },
        )
    }

    // Raised from the bottom bar. The code typed here goes out as the delivery code for a
    // "delivered" status.
    if (showCounterHandoverDialog.value && order != null) {
        AlertDialog(
            onDismissRequest = { showCounterHandoverDialog.value = false },
            containerColor = Slate900,
            title = { Text("Hand over at counter", color = Slate100, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "The customer came to the shop. Enter the code from their app; the order is marked delivered.",
                        color = Slate400,
                        fontSize = 12.sp,
                    )
                    // Edits are accepted only while the text is at most 6 digits; anything else is
                    // dropped and the field keeps its old value. For example, typing "12a" leaves
                    // "12". Each accepted edit clears the last error.
                    OutlinedTextField(
                        value = counterHandoverCode.value,
                        onValueChange = { input ->
                            if (input.length <= 6 && input.all { it.isDigit() }) {
                                counterHandoverCode.value = input
                                counterHandoverError.value = null
                            }
                        },
                        placeholder = { Text("Customer code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(12.dp),
                        colors = packFieldColors(),
                    )
                    // Shown only after a failed confirm and cleared by the next accepted edit.
                    counterHandoverError.value?.let { Text(it, color = RoseError, fontSize = 11.5.sp, fontWeight = FontWeight.Bold) }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val code = counterHandoverCode.value
                        if (code.length !in 4..6) {
                            // The field allows 0 to 6 digits, so a short code such as "123" is
                            // caught here and never sent.
                            counterHandoverError.value = "Enter the customer's 4-6 digit code"
                        } else {
                            // The dialog closes from the update's callback, not at the moment of
                            // the click.
                            viewModel.updateOrderStatus(orderId, "delivered", deliveryCode = code) {
                                showCounterHandoverDialog.value = false
                            }
                        }
                    },
                    enabled = !isActionLoading.value,
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess, contentColor = OnMint),
                ) {
                    Text("Confirm hand-over", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCounterHandoverDialog.value = false }) { Text("Cancel", color = Slate400) }
            },
        )
    }

    // Raised by the floating button or by the bottom bar's next-order action, and lists whatever
    // the queue state holds at that moment.
    if (showNextOrderPicker.value) {
        AlertDialog(
            onDismissRequest = { showNextOrderPicker.value = false },
            containerColor = Slate900,
            title = { Text("Pack next order", color = Slate100, fontWeight = FontWeight.Bold) },
            text = {
                if (queueOrders.value.isEmpty()) {
                    Text("No orders waiting.", color = Slate400, fontSize = 12.sp)
                } else {
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // Each row opens that order, and tapping it closes the picker first.
                        items(queueOrders.value) { next ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        showNextOrderPicker.value = false
                                        // Passes the view model's mode, not the route's isB2b, so
                                        // the next order opens in the mode this one ended up in.
                                        onOpenOrder(next.id, packingIsB2b)
                                    }
                                    .padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("Order #${next.id}", color = Slate100, fontWeight = FontWeight.Bold)
                                    // Falls back from the name to the phone, and then to an empty
                                    // line.
                                    Text(next.customer_name ?: next.customer_phone ?: "", color = Slate400, fontSize = 11.sp)
                                }
                                // Only the first letter is raised, e.g. "packing" becomes
                                // "Packing" in amber; every other status is shown in green.
                                Text(
                                    next.status.replaceFirstChar { it.uppercase() },
                                    color = if (next.status == "packing") AmberWarning else EmeraldSuccess,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showNextOrderPicker.value = false }) { Text("Close", color = Slate400) }
            },
        )
    }

    // Raised from a list row, and stays open until it is saved, cancelled or dismissed.
    activeAdjustItem.value?.let { item ->
        var qty by remember(item.id) { mutableStateOf(plainNumber(item.quantity_packed ?: item.quantity_requested)) }
        // A line with no rate opens with an empty field instead of "0".
        var price by remember(item.id) { mutableStateOf(if (item.unit_price > 0.0) plainNumber(item.unit_price) else "") }
        // A restock line has no quantity field, so the quantity is fixed at 1.0.
        val qtyValue = if (packingIsB2b) 1.0 else qty.trim().toDoubleOrNull()
        // Text that does not parse gives null and keeps Save disabled.
        val priceValue = price.trim().toDoubleOrNull()
        // Save is enabled only when the quantity is above 0 and the price is 0 or more, both
        // parsed, which is what lets the click unwrap both values. A saved price of 0 still leaves
        // the line among missingRateItems.
        AlertDialog(
            onDismissRequest = { activeAdjustItem.value = null },
            containerColor = Slate900,
            title = { Text(item.item_name, color = Slate100, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The asked amount stays visible as a reference while the packer types what
                    // was actually packed.
                    Text("Ask ${formatPackAskLabel(item.quantity_requested, item.unit)}", color = Slate400, fontSize = 12.sp)
                    // A restock line is billed as one line at its price, so only the price is asked.
                    if (!packingIsB2b) {
                        OutlinedTextField(
                            value = qty,
                            onValueChange = { qty = it },
                            label = { Text("Packed qty (${item.unit})") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            shape = RoundedCornerShape(12.dp),
                            colors = packFieldColors(),
                        )
                    }
                    // For restock this is the whole line's price; for a store order it is the rate
                    // per unit.
                    OutlinedTextField(
                        value = price,
                        onValueChange = { price = it },
                        label = { Text(if (packingIsB2b) "Line price" else "Rate per ${item.unit}") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        shape = RoundedCornerShape(12.dp),
                        colors = packFieldColors(),
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.adjustItemWeightAndPrice(orderId, item.id, qtyValue!!, priceValue!!)
                        activeAdjustItem.value = null
                    },
                    enabled = qtyValue != null && qtyValue > 0.0 && priceValue != null && priceValue >= 0.0,
                    colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary),
                ) {
                    Text("Save", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { activeAdjustItem.value = null }) { Text("Cancel", color = Slate400) }
            },
        )
    }

    // Unlike the adjust dialog, this one closes only when the send reports success, so a failed
    // send keeps the typed name and price for another try.
    activeSubstituteItem.value?.let { item ->
        var subName by remember(item.id) { mutableStateOf("") }
        // Both fields start empty for every item because they are keyed on its id.
        var subPrice by remember(item.id) { mutableStateOf("") }
        // The price must parse and be above 0, which is stricter than the adjust dialog's price of
        // 0 or more.
        val subPriceValue = subPrice.trim().toDoubleOrNull()
        AlertDialog(
            onDismissRequest = { activeSubstituteItem.value = null },
            containerColor = Slate900,
            title = { Text("Suggest a substitute", color = Slate100, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sending only suggests the substitute; this text tells the packer that the
                    // customer decides.
                    Text(
                        "For ${item.item_name}. The customer accepts or declines it in their app.",
                        color = Slate400,
                        fontSize = 12.sp,
                    )
                    // The name is trimmed when sent, and a blank name keeps Send disabled.
                    OutlinedTextField(
                        value = subName,
                        onValueChange = { subName = it },
                        label = { Text("Substitute item") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = packFieldColors(),
                    )
                    // Free text parsed on each edit into subPriceValue.
                    OutlinedTextField(
                        value = subPrice,
                        onValueChange = { subPrice = it },
                        label = { Text("Price") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        shape = RoundedCornerShape(12.dp),
                        colors = packFieldColors(),
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.suggestSubstitute(orderId, item.id, subName.trim(), subPriceValue!!) { sent ->
                            if (sent) activeSubstituteItem.value = null
                        }
                    },
                    enabled = subName.isNotBlank() && subPriceValue != null && subPriceValue > 0.0,
                    colors = ButtonDefaults.buttonColors(containerColor = AmberWarning, contentColor = Slate950),
                ) {
                    // Enabled only with a non-blank name and a price above 0, which is what lets
                    // the click unwrap the parsed price.
                    Text("Send to customer", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { activeSubstituteItem.value = null }) { Text("Cancel", color = Slate400) }
            },
        )
    }

    // Dismissing and pressing OK both clear the message in the view model, and that is what
    // removes the dialog.
    packErrorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.clearPackError() },
            containerColor = Slate900,
            title = { Text("Could not update the order", color = Slate100, fontWeight = FontWeight.Bold) },
            text = { Text(message, color = Slate400, fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = { viewModel.clearPackError() }) { Text("OK", color = EmeraldSuccess, fontWeight = FontWeight.Bold) }
            },
        )
    }
}

/** 2.0 -> "2", 2.5 -> "2.5", for prefilling number fields. */
private fun plainNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
