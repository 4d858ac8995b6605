/*
 * Builds the screens and helpers a shop uses to hand an order to a delivery rider. It covers the
 * payment wording a rider sees, a chat message with the driver link, two bottom sheets for picking
 * a rider or self delivery, a strip showing the assigned rider, and a dialog for keeping a saved
 * rider list. Order data comes in as an OrderFullDto and flows into orderCollectPaymentInfo and
 * shareDeliveryBoyTask. The saved rider list lives in the session manager, and each composable
 * copies it into Compose state and re-reads it after every add, remove or photo change. The remote
 * rider directory is kept in step through RiderDirectorySync: pullAndMerge runs when a sheet or
 * dialog opens, upsert runs after a save, and delete runs after a removal. Picking a rider photo
 * is a two-step exchange: the rider id is written into shared state before the picker launches,
 * and pickPhotoResult reads that id and then clears it.
 */
package com.prileno.retailer.ui.delivery

import com.prileno.retailer.utils.RiderDirectorySync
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.emeraldDark
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.slate950
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.prileno.retailer.data.api.RetailerNetworkModule
import android.util.Log
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.SavedDeliveryBoy
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Sms
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.coral400
import com.prileno.retailer.ui.theme.goldAccent
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import com.prileno.retailer.ui.theme.CardBackgroundDark
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.DigiDangerRed
import com.prileno.retailer.ui.theme.DigiMoneyGreen
import com.prileno.retailer.ui.theme.DigiSaffron
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.Slate700
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate850
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.WhiteSurface
import androidx.compose.runtime.MutableState
import com.prileno.retailer.utils.RiderPhotoStorage

/**
 * Suspend wrapper around RiderDirectorySync.upsert. Callers save the rider locally first and then
 * launch this in their composition's coroutine scope, so the on-screen list updates at once while
 * the remote write runs without blocking the click.
 */
suspend fun upsertDeliveryBoy(cleanName: String, cleanPhone: String) {
    RiderDirectorySync.upsert(cleanName, cleanPhone)
}

// Delivery dispatch colour palette.
internal val DispatchCard = CardBackgroundDark
/**
 * Raised card shade for the dark dispatch surfaces. It is internal, so other files in this module
 * can reuse it.
 */
internal val DispatchCardLift = Color(0xFF1A222E)
internal val DispatchBorder = CardBorderDark
/**
 * Primary text colour on the dark dispatch surfaces. It is private, so only this file uses it.
 */
private val DispatchInk = Color(0xFFF3F6FB)
internal val DispatchMuted = Slate400

/**
 * Returns the label to show for what the rider must collect, plus a flag that is true when the
 * rider collects nothing. Paid status is checked before the mode, so a paid order is settled
 * whatever its mode. The mode is trimmed and lower-cased, so " UPI " matches "upi".
 */
fun orderCollectPaymentInfo(order: OrderFullDto): Pair<String, Boolean> {
    val mode = order.payment_mode.trim().lowercase()
    val isPaid = order.payment_status.equals("paid", ignoreCase = true)
    // Example: payment_status "PAID" with mode "cash" gives (symbol + "0 (SETTLED)", true),
    // because equals with ignoreCase accepts any casing.
    if (isPaid) return Pair("${CurrencyHelper.getSymbol()}0 (SETTLED)", true)
    // An unpaid online or UPI order still needs collection at the door. For example, a total of
    // 250 gives (format(250) + " (Collect UPI at doorstep)", false).
    if (mode == "upi" || mode == "online") {
        return Pair("${CurrencyHelper.format(order.total_amount)} (Collect UPI at doorstep)", false)
    }
    // Credit modes are posted to the store's ledger, so the label shows zero and the flag says
    // there is nothing to collect.
    if (mode == "khata" || mode == "b2b_credit") {
        return Pair("${CurrencyHelper.getSymbol()}0 (STORE CREDIT — no cash)", true)
    }
    // Split payment is treated as something to collect, so the flag is false and the sheet shows
    // the amber alert.
    if (mode == "split") {
        return Pair("${CurrencyHelper.format(order.total_amount)} (Split at doorstep)", false)
    }
    // Any other mode, including an empty string, falls through to collecting the full total in
    // cash.
    return Pair("${CurrencyHelper.format(order.total_amount)} (Collect cash)", false)
}

/** Short green badge for an order already paid; null when it is not. */
fun orderPaymentBadgeLabel(order: OrderFullDto): String? =
    if (order.payment_status.equals("paid", ignoreCase = true)) "PAID" else null

/**
 * Builds a plain-text task slip for a rider and opens it in WhatsApp. If a rider phone can be
 * normalised, the chat opens to that number; otherwise the app's own contact chooser opens; if
 * starting either fails, the system share sheet opens. riderName and riderPhone may be null or
 * blank, and the message then uses generic wording.
 */
