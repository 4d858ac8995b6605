/*
 * Drives the retailer dashboard. A loop started by startPolling fetches the store's orders, the
 * khata summary and any active website login code, waits five seconds, and repeats, publishing the
 * results through read-only StateFlows. Each successful order fetch goes to evaluateAlarm, which
 * compares the pending-order count with the mute state kept by OrderAlertForegroundService and
 * with the locally remembered acknowledged count, then starts or stops the order alarm. Order
 * actions first patch the cached list so the UI changes at once, then refetch from the server. All
 * work runs in viewModelScope.
 */
package com.prileno.retailer.ui.dashboard

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.UpdateOrderStatusRequest
import com.prileno.retailer.data.model.VerifyPickupRequest
import com.prileno.retailer.push.WebLoginCodeBus
import com.prileno.retailer.service.OrderAlertForegroundService
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.BillingGate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RetailerDashboardViewModel : ViewModel() {

    /**
     * Stays Loading until the first fetchOrders call that succeeds or fails with nothing cached.
     */
    private val _uiState = MutableStateFlow<DashboardUiState>(DashboardUiState.Loading)
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    private val _orders = MutableStateFlow<List<OrderFullDto>>(emptyList())
    val orders: StateFlow<List<OrderFullDto>> = _orders.asStateFlow()

    /**
     * Never negative, because fetchKhataSummary clamps the value at zero.
     */
    private val _khataReceivable = MutableStateFlow(0.0)
    val khataReceivable: StateFlow<Double> = _khataReceivable.asStateFlow()

    private val _isAlarmMuted = MutableStateFlow(false)
    val isAlarmMuted: StateFlow<Boolean> = _isAlarmMuted.asStateFlow()

    /** Active website login code and its expiry, if any. */
    private val _webLoginCode = MutableStateFlow<String?>(null)
    val webLoginCode: StateFlow<String?> = _webLoginCode.asStateFlow()
    private val _webLoginCodeExpiry = MutableStateFlow<Long?>(null)
    val webLoginCodeExpiry: StateFlow<Long?> = _webLoginCodeExpiry.asStateFlow()

    /**
     * Cleared by stopPolling. The running loop reads it only between rounds.
     */
    private var isPolling: Boolean = false
    /** Counts polling starts; a loop runs only while it is the latest one. */
    private var pollingRun: Int = 0
    /**
     * Pending-order count at the last acknowledgement, or 0 when nothing is acknowledged.
     * evaluateAlarm uses it to decide whether new pending orders should ring again.
     */
    private var lastAcknowledgedOrderCount: Int = 0

    fun startPolling(context: Context) {
        // Guards against starting a second loop. stopPolling ends the loop at its next check,
        // after the current delay; a start before that check begins a new run, so the old loop
        // ends there too.
        if (isPolling) return // Already polling
        isPolling = true
        val run = ++pollingRun

        viewModelScope.launch {
            while (isPolling && run == pollingRun) {
                fetchOrders(context)
                fetchKhataSummary()
                checkWebLoginCode()
                delay(5000) // Poll every 5 seconds
            }
        }
    }

    /**
     * The banner fields are set only when the server reports an active code. If the request fails,
     * they keep their last values. The code is emitted on WebLoginCodeBus only when it is
     * non-null, although the expiry field is set either way.
     */
    fun checkWebLoginCode() {
        viewModelScope.launch {
            try {
                val res = RetailerNetworkModule.apiService.getWebLoginCode()
                val data = res.body()
                if (res.isSuccessful && data != null && data.isActiveCode) {
                    _webLoginCode.value = data.code
                    _webLoginCodeExpiry.value = data.expires_in_seconds
                    data.code?.let { code ->
                        WebLoginCodeBus.emit(code, data.expires_in_seconds)
                    }
                } else {
                    _webLoginCode.value = null
                    _webLoginCodeExpiry.value = null
                }
            } catch (_: Exception) { /* background poll: ignore errors */ }
        }
    }

    /**
     * Clears the banner locally only. The next poll sets it again while the server still reports
     * an active code.
     */
    fun dismissWebLoginBanner() {
        _webLoginCode.value = null
        _webLoginCodeExpiry.value = null
    }

    fun stopPolling() {
        isPolling = false
    }

    /**
     * Runs one fetch round outside the polling loop, without the web login check. It may run at
     * the same time as a polling round.
     */
    fun refreshOrders(context: Context) {
        viewModelScope.launch {
            fetchOrders(context)
            fetchKhataSummary()
        }
    }

    /**
     * Uses customer_receivables, then total_receivable, then 0.0, and clamps the result at zero,
     * so -120.5 becomes 0.0. On failure the previous value is kept.
     */
    private suspend fun fetchKhataSummary() {
        try {
            val khataRes = RetailerNetworkModule.apiService.getKhataSummary()
            if (khataRes.isSuccessful) {
                val body = khataRes.body()
                _khataReceivable.value = (body?.customer_receivables ?: body?.total_receivable ?: 0.0).coerceAtLeast(0.0)
            }
        } catch (_: Exception) { /* background poll: ignore errors */ }
    }

    private suspend fun fetchOrders(context: Context) {
        try {
            val result = RetailerNetworkModule.apiService.getStoreOrders()
            // A successful response replaces the cached list, even with an empty one.
            if (result.isSuccessful) {
                val data = result.body()
                val ordersList = data?.orders ?: emptyList()
                _orders.value = ordersList
                
                if (ordersList.isEmpty()) {
                    _uiState.value = DashboardUiState.Empty
                } else {
                    _uiState.value = DashboardUiState.Success(ordersList)
                }

                // The alarm is evaluated only after a successful fetch, so a failed poll leaves
                // the alarm state unchanged.
                evaluateAlarm(context, ordersList)
            } else if (_orders.value.isEmpty()) {
                // Reading the error body can throw. A failure here must not hide the HTTP code, so
                // it falls back to null.
                val errBody = try {
                    result.errorBody()?.string()
                } catch (_: Exception) {
                    null
                }
                _uiState.value = DashboardUiState.Error(
                    ApiErrorMessages.extract(errBody, result.code())
                )
            }
        } catch (e: Exception) {
            if (_orders.value.isEmpty()) {
                _uiState.value = DashboardUiState.Error(ApiErrorMessages.fromException(e))
            }
        }
    }

    /**
     * Has three outcomes: no pending orders clears everything, a persisted mute that should hold
     * keeps the alarm stopped, and otherwise any stale mute is cleared and the alarm may start.
     */
    private fun evaluateAlarm(context: Context, ordersList: List<OrderFullDto>) {
        val pendingOrders = ordersList.filter { it.status == "pending" }

        if (pendingOrders.isEmpty()) {
            OrderAlertForegroundService.clearMute(context)
            stopAlarm(context)
            _isAlarmMuted.value = false
            // Resetting to 0 means the next pending order counts as new and rings.
            lastAcknowledgedOrderCount = 0
            return
        }

        if (OrderAlertForegroundService.shouldStayMuted(context, pendingOrders.size)) {
            _isAlarmMuted.value = true
            // Merges the acknowledged count stored in shared preferences with the local one,
            // keeping the larger value. For example, local 1 and stored 3 give 3.
            val acked = context.getSharedPreferences("order_alarm_mute", Context.MODE_PRIVATE)
                .getInt("acked_count", 0)
            if (acked >= 0) {
                lastAcknowledgedOrderCount = maxOf(lastAcknowledgedOrderCount, acked)
            }
            stopAlarm(context)
            return
        }

        // A stored mute that shouldStayMuted rejected is stale and is cleared before the start
        // check.
        if (OrderAlertForegroundService.isMuted(context)) {
            OrderAlertForegroundService.clearMute(context)
            _isAlarmMuted.value = false
        }

        // Rings when the pending count has grown past the acknowledged count or when nothing is
        // muted. For example, with 2 acknowledged and _isAlarmMuted true, 2 pending stays silent
        // and 3 pending rings. This runs on every poll while the condition holds.
        if (pendingOrders.size > lastAcknowledgedOrderCount || !_isAlarmMuted.value) {
            _isAlarmMuted.value = false
            startAlarm(context, pendingOrders.first(), pendingOrders.size)
        }
    }

    /**
     * A pendingCount of -1 means "count the cached pending orders". Without a pending order, the
     * id becomes an empty string and the name becomes "Customer".
     */
    fun startAlarm(context: Context, firstPending: OrderFullDto? = null, pendingCount: Int = -1) {
        val pending = _orders.value.filter { it.status == "pending" }
        val order = firstPending ?: pending.firstOrNull()
        val orderId = order?.id?.toString() ?: ""
        val customer = order?.customer_name ?: "Customer"
        val count = if (pendingCount >= 0) pendingCount else pending.size
        
        // The count is raised to at least 1, so 0 pending still passes 1. A null role_context
        // gives isB2b false.
        OrderAlertForegroundService.startOrderAlarm(context, orderId, customer, count.coerceAtLeast(1), isB2b = order?.role_context.equals("b2b", ignoreCase = true))
    }

    fun stopAlarm(context: Context) {
        OrderAlertForegroundService.stopOrderAlarm(context)
    }

    /**
     * Stores the current pending count both in the service's mute record and locally, so
     * evaluateAlarm stays silent until that count is exceeded.
     */
    fun muteOrAcknowledgeAlarm(context: Context) {
        val pendingCount = _orders.value.count { it.status == "pending" }
        OrderAlertForegroundService.acknowledgeMute(context, pendingCount)
        stopAlarm(context)
        _isAlarmMuted.value = true
        lastAcknowledgedOrderCount = pendingCount
    }

    fun updateOrderStatus(
        context: Context,
        orderId: Int,
        newStatus: String,
        deliveryBoyName: String? = null,
        deliveryBoyPhone: String? = null,
        onSuccess: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val response = RetailerNetworkModule.apiService.updateOrderStatus(
                    id = orderId,
                    request = UpdateOrderStatusRequest(
                        status = newStatus,
                        delivery_boy_name = deliveryBoyName,
                        delivery_boy_phone = deliveryBoyPhone
                    )
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    // A move back to "pending" leaves the alarm as it is.
                    if (newStatus != "pending") {
                        stopAlarm(context)
                    }
                    // Patches the cached order at once. A null delivery-boy argument or a null
                    // driver_token keeps the existing value. The fetchOrders call that follows
                    // then replaces the list with server data.
                    _orders.value = _orders.value.map {
                        if (it.id == orderId) {
                            it.copy(
                                status = newStatus,
                                delivery_boy_name = deliveryBoyName ?: it.delivery_boy_name,
                                delivery_boy_phone = deliveryBoyPhone ?: it.delivery_boy_phone,
                                driver_token = body?.driver_token ?: it.driver_token
                            )
                        } else it
                    }
                    fetchOrders(context)
                    // Runs only after the refetch, and only when the update succeeded.
                    onSuccess()
                } else {
                    val errBody = response.errorBody()?.string().orEmpty()
                    // Only billing errors are handled: the session is flagged as requiring billing
                    // and a toast is shown. Other failures and exceptions do nothing, and
                    // onSuccess is not called.
                    if (BillingGate.isBillingHttpError(response.code(), errBody)) {
                        val msg = ApiErrorMessages.extract(errBody, response.code(), "Subscription inactive. Open retail.example/billing to renew.")
                        DigiParchiRetailerApp.instance.sessionManager.setBillingRequired(true, msg)
                        BillingGate.toastBillingBlocked(context, msg)
                    }
                }
            } catch (_: Exception) { /* errors updating order status */ }
        }
    }

    /** Makes sure the order has a driver token, requesting one if missing, then calls onReady or onFail. */
    fun ensureDriverLink(orderId: Int, onReady: (OrderFullDto) -> Unit, onFail: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val current = _orders.value.firstOrNull { it.id == orderId }
                // If current is null, isNullOrBlank is true and the check falls through, so
                // current!! only runs on an order that has a token.
                if (!current?.driver_token.isNullOrBlank()) {
                    onReady(current!!)
                    return@launch
                }
                // A status update is sent to obtain a token. The order's own status is sent back
                // unchanged (packed when the order is not in the list).
                val status = current?.status ?: "packed"
                // The response is not checked for success. A failed call yields a null body and a
                // null token, which leads to the detail lookup below.
                val response = RetailerNetworkModule.apiService.updateOrderStatus(
                    id = orderId,
                    request = UpdateOrderStatusRequest(status = status)
                )
                val token = response.body()?.driver_token
                var order = current
                // The cached list is patched only when the server returned a token that the cached
                // order lacked.
                if (order != null && order.driver_token.isNullOrBlank() && !token.isNullOrBlank()) {
                    order = order.copy(status = status, driver_token = token)
                    _orders.value = _orders.value.map { if (it.id == orderId) order!! else it }
                }
                // Falls back to the order detail when no token was found, including when the order
                // is not cached. In that case the detail order itself is handed to onReady.
                if (order == null || order.driver_token.isNullOrBlank()) {
                    val detail = RetailerNetworkModule.apiService.getOrderDetail(orderId)
                    val detailOrder = detail.body()?.order
                    if (detailOrder != null && !detailOrder.driver_token.isNullOrBlank()) {
                        order = (order ?: detailOrder).copy(driver_token = detailOrder.driver_token)
                        // Only an order already in the list is updated. An uncached order is not
                        // added.
                        _orders.value = _orders.value.map {
                            if (it.id == orderId) it.copy(driver_token = detailOrder.driver_token) else it
                        }
                    }
                }
                if (order != null && !order.driver_token.isNullOrBlank()) {
                    onReady(order)
                    return@launch
                }
                // Reached when no source produced a token. onReady and onFail run on
                // viewModelScope's dispatcher.
                onFail()
            } catch (_: Exception) {
                onFail()
            }
        }
    }

    /** In-store handover: marks the order delivered after verifying the customer's pickup code. */
    fun verifyPickup(
        context: Context,
        orderId: Int,
        pickupCode: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val response = RetailerNetworkModule.apiService.verifyPickup(
                    orderId,
                    VerifyPickupRequest(pickup_code = pickupCode.trim())
                )
                if (!response.isSuccessful) {
                    // runCatching keeps a failure while reading the error body from replacing the
                    // server's message with a network error.
                    val errBody = runCatching { response.errorBody()?.string() }.getOrNull()
                    onError(ApiErrorMessages.extract(errBody, response.code(), "Invalid PIN or handover failed"))
                    return@launch
                }
                // Marks the order delivered at once. The refetch that follows overwrites this with
                // the server's status.
                _orders.value = _orders.value.map {
                    if (it.id == orderId) it.copy(status = "delivered") else it
                }
                fetchOrders(context)
                onSuccess()
            } catch (e: Exception) {
                onError(ApiErrorMessages.fromException(e, "Network error"))
            }
        }
    }

    /**
     * Stops the loop flag. Clearing a ViewModel also cancels viewModelScope, which ends any
     * running coroutines.
     */
    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
