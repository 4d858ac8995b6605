/*
 * Draws one order line as a bordered card with a pack tick, the name and quantity details, the
 * line total and rate, a substitute note, and, while the bill is unlocked, a row of small text
 * actions. Everything is derived from item.is_available and item.isPackReady(), read once at the
 * top, so colours, enabled states and labels agree with each other. Packing and the stock toggle
 * call the PackingViewModel with orderId, while adjusting and substituting only place the item
 * into the caller's MutableState holders. PackingItemAction is the shared compact button for that
 * action row.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.EmeraldLight
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.utils.CurrencyHelper

/**
 * One line of the order: tick it packed, mark it out of stock, open the weight/price or substitute
 * dialog (through [activeAdjustItem] / [activeSubstituteItem]). A locked bill shows the line only.
 */
@Composable
internal fun PackingItemRow(
    item: OrderItemDetailDto,
    isLocked: Boolean,
    viewModel: PackingViewModel,
    orderId: Int,
    packingIsB2b: Boolean,
    activeSubstituteItem: MutableState<OrderItemDetailDto?>,
    activeAdjustItem: MutableState<OrderItemDetailDto?>,
) {
    // Only an is_available of exactly 0 counts as out of stock; any other value is treated as
    // available.
    val outOfStock = item.is_available == 0
    // Ready is never true for an out-of-stock line, so each line is in exactly one of three
    // states: out of stock, ready, or still to pack.
    val ready = !outOfStock && item.isPackReady()
    // Example: is_available 1 with isPackReady() false is still to pack and gets AmberWarning for
    // the icon and border.
    val accent = when {
        outOfStock -> RoseError
        ready -> EmeraldSuccess
        else -> AmberWarning
    }
    // Same rules as the live bill: out of stock adds nothing, B2B and "line" units add the price.
    val lineTotal = viewModel.calculateLiveTotal(listOf(item))
    Spacer(Modifier.height(8.dp))
    // Settled lines (ready or out of stock) get a 0.4 alpha border and lines still to pack get
    // 0.2, so finished lines stand out more.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = PackCard,
        border = BorderStroke(1.dp, accent.copy(alpha = if (ready || outOfStock) 0.4f else 0.2f)),
    ) {
        Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tick packs the asked quantity at the line's rate; a line without a rate
                // opens the weight/price dialog instead, since it cannot be ready at 0.
                IconButton(
                    onClick = {
                        if (item.unit_price > 0.0) {
                            // Sends the asked quantity as the packed amount and keeps the current
                            // rate, e.g. ask 2 at 40.0 sends 2 and 40.0.
                            viewModel.adjustItemWeightAndPrice(orderId, item.id, item.quantity_requested, item.unit_price)
                        } else {
                            // Only sets the caller's holder; nothing reaches the view model until
                            // the caller acts on it.
                            activeAdjustItem.value = item
                        }
                    },
                    enabled = !isLocked && !outOfStock && !ready,
                ) {
                    // The button is disabled once a line is ready, so the filled check cannot be
                    // undone from this icon.
                    Icon(
                        if (ready) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        contentDescription = if (ready) "${item.item_name} packed" else "Pack ${item.item_name}",
                        tint = accent,
                    )
                }
                // weight(1f) gives the name column all the width left between the tick and the
                // price column.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        item.item_name,
                        color = if (outOfStock) PackMuted else PackInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = if (outOfStock) TextDecoration.LineThrough else null,
                    )
                    // listOfNotNull drops absent parts: the ask label is always there, packed only
                    // when quantity_packed is non-null, and brand and hint only when non-blank.
                    val details = listOfNotNull(
                        "Ask ${formatPackAskLabel(item.quantity_requested, item.unit)}",
                        item.quantity_packed?.let { "packed ${formatPackAskLabel(it, item.unit)}" },
                        item.brand?.takeIf { it.isNotBlank() },
                        item.price_hint?.takeIf { it.isNotBlank() }?.let { "hint $it" },
                    )
                    // Parts are joined with " · ", so ask, packed and brand give three parts with
                    // two separators.
                    Text(details.joinToString(" · "), color = PackMuted, fontSize = 11.5.sp)
                }
                Column(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Out-of-stock lines show the words in place of a total; a line without a rate
                    // still shows the formatted lineTotal, but in amber.
                    Text(
                        if (outOfStock) "Out of stock" else CurrencyHelper.format(lineTotal),
                        color = when {
                            outOfStock -> RoseError
                            // Any unit_price above 0.0 counts as a rate; zero or a negative price
                            // falls through to the amber branch.
                            item.unit_price > 0.0 -> PackInk
                            else -> AmberWarning
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (!outOfStock) {
                        Text(
                            when {
                                // The "No rate" check comes before the B2B check, so a B2B line
                                // with no price shows "No rate", not "line price".
                                item.unit_price <= 0.0 -> "No rate"
                                packingIsB2b -> "line price"
                                else -> "@ ${CurrencyHelper.format(item.unit_price)}"
                            },
                            color = if (item.unit_price > 0.0) PackMuted else AmberWarning,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            val substituteName = item.substitute_name
            // This check is case-sensitive, while the match below lowercases the status first.
            if (item.substitute_status != "none" && !substituteName.isNullOrBlank()) {
                // Any status other than suggested or accepted after lowercasing lands on the
                // declined wording.
                val (note, noteColor) = when (item.substitute_status.lowercase()) {
                    "suggested" -> "Substitute $substituteName @ ${CurrencyHelper.format(item.substitute_price)} · waiting for customer" to AmberWarning
                    "accepted" -> "Customer accepted substitute $substituteName" to EmeraldSuccess
                    else -> "Customer declined substitute $substituteName" to RoseError
                }
                // The 48 dp start padding lines the note up with the name text, past the tick
                // button.
                Text(note, modifier = Modifier.padding(start = 48.dp, end = 8.dp), color = noteColor, fontSize = 11.5.sp)
            }
            // A locked bill hides the whole action row, and the tick above is disabled as well, so
            // the line can only be viewed.
            if (!isLocked) {
                Row(
                    modifier = Modifier.padding(start = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    if (!outOfStock) {
                        // Only lines in stock can be adjusted; B2B orders show the same action as
                        // "Line price".
                        PackingItemAction(if (packingIsB2b) "Line price" else "Adjust", IndigoLight) {
                            activeAdjustItem.value = item
                        }
                    }
                    // One action toggles both ways; its label and colour show which way the next
                    // tap goes.
                    PackingItemAction(if (outOfStock) "Back in stock" else "Out of stock", if (outOfStock) EmeraldLight else RoseError) {
                        viewModel.toggleOutOfStock(orderId, item)
                    }
                    // Substitutes go to the customer's app, which restock (B2B) orders do not have.
                    if (!packingIsB2b && !item.substitute_status.equals("suggested", ignoreCase = true)) {
                        // Hidden while a substitute is already suggested (in any case), so a
                        // second one cannot be started from this row before the customer answers.
                        PackingItemAction("Substitute", AmberWarning) { activeSubstituteItem.value = item }
                    }
                }
            }
        }
    }
}

/**
 * Zero vertical padding keeps the action row short under each line.
 */
@Composable
private fun PackingItemAction(label: String, color: Color, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