fun shareDeliveryBoyTask(
    context: Context,
    order: OrderFullDto,
    riderName: String? = null,
    riderPhone: String? = null,
    storeName: String = "Store"
) {
    // The driver link can only be built when the order has a driver token.
    val driverToken = order.driver_token
    // Without a token the link would be unusable, so the function shows a long toast and opens
    // nothing. The sheets rely on this when they call it with an order that has no token.
    if (driverToken.isNullOrBlank()) {
        Toast.makeText(
            context,
            "Rider link missing — tap Confirm Handover once, or reopen this order after packing",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // Prefer the landmark, else the last two parts of the street address.
    val landmark = order.customer_landmark?.takeIf { it.isNotBlank() }
    // The customer's address comes first; the retailer address is used only when customer_address
    // is null. A blank customer_address is not skipped here, and the takeIf on the next line turns
    // it into null.
    val custAddr = order.customer_address ?: order.retailer_address
    // Example: "Shop 4, Main Road, Sector 9" splits into three parts and becomes "Main Road,
    // Sector 9". A single-part address of 50 characters becomes its first 36 characters plus an
    // ellipsis. An address of 40 characters or fewer with no comma is kept whole.
    val streetShort = custAddr?.takeIf { it.isNotBlank() }?.let { addr ->
        val parts = addr.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size >= 2) parts.takeLast(2).joinToString(", ")
        else if (addr.length > 40) addr.take(36) + "…"
        else addr
    }
    // Order of preference: a non-blank landmark, then the shortened street, then the fixed text
    // "Market Area". The value is never null, so the map link always has a query.
    val displayAddress = landmark ?: streetShort ?: "Market Area"
    // The token is URL-encoded so characters such as & or = inside it cannot break the query
    // string of the driver link.
    val tokenQuery = "t=${Uri.encode(driverToken)}"

    // Create raw public web URL
    val path = "/driver/order/${order.id}?$tokenQuery"
    // The order id goes in the path and the token in the query. AppConfig supplies the web origin
    // the path is attached to.
    val driverLink = AppConfig.getWebUrl(path)

    // These rules match orderCollectPaymentInfo except that there is no split branch, so a split
    // order reaches the else branch and gets the cash-on-delivery line.
    val modeStr = order.payment_mode.trim().lowercase()
    val isSettled = order.payment_status.equals("paid", ignoreCase = true)
    // Branches are tested top to bottom, so a paid status overrides every mode. For example, a
    // paid UPI order gets "ALREADY SETTLED", not the UPI collect line.
    val paymentInstruction = when {
        isSettled -> "ALREADY SETTLED (Do NOT collect again)"
        modeStr == "upi" || modeStr == "online" -> "COLLECT VIA UPI at doorstep — Amount: ${CurrencyHelper.format(order.total_amount)}"
        modeStr == "khata" || modeStr == "b2b_credit" -> "STORE CREDIT — Do NOT collect cash (post to ledger)"
        else -> "COLLECT CASH ON DELIVERY — ${CurrencyHelper.format(order.total_amount)}"
    }
    // The display address, not the full address, is encoded into an OpenStreetMap search URL. The
    // rider therefore navigates to the landmark or the shortened street.
    val mapNavigationLink = "https://www.openstreetmap.org/search?query=${Uri.encode(displayAddress)}"
    // Asterisks mark bold text in WhatsApp. A blank or null rider name gives the generic greeting
    // instead.
    val greetingName = if (!riderName.isNullOrBlank()) "Rider: *$riderName*" else "Store Delivery Partner"
    // Fallback order for the customer name: customer_name, then retailer_name (each used only when
    // non-blank), then "Valued Customer".
    val customerName = order.customer_name?.takeIf { it.isNotBlank() } ?: order.retailer_name?.takeIf { it.isNotBlank() } ?: "Valued Customer"
    // A blank customer phone falls back to the trimmed retailer phone, and then to an empty
    // string. The phone line is therefore always printed, even if empty.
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

    // Everything that opens an activity sits inside this try. If no app handles the URL, or if the
    // phone formatting throws, control goes to the share-sheet fallback below.
    try {
        // Try deep link to WhatsApp direct routing if rider phone is configured
        val rawCode = DigiParchiRetailerApp.instance.sessionManager.getCountryCode()
        // The dial code comes from the store's configured country and is stripped to digits, so
        // "+91" becomes "91".
        val dialCode = StoreCountries.findByCode(rawCode).dialCode
        val dialCodeDigits = dialCode.filter { it.isDigit() }
        // When the country yields no digits, the fallback "91" is passed. A null rider phone
        // becomes an empty string before formatting.
        val normalizedPhone = CurrencyHelper.formatInternationalPhone(
            riderPhone?.trim() ?: "",
            dialCodeDigits.ifBlank { "91" }
        )
        // A non-blank normalised number opens a chat addressed straight to the rider.
        if (normalizedPhone.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://api.whatsapp.com/send?phone=$normalizedPhone&text=${Uri.encode(message)}")
            }
            context.startActivity(intent)
            // The early return stops the generic link below from opening a second chat screen.
            return
        }
        // Universal WhatsApp link target
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // This URL has no phone parameter, so WhatsApp asks the user to choose who receives
            // the prefilled text.
            data = Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(message)}")
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        // Fall back to the system share sheet if WhatsApp can't be opened
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // createChooser always shows the picker titled "Share Task Slip", even when only one app
        // can take text/plain.
        context.startActivity(Intent.createChooser(shareIntent, "Share Task Slip"))
    }
}

