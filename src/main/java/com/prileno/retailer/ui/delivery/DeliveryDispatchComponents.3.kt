package com.prileno.retailer.ui.delivery

import android.widget.Toast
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.emeraldDark
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.RiderDirectorySync
import kotlinx.coroutines.launch

// Bottom sheet that confirms a hand-over to a rider or to the shop itself, plus its colour tokens.
internal val DispatchCard = Color(0xFF121820)
internal val DispatchBorder = Color(0xFF2A3545)
private val DispatchInk = Color(0xFFF3F6FB)
internal val DispatchMuted = Color(0xFF94A3B8)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DispatchDeliveryBoySheet(
    order: OrderFullDto,
    storeName: String,
    onDismiss: () -> Unit,
    onConfirmDispatched: (name: String, phone: String?) -> Unit,
    onEnsureDriverLink: (((OrderFullDto) -> Unit) -> Unit)? = null
) {
    // Seeded from the order only on first composition. Later changes to order.delivery_boy_name do
    // not overwrite what the user has typed.
    var deliveryBoyName by remember { mutableStateOf(order.delivery_boy_name ?: "") }
    // Same as the name: seeded once from the order, then owned by the text field.
    var deliveryBoyPhone by remember { mutableStateOf(order.delivery_boy_phone ?: "") }
    // Always starts unchecked, even if the order was dispatched as self delivery before.
    var isSelfDelivery by remember { mutableStateOf(false) }
    // Resets to the incoming order whenever its id, driver token or payment fields change. In
    // between, it can hold the refreshed copy returned by onEnsureDriverLink.
    var liveOrder by remember(order.id, order.driver_token, order.payment_mode, order.payment_status) {
        mutableStateOf(order)
    }
    var isEnsuringLink by remember { mutableStateOf(false) }
    var showManageRidersDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read once per sheet; every rider read and write below goes through this store.
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }

    // Also follows changes to any other field of the order. A newer order from the caller replaces
    // a refreshed copy set by the share flow.
    LaunchedEffect(order) {
        liveOrder = order
    }

    // Read synchronously so the chips show at once, before the sync below finishes.
    var savedRiders by remember { mutableStateOf(sessionManager.getDeliveryBoys()) }
    LaunchedEffect(Unit) {
        // Set before the chips format rider cash, so amounts use the store's symbol.
        CurrencyHelper.setDefaultSymbol(sessionManager.getCurrencySymbol())
        // The list is read again after the merge; otherwise chips would keep showing the pre-sync
        // snapshot.
        RiderDirectorySync.pullAndMerge(sessionManager)
        savedRiders = sessionManager.getDeliveryBoys()
    }

    // Landmark first; otherwise the last two parts of the address, or a shortened address.
    val deliveryAddress = liveOrder.customer_landmark?.takeIf { it.isNotBlank() }
        ?: liveOrder.customer_address?.takeIf { it.isNotBlank() }?.let { addr ->
            val segments = addr.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            when {
                // Keeps the last two comma parts, e.g. "12 Main Rd, Sector 5, Pune" shows "Sector
                // 5, Pune". Empty parts from ",," are dropped first.
                segments.size >= 2 -> segments.takeLast(2).joinToString(", ")
                // Single-part address over 40 chars: the first 36 chars plus "…", so 37 chars
                // shown. Exactly 40 or fewer shows as is.
                addr.length > 40 -> addr.take(36) + "…"
                else -> addr
            }
        } ?: "Market Area"
    // The label feeds both the payment row and the amber alert. The flag decides which of the two
    // carries it.
    val (paymentLabel, showCollectAlert) = orderCollectPaymentInfo(liveOrder)

    // On both dismiss and pick, the list is read again so changes made in the dialog show in the
    // chips.
    if (showManageRidersDialog) {
        ManageDeliveryBoysDialog(
            onDismiss = {
                showManageRidersDialog = false
                savedRiders = sessionManager.getDeliveryBoys()
            },
            onPick = { rider ->
                isSelfDelivery = false
                deliveryBoyName = rider.name
                deliveryBoyPhone = rider.phone
                showManageRidersDialog = false
                savedRiders = sessionManager.getDeliveryBoys()
            }
        )
    }

    // Dismissing only calls onDismiss; the caller must stop showing the sheet.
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
                // The count is hidden when no riders are saved, rather than showing "0 saved".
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
            // IntrinsicSize.Min with fillMaxHeight on both fields keeps name and mobile at the
            // same height.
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
                // Editing the phone leaves self delivery as it is, so a phone can be typed while
                // self delivery is on.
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
                        // Read from the session store for every chip on each recomposition.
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
                                    riderName = boy.name,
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
                                // The cash tag shows only for a positive balance.
                                if (riderCash > 0.0) {
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // Drops ".00" from whole amounts, e.g. "150.00" becomes "150".
                                    // "150.50" is left unchanged.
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
                    // With no saved riders, this hint opens the same dialog as Manage.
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
                // Shown whether or not riders are saved, as the last item in the scrolling row.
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
                        // Turning self delivery on clears name and phone. Turning it off leaves
                        // them empty for the user to refill. The checkbox below must keep the same
                        // rule.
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
                // Mirrors the row click, since a tap on the checkbox does not reach the row's
                // clickable.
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

            OutlinedButton(
                onClick = {
                    val token = liveOrder.driver_token
                    if (!token.isNullOrBlank()) {
                        // A token is already present, so the link is shared straight away.
                        shareDispatch(context, storeName, deliveryBoyName, deliveryBoyPhone, liveOrder)
                    } else if (onEnsureDriverLink != null) {
                        // Disables the button and shows the spinner until the callback returns, so
                        // taps cannot start a second request.
                        isEnsuringLink = true
                        // Name and phone are read when the callback runs, so edits made while
                        // waiting are included.
                        onEnsureDriverLink { refreshed ->
                            isEnsuringLink = false
                            // Keeps the refreshed order, so a second tap finds the token and
                            // shares directly.
                            liveOrder = refreshed
                            val refreshedToken = refreshed.driver_token
                            // Without a token after the refresh, nothing is shared; only the
                            // spinner stops.
                            if (!refreshedToken.isNullOrBlank()) {
                                shareDispatch(context, storeName, deliveryBoyName, deliveryBoyPhone, refreshed)
                            }
                        }
                    } else {
                        // No way to get a token here, so the order is shared as it stands.
                        shareDispatch(context, storeName, deliveryBoyName, deliveryBoyPhone, liveOrder)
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
                        // Saved locally first, so the chip list updates at once.
                        sessionManager.addDeliveryBoy(trimmedName, phone)
                        savedRiders = sessionManager.getDeliveryBoys()
                        // Runs in the sheet's composition scope, so it is cancelled if the sheet
                        // leaves composition before it finishes. The local save above stays either
                        // way.
                        scope.launch { persistRider(trimmedName, phone) }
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
 * Read-only summary: a shortened delivery address, then the payment line, then an amber alert when
 * payment must be collected.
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
            // The address text sits in the inner row after both icons. The outer row only leads
            // with the place icon.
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
            // The badge is skipped while the collect alert shows, so the payment status is not
            // given twice.
            val paymentBadge = orderPaymentBadgeLabel(liveOrder)
            if (paymentBadge != null && !showCollectAlert) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = paymentBadge,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = Color(0xFF6EE7B7),
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF064E3B).copy(alpha = 0.5f))
                        .border(1.dp, Color(0xFF34D399).copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }

        // Repeats the payment label in amber as the call to collect; the plain row above still
        // shows it too.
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
