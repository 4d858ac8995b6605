/*
 * Renders a bordered card that wraps the packing bill summary, with the border colour set by order
 * status and packing progress. The card is built with the order flags, live total and an observed
 * item list. Invoking it emits a spacer and then the surface, which hands a packed count and the
 * list state to PackingBillSummary.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.roseError

/**
 * Status card at the head of the packing list: the bill summary, bordered in the status colour.
 */
class PackingBillCard(
    private val isOrderOutForDelivery: Boolean,
    private val isOrderDelivered: Boolean,
    private val isOrderCancelled: Boolean,
    private val isLocked: Boolean,
    private val allItemsProcessed: Boolean,
    private val itemsState: State<List<OrderItemDetailDto>>,
    private val liveTotal: Double,
    private val currencySym: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(12.dp))
        // Reading itemsState.value here makes this content recompose when the list changes.
        val items = itemsState.value
        // An item needs packing only when is_available is non-zero and isPackReady() is false, so
        // unavailable items count as packed.
        fun needsPack(i: OrderItemDetailDto) = i.is_available != 0 && !i.isPackReady()
        // For example, with one unavailable item, one pack-ready item and one that is neither,
        // packed is 2.
        val packed = items.count { !needsPack(it) }
        // The first matching flag wins, so an order flagged both out-for-delivery and delivered
        // gets PackSky.
        val billHeroBorder = when {
            isOrderOutForDelivery -> PackSky
            isOrderDelivered -> emeraldSuccess
            isOrderCancelled -> roseError
            else -> emeraldPrimary
        }
        // A locked card uses the status accent at 42% alpha. Otherwise a fully processed order
        // gets success green, and any other order gets primary green.
        val border = when {
            isLocked -> BorderStroke(1.dp, billHeroBorder.copy(alpha = 0.42f))
            allItemsProcessed -> BorderStroke(1.dp, emeraldSuccess.copy(alpha = 0.45f))
            else -> BorderStroke(1.dp, emeraldPrimary.copy(alpha = 0.28f))
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = PackCard,
            border = border,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            // The summary receives the State rather than its value, so it can read the list
            // itself.
            PackingBillSummary(
                isLocked = isLocked,
                billAccent = billHeroBorder,
                allItemsProcessed = allItemsProcessed,
                isOrderOutForDelivery = isOrderOutForDelivery,
                liveOrderTotal = liveTotal,
                currencySym = currencySym,
                packedCount = packed,
                items = itemsState
            )()
        }
    }
}
