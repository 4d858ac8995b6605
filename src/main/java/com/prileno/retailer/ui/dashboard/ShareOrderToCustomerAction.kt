package com.prileno.retailer.ui.dashboard

import android.content.Context
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.AppConfig
import com.prileno.retailer.utils.CurrencyHelper
import android.content.Intent
import android.net.Uri

internal class ShareOrderToCustomerAction(
    private val order: OrderFullDto,
    private val sessionManager: RetailerSessionManager,
    private val storeCountry: StoreCountry,
    private val context: Context,
) : () -> Unit {
    /**
     * Adapts shareOrderToCustomer to a no-argument callback. Its argument order differs from this
     * constructor's.
     */
    override fun invoke() {
        shareOrderToCustomer(sessionManager, storeCountry, context, order)
    }
}

/**
 * Sends the customer their order summary and digital slip link on WhatsApp; without WhatsApp (or
 * a phone) it falls back to the system share sheet.
 */
internal fun shareOrderToCustomer(
    sessionManager: RetailerSessionManager,
    storeCountry: StoreCountry,
    context: Context,
    order: OrderFullDto,
) {
    val slipUrl = order.slip_url?.trim()?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http")) it else AppConfig.getWebUrl(it) }
        ?: order.slip_token?.takeIf { it.isNotBlank() }?.let { tok -> AppConfig.getWebUrl("/order/slip/${order.id}?t=${Uri.encode(tok)}") }
    val slipLine = if (!slipUrl.isNullOrBlank()) "\n*Your digital slip:*\n$slipUrl\n" else ""
    val message = "Hi ${order.customer_name ?: "there"}!\n*Order #${order.id}* from ${sessionManager.getRetailerName()}\n" +
        "Status: ${order.status.replace('_', ' ')}\nTotal: ${storeCountry.currencySymbol}${String.format("%.2f", order.total_amount)}\n$slipLine"
    val phone = CurrencyHelper.formatInternationalPhone(order.customer_phone?.trim() ?: "", storeCountry.dialCode.filter { it.isDigit() }.ifBlank { "91" })
    try {
        val target = if (phone.isNotBlank()) "phone=$phone&" else ""
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?${target}text=${Uri.encode(message)}")))
    } catch (_: Exception) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        context.startActivity(Intent.createChooser(intent, "Share Order"))
    }
}
