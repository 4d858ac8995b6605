package com.prileno.retailer.ui.wholesale

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.ui.theme.slate400

/**
 * Bottom bar of the restock screen: a summary of the current step ("shops" or "list"),
 * the chosen supplier and the button that either advances to the item list or
 * dispatches the restock order.
 */
internal class WholesaleRestockScreenContent(
    private val hasSupplier: Boolean,
    private val canDispatch: Boolean,
    private val context: android.content.Context,
    private val storeCountry: com.prileno.retailer.data.model.StoreCountry,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val prefs: android.content.SharedPreferences,
    private val sessionManager: com.prileno.retailer.utils.RetailerSessionManager,
    private val onBack: () -> Unit,
    private val buyStep: androidx.compose.runtime.MutableState<String>,
    private val itemsList: androidx.compose.runtime.MutableState<List<com.prileno.retailer.data.model.OrderItemRequest>>,
    private val selectedWholesaler: androidx.compose.runtime.MutableState<com.prileno.retailer.data.model.WholesalerDto?>,
    private val manualSupplierPhone: androidx.compose.runtime.MutableState<String>,
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val paymentTerm: androidx.compose.runtime.MutableState<String>,
    private val transportMode: String,
    private val vehicleDriverDetails: String,
) : (@Composable () -> Unit) {

    /**
     * This class is itself a composable lambda. Reading the MutableState values here makes the bar
     * recompose whenever the step, items, supplier or submitting flag change.
     */
    @Composable
    override fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when {
                        // The shops step depends only on hasSupplier. Every other step counts
                        // items, where 1 gives "1 item" and 3 gives "3 items".
                        buyStep.value == "shops" -> if (hasSupplier) "Supplier selected" else "Pick a supplier"
                        itemsList.value.isEmpty() -> "Empty list"
                        else -> "${itemsList.value.size} item${if (itemsList.value.size > 1) "s" else ""}"
                    },
                    color = slate400, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
                // A picked wholesaler's name wins. A manually entered phone is shown only once it
                // has at least 10 characters, so a half-typed number shows "—" instead.
                Text(
                    selectedWholesaler.value?.name
                        ?: manualSupplierPhone.value.let { if (it.length >= 10) it else "—" },
                    color = slate200, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    softWrap = false,
                    modifier = Modifier
                        .clickable(enabled = buyStep.value == "list") {
                            // Tapping the supplier on the list step returns to supplier selection.
                            // itemsList is not touched here, so the items entered so far stay in
                            // place.
                            buyStep.value = "shops"
                        },
                )
            }
            Spacer(Modifier.height(10.dp))

            // The button is disabled only while isSubmitting is true, which blocks repeat taps
            // during a submission. When a step's condition is unmet it stays enabled but dark, so
            // a tap shows a toast instead of doing nothing. Green means the tap will advance or
            // dispatch.
            Button(
                onClick = { onRestockClick(hasSupplier, context, canDispatch, buyStep, coroutineScope, itemsList, selectedWholesaler, manualSupplierPhone, storeCountry, paymentTerm, transportMode, vehicleDriverDetails, prefs, sessionManager, onBack, isSubmitting) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isSubmitting.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (
                        (buyStep.value == "shops" && hasSupplier) ||
                        (buyStep.value == "list" && canDispatch)
                    ) Color(0xFF0F9F6E) else Color(0xFF1A222C),
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFF1A222C),
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            ) {
                WholesaleRestockScreenButtonLabel(hasSupplier, canDispatch, buyStep, isSubmitting)
            }
        }
    }
}

@Composable private fun WholesaleRestockScreenButtonLabel(hasSupplier: Boolean, canDispatch: Boolean, buyStep: MutableState<String>, isSubmitting: MutableState<Boolean>) {
    // While submitting, a spinner replaces the icon and text, so the label gives no step hint
    // until isSubmitting turns false.
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.5.dp,
        )
    } else {
        Icon(
            imageVector = if (buyStep.value == "shops") Icons.Rounded.ShoppingBag else Icons.Rounded.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = when {
                buyStep.value == "shops" -> "Continue to items"
                // Shown on the list step whenever canDispatch is false, which matches the toast
                // the click gives.
                !canDispatch -> "Add at least one item · ₹0"
                else -> "Ready to dispatch"
            },
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }
}

/**
 * Any buyStep value other than "shops" is treated as the list step, so it goes down the dispatch
 * path.
 */
private fun onRestockClick(
    hasSupplier: Boolean,
    context: android.content.Context,
    canDispatch: Boolean,
    buyStep: androidx.compose.runtime.MutableState<String>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    itemsList: androidx.compose.runtime.MutableState<List<com.prileno.retailer.data.model.OrderItemRequest>>,
    selectedWholesaler: androidx.compose.runtime.MutableState<com.prileno.retailer.data.model.WholesalerDto?>,
    manualSupplierPhone: androidx.compose.runtime.MutableState<String>,
    storeCountry: com.prileno.retailer.data.model.StoreCountry,
    paymentTerm: androidx.compose.runtime.MutableState<String>,
    transportMode: String,
    vehicleDriverDetails: String,
    prefs: android.content.SharedPreferences,
    sessionManager: com.prileno.retailer.utils.RetailerSessionManager,
    onBack: () -> Unit,
    isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The same tap either moves from shops to list or dispatches. It checks hasSupplier or
    // canDispatch first, so neither move happens on an unmet condition.
    if (buyStep.value == "shops") {
        if (!hasSupplier) {
            Toast.makeText(context, "Select a supplier first", Toast.LENGTH_SHORT).show()
        } else {
            buyStep.value = "list"
        }
    } else {
        if (!canDispatch) {
            Toast.makeText(context, "Add at least one item", Toast.LENGTH_SHORT).show()
        } else {
            // Reached only on the list step with canDispatch true.
            dispatchRestockOrder(context, coroutineScope, itemsList, selectedWholesaler, manualSupplierPhone, storeCountry, paymentTerm, transportMode, vehicleDriverDetails, prefs, sessionManager, onBack, isSubmitting)
        }
    }
}
