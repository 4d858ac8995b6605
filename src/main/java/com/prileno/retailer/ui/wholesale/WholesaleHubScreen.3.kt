package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.delivery.shareDeliveryBoyTask
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.RetailerSessionManager
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun upiProofPickedCallback(
    coroutineScope: CoroutineScope,
    context: Context,
    deliverProofDataUri: MutableState<String>,
    deliverProofLabel: MutableState<String>,
    uri: Uri?,
) {
    // A cancelled pick delivers a null uri and leaves the current proof unchanged.
    if (uri == null) return
    coroutineScope.launch { upiProofPicker(context, uri, deliverProofDataUri, deliverProofLabel) }
}


private fun isCreditMode(mode: String?): Boolean {
    // A null mode counts as non-credit, and the match ignores case.
    val m = (mode ?: "").lowercase()

    return m == "b2b_credit" || m == "khata"
}

/** Warns when a credit-mode order would go past the retailer's Khata credit limit. */
private suspend fun toastCreditLimitCtaIfNeeded(
    context: Context,
    dto: OrderFullDto,

    billHint: Double,
) {
    if (!isCreditMode(dto.payment_mode)) return

    // retailer_id takes precedence over customer_id; if both are null, the check is skipped.
    val retailerId = dto.retailer_id ?: dto.customer_id ?: return

    // Any failure in the lookup is swallowed, so this check only advises and never blocks the
    // caller.
    try {
        val res = RetailerNetworkModule.apiService.getKhataParties("receivable")

        if (!res.isSuccessful || res.body() == null) return

        val party =
            res.body()!!.parties.firstOrNull { it.party_id == retailerId }

        // A retailer with no Khata party entry is checked against a default cap of 1000.0.
        val cap = party?.max_credit_limit ?: 1000.0

        // A zero or negative cap means there is no limit to enforce, so no warning is shown.
        if (cap <= 0.0) return

        // A negative balance is clamped to zero, so a credit in the retailer's favour never widens
        // the headroom. For example, a cap of 1000, a balance of 700 and a bill of 400 give 1100 >
        // 1000, which triggers the warning.
        val reserved = max(0.0, party?.net_balance ?: 0.0)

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
    // A blank driverToken falls back to the token stored on the order.
    val token = driverToken?.takeIf { it.isNotBlank() } ?: order.driver_token
    if (token.isNullOrBlank()) {
        Toast.makeText(context, "Tempo link missing — try Tempo Out again", Toast.LENGTH_SHORT).show()
        return
    }
    // Missing retailer contact fields are filled from the customer fields, so the shared task
    // still carries a name, phone and address.
    val shareOrder =
        order.copy(
            retailer_name = order.retailer_name ?: order.customer_name,
            retailer_phone = order.retailer_phone ?: order.customer_phone,
            retailer_address = order.retailer_address ?: order.customer_address,
            driver_token = token,
        )
    shareDeliveryBoyTask(
        context,
        shareOrder,
        retailerName = sessionManager.retailerName.ifBlank { "Wholesale" },
    )
}

internal fun refreshIncoming(
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    context: Context,
    isLoading: MutableState<Boolean>,
    orders: MutableState<List<OrderFullDto>>,
) {
    coroutineScope.launch {
        // The flag is set inside the coroutine, so it stays true for the whole request.
        writeIsLoading(isLoading, true)

        try {
            val res = RetailerNetworkModule.apiService.getB2BOrders()

            if (res.isSuccessful && res.body() != null) {
                val myId = sessionManager.getRetailerId()

                var list = res.body()!!.orders

                // Sessions that are not wholesalers keep only the orders whose wholesaler_id
                // equals their own retailer id.
                if (!sessionManager.isWholesaler()) {
                    list = list.filter { it.wholesaler_id == myId }
                }

                // Wholesaler sees ALL orders placed to them — no status filter

                writeOrders(orders, list)
            } else {
                Toast.makeText(context, "Could not load incoming B2B orders.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Incoming orders unavailable: ${e.localizedMessage ?: "network"}",
                Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // The loading flag is cleared even after an error toast, so the spinner never stays
            // on.
            writeIsLoading(isLoading, false)
        }
    }
}
