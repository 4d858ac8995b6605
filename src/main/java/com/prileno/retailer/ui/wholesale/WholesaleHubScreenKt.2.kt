package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.DeliverB2BOrderRequest
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Checks the PIN and the UPI proof, then confirms delivery of the target order,
// sending the delivered and missing item ids and the amount paid for the chosen mode.
private fun confirmDeliver(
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
    // Only a minimum trimmed length is checked, so longer PINs pass, and the trimmed value is what
    // gets sent.
    if (deliverPin.value.trim().length < 4) {
        Toast.makeText(context, "Enter the 4-digit PIN from the retailer's app", Toast.LENGTH_SHORT).show()
        return
    }
    // Proof is required only for UPI.
    if (deliverPayMode.value == "upi" && deliverProofDataUri.value.isNullOrBlank()) {
        Toast.makeText(
            context,
            "Attach UPI payment proof screenshot before confirming",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    scope.launch {
        // Marks this order busy for the whole request; finally clears it on success, HTTP failure
        // or exception.
        actionOrderId.value = order.id
        try {
            val items = deliverItems.value
            // Delivered ids are every item id not marked missing, in item order. For example,
            // items 1, 2, 3 with missing {2} give [1, 3]. Missing ids are sent as they are, even
            // ones not in the item list.
            val deliveredIds = items.map { it.id }.filterNot { deliverMissingIds.value.contains(it) }
            // Uses the preview total when one was computed, otherwise the order's total. Only the
            // field for the chosen mode gets this amount, and any other mode sends neither.
            val billTotal = deliverPreviewTotal.value ?: order.total_amount
            val res = RetailerNetworkModule.apiService.verifyB2BDelivery(
                order.id,
                DeliverB2BOrderRequest(
                    deliveryPin = deliverPin.value.trim(),
                    missingItemIds = deliverMissingIds.value.toList(),
                    deliveredItemIds = deliveredIds,
                    paymentMethod = deliverPayMode.value,
                    cashPaid = if (deliverPayMode.value == "cash") billTotal else null,
                    upiPaid = if (deliverPayMode.value == "upi") billTotal else null,
                    paymentProofScreenshot = if (deliverPayMode.value == "upi") deliverProofDataUri.value else null,
                ),
            )
            if (res.isSuccessful) {
                Toast.makeText(context, "Delivery confirmed for #${order.id}", Toast.LENGTH_SHORT).show()
                deliverTarget.value = null
                deliverProofDataUri.value = null
                deliverProofLabel.value = null
                refreshIncoming(scope, sessionManager, context, isLoading, incomingOrders)
            } else {
                val raw = res.errorBody()?.string().orEmpty()
                // A 403 gets a wrong-PIN fallback message.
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
