/*
 * Drives the wholesale pack and deliver actions from Compose state passed in by the caller.
 * openPack loads an order's lines and fills packItems, packPrices and packTarget. submitPack then
 * reads those same states back, posts the priced lines and optionally dispatches. confirmDeliver
 * checks the PIN and payment inputs, then posts a delivery confirmation with delivered and missing
 * items. Each network call sets actionOrderId to the order id while it runs and clears it in
 * finally, and each success ends with refreshIncoming.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.data.model.PackItemDto
import com.prileno.retailer.data.model.PackOrderRequest
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.prileno.retailer.data.model.DeliverB2BOrderRequest

// Pack flow: open slip + submit packed line totals.
// The seller prices each line by its FINAL LINE TOTAL before invoicing.
internal fun openPack(
    coroutineScope: CoroutineScope, context: Context,
    actionOrderId: MutableState<Int?>, packItems: MutableState<List<OrderItemDetailDto>>,
    packPrices: MutableState<Map<Int, String>>, packAlsoDispatch: MutableState<Boolean>,
    packTarget: MutableState<OrderFullDto?>, order: OrderFullDto
) {
    // actionOrderId is cleared in finally, so it resets after success, failure or an exception.
    coroutineScope.launch {
        actionOrderId.value = order.id
        try {
            val res = RetailerNetworkModule.apiService.getB2BOrderDetail(order.id)
            if (res.isSuccessful && res.body() != null) {
                val detail = res.body()!!
                // Replaces any lines left from a previously opened slip.
                packItems.value = detail.items
                // Existing prices prefill in full, so 149.75 shows as "149.75" and 150.0 as "150".
                // Zero or negative prices stay blank, so the seller must type a value.
                packPrices.value = packItems.value.associate { li ->
                    li.id to (if (li.unit_price > 0) li.unit_price.toBigDecimal().stripTrailingZeros().toPlainString() else "")
                }
                // Dispatch is switched back on each time a slip opens, whatever the last choice
                // was.
                packAlsoDispatch.value = true
                // packTarget is set only after items and prices are filled.
                packTarget.value = order
                // Bill hint for the credit-limit check: sum of line prices, else the order total.
                val invoiceHint = packItems.value.sumOf { li -> li.unit_price }
                    .let { if (it > 0) it else order.total_amount }
                // Example: line prices 100 and 50 give a hint of 150; if every line is priced 0
                // the order's total_amount is used instead.
                toastCreditLimitCtaIfNeeded(context, order, invoiceHint)
            } else {
                // On failure the earlier items, prices and target are left unchanged.
                Toast.makeText(context, "Could not load slip lines", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Load error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            actionOrderId.value = null
        }
    }
}

/**
 * Turns the price strings from openPack into pack lines, and posts them only if every line has a
 * positive price.
 */
