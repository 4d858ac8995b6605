package com.prileno.retailer.ui.delivery

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.SavedDeliveryBoy

private val DispatchInk = Color(0xFFF3F6FB)
private val DispatchMuted = Color(0xFF94A3B8)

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
    // Returning before any remember call means the sheet's state is dropped while hidden, so each
    // reopen starts with empty rider fields and a fresh saved-rider snapshot.
    if (!visible) return
    val context = LocalContext.current
    // Skipping the partial state makes the sheet open straight to full height, so the manual input
    // fields are reachable without dragging.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This is a one-time snapshot, not an observed value; it changes only where the code re-reads
    // sessionManager.deliveryBoys explicitly.
    var savedRiders by remember { mutableStateOf<List<SavedDeliveryBoy>>(sessionManager.deliveryBoys) }
    var showManageRidersDialog by remember { mutableStateOf(false) }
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

    // Keyed on orderId as well as visible, so switching to another order while the sheet stays
    // open links the new order too.
    LaunchedEffect(order.orderId, visible) {
        // Prevent repeated re-entrancy if the sheet is reopened rapidly while the link is being written.
        if (isEnsuringLink) return@LaunchedEffect

        // Ensure this order is linked to the active route; if this fails, surface it and
        // close the sheet so it can never get stuck.
        isEnsuringLink = true
        // An exception from the link call is logged and counted as false, so it takes the same
        // toast-and-dismiss path as a plain failure.
        val ensured = runCatching {
            sessionManager.ensureRouteOrderLinked(order.orderId)
        }.getOrElse {
            Log.e("DeliveryDispatchSheet", "ensureRouteOrderLinked crashed: ${it.message}")
            false
        }
        // Cleared before the result is checked so the progress row disappears on both the success
        // and failure paths.
        isEnsuringLink = false

        // On failure the early return also skips the rider re-sync below, since the sheet is being
        // dismissed anyway.
        if (!ensured) {
            android.widget.Toast.makeText(
                context,
                "Could not link this order to Delivery Route. Please try again.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            onDismiss()
            return@LaunchedEffect
        }

        // Closes a rider dialog that may still be open from before the link finished.
        showManageRidersDialog = false

        // Re-sync master list to ensure removed riders are hidden.
        savedRiders = sessionManager.deliveryBoys
    }

    // Falls back to the order passed in whenever liveOrder is null.
    val target = liveOrder ?: order

    // If the order is already handed off, reflect that in this flow as well.
    LaunchedEffect(target.outForDelivery, target.outForDeliveryAt) {
        // Only an explicit true counts; null or false leaves the sheet open. Keying on the
        // timestamp too re-fires this when the hand-off time changes.
        if (target.outForDelivery == true) onAssigned()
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
            Text("Delivery Boy", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = DispatchInk)

            if (isEnsuringLink) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("Linking order to active route…", color = DispatchMuted, fontSize = 12.sp)
                }
            }

            // ✅ Default section always visible: "Delivered by Own" (inside this bottom sheet)
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE2EBF6))
            ) {
                // The row and its radio button run the same handler, and both clear the rider
                // fields so a self delivery never keeps a manual name or phone.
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
                        Text("Delivered by Own", fontWeight = FontWeight.Bold, color = DispatchInk)
                        Text("No delivery-boy assignment required.", color = DispatchMuted, fontSize = 12.sp)
                    }
                }
            }

            // The dialog can only be opened from this button, so it is only offered when at least
            // one saved rider exists.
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
                // Done only closes the dialog. The list is re-read from the session on an outside
                // dismiss, on selecting a rider, and after a successful link.
                AlertDialog(
                    onDismissRequest = {
                        showManageRidersDialog = false
                        savedRiders = sessionManager.deliveryBoys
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
                                        supportingContent = { Text(rider.phone, color = Color(0xFF6366F1)) },
                                        trailingContent = {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // Selecting copies the rider's name and phone into
                                                // the manual fields and turns off self delivery, so
                                                // the choice stays editable below.
                                                IconButton(
                                                    onClick = {
                                                        isSelfDelivery = false
                                                        deliveryBoyName = rider.name
                                                        deliveryBoyPhone = rider.phone
                                                        showManageRidersDialog = false
                                                        savedRiders = sessionManager.deliveryBoys
                                                    }
                                                ) {
                                                    Icon(
                                                        Icons.Rounded.CheckCircle,
                                                        "Select",
                                                        tint = Color(0xFF22C55E)
                                                    )
                                                }
                                                IconButton(
                                                    onClick = {
                                                        context.startActivity(
                                                            Intent(Intent.ACTION_DIAL).apply {
                                                                // The stored phone goes into the tel: URI as it is.
                                                                // ACTION_DIAL only opens the dialer with the number
                                                                // filled in and does not place the call.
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

                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(Modifier.weight(1f), color = Color(0xFFF0F0F0))
                    Text(" OR ASSIGN MANUALLY ", Modifier.padding(8.dp), fontSize = 10.sp, color = Color.Gray, fontWeight = FontWeight.Bold)
                    HorizontalDivider(Modifier.weight(1f), color = Color(0xFFF0F0F0))
                }

                // Typing in either field turns off self delivery, so the two modes never stay
                // selected together.
                DispatchInputField(
                    label = "DELIVERY BOY NAME",
                    value = deliveryBoyName,
                    onValueChange = {
                        deliveryBoyName = it
                        isSelfDelivery = false
                    },
                    placeholder = "Enter name"
                )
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

                Text(
                    "Manual assignment is optional. Riders Saved detail sheet par manage karein.",
                    fontSize = 11.sp,
                    color = Color.LightGray,
                    modifier = Modifier.fillMaxWidth()
                )

            // ✅ Primary CTA for Delivery Boy flow: share the task with the rider
            val isAssignedManualOrSelf = isSelfDelivery || deliveryBoyName.isNotBlank()
            // This reduces to "not self delivery and name blank"; the phone plays no part. With
            // name "" and phone "98..." the Share button shows; with name "A" or self delivery
            // chosen it is hidden.
            val canShareNow = !isSelfDelivery && !isAssignedManualOrSelf

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // When canShareNow is false the row composes nothing, so no Share action is
                // offered.
                if (canShareNow) {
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

/**
 * The label is upper-cased, and long values are cut to two lines with an ellipsis.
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
 * This is a controlled single-line field: the shown text changes only when the caller updates
 * value from onValueChange. The keyboard type defaults to plain text.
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
            placeholder = { Text(placeholder, color = Color(0xFFCBD5E1), fontSize = 13.sp) },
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