// Bottom sheet that confirms a hand-over to a rider or to the shop itself.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DispatchDeliveryBoySheet(
    order: OrderFullDto,
    storeName: String,
    onDismiss: () -> Unit,
    onConfirmDispatched: (name: String, phone: String?) -> Unit,
    onEnsureDriverLink: (((OrderFullDto) -> Unit) -> Unit)? = null
) {
    // This overload is the dark dispatch sheet. The name and phone start from any rider already
    // stored on the order, so reopening the sheet shows the current assignment.
    var deliveryBoyName by remember { mutableStateOf(order.delivery_boy_name ?: "") }
    var deliveryBoyPhone by remember { mutableStateOf(order.delivery_boy_phone ?: "") }
    var isSelfDelivery by remember { mutableStateOf(false) }
    // The keys are the order's id, token, payment mode and payment status. When any of them
    // changes, liveOrder restarts from the new order, dropping a refreshed copy obtained through
    // onEnsureDriverLink.
    var liveOrder by remember(order.id, order.driver_token, order.payment_mode, order.payment_status) {
        mutableStateOf(order)
    }
    var isEnsuringLink by remember { mutableStateOf(false) }
    var showManageRidersDialog by remember { mutableStateOf(false) }
    // Coroutines launched from this scope, such as the remote rider upsert, are cancelled when the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }

    // This also copies in a new order instance whose keyed fields did not change, so liveOrder
    // follows the caller's latest data.
    LaunchedEffect(order) {
        liveOrder = order
    }

    // The first frame shows the locally saved riders. The effect below replaces them after merging
    // the remote directory.
    var savedRiders by remember { mutableStateOf(sessionManager.getDeliveryBoys()) }
    // Runs once per entry into composition. It sets the global default currency symbol before
    // merging, so the amounts formatted on later recompositions use the session's symbol.
    LaunchedEffect(Unit) {
        CurrencyHelper.defaultSymbol = sessionManager.getCurrencySymbol()
        RiderDirectorySync.pullAndMerge(sessionManager)
        savedRiders = sessionManager.getDeliveryBoys()
    }

    // Landmark first; otherwise the last two parts of the address, or a shortened address.
    val deliveryAddress = liveOrder.customer_landmark?.takeIf { it.isNotBlank() }
        ?: liveOrder.customer_address?.takeIf { it.isNotBlank() }?.let { addr ->
            val segments = addr.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            when {
                segments.size >= 2 -> segments.takeLast(2).joinToString(", ")
                addr.length > 40 -> addr.take(36) + "…"
                else -> addr
            }
        } ?: "Market Area"
    // nothingToCollect is true for paid and store-credit orders. Its inverse decides whether the
    // amber collect alert is drawn.
    val (paymentLabel, nothingToCollect) = orderCollectPaymentInfo(liveOrder)
    val showCollectAlert = !nothingToCollect

    // Both dialog callbacks re-read the saved list, because the dialog can add, remove or re-photo
    // riders in the session manager.
    if (showManageRidersDialog) {
        ManageDeliveryBoysDialog(
            onDismiss = {
                showManageRidersDialog = false
                savedRiders = sessionManager.getDeliveryBoys()
            },
            onRiderSelected = { rider ->
                isSelfDelivery = false
                deliveryBoyName = rider.name
                deliveryBoyPhone = rider.phone
                showManageRidersDialog = false
                savedRiders = sessionManager.getDeliveryBoys()
            }
        )
    }

    // Dismissing the sheet only calls onDismiss. Typed names and phones are not saved unless the
    // confirm button runs.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = slate950,
        dragHandle = {
            BottomSheetDefaults.DragHandle(color = emeraldPrimary.copy(alpha = 0.5f))
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp)
        ) {
            // Header row with an icon tile, the order number and the "My riders" button that opens
            // the rider dialog.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    emeraldPrimary.copy(alpha = 0.28f),
                                    emeraldDark.copy(alpha = 0.12f)
                                )
                            )
                        )
                        .border(1.dp, emeraldPrimary.copy(alpha = 0.35f), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.DeliveryDining,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = emeraldLight
                    )
                }
                // weight(1f) makes the title column take the spare width, which pushes the "My
                // riders" button to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "DISPATCH",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.3.sp,
                        color = emeraldPrimary.copy(alpha = 0.9f)
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "Order #${order.id}",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.2).sp
                        ),
                        color = DispatchInk
                    )
                }
                // Opens the same ManageDeliveryBoysDialog that the "Manage" chip opens.
                TextButton(
                    onClick = { showManageRidersDialog = true },
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(emeraldPrimary.copy(alpha = 0.12f))
                        .border(1.dp, emeraldPrimary.copy(alpha = 0.28f), RoundedCornerShape(999.dp)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Icon(Icons.Default.PersonAdd, null, Modifier.size(14.dp), tint = emeraldLight)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        "My riders",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = emeraldLight
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Card that shows the shortened address and the payment line computed above.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = DispatchCard,
                border = BorderStroke(1.dp, emeraldPrimary.copy(alpha = 0.22f))
            ) {
                DispatchSummaryContent(
                    deliveryAddress = deliveryAddress,
                    liveOrder = liveOrder,
                    paymentLabel = paymentLabel,
                    showCollectAlert = showCollectAlert
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Section header. The saved count appears only when at least one rider is stored.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = "ASSIGN RIDER",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.1.sp,
                        color = emeraldPrimary.copy(alpha = 0.85f)
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "Name & mobile",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = DispatchInk
                    )
                }
                if (savedRiders.isNotEmpty()) {
                    Text(
                        text = "${savedRiders.size} saved",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        color = DispatchMuted
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // IntrinsicSize.Min together with fillMaxHeight on both fields makes the name and
            // phone fields share the height of the taller one.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Typing a non-blank name turns self delivery off. Clearing the name does not turn
                // it back on.
                OutlinedTextField(
                    value = deliveryBoyName,
                    onValueChange = {
                        deliveryBoyName = it
                        if (it.isNotBlank()) isSelfDelivery = false
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    placeholder = { Text("Rider name", style = MaterialTheme.typography.bodySmall) },
                    leadingIcon = { Icon(Icons.Default.Person, null, Modifier.size(18.dp), tint = DispatchMuted) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = DispatchInk,
                        unfocusedTextColor = DispatchInk,
                        cursorColor = emeraldLight,
                        focusedBorderColor = emeraldPrimary,
                        unfocusedBorderColor = DispatchBorder,
                        focusedContainerColor = DispatchCard,
                        unfocusedContainerColor = DispatchCard
                    )
                )
                // Unlike the name field, editing the phone leaves isSelfDelivery unchanged, so a
                // phone can be typed while self delivery stays ticked.
                OutlinedTextField(
                    value = deliveryBoyPhone,
                    onValueChange = { deliveryBoyPhone = it },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    placeholder = { Text("Mobile", style = MaterialTheme.typography.bodySmall) },
                    leadingIcon = { Icon(Icons.Default.Phone, null, Modifier.size(18.dp), tint = DispatchMuted) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = DispatchInk,
                        unfocusedTextColor = DispatchInk,
                        cursorColor = emeraldLight,
                        focusedBorderColor = emeraldPrimary,
                        unfocusedBorderColor = DispatchBorder,
                        focusedContainerColor = DispatchCard,
                        unfocusedContainerColor = DispatchCard
                    )
                )
            }

            // The chip row scrolls sideways, so any number of saved riders fits in one line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Quick",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = DispatchMuted
                )
                if (savedRiders.isNotEmpty()) {
                    savedRiders.forEach { boy ->
                        val selected = deliveryBoyPhone == boy.phone
                        // Read synchronously from the session on every recomposition of the chip
                        // row, so the amount reflects the latest ledger value.
                        val riderCash = sessionManager.getDeliveryBoyCash(boy.phone)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(
                                    if (selected) {
                                        emeraldPrimary.copy(alpha = 0.18f)
                                    } else {
                                        DispatchCard
                                    }
                                )
                                .border(
                                    1.dp,
                                    if (selected) emeraldPrimary.copy(alpha = 0.45f) else DispatchBorder,
                                    RoundedCornerShape(999.dp)
                                )
                                .clickable {
                                    isSelfDelivery = false
                                    deliveryBoyName = boy.name
                                    deliveryBoyPhone = boy.phone
                                }
                                .padding(horizontal = 12.dp, vertical = 7.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                SavedRiderAvatar(
                                    rider = boy,
                                    fallbackName = boy.name,
                                    size = 22.dp,
                                    borderColor = if (selected) {
                                        emeraldPrimary.copy(alpha = 0.5f)
                                    } else {
                                        DispatchBorder
                                    }
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    boy.name,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (selected) emeraldLight else DispatchInk
                                )
                                // Only a positive balance is shown. Zero and negative amounts hide
                                // the amber figure.
                                if (riderCash > 0.0) {
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // Any ".00" in the formatted text is removed, so a value
                                    // formatted as 150.00 shows as 150 while 150.50 stays as it
                                    // is.
                                    Text(
                                        CurrencyHelper.format(riderCash).replace(".00", ""),
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = amberWarning
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // With no saved riders, the hint text itself opens the rider dialog.
                    Text(
                        "Save riders with photo in My riders",
                        fontSize = 11.sp,
                        color = DispatchMuted,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { showManageRidersDialog = true }
                            .padding(vertical = 4.dp)
                    )
                }
                // "Manage" chip, always shown after the riders or the hint, opening the rider
                // dialog.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(emeraldPrimary.copy(alpha = 0.10f))
                        .border(1.dp, emeraldPrimary.copy(alpha = 0.28f), RoundedCornerShape(999.dp))
                        .clickable { showManageRidersDialog = true }
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    Text(
                        "Manage",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = emeraldLight
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Tapping the row toggles self delivery. Turning it on clears both rider fields;
            // turning it off leaves them empty, so a rider must be picked again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(DispatchCard)
                    .border(
                        1.dp,
                        if (isSelfDelivery) emeraldPrimary.copy(alpha = 0.4f) else DispatchBorder,
                        RoundedCornerShape(14.dp)
                    )
                    .clickable {
                        isSelfDelivery = !isSelfDelivery
                        if (isSelfDelivery) {
                            deliveryBoyName = ""
                            deliveryBoyPhone = ""
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The checkbox handles its own taps, so it repeats the row's clearing logic for
                // clicks that land on the box.
                Checkbox(
                    checked = isSelfDelivery,
                    onCheckedChange = {
                        isSelfDelivery = it
                        if (it) {
                            deliveryBoyName = ""
                            deliveryBoyPhone = ""
                        }
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = emeraldPrimary,
                        uncheckedColor = DispatchBorder,
                        checkmarkColor = slate950
                    )
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "I’ll deliver myself",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = DispatchInk
                    )
                    Text(
                        "Skip rider name when shop owner takes the bag",
                        fontSize = 11.sp,
                        color = DispatchMuted
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Three paths. If the token exists, the task is shared at once. If the token is
            // missing and the caller gave onEnsureDriverLink, the button shows a spinner and waits
            // for a refreshed order, storing it in liveOrder and sharing only if its token is now
            // non-blank. Without a callback, shareDeliveryBoyTask is called anyway and shows its
            // missing-link toast.
            OutlinedButton(
                onClick = {
                    val token = liveOrder.driver_token
                    if (!token.isNullOrBlank()) {
                        shareDeliveryBoyTask(context, liveOrder, deliveryBoyName, deliveryBoyPhone, storeName)
                    } else if (onEnsureDriverLink != null) {
                        isEnsuringLink = true
                        // The button stays disabled until onEnsureDriverLink invokes this lambda.
                        // If the refreshed order still lacks a token, nothing is shared and no
                        // message is shown.
                        onEnsureDriverLink { refreshed ->
                            isEnsuringLink = false
                            liveOrder = refreshed
                            val refreshedToken = refreshed.driver_token
                            if (!refreshedToken.isNullOrBlank()) {
                                shareDeliveryBoyTask(context, refreshed, deliveryBoyName, deliveryBoyPhone, storeName)
                            }
                        }
                    } else {
                        shareDeliveryBoyTask(context, liveOrder, deliveryBoyName, deliveryBoyPhone, storeName)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                enabled = !isEnsuringLink,
                border = BorderStroke(1.dp, emeraldPrimary.copy(alpha = 0.45f)),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = emeraldLight,
                    containerColor = emeraldPrimary.copy(alpha = 0.08f)
                )
            ) {
                if (isEnsuringLink) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = emeraldLight)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Preparing delivery link…")
                } else {
                    Icon(Icons.Default.Share, null, Modifier.size(18.dp), tint = emeraldLight)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Send tracking link to customer", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Either a rider name or self delivery is required. With self delivery the stored name
            // is the fixed text "Self delivery". The phone becomes null when blank, and it can
            // still be non-null under self delivery because typing a phone does not clear the
            // flag.
            Button(
                onClick = {
                    val trimmedName = deliveryBoyName.trim()
                    if (!isSelfDelivery && trimmedName.isBlank()) {
                        Toast.makeText(context, "Enter rider name or choose “I’ll deliver myself”", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    val name = if (isSelfDelivery) "Self delivery" else trimmedName
                    val phone = deliveryBoyPhone.trim().takeIf { it.isNotBlank() }
                    // Keep a named rider with a phone in the saved list for quick picks.
                    if (!isSelfDelivery && trimmedName.isNotBlank() && !phone.isNullOrBlank()) {
                        // Saving happens only for a named rider with a phone. The list is re-read
                        // before the remote upsert is launched, so the chips update immediately.
                        sessionManager.addDeliveryBoy(trimmedName, phone)
                        savedRiders = sessionManager.getDeliveryBoys()
                        scope.launch { upsertDeliveryBoy(trimmedName, phone) }
                    }
                    onConfirmDispatched(name, phone)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = emeraldPrimary,
                    contentColor = slate950
                )
            ) {
                Icon(Icons.Default.DirectionsBike, null, Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "Mark out for delivery",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold)
                )
            }
            Text(
                text = "Marks order out for delivery · customer is notified",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                textAlign = TextAlign.Center,
                fontSize = 11.sp,
                color = DispatchMuted
            )
        }
    }
}

/**
 * Renders the address line, the payment line and, when money must be collected, an amber alert
 * that repeats the payment label. The PAID badge appears only for a paid order with nothing to
 * collect. For example, a paid order gets the badge, while an unpaid store-credit order has
 * nothing to collect but no badge, because orderPaymentBadgeLabel checks payment_status alone.
 */
@Composable
private fun DispatchSummaryContent(
    deliveryAddress: String,
    liveOrder: OrderFullDto,
    paymentLabel: String,
    showCollectAlert: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = Icons.Default.Place,
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .padding(top = 2.dp),
                tint = emeraldLight
            )
            Spacer(modifier = Modifier.width(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = Icons.Default.MyLocation,
                    contentDescription = null,
                    modifier = Modifier
                        .size(18.dp)
                        .padding(top = 2.dp),
                    tint = emeraldLight
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = deliveryAddress,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    ),
                    color = DispatchInk
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Payments,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = DispatchMuted
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = paymentLabel,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium),
                color = DispatchInk
            )
            val paymentBadge = orderPaymentBadgeLabel(liveOrder)
            // showCollectAlert is false for every paid order, so this condition reduces to the
            // badge being non-null.
            if (paymentBadge != null && !showCollectAlert) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = paymentBadge,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = emeraldLight,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF064E3B).copy(alpha = 0.5f))
                        .border(1.dp, emeraldSuccess.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }

        // The amber row duplicates paymentLabel in bold, so an amount to collect appears twice.
        if (showCollectAlert) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(amberWarning.copy(alpha = 0.14f))
                    .border(1.dp, amberWarning.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = amberWarning
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = paymentLabel,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.ExtraBold),
                    color = amberWarning
                )
            }
        }
    }
}

/**
 * This overload is the light sheet, shown only while visible is true. On each opening it checks
 * with the backend that the order has a driver link, and it closes with a toast if the check
 * fails. It calls onAssigned as soon as the shown order's status is out_for_delivery.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DispatchDeliveryBoySheet(
    visible: Boolean,
    order: OrderFullDto,
    storeName: String,
    sessionManager: RetailerSessionManager,
    onDismiss: () -> Unit,
    onAssigned: () -> Unit
) {
    // Returning before any remember means all state below is discarded while hidden. Each
    // reopening starts with empty fields, no self delivery, and a fresh link check.
    if (!visible) return
    val context = LocalContext.current
    // skipPartiallyExpanded opens the sheet fully expanded, without the half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This is a one-time snapshot, not an observed value; it changes only where the code re-reads
    // sessionManager.getDeliveryBoys() explicitly.
    var savedRiders by remember { mutableStateOf<List<SavedDeliveryBoy>>(sessionManager.getDeliveryBoys()) }
    var showManageRidersDialog by remember { mutableStateOf(false) }
    // target below uses liveOrder when it is non-null and the order parameter otherwise.
    var liveOrder by remember { mutableStateOf<OrderFullDto?>(null) }
    var isEnsuringLink by remember { mutableStateOf(false) }
    var deliveryBoyName by remember { mutableStateOf("") }
    var deliveryBoyPhone by remember { mutableStateOf("") }
    var isSelfDelivery by remember { mutableStateOf(false) }

    // Shares the task with blank rider fields passed as null.
    fun doShare(target: OrderFullDto) {
        shareDeliveryBoyTask(
            context,
            target,
            deliveryBoyName.ifBlank { null },
            deliveryBoyPhone.ifBlank { null },
            storeName
        )
    }

    // visible is always true once this line runs, so the effect effectively restarts per order id
    // and per opening, since hiding removes it from composition.
    LaunchedEffect(order.id, visible) {
        // Prevent repeated re-entrancy if the sheet is reopened rapidly while the link is being written.
        if (isEnsuringLink) return@LaunchedEffect

        // Ensure this order is linked to the active route; if this fails, surface it and
        // close the sheet so it can never get stuck.
        isEnsuringLink = true
        // Any exception from the network call is logged and treated as not linked, so the sheet
        // goes down the failure path instead of leaving the spinner on.
        val ensured = runCatching {
            ensureRouteOrderLinked(order.id)
        }.getOrElse {
            Log.e("DeliveryDispatchSheet", "ensureRouteOrderLinked crashed: ${it.message}")
            false
        }
        isEnsuringLink = false

        // A false result closes the sheet through onDismiss after a long toast, so the user never
        // works with an unlinked order.
        if (!ensured) {
            Toast.makeText(
                context,
                "Could not link this order to Delivery Route. Please try again.",
                Toast.LENGTH_LONG
            ).show()
            onDismiss()
            return@LaunchedEffect
        }

        // Clears any rider dialog that was open from before the check finished.
        showManageRidersDialog = false

        // Re-sync master list to ensure removed riders are hidden.
        savedRiders = sessionManager.getDeliveryBoys()
    }

    // Status, sharing and the out-for-delivery check all read from this single order.
    val target = liveOrder ?: order

    // If the order is already handed off, reflect that in this flow as well.
    LaunchedEffect(target.status) {
        // Any other status leaves the sheet open; the effect runs again whenever the status changes.
        if (target.status == "out_for_delivery") onAssigned()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Delivery Boy", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = slate900)

            // Spinner shown while the link check in the effect above is running.
            if (isEnsuringLink) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("Linking order to active route…", color = DispatchMuted, fontSize = 12.sp)
                }
            }

            // Default section always visible: "Delivered by Own" (inside this bottom sheet)
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE2EBF6))
            ) {
                // Tapping anywhere on the row chooses self delivery and clears the rider fields.
                // Unlike the dark sheet's checkbox, a second tap does not switch it off; typing a
                // name or phone does.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Self delivery clears the assigned rider fields.
                            isSelfDelivery = true
                            deliveryBoyName = ""
                            deliveryBoyPhone = ""
                        }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The radio button consumes its own taps, so it repeats the row's selection
                    // logic.
                    RadioButton(
                        selected = isSelfDelivery,
                        onClick = {
                            isSelfDelivery = true
                            deliveryBoyName = ""
                            deliveryBoyPhone = ""
                        }
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Delivered by Own", fontWeight = FontWeight.Bold, color = slate900)
                        Text("No delivery-boy assignment required.", color = DispatchMuted, fontSize = 12.sp)
                    }
                }
            }

            // The button appears only when at least one rider is saved, so the dialog below opens
            // with a non-empty list.
            if (savedRiders.isNotEmpty()) {
                OutlinedButton(
                    onClick = {
                        showManageRidersDialog = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, Color(0xFFE2EBF6))
                ) {
                    Icon(Icons.Rounded.Person, null, tint = Color(0xFF2A9D70))
                    Spacer(Modifier.width(6.dp))
                    Text("Manage Saved Riders (${savedRiders.size})", color = Color(0xFF2A7BCF))
                }
            }

            if (showManageRidersDialog) {
                // Inline list of saved riders that only selects or dials a rider; it neither adds
                // nor removes entries. Dismissing re-reads the list, while "Done" just closes.
                AlertDialog(
                    onDismissRequest = {
                        showManageRidersDialog = false
                        savedRiders = sessionManager.getDeliveryBoys()
                    },
                    confirmButton = {
                        TextButton(onClick = { showManageRidersDialog = false }) { Text("Done") }
                    },
                    title = { Text("Saved Riders", fontWeight = FontWeight.Bold) },
                    text = {
                        if (savedRiders.isEmpty()) {
                            Text("No saved riders found.", color = Color.Gray)
                        } else {
                            LazyColumn {
                                items(savedRiders) { rider ->
                                    ListItem(
                                        headlineContent = { Text(rider.name, fontWeight = FontWeight.Bold) },
                                        supportingContent = { Text(rider.phone, color = IndigoPrimary) },
                                        trailingContent = {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // Selecting a rider fills both fields, turns off
                                                // self delivery and closes the dialog.
                                                IconButton(
                                                    onClick = {
                                                        isSelfDelivery = false
                                                        deliveryBoyName = rider.name
                                                        deliveryBoyPhone = rider.phone
                                                        showManageRidersDialog = false
                                                        savedRiders = sessionManager.getDeliveryBoys()
                                                    }
                                                ) {
                                                    Icon(
                                                        Icons.Rounded.CheckCircle,
                                                        "Select",
                                                        tint = DigiMoneyGreen
                                                    )
                                                }
                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in and places no call. The rider's phone is
                                                // inserted into the tel URI without encoding.
                                                IconButton(
                                                    onClick = {
                                                        context.startActivity(
                                                            Intent(Intent.ACTION_DIAL).apply {
                                                                data = Uri.parse("tel:${rider.phone}")
                                                            }
                                                        )
                                                    }
                                                ) { Icon(Icons.Rounded.Call, "Call", tint = Color(0xFF2A7BCF)) }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                )
            }

                // Divider row labelling the manual-entry fields below.
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(Modifier.weight(1f), color = Color(0xFFF0F0F0))
                    Text(" OR ASSIGN MANUALLY ", Modifier.padding(8.dp), fontSize = 10.sp, color = Color.Gray, fontWeight = FontWeight.Bold)
                    HorizontalDivider(Modifier.weight(1f), color = Color(0xFFF0F0F0))
                }

                // Typing in either field, even deleting text, turns self delivery off.
                DispatchInputField(
                    label = "DELIVERY BOY NAME",
                    value = deliveryBoyName,
                    onValueChange = {
                        deliveryBoyName = it
                        isSelfDelivery = false
                    },
                    placeholder = "Enter name"
                )
                // Here a phone edit also clears self delivery, unlike the dark sheet's phone
                // field.
                DispatchInputField(
                    label = "PHONE NUMBER",
                    value = deliveryBoyPhone,
                    onValueChange = {
                        deliveryBoyPhone = it
                        isSelfDelivery = false
                    },
                    placeholder = "+91 00000 00000",
                    keyboardType = KeyboardType.Phone
                )

                // Help text under the manual fields saying that manual assignment is optional.
                Text(
                    "Manual assignment is optional. Riders Saved detail sheet par manage karein.",
                    fontSize = 11.sp,
                    color = Color.LightGray,
                    modifier = Modifier.fillMaxWidth()
                )

            // Primary CTA for Delivery Boy flow: share the task with the rider
            val isAssignedManualOrSelf = isSelfDelivery || deliveryBoyName.isNotBlank()
            // This works out to "not self delivery and the name is blank". For example, any typed
            // name hides the Share button, and so does choosing self delivery.
            val canShareNow = !isSelfDelivery && !isAssignedManualOrSelf

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (canShareNow) {
                    // Share is offered only while no one is assigned. It sends the task to
                    // whichever rider the user picks in the chat app.
                    OutlinedButton(
                        onClick = {
                            doShare(target)
                        },
                        enabled = !isSelfDelivery,
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(Icons.Rounded.Share, null, tint = Color(0xFF2A7BCF))
                        Spacer(Modifier.width(8.dp))
                        Text("Share", color = Color(0xFF2A7BCF), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }

            }
        }
    }
}

/** The order counts as linked to the route once the backend holds a driver link for it. */
private suspend fun ensureRouteOrderLinked(orderId: Int): Boolean = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher. The result is true only when the response body parses and carries
    // a non-blank driver_token. A response without a body gives false, and exceptions propagate to
    // the caller's runCatching.
    !RetailerNetworkModule.apiService.getOrderDetail(orderId).body()?.order?.driver_token.isNullOrBlank()
}

