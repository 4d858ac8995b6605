package com.prileno.retailer.ui.delivery

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.DigiDangerRed
import com.prileno.retailer.ui.theme.DigiMoneyGreen
import com.prileno.retailer.ui.theme.DigiSaffron
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.Slate700
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate850
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.WhiteSurface
import com.prileno.retailer.utils.FormatUtils
import com.prileno.retailer.utils.RiderDirectorySync
import com.prileno.retailer.utils.SavedDeliveryBoy
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Spacer

@Composable
fun ManageDeliveryBoysDialog(
    onDismiss: () -> Unit,
    onRiderSelected: ((SavedDeliveryBoy) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionManager = remember { DigiParchiRetailerApp.getInstance().sessionManager }
    // Looked up once when the dialog opens. It supplies the dial-code prefix, the format hint and
    // the digit limit for the mobile field.
    val country = remember { StoreCountries.findByCode(sessionManager.countryCode) }
    // Read synchronously so locally saved riders show at once. The merge below replaces this list
    // when it finishes.
    var ridersList by remember { mutableStateOf(sessionManager.getDeliveryBoys()) }
    // Merge the shared rider directory once when the dialog opens, then reload the local list.
    LaunchedEffect(Unit) {
        RiderDirectorySync.pullAndMerge(sessionManager)
        // Reassigned after the merge so riders pulled from the directory appear without reopening
        // the dialog.
        ridersList = sessionManager.getDeliveryBoys()
    }

    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var pickingRiderId by remember { mutableStateOf<String?>(null) }

    // The picked image belongs to the rider whose id was stored in pickingRiderId before launch.
    val pickRiderPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        val riderId = pickingRiderId
        // Cleared before the null check, so a cancelled pick also resets it. Each avatar tap sets
        // it again before launching.
        pickingRiderId = null
        if (uri != null && riderId != null) {
            sessionManager.setDeliveryBoyPhoto(context, riderId, uri)
            ridersList = sessionManager.getDeliveryBoys()
        }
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
                        OutlinedTextField(
                            value = newPhone,
                            onValueChange = { input ->
                                var digits = input.filter { it.isDigit() }
                                if (digits.startsWith("0") && country.dialCode != "+0") {
                                    digits = digits.drop(1)
                                }
                                val maxDigits = country.phoneLength.coerceAtMost(15)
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
                        Text(
                            text = "${country.flagEmoji} ${country.phoneFormatHint}",
                            color = Slate500,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                        )
                        errorMessage?.let {
                            Text(it, color = DigiDangerRed, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
                        }
                        Button(
                            onClick = {
                                sessionManager.addDeliveryBoy(newName, newPhone)
                                    .onSuccess {
                                        newName = ""
                                        newPhone = ""
                                        errorMessage = null
                                        // Reloaded from storage rather than appended, so the list
                                        // matches what sessionManager actually saved.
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

                // With no saved riders, a placeholder is shown instead of an empty list.
                if (ridersList.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                        Text("No delivery partners saved yet.", color = Slate500, fontSize = 12.sp)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(ridersList) { boy ->
                            val bgBrush = Brush.linearGradient(listOf(Slate900, Slate850))
                            // Collected and outstanding are looked up per row by rider id on each
                            // composition of that row.
                            val collected = rememberRiderCollected(boy.id)
                            val outstanding = sessionManager.getOutstandingCash(boy.id)

                            Surface(
                                color = Color.Transparent,
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, CardBorderDark),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bgBrush).padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RiderAvatar(
                                        boy = boy,
                                        size = 42,
                                        showUploadHint = true,
                                        onClick = if (boy.localAvatarPath.isNullOrBlank() && boy.avatarUrl.isNullOrBlank()) {
                                            {
                                                // The id must be stored before launch, because the
                                                // result callback reads it to know which rider the
                                                // image belongs to.
                                                pickingRiderId = boy.id
                                                pickRiderPhoto.launch("image/*")
                                            }
                                        } else {
                                            null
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
                                        // The money line is hidden when neither amount is above
                                        // zero.
                                        if (collected > 0 || outstanding > 0) {
                                            Text(
                                                text = "Collected: ${FormatUtils.formatCurrency(collected)} · Pending: ${FormatUtils.formatCurrency(outstanding)}",
                                                color = DigiMoneyGreen,
                                                fontSize = 9.5.sp,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                        // Shown when either an order id or a proof path exists. A
                                        // null order id prints as "-".
                                        if (!boy.orderId.isNullOrBlank() || !boy.proofPath.isNullOrBlank()) {
                                            Text(
                                                text = "Order ${boy.orderId ?: "-"} · Nominee: ${if (!boy.proofPath.isNullOrBlank()) "Attached" else "Not attached"}",
                                                color = Slate500,
                                                fontSize = 9.sp,
                                                modifier = Modifier.padding(top = 2.dp),
                                            )
                                        }
                                        Text(boy.idLabel, color = Slate500, fontSize = 9.sp, modifier = Modifier.padding(top = 2.dp))
                                    }
                                    // The Select button appears only when a caller passed
                                    // onRiderSelected. Selecting does not close this dialog; the
                                    // caller decides that.
                                    if (onRiderSelected != null) {
                                        TextButton(onClick = { onRiderSelected(boy) }) {
                                            Text("Select", color = DigiSaffron, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                        }
                                    }
                                    IconButton(
                                        onClick = {
                                            sessionManager.removeDeliveryBoy(boy.id)
                                            ridersList = sessionManager.getDeliveryBoys()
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