internal fun submitPack(
    context: Context, coroutineScope: CoroutineScope,
    packTarget: MutableState<OrderFullDto?>, packItems: MutableState<List<OrderItemDetailDto>>,
    packPrices: MutableState<Map<Int, String>>, actionOrderId: MutableState<Int?>,
    packAlsoDispatch: MutableState<Boolean>, sessionManager: RetailerSessionManager,
    isLoading: MutableState<Boolean>, orders: MutableState<List<OrderFullDto>>
) {
    // Without an open slip there is nothing to submit.
    val order = packTarget.value ?: return
    val packed = packItems.value.mapNotNull { li ->
        val raw = packPrices.value[li.id]?.trim().orEmpty()
        // Lines whose text is blank, not a number or negative are dropped here. For example
        // "149.75" gives 149.75, while "abc" and "-5" are dropped. "0" passes but is rejected
        // below.
        val line = raw.toDoubleOrNull()?.takeUnless { it < 0 } ?: return@mapNotNull null
        // The typed line total is sent as both unit_price and line_price.
        PackItemDto(li.id, unit_price = line, line_price = line)
    }
    // A size mismatch means at least one line was dropped. For example 3 lines with one blank
    // price give 2 packed lines, and the submit stops.
    if (packed.size != packItems.value.size || packed.any { (it.line_price ?: 0.0) <= 0 }) {
        Toast.makeText(context, "Enter Final Line Price (${CurrencyHelper.getSymbol()}) for every line", Toast.LENGTH_SHORT).show()
        return
    }
    // Example: lines of 100 and 49.5 send an invoice total of 149.5.
    val total = packed.sumOf { it.line_price ?: 0.0 }
    coroutineScope.launch {
        actionOrderId.value = order.id
        try {
            val res = RetailerNetworkModule.apiService.packB2BOrder(
                order.id,
                PackOrderRequest(total, dispatch = packAlsoDispatch.value, items = packed)
            )
            if (res.isSuccessful) {
                Toast.makeText(context, "Invoice ${CurrencyHelper.format(total)} locked. Retailer has the delivery PIN.", Toast.LENGTH_LONG).show()
                if (packAlsoDispatch.value) {
                    // driver_token comes from the response body and is passed on even when it is
                    // null.
                    shareTempoForOrder(context, sessionManager, order, res.body()?.driver_token)
                }
                // Clearing packTarget before the refresh closes the slip even if the refresh
                // fails.
                packTarget.value = null
                refreshIncoming(coroutineScope, sessionManager, context, isLoading, orders)
            } else {
                // The raw error body is passed to ApiErrorMessages.extract along with the status
                // code and a fallback message.
                val errBody = res.errorBody()?.string().orEmpty()
                Toast.makeText(context, ApiErrorMessages.extract(errBody, res.code(), "Pack failed"), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Pack error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            actionOrderId.value = null
        }
    }
}

// Checks the PIN and the UPI proof, then confirms delivery of the target order,
// sending the delivered and missing item ids and the amount paid for the chosen mode.
internal fun confirmDeliver(
    context: Context,
    scope: CoroutineScope,
    deliverTarget: MutableState<OrderFullDto?>,
    deliverPin: MutableState<String>,
    deliverPayMode: MutableState<String>,
    deliverProofDataUri: MutableState<String?>,
    actionOrderId: MutableState<Int?>,
    deliverItems: MutableState<List<OrderItemDetailDto>>,
    deliverMissingIds: MutableState<Set<Int>>,
    deliverPreviewTotal: MutableState<Double?>,
    deliverProofLabel: MutableState<String?>,
    sessionManager: RetailerSessionManager,
    isLoading: MutableState<Boolean>,
    incomingOrders: MutableState<List<OrderFullDto>>,
) {
    val order = deliverTarget.value ?: return
    // Only the trimmed length is checked, so any text of four or more characters passes.
    if (deliverPin.value.trim().length < 4) {
        Toast.makeText(context, "Enter the 4-digit PIN from the retailer's app", Toast.LENGTH_SHORT).show()
        return
    }
    // Proof is required only for "upi". Other modes go ahead without it.
    if (deliverPayMode.value == "upi" && deliverProofDataUri.value.isNullOrBlank()) {
        Toast.makeText(
            context,
            "Attach UPI payment proof screenshot before confirming",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    scope.launch {
        actionOrderId.value = order.id
        try {
            val items = deliverItems.value
            // Example: items 1, 2 and 3 with missing ids {2} give delivered ids [1, 3].
            val deliveredIds = items.map { it.id }.filterNot { deliverMissingIds.value.contains(it) }
            // Uses the preview total when one was set, else the order's stored total.
            val billTotal = deliverPreviewTotal.value ?: order.total_amount
            val res = RetailerNetworkModule.apiService.verifyB2BDelivery(
                order.id,
                DeliverB2BOrderRequest(
                    delivery_code = deliverPin.value.trim(),
                    missing_item_ids = deliverMissingIds.value.toList(),
                    delivered_item_ids = deliveredIds,
                    payment_mode = deliverPayMode.value,
                    cash_amount = if (deliverPayMode.value == "cash") billTotal else null,
                    upi_amount = if (deliverPayMode.value == "upi") billTotal else null,
                    payment_proof_image = if (deliverPayMode.value == "upi") deliverProofDataUri.value else null,
                ),
            )
            if (res.isSuccessful) {
                Toast.makeText(context, "Delivery confirmed for #${order.id}", Toast.LENGTH_SHORT).show()
                // The proof is cleared along with the target, so the next delivery starts without
                // an attachment.
                deliverTarget.value = null
                deliverProofDataUri.value = null
                deliverProofLabel.value = null
                refreshIncoming(scope, sessionManager, context, isLoading, incomingOrders)
            } else {
                val raw = res.errorBody()?.string().orEmpty()
                // A 403 falls back to the PIN message. Other codes fall back to a message that
                // shows the HTTP code.
                val fallback = if (res.code() == 403) {
                    "Invalid delivery PIN. Ask the retailer for the code in their app."
                } else {
                    "Deliver failed (HTTP ${res.code()})"
                }
                Toast.makeText(context, ApiErrorMessages.extract(raw, res.code(), fallback), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Deliver error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            actionOrderId.value = null
        }
    }
}
