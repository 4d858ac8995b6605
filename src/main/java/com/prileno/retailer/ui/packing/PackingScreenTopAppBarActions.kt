/*
 * Supplies the packing screen's top-bar action buttons: call customer, print invoice and refresh.
 * Call appears only when the order has a non-blank customer phone. Print appears only when the
 * order is locked and its detail is loaded. Refresh is always shown and reloads the order through
 * the view model. Click handlers are remembered so recompositions reuse them until their keys
 * change.
 */
package com.prileno.retailer.ui.packing

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.InvoicePdfHelper

@Composable
internal fun RowScope.PackingScreenTopAppBarActions(
    isLocked: Boolean,
    context: Context,
    orderDetail: State<OrderFullDto?>,
    items: State<List<OrderItemDetailDto>>,
    viewModel: PackingViewModel,
    orderId: Int
) {
    // A null or blank phone hides the call button entirely.
    val callPhone = orderDetail.value?.customer_phone?.takeIf { it.isNotBlank() }
    if (callPhone != null) {
        // The store country is resolved from the session at click time, not when the handler is
        // remembered.
        val onCall: () -> Unit = remember(callPhone, context) {
            {
                // Dial the number without the store country's dialing prefix
                val country = StoreCountries.findByCode(
                    DigiParchiRetailerApp.instance.sessionManager.getCountryCode()
                )
                val cleanPhone = CurrencyHelper.stripDialCode(callPhone, country.dialCode)
                val dialIntent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:$cleanPhone")
                )
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                context.startActivity(dialIntent)
            }
        }
        IconButton(
            onClick = onCall,
            content = { Icon(Icons.Filled.Call, contentDescription = null) }
        )
    }
    // Print needs a loaded order, and the handler below reads orderDetail.value with !!.
    if (isLocked && orderDetail.value != null) {
        // The keys are the State holders, not their values. The lambda reads .value on each click,
        // so it prints the current order and items without being recreated.
        val onPrintClick: () -> Unit = remember(context, orderDetail, items) {
            { InvoicePdfHelper.printInvoice(context, orderDetail.value!!, items.value) }
        }
        IconButton(
            onClick = onPrintClick,
            content = { Icon(Icons.Filled.Print, contentDescription = null) }
        )
    }
    // The handler is rebuilt only if the view model or orderId changes.
    val onRefresh: () -> Unit = remember(viewModel, orderId) { { viewModel.refreshOrder(orderId) } }
    IconButton(
        onClick = onRefresh,
        content = { Icon(Icons.Filled.Refresh, contentDescription = null) }
    )
}
