/*
 * Renders one restock entry as a row with an accent bar, the item name, an optional price line and
 * a close button. The button edits the shared itemsList state by assigning it a new list without
 * this item. Any composable that reads that state then recomposes without the row. The state is
 * never changed in place.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate800

@Composable
internal fun WholesaleRestockItemRow(
    item: OrderItemRequest,
    storeCountry: StoreCountry,
    itemsList: MutableState<List<OrderItemRequest>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text block all width left after the close button, which keeps the
        // button pinned to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(emeraldPrimary.copy(alpha = 0.7f))
            )
            // The inner weight lets long names wrap and ellipsize within the remaining width
            // instead of pushing the bar or button aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    item.item_name,
                    color = slate100,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The price line appears only when price_hint is non-null and contains a
                // non-whitespace character, so null, "" and "  " all hide it. For example, symbol
                // "$" and hint "4.50" display "$4.50".
                item.price_hint?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        "${storeCountry.currencySymbol}$it",
                        color = emeraldSuccess,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // The click lambda is remembered per item, so it is rebuilt only when a different item is
        // passed. List minus element drops only the first entry equal to item, so with two equal
        // entries one click removes one.
        IconButton(
            onClick = remember(item) { { itemsList.value = itemsList.value - item } },
            modifier = Modifier.size(26.dp)
        ) {
            Icon(
                Icons.Rounded.Close,
                contentDescription = "Remove item",
                tint = slate800,
                modifier = Modifier.size(13.dp)
            )
        }
    }
}
