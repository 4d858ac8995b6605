/*
 * Runs the order-packing screen. It loads one order and its line items from the retailer API,
 * publishes them through state flows the UI observes, and sends packing actions back to the
 * server: status changes, weight and price edits, stock toggles, substitutes, extra bill lines,
 * bill completion and pickup verification. Most actions run in viewModelScope and, on success,
 * re-read the order through fetchOrderInternal, so order, items and uiState are replaced together
 * from the server copy; failures become text in packErrorMessage or pickupCodeError. The b2bMode
 * flag is set by loadOrder and updated after each fetch. It chooses between store and B2B
 * endpoints and changes how totals and pack requests are built. Item edits change local state
 * first and save in the background, and a failed save triggers a re-fetch so the screen returns to
 * server values.
 */
package com.prileno.retailer.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.AdjustItemRequest
import com.prileno.retailer.data.model.AppendItemsRequest
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.PackItemDto
import com.prileno.retailer.data.model.PackOrderRequest
import com.prileno.retailer.data.model.SuggestSubstituteRequest
import com.prileno.retailer.data.model.UpdateOrderStatusRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PackingViewModel : ViewModel() {
    /**
     * Starts as Loading and is replaced with Success or Error by fetchOrderInternal, or with a
     * rebuilt Success by the local item edits and driver-token paths.
     */
    private val _uiState = MutableStateFlow<PackingUiState>(PackingUiState.Loading)
    val uiState: StateFlow<PackingUiState> = _uiState.asStateFlow()

    /**
     * Stays null until the first fetch returns an order, and the local edit methods rebuild
     * uiState only while it is non-null.
     */
    private val _order = MutableStateFlow<OrderFullDto?>(null)
    val order: StateFlow<OrderFullDto?> = _order.asStateFlow()

    /**
     * Held apart from uiState so local edits can change lines without a fetch; calculateLiveTotal
     * callers and completeBillAndGenerateCode read the current lines from here.
     */
    private val _items = MutableStateFlow<List<OrderItemDetailDto>>(emptyList())

    val items: StateFlow<List<OrderItemDetailDto>> = _items.asStateFlow()

    private val _pickupCodeError = MutableStateFlow<String?>(null)

    val pickupCodeError: StateFlow<String?> = _pickupCodeError.asStateFlow()

    /**
     * True while a status change, bill-line add, bill completion or pickup check is in flight, and
     * reset in each of their finally blocks; item saves and substitute suggestions do not set it.
     */
    private val _isActionLoading = MutableStateFlow(false)
    val isActionLoading: StateFlow<Boolean> = _isActionLoading.asStateFlow()

    /**
     * Keeps the most recent action error until clearPackError runs or a later error overwrites it.
     */
    private val _packErrorMessage = MutableStateFlow<String?>(null)
    val packErrorMessage: StateFlow<String?> = _packErrorMessage.asStateFlow()

    fun clearPackError() {
        _packErrorMessage.value = null
    }

    /**
     * Other open orders for the same channel, filled by refreshNextQueueOrder.
     */
    private val _queueOrders = MutableStateFlow<List<OrderFullDto>>(emptyList())
    val queueOrders: StateFlow<List<OrderFullDto>> = _queueOrders.asStateFlow()

    /**
     * Chooses B2B or store endpoints, and makes each line count as one unit priced at unit_price.
     */
    private val _b2bMode = MutableStateFlow(false)
    val b2bMode: StateFlow<Boolean> = _b2bMode.asStateFlow()

    /**
     * Sets the mode from forceB2b before the first detail request so the matching endpoint is
     * tried first. Because fetchOrderInternal is suspended on, the queue refresh sees the mode as
     * the fetch left it.
     */
    fun loadOrder(orderId: Int, forceB2b: Boolean = false) {
        viewModelScope.launch {
            _b2bMode.value = forceB2b
            _uiState.value = PackingUiState.Loading
            fetchOrderInternal(orderId)
            refreshNextQueueOrder(orderId)
        }
    }

    /**
     * Unlike loadOrder, keeps the current screen instead of showing Loading and leaves b2bMode as
     * it is.
     */
    fun refreshOrder(orderId: Int) {
        viewModelScope.launch {
            fetchOrderInternal(orderId)
            refreshNextQueueOrder(orderId)
        }
    }

    /**
     * Lists the other open orders of the current mode in its own coroutine, and clears the list on
     * any failed response or exception.
     */
    fun refreshNextQueueOrder(currentOrderId: Int) {
        viewModelScope.launch {
            try {
                val res = if (_b2bMode.value) {
                    RetailerNetworkModule.apiService.getB2BOrders()
                } else {
                    RetailerNetworkModule.apiService.getStoreOrders()
                }
                if (res.isSuccessful) {
                    // The kept orders are pending, packing or accepted, excluding the current one,
                    // with packing orders first and then by id. Example: current 3 with orders 7
                    // pending, 3 accepted, 9 packing and 5 delivered gives 9, then 7.
                    val allOrders = res.body()?.orders ?: emptyList()
                    // Filter out current order, and keep only pending/packing/accepted
                    val activeQueue = allOrders
                        .filter { it.id != currentOrderId && it.status in listOf("pending", "packing", "accepted") }
                        .sortedWith(compareBy({ if (it.status == "packing") 0 else 1 }, { it.id }))

                    _queueOrders.value = activeQueue
                } else {
                    _queueOrders.value = emptyList()
                }
            } catch (e: Exception) {
                _queueOrders.value = emptyList()
            }
        }
    }

    /**
     * Tries the detail endpoint for the preferred mode, then the other one if the first response
     * fails or has no order, so an order opened in the wrong mode still loads.
     */
    private suspend fun fetchOrderInternal(orderId: Int) {
        try {
            val preferB2b = _b2bMode.value
            var res = if (preferB2b) {
                RetailerNetworkModule.apiService.getB2BOrderDetail(orderId)
            } else {
                RetailerNetworkModule.apiService.getOrderDetail(orderId)
            }
            // Example: with preferB2b false, a failed store detail call falls through to
            // getB2BOrderDetail for the same id.
            if (!res.isSuccessful || res.body()?.order == null) {
                res = if (preferB2b) {
                    RetailerNetworkModule.apiService.getOrderDetail(orderId)
                } else {
                    RetailerNetworkModule.apiService.getB2BOrderDetail(orderId)
                }
            }
            if (res.isSuccessful && res.body() != null) {
                val body = res.body()!!
                val loadedOrder = body.order
                val loadedItems = body.items
                if (loadedOrder != null) {
                    // The mode becomes true when the order's role_context is b2b in any case, or
                    // when B2B was already preferred; a store order does not switch off a
                    // preferred B2B mode.
                    val b2b = loadedOrder.role_context.equals("b2b", ignoreCase = true)
                    _b2bMode.value = b2b || preferB2b
                    _order.value = loadedOrder
                    _items.value = loadedItems
                    // The total is computed after b2bMode is updated, so it uses the pricing rule
                    // of the order just loaded.
                    _uiState.value = PackingUiState.Success(loadedOrder, loadedItems, calculateLiveTotal(loadedItems))
                } else {
                    _uiState.value = PackingUiState.Error("Could not load order #$orderId")
                }
            } else {
                _uiState.value = PackingUiState.Error("Could not load order #$orderId")
            }
        } catch (e: Exception) {
            // Network or parsing exceptions end here, replacing whatever state was shown with an
            // Error.
            _uiState.value = PackingUiState.Error(e.localizedMessage ?: "Failed to connect to server")
        }
    }

    /**
     * Sums only lines whose is_available is exactly 1, and a non-positive unit_price counts as 0.
     * In B2B mode, or when the trimmed, lowercased unit is "line", unit_price is the whole line
     * amount; otherwise it is multiplied by billQty(). Example in store mode: an available line at
     * 40 whose billQty() is 2.5 gives 100, an available "Line" at 120 gives 120, and an
     * unavailable line adds nothing, for 220.
     */
    fun calculateLiveTotal(itemList: List<OrderItemDetailDto>): Double {
        return itemList.filter { it.is_available == 1 }.sumOf { item ->
            val unitNorm = item.unit?.trim()?.lowercase() ?: ""
            if (_b2bMode.value || unitNorm == "line") {
                if (item.unit_price > 0) item.unit_price else 0.0
            } else {
                item.billQty() * (if (item.unit_price > 0) item.unit_price else 0.0)
            }
        }
    }

    /**
     * Does nothing in B2B mode; otherwise moves the order to "packing" through updateOrderStatus.
     */
    fun startPacking(orderId: Int) {
        if (_b2bMode.value) return
        updateOrderStatus(orderId, "packing")
    }

    /**
     * onSuccess runs only after a successful server call and the re-fetch that follows it;
     * failures set packErrorMessage instead.
     */
    fun updateOrderStatus(
        orderId: Int,
        newStatus: String,
        deliveryBoyName: String? = null,
        deliveryBoyPhone: String? = null,
        deliveryCode: String? = null,
        fulfillmentType: String? = null,
        onSuccess: () -> Unit = {}
    ) {
        viewModelScope.launch {
            _isActionLoading.value = true
            try {
                // In B2B mode, "out_for_delivery", "dispatched" and "packed" go to
                // dispatchB2BOrder, and the delivery fields are not sent. Other B2B statuses fall
                // through to the generic status call.
                if (_b2bMode.value && newStatus in listOf("out_for_delivery", "dispatched", "packed")) {
                    val res = RetailerNetworkModule.apiService.dispatchB2BOrder(orderId)
                    if (res.isSuccessful) {
                        fetchOrderInternal(orderId)
                        refreshNextQueueOrder(orderId)
                        onSuccess()
                    } else {
                        val errText = res.errorBody()?.string() ?: ""
                        _packErrorMessage.value = extractErrorMessage(errText)
                            ?: "Could not dispatch restock. Pack bill first."
                    }
                    return@launch
                }
                val res = RetailerNetworkModule.apiService.updateOrderStatus(
                    id = orderId,
                    request = UpdateOrderStatusRequest(
                        status = newStatus,
                        delivery_boy_name = deliveryBoyName,
                        delivery_boy_phone = deliveryBoyPhone,
                        delivery_code = deliveryCode,
                        fulfillment_type = fulfillmentType
                    )
                )
                if (res.isSuccessful) {
                    // The token is read before the re-fetch and applied after it. The fetched
                    // detail replaces _order, so applying it first would lose it.
                    val apiToken = res.body()?.driver_token
                    fetchOrderInternal(orderId)
                    refreshNextQueueOrder(orderId)
                    if (!apiToken.isNullOrBlank()) {
                        // The order copy and uiState are rebuilt with the token attached, and the
                        // total is recalculated from the current lines.
                        _order.value?.copy(driver_token = apiToken)?.let { withToken ->
                            _order.value = withToken
                            val lineItems = _items.value
                            _uiState.value = PackingUiState.Success(
                                order = withToken,
                                items = lineItems,
                                liveTotal = calculateLiveTotal(lineItems)
                            )
                        }
                    }
                    onSuccess()
                } else {
                    val body = res.errorBody()?.string() ?: ""
                    // Both branches prefer text pulled from the error body. The HTTP 403 keyword
                    // check only chooses which fixed message is used when nothing can be
                    // extracted.
                    if (
                        res.code() == 403 &&
                        (
                            body.contains("SUSPENDED", ignoreCase = true) ||
                            body.contains("EXPIRED", ignoreCase = true) ||
                            body.contains("UNPAID", ignoreCase = true) ||
                            body.contains("subscription", ignoreCase = true) ||
                            body.contains("Merchant Pass", ignoreCase = true)
                        )
                    ) {
                        _packErrorMessage.value = extractErrorMessage(body)
                            ?: "Subscription inactive. Open portal.example/billing to renew."
                    } else {
                        _packErrorMessage.value = extractErrorMessage(body) ?: "Could not update order status. Please try again."
                    }
                }
            } catch (e: Exception) {
                // On an exception, onSuccess is not called.
                _packErrorMessage.value = e.localizedMessage ?: "Network error updating order status"
            } finally {
                _isActionLoading.value = false
            }
        }
    }


    /**
     * Calls onReady with an order carrying a non-blank driver_token, or onFail. It reuses a token
     * already held locally without any network call; otherwise it dispatches a B2B order or sends
     * a store status update that makes the server issue a token. It does not touch
     * isActionLoading.
     */
    fun ensureDriverLink(orderId: Int, onReady: (OrderFullDto) -> Unit, onFail: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // Reuse link if we already have it locally.
                val existing = _order.value
                if (!existing?.driver_token.isNullOrBlank()) {
                    onReady(existing!!)
                    return@launch
                }

                if (_b2bMode.value) {
                    // After the dispatch, the order is re-fetched and success needs both a
                    // successful dispatch and a token on the refreshed order.
                    val dispatchRes = RetailerNetworkModule.apiService.dispatchB2BOrder(orderId)
                    fetchOrderInternal(orderId)
                    val b2bOrder = _order.value
                    if (dispatchRes.isSuccessful && b2bOrder != null && !b2bOrder.driver_token.isNullOrBlank()) {
                        onReady(b2bOrder)
                    } else {
                        onFail()
                    }
                    return@launch
                }

                // Otherwise trigger generation.
                val targetStatus = if (existing?.status == "out_for_delivery") "out_for_delivery" else "packed"
                // An order already out_for_delivery is sent that same status, and any other status
                // sends packed; for example, a pending order gets a packed request. The outcome is
                // judged by whether a token ends up on the order, not by the response code.
                val res = RetailerNetworkModule.apiService.updateOrderStatus(
                    id = orderId,
                    request = UpdateOrderStatusRequest(status = targetStatus)
                )
                val apiToken = res.body()?.driver_token

                // Sync order detail from backend and attach token from API if it is still missing.
                fetchOrderInternal(orderId)
                val refreshed = _order.value
                // The token from the status response is applied only when the re-fetched order
                // still lacks one, and uiState is republished so the screen shows it too.
                val withToken = if (refreshed?.driver_token.isNullOrBlank() && !apiToken.isNullOrBlank()) {
                    refreshed?.copy(driver_token = apiToken)?.also {
                        _order.value = it
                        _uiState.value = PackingUiState.Success(it, _items.value, calculateLiveTotal(_items.value))
                    }
                } else {
                    refreshed
                }

                if (withToken != null && !withToken.driver_token.isNullOrBlank()) {
                    onReady(withToken)
                } else {
                    onFail()
                }
            } catch (e: Exception) {
                // Any exception, including one thrown inside onReady, reports onFail.
                onFail()
            }
        }
    }

    /**
     * Updates the line locally and refreshes uiState right away. In B2B mode quantity_packed is
     * forced to 1.0 and nothing is saved, so the edit reaches the server only through
     * completeBillAndGenerateCode. In store mode the save runs in the background.
     */
    fun adjustItemWeightAndPrice(orderId: Int, itemId: Int, weight: Double, price: Double) {
        val updatedItems = _items.value.map { item ->
            if (item.id == itemId) item.copy(quantity_packed = if (_b2bMode.value) 1.0 else weight, unit_price = price) else item
        }
        _items.value = updatedItems
        _order.value?.let { currentOrder ->
            _uiState.value = PackingUiState.Success(
                order = currentOrder,
                items = updatedItems,
                liveTotal = calculateLiveTotal(updatedItems)
            )
        }
        if (_b2bMode.value) return
        viewModelScope.launch { saveItemWeightAndPrice(orderId, itemId, weight, price) }
    }

    /**
     * Flips availability based on the passed item, not the list copy: 1 becomes 0 and any other
     * value becomes 1. In B2B mode, as with weight edits, the change stays local.
     */
    fun toggleOutOfStock(orderId: Int, item: OrderItemDetailDto) {
        val newAvailable = if (item.is_available == 1) 0 else 1
        val updatedItems = _items.value.map { i ->
            if (i.id == item.id) i.copy(is_available = newAvailable) else i
        }
        _items.value = updatedItems
        _order.value?.let { currentOrder ->
            _uiState.value = PackingUiState.Success(
                order = currentOrder,
                items = updatedItems,
                liveTotal = calculateLiveTotal(updatedItems)
            )
        }
        if (_b2bMode.value) return
        viewModelScope.launch { saveItemAvailability(orderId, item, newAvailable) }
    }

    /** Adds a merchant bill line to the order; a blank unit falls back to "pcs". */
    fun addMerchantItem(
        orderId: Int,
        itemName: String,
        quantity: Double,
        unitPrice: Double,
        unit: String = "pcs",
        onDone: (Boolean) -> Unit = {}
    ) {
        // Checked before any coroutine starts, so isActionLoading is untouched. The trimmed name
        // must be non-blank and quantity above 0; a unit price of 0 is accepted.
        val name = itemName.trim()
        if (name.isBlank() || quantity <= 0 || unitPrice < 0) {
            _packErrorMessage.value = "Enter item name, qty, and unit price"
            onDone(false)
            return
        }
        viewModelScope.launch {
            _isActionLoading.value = true
            try {
                // Sends a single-line append request, and success re-fetches so the new line
                // appears with its server id; the queue is not refreshed.
                val res = RetailerNetworkModule.apiService.addMerchantItems(
                    id = orderId,
                    body = AppendItemsRequest(
                        items = listOf(
                            OrderItemRequest(
                                item_name = name,
                                quantity_requested = quantity,
                                unit = unit.ifBlank { "pcs" },
                                unit_price = unitPrice
                            )
                        )
                    )
                )
                if (res.isSuccessful) {
                    fetchOrderInternal(orderId)
                    onDone(true)
                } else {
                    val err = res.errorBody()?.string() ?: ""
                    _packErrorMessage.value = extractErrorMessage(err) ?: "Could not add bill line"
                    onDone(false)
                }
            } catch (e: Exception) {
                _packErrorMessage.value = e.localizedMessage ?: "Network error adding bill line"
                onDone(false)
            } finally {
                _isActionLoading.value = false
            }
        }
    }

    /**
     * Runs without setting isActionLoading; the result reaches the caller only through onDone.
     */
    fun suggestSubstitute(orderId: Int, itemId: Int, subName: String, subPrice: Double, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            sendSubstituteSuggestion(orderId, itemId, subName, subPrice, onDone)
        }
    }

    /**
     * Runs three local checks in order before any request: available lines without a positive
     * rate, available lines not isPackReady, then any line awaiting a substitute answer. The first
     * that matches sets its message and stops. Success re-fetches the order and queue and has no
     * callback, so the UI follows the new order state.
     */
    fun completeBillAndGenerateCode(orderId: Int) {
        viewModelScope.launch {
            _isActionLoading.value = true
            try {
                val currentItems = _items.value
                // A line counts as available here unless is_available is 0, which is broader than
                // the equals-1 rule in calculateLiveTotal.
                val missingRate = currentItems.filter {
                    it.is_available != 0 && it.unit_price <= 0.0
                }
                // Example: an available "Rice" at rate 0 and an unavailable "Oil" at rate 0 give
                // "Enter rate for: Rice".
                if (missingRate.isNotEmpty()) {
                    _packErrorMessage.value =
                        "Enter rate for: ${missingRate.joinToString { it.item_name }}"
                    return@launch
                }
                val unpacked = currentItems.filter { it.is_available != 0 && !it.isPackReady() }
                if (unpacked.isNotEmpty()) {
                    _packErrorMessage.value =
                        "Pack every available item with qty + rate before completing bill"
                    return@launch
                }
                val hasPendingSuggestion = currentItems.any { it.substitute_status.equals("suggested", ignoreCase = true) }
                if (hasPendingSuggestion) {
                    _packErrorMessage.value = "Cannot pack: waiting for customer to respond to substitute suggestion."
                    return@launch
                }

                // Every item is sent, including unavailable ones. B2B lines go with quantity 1.0
                // and line_price equal to unit_price.
                val packItems = currentItems.map { item ->
                    if (_b2bMode.value) {
                        // Store lines carry billQty() as the packed quantity, while B2B lines
                        // carry 1.0 and repeat unit_price as the line price.
                        PackItemDto(
                            id = item.id,
                            unit_price = item.unit_price,
                            line_price = item.unit_price,
                            quantity_packed = 1.0
                        )
                    } else {
                        PackItemDto(
                            id = item.id,
                            unit_price = item.unit_price,
                            quantity_packed = item.billQty()
                        )
                    }
                }

                // The total follows calculateLiveTotal, so unavailable lines are sent in items but
                // add nothing to total_amount.
                val total = calculateLiveTotal(_items.value)
                val res = if (_b2bMode.value) {
                    RetailerNetworkModule.apiService.packB2BOrder(
                        id = orderId,
                        request = PackOrderRequest(
                            total_amount = total,
                            items = packItems
                        )
                    )
                } else {
                    RetailerNetworkModule.apiService.packOrder(
                        id = orderId,
                        request = PackOrderRequest(
                            total_amount = total,
                            items = packItems
                        )
                    )
                }
                if (res.isSuccessful) {
                    fetchOrderInternal(orderId)
                    refreshNextQueueOrder(orderId)
                } else {
                    val body = res.errorBody()?.string() ?: ""
                    val substituteBlocked = body.contains("substitute", ignoreCase = true) ||
                        body.contains("suggested", ignoreCase = true) ||
                        body.contains("wait for customer", ignoreCase = true)
                    val ratePackBlocked = body.contains("rate", ignoreCase = true) ||
                        body.contains("unit_price", ignoreCase = true) ||
                        body.contains("Missing Rate", ignoreCase = true)
                    val billingBlocked = res.code() == 403 && (
                        body.contains("BILLING", ignoreCase = true) ||
                            body.contains("subscription", ignoreCase = true) ||
                            body.contains("Merchant Pass", ignoreCase = true) ||
                            body.contains("entitlement", ignoreCase = true)
                        )
                    // Text extracted from the body wins; the when block picks a fixed message,
                    // checking billing first, then rate, then substitute.
                    _packErrorMessage.value = extractErrorMessage(body)
                        ?: when {
                            billingBlocked ->
                                "Subscription inactive. Open portal.example/billing to renew."
                            ratePackBlocked ->
                                "Enter rate for every available item before packing."
                            substituteBlocked ->
                                "Cannot pack: waiting for customer to respond to substitute suggestion."
                            else -> "Could not complete bill. Please try again."
                        }
                }
            } catch (e: Exception) {
                // A pending substitute suggestion in the current lines takes priority over the
                // exception text.
                val hasPendingSuggestion = _items.value.any { it.substitute_status.equals("suggested", ignoreCase = true) }
                if (hasPendingSuggestion) {
                    _packErrorMessage.value = "Cannot pack: waiting for customer to respond to substitute suggestion."
                } else {
                    _packErrorMessage.value = e.localizedMessage ?: "Network error. Check connection and try again."
                }
            } finally {
                _isActionLoading.value = false
            }
        }
    }

    /**
     * Rejects codes shorter than 4 or longer than 6 characters before any network call. For
     * example, "123" sets the error and "12345" is sent. Only the length is checked, before
     * trimming.
     */
    fun verifyPickupCode(orderId: Int, code: String, onSuccess: () -> Unit) {
        if (code.length < 4 || code.length > 6) {
            _pickupCodeError.value = "Please enter a valid 4-6 digit pickup code"
            return
        }
        viewModelScope.launch {
            _isActionLoading.value = true
            _pickupCodeError.value = null
            try {
                val res = RetailerNetworkModule.apiService.verifyPickup(
                    id = orderId,
                    request = com.prileno.retailer.data.model.VerifyPickupRequest(pickup_code = code.trim())
                )
                if (res.isSuccessful) {
                    _pickupCodeError.value = null
                    fetchOrderInternal(orderId)
                    onSuccess()
                } else {
                    // Every non-success response gets the same wrong-code message, whatever the
                    // server returned.
                    _pickupCodeError.value = "Incorrect pickup code. Verification failed."
                }
            } catch (e: Exception) {
                _pickupCodeError.value = e.localizedMessage ?: "Network error during verification"
            } finally {
                _isActionLoading.value = false
            }
        }
    }

    fun clearPickupCodeError() {
        _pickupCodeError.value = null
    }

    /**
     * A successful save leaves the optimistic local values in place. A failure or exception
     * re-fetches the order so the edited line returns to the server copy.
     */
    private suspend fun saveItemWeightAndPrice(orderId: Int, itemId: Int, weight: Double, price: Double) {
        try {
            val res = RetailerNetworkModule.apiService.adjustItem(orderId, itemId, AdjustItemRequest(weight, price))
            if (!res.isSuccessful) {
                _packErrorMessage.value = extractErrorMessage(res.errorBody()?.string().orEmpty())
                    ?: "Could not save weight/price. Please try again."
                fetchOrderInternal(orderId)
            }
        } catch (e: Exception) {
            _packErrorMessage.value = e.localizedMessage ?: "Network error saving weight/price"
            fetchOrderInternal(orderId)
        }
    }

    /**
     * Unlike the weight save, this re-fetches after success as well as after failure, so the line
     * always ends up matching the server.
     */
    private suspend fun saveItemAvailability(
        orderId: Int,
        item: OrderItemDetailDto,
        newAvailability: Int,
    ) {
        try {
            // Only is_available is passed, so the other request fields keep their default
            // values.
            val res = RetailerNetworkModule.apiService.adjustItem(
                orderId,
                item.id,
                AdjustItemRequest(is_available = newAvailability),
            )
            if (res.isSuccessful) {
                fetchOrderInternal(orderId)
            } else {
                _packErrorMessage.value = extractErrorMessage(res.errorBody()?.string().orEmpty())
                    ?: "Could not update stock status. Please try again."
                fetchOrderInternal(orderId)
            }
        } catch (e: Exception) {
            _packErrorMessage.value = e.localizedMessage ?: "Network error updating stock status"
            fetchOrderInternal(orderId)
        }
    }

    /**
     * A failed response reports onDone(false) without re-fetching. Success reports onDone(true)
     * only after the order state has been replaced.
     */
    private suspend fun sendSubstituteSuggestion(
        orderId: Int,
        itemId: Int,
        subName: String,
        subPrice: Double,
        onDone: (Boolean) -> Unit,
    ) {
        try {
            val res = RetailerNetworkModule.apiService.suggestSubstitute(
                orderId,
                itemId,
                SuggestSubstituteRequest(subName, subPrice),
            )
            if (!res.isSuccessful) {
                _packErrorMessage.value = extractErrorMessage(res.errorBody()?.string().orEmpty())
                    ?: "Could not suggest substitute"
                onDone(false)
                return
            }
            fetchOrderInternal(orderId)
            onDone(true)
        } catch (e: Exception) {
            _packErrorMessage.value = e.localizedMessage ?: "Network error suggesting substitute"
            onDone(false)
        }
    }
}

/** Pulls the `"message"` field out of an error body so the UI shows something readable instead of
 *  raw JSON. Falls back to the first 200 characters of the body if there is no such field. */
internal fun extractErrorMessage(raw: String): String? {
    // Blank bodies yield null, so callers use their own fixed text.
    if (raw.isBlank()) return null
    // Captures the first "message" string value up to the next double quote. Example:
    // {"code":7,"message":"Order locked"} gives "Order locked".
    val match = Regex("""\"message\"\s*:\s*\"([^\"]+)\"""").find(raw)
    // Without a match, the body itself is returned, cut to 200 characters; for example, a plain
    // "Bad Gateway" body is returned unchanged.
    return match?.groupValues?.get(1) ?: raw.take(200).takeIf { it.isNotBlank() }
}
