package com.prileno.retailer.ui.delivery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.utils.AppConfig
import com.prileno.retailer.utils.CurrencyHelper

// Delivery dispatch colour palette.
internal val DispatchCard = Color(0xFF121820)
internal val DispatchCardLift = Color(0xFF1A222E)
internal val DispatchBorder = Color(0xFF2A3545)
private val DispatchInk = Color(0xFFF3F6FB)
internal val DispatchMuted = Color(0xFF94A3B8)

/**
 * Returns the label to show and whether nothing is left to collect at the door.
 */
fun orderCollectPaymentInfo(order: OrderFullDto): Pair<String, Boolean> {
    // Trimmed and lowercased so values like " UPI " still match.
    val mode = order.payment_mode.trim().lowercase()
    val ps = order.payment_status.equals("paid", ignoreCase = true)
    // Paid status is checked before the mode, so a paid UPI or cash order still shows as settled.
    if (ps) return Pair("${CurrencyHelper.getSymbol()}0 (SETTLED)", true)
    if (mode == "upi" || mode == "online") {
        return Pair("${CurrencyHelper.format(order.total_amount)} (Collect UPI at doorstep)", false)
    }
    if (mode == "khata") {
        return Pair("${CurrencyHelper.getSymbol()}0 (STORE CREDIT — no cash)", true)
    }
    if (mode == "split") {
        return Pair("${CurrencyHelper.format(order.total_amount)} (Split at doorstep)", false)
    }
    return Pair("${CurrencyHelper.format(order.total_amount)} (Collect cash)", false)
}

fun shareDeliveryBoyTask(
    context: Context,
    order: OrderFullDto,
    riderName: String? = null,
    riderPhone: String? = null,
    storeName: String = "Store"
) {
    // The driver link can only be built when the order has a driver token.
    val driverToken = order.driver_token
    if (driverToken.isNullOrBlank()) {
        Toast.makeText(
            context,
            "Rider link missing — tap Confirm Handover once, or reopen this order after packing",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // Prefer the landmark, else the last two parts of the street address.
    val custL = order.customer_landmark?.takeIf { it.isNotBlank() }
    val custAddr = order.customer_address ?: order.retailer_address
    val streetShort = custAddr?.takeIf { it.isNotBlank() }?.let { addr ->
        val parts = addr.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // With two or more comma parts only the last two are kept, e.g. "12 MG Road, Indiranagar,
        // Bengaluru" becomes "Indiranagar, Bengaluru". A single part longer than 40 chars is cut
        // to 36 plus an ellipsis.
        if (parts.size >= 2) parts.takeLast(2).joinToString(", ")
        else if (addr.length > 40) addr.take(36) + "…"
        else addr
    }
    val displayAddress = custL ?: streetShort ?: "Market Area"
    // The token is URL-encoded so characters such as & or = in it cannot break the driver link's
    // query string.
    val token = "t=${Uri.encode(driverToken)}"

    // Create raw public web URL
    val path = "/driver/order/${order.id}?$token"
    val driverLink = AppConfig.getWebUrl(path)

    val modeStr = order.payment_mode.trim().lowercase()
    val isSettled = order.payment_status.equals("paid", ignoreCase = true)
    val paymentInstruction = when {
        isSettled -> "ALREADY SETTLED (Do NOT collect again)"
        modeStr == "upi" || modeStr == "online" -> "COLLECT VIA UPI at doorstep — Amount: ${CurrencyHelper.format(order.total_amount)}"
        modeStr == "khata" || modeStr == "b2b_credit" -> "STORE CREDIT — Do NOT collect cash (post to ledger)"
        else -> "COLLECT CASH ON DELIVERY — ${CurrencyHelper.format(order.total_amount)}"
    }
    val mapsSearchQ = Uri.encode(displayAddress)
    val mapNavigationLink = "https://www.openstreetmap.org/search?query=$mapsSearchQ"
    val greetingName = if (!riderName.isNullOrBlank()) "Rider: *$riderName*" else "Store Delivery Partner"
    val customerName = order.customer_name?.takeIf { it.isNotBlank() } ?: order.retailer_name?.takeIf { it.isNotBlank() } ?: "Valued Customer"
    // Empty when no phone is known, so the slip never prints "null".
    val customerPhone = order.customer_phone?.trim()?.takeIf { it.isNotBlank() } ?: order.retailer_phone?.trim() ?: ""

    // Strict text formatting for the WhatsApp message
    val message = """
        🛵 *DIGIPARCHI DELIVERY TASK*
        ━━━━━━━━━━━━━━━━━━━━
        $greetingName
        📦 *Order ID:* #${order.id}
        👤 *Customer:* $customerName
        📞 *Customer Phone:* $customerPhone
        📍 *Area / Landmark:* $displayAddress
        🗺️ *Map Navigation:*
        $mapNavigationLink
        
        💰 *Payment:* $paymentInstruction
        🔑 *Ask customer for their 4-digit DigiParchi PIN* (on their app/slip only)
        
        🔗 *Driver Console — enter PIN after handover:*
        $driverLink
        ━━━━━━━━━━━━━━━━━━━━
        ⚡ *$storeName Terminal*
    """.trimIndent()

    // startActivity throws when no app can handle the link, which is caught below so the same
    // message goes to the system share sheet instead.
    try {
        // Try deep link to WhatsApp direct routing if rider phone is configured
        val rawCode = DigiParchiRetailerApp.getInstance().sessionManager.countryCode
        val dialCode = StoreCountries.findByCode(rawCode).dialCode
        val dialCodeDigits = dialCode.filter { it.isDigit() }
        val normalizedPhone = CurrencyHelper.formatInternationalPhone(
            riderPhone?.trim() ?: "",
            dialCodeDigits.ifBlank { "91" }
        )
        // A blank number opens WhatsApp with only the text, leaving the rider to pick a chat.
        if (normalizedPhone.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The message holds newlines, emoji and asterisks, so it must be encoded for the
                // query.
                data = Uri.parse("https://api.whatsapp.com/send?phone=$normalizedPhone&text=${Uri.encode(message)}")
            }
            context.startActivity(intent)
            return
        }
        // Universal WhatsApp link target
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(message)}")
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        // Fall back to the system share sheet if WhatsApp can't be opened
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Share Task Slip"))
    }
}
