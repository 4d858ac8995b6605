/*
 * Builds the pieces around the packing list: the order photo, the list heading with its hide-done
 * filter chip, an entry form for orders that have no lines yet, and the text field colours shared
 * by that form. None of these composables keeps state of its own; each reads State values and
 * writes MutableState holders that the caller passes in, so the filter flag and the typed form
 * text belong to the caller. The entry form hands its values to viewModel.addMerchantItem and
 * clears the fields only when the callback reports success. packFieldColors styles every field in
 * the form the same way.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.EmeraldLight
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.OnMint
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.AppConfig

/** The photo of the customer's handwritten list, when the order came as a picture. */
@Composable
internal fun OrderImage(order: OrderFullDto) {
    Spacer(Modifier.height(8.dp))
    // heightIn(max = 320.dp) with ContentScale.Fit scales a tall photo down whole instead of
    // cropping it, and the Slate950 background fills the space beside it.
    AsyncImage(
        model = AppConfig.resolveMediaUrl(order.image_url),
        contentDescription = "Order photo",
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Slate950)
            .border(0.5.dp, IndigoPrimary.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Fit,
    )
}

/** Heading of the item list with its count, and the chip that hides lines already done. */
@Composable
internal fun ItemsFilterBar(
    isLocked: Boolean,
    items: State<List<OrderItemDetailDto>>,
    hidePackedItems: MutableState<Boolean>,
) {
    // Reading items.value here makes the heading and the done count recompose whenever the list
    // changes.
    val list = items.value
    // Done means packed or out of stock: the same lines the list hides.
    val doneCount = list.count { it.is_available == 0 || it.isPackReady() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is every line, done or not, e.g. "PACKING LIST · 5" while unlocked and "BILLED
        // ITEMS · 5" once locked.
        Text(
            "${if (isLocked) "BILLED ITEMS" else "PACKING LIST"} · ${list.size}",
            color = PackMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
        )
        // With no lines there is nothing to hide, so the chip is left out and only the heading
        // shows.
        if (list.isNotEmpty()) {
            // The chip only flips the caller's flag; it filters nothing itself.
            FilterChip(
                selected = hidePackedItems.value,
                onClick = { hidePackedItems.value = !hidePackedItems.value },
                label = { Text("Hide packed · $doneCount", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) },
                leadingIcon = if (hidePackedItems.value) {
                    { Icon(Icons.Default.Check, null, Modifier.size(16.dp)) }
                } else {
                    // With no leading icon, an unselected chip shows only its label.
                    null
                },
                shape = RoundedCornerShape(999.dp),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = PackCard,
                    labelColor = PackMuted,
                    selectedContainerColor = EmeraldPrimary.copy(alpha = 0.18f),
                    selectedLabelColor = EmeraldLight,
                    selectedLeadingIconColor = EmeraldLight,
                ),
            )
        }
    }
}

/**
 * An order sent as a note or photo has no lines yet: the packer types the bill lines here, one at a
 * time, each sent to the order as a merchant item.
 */
@Composable
internal fun EmptyItemsPrompt(
    viewModel: PackingViewModel,
    orderId: Int,
    addItemName: MutableState<String>,
    addItemQty: MutableState<String>,
    addItemPrice: MutableState<String>,
    isActionLoading: State<Boolean>,
) {
    // The amber border sets this prompt apart from the item cards, which use their status colour.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = RoundedCornerShape(18.dp),
        color = PackCard,
        border = BorderStroke(1.dp, AmberWarning.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("No items on this order yet", color = PackInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "Read the customer's note or photo and add each bill line here.",
                color = PackMuted,
                fontSize = 12.sp,
            )
            // Each keystroke goes straight into the caller's holder, so the typed text lives with
            // the caller, not with this composable.
            OutlinedTextField(
                value = addItemName.value,
                onValueChange = { addItemName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Item name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = packFieldColors(),
            )
            // Quantity and price split the row evenly through weight(1f) on each.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = addItemQty.value,
                    onValueChange = { addItemQty.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Qty") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(12.dp),
                    colors = packFieldColors(),
                )
                OutlinedTextField(
                    value = addItemPrice.value,
                    onValueChange = { addItemPrice.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Unit price") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(12.dp),
                    colors = packFieldColors(),
                )
            }
            // Example: quantity "2.5" and price "abc" are sent as 2.5 and -1.0; a blank quantity
            // becomes 0.0. The name is sent untrimmed, and the button is disabled while
            // isActionLoading is true, so no second line can be sent during a pending call.
            Button(
                onClick = {
                    // Unreadable numbers go through as invalid, so the view model shows its message.
                    viewModel.addMerchantItem(
                        orderId,
                        addItemName.value,
                        addItemQty.value.trim().toDoubleOrNull() ?: 0.0,
                        addItemPrice.value.trim().toDoubleOrNull() ?: -1.0,
                    ) { added ->
                        if (added) {
                            // Clearing happens only on success, so after a failed add the typed
                            // values stay for correction.
                            addItemName.value = ""
                            addItemQty.value = ""
                            addItemPrice.value = ""
                        }
                    }
                },
                enabled = !isActionLoading.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary, contentColor = OnMint),
            ) {
                Text("Add bill line", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * The container stays PackCardLift whether focused or not, so focus changes only the border, label
 * and cursor colours.
 */
@Composable
internal fun packFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = PackInk,
    unfocusedTextColor = PackInk,
    cursorColor = EmeraldLight,
    focusedBorderColor = EmeraldPrimary,
    unfocusedBorderColor = CardBorderDark,
    focusedLabelColor = EmeraldLight,
    unfocusedLabelColor = PackMuted,
    focusedContainerColor = PackCardLift,
    unfocusedContainerColor = PackCardLift,
)