/**
 * Label-over-value pair. The label is upper-cased and the value is limited to two lines with an
 * ellipsis.
 */
@Composable
private fun DispatchInfoRow(label: String, value: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(label.uppercase(), fontSize = 10.sp, color = DispatchMuted, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, fontSize = 14.sp, color = DispatchInk, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Light-theme text field with an upper-cased caption above it. The keyboard type defaults to text
 * and is set to phone for the mobile input.
 */
@Composable
private fun DispatchInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label.uppercase(), fontSize = 10.sp, color = DispatchMuted, fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp)
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(placeholder, color = Slate300, fontSize = 13.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = Color(0xFFE2EBF6),
                focusedBorderColor = Color(0xFF2A7BCF)
            )
        )
    }
}

// Rider info strip: the rider's avatar, name and phone, with the call and resend-slip buttons.
@Composable
internal fun DeliveryBoyInfoStrip(
    order: OrderFullDto,
    onCallRider: () -> Unit,
    onResendRiderSlip: () -> Unit
) {
    // The name and phone come from the order itself, not from the saved list, so the strip shows
    // the assignment even for riders who were never saved.
    val resolvedBoyName = order.delivery_boy_name
    val resolvedBoyPhone = order.delivery_boy_phone
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    // Look up the saved rider matching this order's name and phone, for the avatar.
    val matchedBoy = remember(resolvedBoyName, resolvedBoyPhone) {
        sessionManager.findDeliveryBoy(resolvedBoyName, resolvedBoyPhone)
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = slate900,
        border = BorderStroke(1.dp, cardBorderDark)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // matchedBoy may be null, and the avatar then relies on fallbackName, which may
                // itself be null.
                SavedRiderAvatar(
                    rider = matchedBoy,
                    fallbackName = resolvedBoyName,
                    size = 36.dp
                )
                Column {
                    // Fallback titles: with no name the strip says "Rider Dispatched", and with no
                    // phone it says "On the road to customer".
                    Text(
                        if (resolvedBoyName.isNullOrBlank()) "Rider Dispatched" else "Rider: $resolvedBoyName",
                        color = slate100,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = if (resolvedBoyPhone.isNullOrBlank()) "On the road to customer" else resolvedBoyPhone,
                        color = slate400,
                        fontSize = 11.sp
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The call button needs a phone number. The resend-slip button is always shown.
                if (!resolvedBoyPhone.isNullOrBlank()) {
                    IconButton(
                        onClick = onCallRider,
                        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(slate800)
                    ) {
                        Icon(Icons.Outlined.Call, null, tint = coral400, modifier = Modifier.size(16.dp))
                    }
                }
                IconButton(
                    onClick = onResendRiderSlip,
                    modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(slate800)
                ) {
                    Icon(Icons.Outlined.Sms, null, tint = goldAccent, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

@Composable
fun ManageDeliveryBoysDialog(
    onDismiss: () -> Unit,
    onRiderSelected: ((SavedDeliveryBoy) -> Unit)? = null,
) {
    // Dialog for adding, listing, photographing and removing saved riders. When onRiderSelected is
    // given, each row also gets a Select button.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    // The country is resolved once per dialog, so its dial code, digit limit and hint stay fixed
    // while the dialog is open.
    val country = remember { StoreCountries.findByCode(sessionManager.getCountryCode()) }
    // The list is kept as a MutableState object, so pickPhotoResult, which is not composable, can
    // write the reloaded list back into it.
    val ridersListState = remember { mutableStateOf(sessionManager.getDeliveryBoys()) }
    var ridersList by ridersListState
    // Merge the shared rider directory once when the dialog opens, then reload the local list.
    LaunchedEffect(Unit) {
        RiderDirectorySync.pullAndMerge(sessionManager)
        ridersList = sessionManager.getDeliveryBoys()
    }

    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Held as a state object for the same reason as the rider list: the picker callback reads and
    // clears it outside this composable.
    val pickingRiderIdState = remember { mutableStateOf<String?>(null) }
    var pickingRiderId by pickingRiderIdState

    // The picked image belongs to the rider whose id was stored in pickingRiderId before launch.
    val pickRiderPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        pickPhotoResult(context, sessionManager, pickingRiderIdState, ridersListState, uri)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Slate900,
        title = {
            Column {
                Text("Delivery partners", color = WhiteSurface, fontWeight = FontWeight.ExtraBold)
                Text(
                    text = "Register riders after assigning an order. Select one to save rider name.",
                    color = Slate500,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                Text(
                    "Save name, mobile & photo for dispatch and settlement. Track cash collected per rider.",
                    color = Slate400,
                    fontSize = 11.5.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Slate800,
                    border = BorderStroke(1.dp, CardBorderDark),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            text = "Add delivery partner",
                            color = WhiteSurface,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { newName = it },
                            label = { Text("Rider name *") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            leadingIcon = {
                                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // Non-digits are dropped, one leading zero is removed unless the dial code
                        // is "+0", and the result is cut to the country's limit with a ceiling of
                        // 15 digits. For example, pasting "098765 43210" with a limit of 10 gives
                        // "9876543210". Because this runs on every keystroke, a lone typed "0"
                        // becomes empty, so a stored number never starts with zero.
                        OutlinedTextField(
                            value = newPhone,
                            onValueChange = { input ->
                                var digits = input.filter { it.isDigit() }
                                if (digits.startsWith("0") && country.dialCode != "+0") {
                                    digits = digits.drop(1)
                                }
                                val maxDigits = country.phoneMaxDigits.coerceAtMost(15)
                                newPhone = digits.take(maxDigits)
                            },
                            label = { Text("Mobile *") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(8.dp),
                            leadingIcon = {
                                Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                            prefix = { Text(country.dialCode) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                        // The flag and format hint come from the same country record, to guide the
                        // length of the input.
                        Text(
                            text = "${country.flag} ${country.phoneFormatHint}",
                            color = Slate500,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                        )
                        errorMessage?.let {
                            Text(it, color = DigiDangerRed, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
                        }
                        // addDeliveryBoy returns a Result. On success the returned rider's name
                        // and phone are upserted remotely, the inputs are cleared and the list is
                        // reloaded. On failure the exception message is shown and the typed text
                        // is kept for correction.
                        Button(
                            onClick = {
                                sessionManager.addDeliveryBoy(newName, newPhone)
                                    .onSuccess {
                                        scope.launch { upsertDeliveryBoy(it.name, it.phone) }
                                        newName = ""
                                        newPhone = ""
                                        errorMessage = null
                                        ridersList = sessionManager.getDeliveryBoys()
                                    }
                                    .onFailure { errorMessage = it.message }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = newName.isNotBlank() && newPhone.isNotBlank(),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Slate700),
                        ) {
                            Text("Save delivery boy", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }

                Text(
                    text = "Saved Riders (${ridersList.size})",
                    color = Slate300,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 6.dp)
                )

                if (ridersList.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                        Text("No delivery partners saved yet.", color = Slate500, fontSize = 12.sp)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One row per saved rider, drawn lazily so a long list scrolls inside the
                        // dialog's 480 dp height limit.
                        items(ridersList) { boy ->
                            // Collected and outstanding are looked up per row by rider phone, the
                            // cash ledger's key, on each composition of that row.
                            val collected = rememberRiderCollected(boy.phone)
                            // This uses the same ledger call as collected, but collected is cached
                            // per phone by rememberRiderCollected, while this value is re-read on
                            // every recomposition of the row.
                            val outstanding = sessionManager.getDeliveryBoyCash(boy.phone)

                            Surface(
                                color = Color.Transparent,
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, CardBorderDark),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Brush.linearGradient(listOf(Slate900, Slate850))).padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    SavedRiderAvatar(
                                        rider = boy,
                                        fallbackName = boy.name,
                                        size = 42.dp,
                                        modifier = if (boy.profileImagePath.isNullOrBlank() && boy.profileImageUrl.isNullOrBlank()) {
                                            Modifier.clickable {
                                                // The id must be stored before launch, because the
                                                // picker result arrives later and pickPhotoResult
                                                // identifies the rider only through this state.
                                                pickingRiderId = boy.id
                                                pickRiderPhoto.launch("image/*")
                                            }
                                        } else {
                                            Modifier
                                        },
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(boy.name, color = WhiteSurface, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.Call, contentDescription = null, tint = Slate400, modifier = Modifier.size(10.dp))
                                            Spacer(Modifier.width(4.dp))
                                            Text(boy.phone, color = Slate400, fontSize = 11.sp)
                                        }
                                        // The money line appears when either figure is positive,
                                        // and it shows both figures, even if one is zero.
                                        if (collected > 0 || outstanding > 0) {
                                            Text(
                                                text = "Collected: ${CurrencyHelper.format(collected)} · Pending: ${CurrencyHelper.format(outstanding)}",
                                                color = DigiMoneyGreen,
                                                fontSize = 9.5.sp,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                        // Shown when the rider carries an order id or a proof
                                        // file. A missing order id prints as "-".
                                        if (!boy.orderId.isNullOrBlank() || !boy.proofPath.isNullOrBlank()) {
                                            Text(
                                                text = "Order ${boy.orderId ?: "-"} · Nominee: ${if (!boy.proofPath.isNullOrBlank()) "Attached" else "Not attached"}",
                                                color = Slate500,
                                                fontSize = 9.sp,
                                                modifier = Modifier.padding(top = 2.dp),
                                            )
                                        }
                                        // Each rider's idLabel is shown as a small caption.
                                        Text(boy.idLabel, color = Slate500, fontSize = 9.sp, modifier = Modifier.padding(top = 2.dp))
                                    }
                                    // Select is offered only when a caller passed onRiderSelected,
                                    // so the dialog can also serve as a plain management screen.
                                    if (onRiderSelected != null) {
                                        TextButton(onClick = { onRiderSelected(boy) }) {
                                            Text("Select", color = DigiSaffron, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                        }
                                    }
                                    // Removal is keyed by phone. The local list is reloaded right
                                    // away, and the remote delete runs in the dialog's scope,
                                    // which is cancelled if the dialog leaves composition first.
                                    IconButton(
                                        onClick = {
                                            sessionManager.removeDeliveryBoy(boy.phone)
                                            ridersList = sessionManager.getDeliveryBoys()
                                            scope.launch { RiderDirectorySync.delete(boy.phone) }
                                        },
                                    ) {
                                        Icon(Icons.Default.Delete, "Remove", tint = DigiDangerRed.copy(alpha = 0.7f), modifier = Modifier.size(18.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onDismiss, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Slate700)) {
                Text("Done", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
        }
    )
}

/** Cash the rider holds, from the session's cash ledger, which is keyed by phone. */
@Composable
internal fun rememberRiderCollected(phone: String): Double {
    // Remembered per phone, so the amount is read once for each phone and does not change with
    // later ledger updates while the row stays in composition.
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    return remember(phone) { sessionManager.getDeliveryBoyCash(phone) }
}

// State accessors used by the rider management dialog.
private fun readRidersList(ridersListState: MutableState<List<SavedDeliveryBoy>>): List<SavedDeliveryBoy> {
    return ridersListState.value
}

private fun writeRidersList(ridersListState: MutableState<List<SavedDeliveryBoy>>, value: List<SavedDeliveryBoy>) {
    ridersListState.value = value
}

private fun readNewName(newNameState: MutableState<String>): String {
    return newNameState.value
}

private fun writeNewName(newNameState: MutableState<String>, value: String) {
    newNameState.value = value
}

private fun readNewPhone(newPhoneState: MutableState<String>): String {
    return newPhoneState.value
}

private fun writeNewPhone(newPhoneState: MutableState<String>, value: String) {
    newPhoneState.value = value
}

private fun readErrorMessage(errorMessageState: MutableState<String?>): String? {
    return errorMessageState.value
}

private fun writeErrorMessage(errorMessageState: MutableState<String?>, value: String?) {
    errorMessageState.value = value
}

/**
 * Returns the id of the rider the current photo pick is for, or null when no pick is pending.
 */
private fun readPickingRiderId(pickingRiderIdState: MutableState<String?>): String? {
    return pickingRiderIdState.value
}

private fun writePickingRiderId(pickingRiderIdState: MutableState<String?>, value: String?) {
    pickingRiderIdState.value = value
}

// ── Photo picked for an existing rider ────────────────────────────────

// Handles the image picked for the rider whose ID is held in pickingRiderIdState.
private fun pickPhotoResult(
    context: Context,
    sessionManager: RetailerSessionManager,
    pickingRiderIdState: MutableState<String?>,
    ridersListState: MutableState<List<SavedDeliveryBoy>>,
    uri: Uri?
) {
    // Read before anything else, because the last step below clears it whatever the outcome.
    val pickingRiderId = readPickingRiderId(pickingRiderIdState)
    // uri is null if the user backed out of the picker
    if (uri != null && pickingRiderId != null) {
        // Remove old photo before saving new one to keep internal storage clean
        val old = readRidersList(ridersListState).find { r -> r.id == pickingRiderId }
        // The rider's previous local photo is passed for deletion before the new one is saved. A
        // rider that is not found, or has no local path, passes null.
        RiderPhotoStorage.deletePhoto(old?.profileImagePath)

        // saveFromUri stores the picked image for this rider id and returns its path, or null when
        // saving fails.
        val path = RiderPhotoStorage.saveFromUri(
            context  = context,
            riderId  = pickingRiderId,
            uri      = uri
        )
        // The new path is stored in the session before the list is reloaded, so the reloaded rider
        // carries the new photo.
        if (path != null) {
            sessionManager.updateDeliveryBoyPhoto(pickingRiderId, path)
            // reload the list so it shows the new photo
            writeRidersList(ridersListState, sessionManager.getDeliveryBoys())
            Toast.makeText(context, "Photo updated", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Could not save photo", Toast.LENGTH_SHORT).show()
        }
    }
    // Cleared on success, failure and cancel alike, so a later picker result cannot be attached to
    // a rider chosen earlier.
    writePickingRiderId(pickingRiderIdState, null)
}
