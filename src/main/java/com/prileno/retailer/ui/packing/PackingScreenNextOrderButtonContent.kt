/*
 * Builds the inside of the "next order" button, a list icon beside a label with the queue length.
 * It is declared on RowScope, so it can only be placed in a Row-based slot such as a button's
 * content.
 */
package com.prileno.retailer.ui.packing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderFullDto

/**
 * Reading queueOrders.value here recomposes the label whenever the queue list changes.
 */
@Composable
internal fun RowScope.PackingScreenNextOrderButtonContent(
    queueOrders: State<List<OrderFullDto>>
) {
    // The description is null because the text beside the icon already names the action.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.List,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(6.dp))
    val nextOrderQueue = queueOrders.value
    // The label counts every order in the queue, so a queue of three reads "Next order (3)" and an
    // empty queue reads "Next order (0)".
    Text(
        text = "Next order (" + nextOrderQueue.size + ")",
        fontWeight = FontWeight.ExtraBold,
        fontSize = 14.sp
    )
}
