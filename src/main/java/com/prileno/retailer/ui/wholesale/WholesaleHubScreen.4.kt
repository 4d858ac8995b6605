package com.prileno.retailer.ui.wholesale

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.B2BPreviewDeductionRequest
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import kotlinx.coroutines.launch

@Composable
fun IncomingRestocksView() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var deliverTarget by remember { mutableStateOf<OrderFullDto?>(null) }
    var deliverItems by remember { mutableStateOf<List<OrderItemDetailDto>>(emptyList()) }
    var missingIds by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var deliverPin by remember { mutableStateOf("") }
    var previewTotal by remember { mutableStateOf<Double?>(null) }
    var deliverPayMode by remember { mutableStateOf("b2b_credit") }
    var deliverProofDataUri by remember { mutableStateOf<String?>(null) }
    var deliverProofLabel by remember { mutableStateOf<String?>(null) }
    var actionOrderId by remember { mutableStateOf<Int?>(null) }

    fun openDeliver(order: OrderFullDto) {
        scope.launch {
            actionOrderId = order.id
            try {
                val resp = RetailerNetworkModule.apiService.getB2BOrderDetail(order.id)
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    val o = body.order
                    deliverItems = body.items
                    missingIds = emptySet()
                    deliverPin = ""
                    previewTotal = o.total_amount
                    // Unknown payment modes (including khata) fall back to B2B credit
                    deliverPayMode = when (o.payment_mode.lowercase()) {
                        "b2b_credit", "upi", "cash" -> o.payment_mode.lowercase()
                        else -> "b2b_credit"
                    }
                    deliverProofDataUri = null
                    deliverProofLabel = null
                    // Set last, so by the time a target exists the items, missing set, pin, pay
                    // mode and proof already belong to this order.
                    deliverTarget = o
                    // Nothing is marked missing yet, so the full order total is checked.
                    toastCreditLimitCtaIfNeeded(context, o, o.total_amount)
                } else {
                    Toast.makeText(context, "Could not load slip for delivery", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Load error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                // Cleared on success, failed response and exception alike, so the busy marker for
                // this order never sticks.
                actionOrderId = null
            }
        }
    }

    fun refreshPreview() {
        // Does nothing when no delivery is open.
        val o = deliverTarget ?: return
        scope.launch {
            try {
                val pr = RetailerNetworkModule.apiService.previewB2BDeduction(
                    o.id,
                    B2BPreviewDeductionRequest(missingIds.toList())
                )
                if (pr.isSuccessful && pr.body() != null) {
                    // On a failed response without an exception, the previous preview total is
                    // kept.
                    previewTotal = pr.body()!!.preview_total
                }
            } catch (_: Exception) {
                // Local estimate when the preview call fails
                val sum = deliverItems.sumOf { if (it.id in missingIds) 0.0 else it.unit_price }
                // Sums one unit price per item, ignoring quantity: items at 10.0 and 25.0 with the
                // second marked missing give 10.0.
                previewTotal = sum
            }
        }
    }

}
