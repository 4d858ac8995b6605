/*
 * Draws the supplier picker of the wholesale restock flow as a chunk of lazy list content. The
 * caller owns every piece of state and passes it in as MutableState, so taps here write straight
 * back to the caller. The filtered supplier list also comes from the caller. This code only reads
 * it and shows either a row of supplier cards or, when it is empty, a field for typing a
 * supplier's WhatsApp number. Picking a card clears any typed number and sets the buy step to
 * "list".
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.WholesalerDto
import com.prileno.retailer.ui.theme.EmeraldLight
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.LightGreyOverlay
import com.prileno.retailer.ui.theme.NavySurface
import com.prileno.retailer.ui.theme.Slate400

/**
 * Is an extension on LazyItemScope, so it must run inside a lazy list item. The full list feeds
 * only the size check, while the cards come from filteredWholesalers, which may be a narrower
 * subset.
 */
@Composable
internal fun LazyItemScope.WholesaleRestockSupplierItemContent(
    filteredWholesalers: List<WholesalerDto>,
    showAddWholesalerDialog: MutableState<Boolean>,
    wholesalersState: MutableState<List<WholesalerDto>>,
    selectedSupplierCategoryState: MutableState<String>,
    selectedWholesalerState: MutableState<WholesalerDto?>,
    manualSupplierPhoneState: MutableState<String>,
    buyStepState: MutableState<String>
) {
    // Read-only delegate, because this code never replaces the supplier list.
    val wholesalers by wholesalersState
    // These var delegates write through to the caller's MutableState, so each assignment below
    // recomposes the caller too.
    var selectedSupplierCategory by selectedSupplierCategoryState
    var selectedWholesaler by selectedWholesalerState
    var manualSupplierPhone by manualSupplierPhoneState
    var buyStep by buyStepState

    // ── Supplier section header with add button ──────────────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Suppliers", color = Slate400, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The "Add supplier" pill only raises showAddWholesalerDialog. What that flag opens is
        // decided by whoever observes it.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(EmeraldPrimary.copy(alpha = 0.12f))
                .border(1.dp, EmeraldPrimary.copy(alpha = 0.28f), RoundedCornerShape(999.dp))
                .clickable { showAddWholesalerDialog.value = true }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp), tint = EmeraldLight)
            Text("Add supplier", color = EmeraldLight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
    // ── Supplier category filter (only when list is large) ──────
    if (wholesalers.size > 4) {
        // The chips appear only when more than four suppliers exist. With 5 suppliers they show,
        // and with 4 they are hidden. A previously chosen category stays in the state either way.
        LazyRow(
            modifier = Modifier.padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A chip is selected by plain string equality with the stored category. Tapping one
            // just stores its name, and the caller's filtered list then reflects it.
            items(SUPPLIER_CATEGORIES) { cat ->
                val isSel = cat == selectedSupplierCategory
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (isSel) EmeraldPrimary.copy(alpha = 0.14f) else LightGreyOverlay)
                        .border(1.dp, if (isSel) EmeraldPrimary.copy(alpha = 0.40f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(999.dp))
                        .clickable { selectedSupplierCategory = cat }
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(cat, color = if (isSel) EmeraldLight else Slate400, fontSize = 11.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.SemiBold)
                }
            }
        }
    }
    // The else branch also runs when suppliers exist but none match the current category. The
    // manual number field then appears in place of the cards.
    if (filteredWholesalers.isNotEmpty()) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selection compares with ==, so it relies on WholesalerDto's equals rather than on
            // object identity.
            items(filteredWholesalers) { w ->
                val isSel = w == selectedWholesaler
                // A tap selects this supplier, empties the manual number and resets buyStep to
                // "list". This way a picked card and a typed number are never both kept.
                Column(
                    modifier = Modifier
                        .width(148.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isSel) EmeraldPrimary.copy(alpha = 0.14f) else LightGreyOverlay)
                        .border(1.dp, if (isSel) EmeraldPrimary.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                        .clickable { selectedWholesaler = w; manualSupplierPhone = ""; buyStep = "list" }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the name only the width left over, so a long
                        // single-line name is cut instead of pushing the check icon out of the 148
                        // dp card.
                        Text(w.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                        if (isSel) Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(16.dp), tint = EmeraldPrimary)
                    }
                    (w.address ?: w.landmark)?.let { if (it.isNotBlank()) Text(it, color = Slate400, fontSize = 11.sp, maxLines = 1) }
                    // In the line above, the landmark is used only when address is null. A blank
                    // address such as "" wins the elvis and is then dropped by isNotBlank, so no
                    // location line shows even if a landmark exists.
                    Text(w.phone, color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
                }
            }
        }
    } else {
        // Fallback card for when no supplier card can be shown, letting the flow go on with a
        // typed WhatsApp number instead.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF10161D),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Supplier WhatsApp number", color = Slate400, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("If supplier dropdown empty, enter their WhatsApp number manually.", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                // Input is stored exactly as typed, with no digit filtering or length check here.
                // The placeholder only shows the expected shape, and the field stays single-line.
                OutlinedTextField(
                    value = manualSupplierPhone,
                    onValueChange = { manualSupplierPhone = it },
                    placeholder = { Text("254700000000", color = Color.White.copy(alpha = 0.35f)) },
                    leadingIcon = { Icon(Icons.Default.Phone, null, tint = Slate400) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = EmeraldPrimary,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        cursorColor = EmeraldPrimary,
                        focusedContainerColor = NavySurface, unfocusedContainerColor = NavySurface
                    ),
                    shape = RoundedCornerShape(12.dp)
                )
            }
        }
    }
}
