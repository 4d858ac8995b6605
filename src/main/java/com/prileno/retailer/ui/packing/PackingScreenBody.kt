/*
 * Renders the packing screen body from state holders and precomputed flags supplied by the caller,
 * picking one of three branches from `uiState` and `orderDetail`. Reading `.value` inside `invoke`
 * subscribes the composable to those `State` objects, so it recomposes when the order, items or UI
 * state change. The `MutableState` holders for the filter toggle, add-item fields and active
 * substitute/adjust item are handed to child composables, so they share them with the caller.
 * Retry goes back through `viewModel.loadOrder` with the same order id and B2B flag.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.slate300

/**
 * Scaffold content of the packing screen: a loader, an error with retry, or the packing list.
 */
internal class PackingScreenBody(
    val isLocked: Boolean,
    val items: State<List<OrderItemDetailDto>>,
    val isOrderOutForDelivery: Boolean,
    val isOrderDelivered: Boolean,
    val isOrderCancelled: Boolean,
    val allItemsProcessed: Boolean,
    val liveOrderTotal: Double,
    val isActionLoading: State<Boolean>,
    val viewModel: PackingViewModel,
    val orderId: Int,
    val packingIsB2b: Boolean,
    val uiState: State<PackingUiState>,
    val orderDetail: State<OrderFullDto?>,
    val onBack: () -> Unit,
    val hidePackedItems: MutableState<Boolean>,
    val currencySym: String,
    val addItemName: MutableState<String>,
    val addItemQty: MutableState<String>,
    val addItemPrice: MutableState<String>,
    val activeSubstituteItem: MutableState<OrderItemDetailDto?>,
    val activeAdjustItem: MutableState<OrderItemDetailDto?>
) {

    /**
     * As an operator, the instance is called like a composable (`body(innerPadding)`). Every
     * branch applies `innerPadding` first so content stays inside the scaffold bars.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The spinner shows only while nothing has loaded yet. A reload that sets Loading while an
        // order is already present keeps the list on screen instead of blanking it.
        if (uiState.value is PackingUiState.Loading && orderDetail.value == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = indigoLight)
            }
        } else if (orderDetail.value == null) {
            // Reached when no order is present and the state is not a first-load Loading. An
            // `Error` supplies its own message; any other state falls back to the generic text.
            // For example, `Error("Timeout")` shows "Timeout".
            val errMsg = (uiState.value as? PackingUiState.Error)?.message ?: "Could not load this slip"
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = errMsg,
                        color = slate300,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry reuses the same id and B2B flag. The spinner branch returns only if
                    // the view model moves `uiState` to Loading while `orderDetail` is still null.
                    Button(
                        onClick = { viewModel.loadOrder(orderId, packingIsB2b) },
                        colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
                    ) {
                        Text("Retry")
                    }
                    // Back defers entirely to the caller's `onBack`; nothing is reset here.
                    TextButton(
                        onClick = onBack
                    ) {
                        Text("Back")
                    }
                }
            }
        } else if (orderDetail.value != null) {
            // The order is captured once so every banner and card in this pass reads the same
            // object.
            val order = orderDetail.value!!
            // With the toggle on, both unavailable items (`is_available == 0`) and pack-ready
            // items are hidden. Example: one packed, one unavailable and one pending item leave
            // only the pending row.
            val displayItems = if (hidePackedItems.value) {
                items.value.filter { it.is_available != 0 && !it.isPackReady() }
            } else {
                items.value
            }

            // Row order is locked banner, image, customer note, status card, filter bar, empty
            // prompt, item rows, then bottom spacer. Optional entries are skipped rather than left
            // as empty slots.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 12.dp)
            ) {
                // Banners
                if (isLocked) {
                    item {
                        LockedOrderBanner(order)
                    }
                }

                if (!order.image_url.isNullOrBlank()) {
                    item {
                        OrderImage(order)
                    }
                }

                if (!order.raw_text.isNullOrBlank()) {
                    item {
                        // The card is built from the order and then invoked with the
                        // `LazyItemScope` receiver; the status card below uses the same two-step
                        // call.
                        CustomerNoteCard(order)(this)
                    }
                }

                // Status card
                item {
                    // The card gets the items `State` itself, not `displayItems`, so hiding packed
                    // rows does not change what it is given.
                    PackingBillCard(
                        isOrderOutForDelivery = isOrderOutForDelivery,
                        isOrderDelivered = isOrderDelivered,
                        isOrderCancelled = isOrderCancelled,
                        isLocked = isLocked,
                        allItemsProcessed = allItemsProcessed,
                        itemsState = items,
                        liveTotal = liveOrderTotal,
                        currencySym = currencySym
                    )(this)
                }

                // Filter toggle
                item {
                    // The bar also receives the full items `State` along with the toggle it
                    // controls.
                    ItemsFilterBar(isLocked, items, hidePackedItems)
                }

                // Empty basket: prompt to add items
                if (items.value.isEmpty() && !isLocked) {
                    // The check uses the full list, not `displayItems`. When every item is packed
                    // and hidden, the list is empty on screen, but the add-item prompt does not
                    // appear.
                    item {
                        EmptyItemsPrompt(
                            viewModel = viewModel,
                            orderId = orderId,
                            addItemName = addItemName,
                            addItemQty = addItemQty,
                            addItemPrice = addItemPrice,
                            isActionLoading = isActionLoading
                        )
                    }
                }

                // Render Item rows
                items(displayItems.size) { idx ->
                    PackingItemRow(
                        item = displayItems[idx],
                        isLocked = isLocked,
                        viewModel = viewModel,
                        orderId = orderId,
                        packingIsB2b = packingIsB2b,
                        activeSubstituteItem = activeSubstituteItem,
                        activeAdjustItem = activeAdjustItem
                    )
                }

                item {
                    // Trailing space keeps the last item row clear of the bottom edge.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
