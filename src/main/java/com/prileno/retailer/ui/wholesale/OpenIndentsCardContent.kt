/*
 * Renders the body of a card that lists the retailer's open restock indents, one row per order
 * held in the shared myOpenIndents state. Each row shows the order id, the supplier name and the
 * status, with the formatted total beneath. Rows whose status is pending also get a text button. A
 * tap launches cancelIndent in the supplied coroutine scope and passes it the same order, context,
 * session manager and both shared states. Because the list is read from a MutableState during
 * composition, replacing its value causes the rows to be drawn again.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.RetailerSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card body listing the retailer's open restock indents. */
internal class OpenIndentsCardContent(
    private val myOpenIndents: MutableState<List<com.prileno.retailer.data.model.OrderFullDto>>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val sessionManager: RetailerSessionManager,
    private val pendingKhata: MutableState<List<com.prileno.retailer.data.model.B2BKhataPendingEntry>>,
) {

    @Composable
    operator fun invoke(innerScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Open restock indents",
                fontSize = 12.sp, fontWeight = FontWeight.Bold, color = slate100
            )
            // Reading myOpenIndents.value here subscribes this composable to later changes of the
            // list. An empty list leaves only the heading visible.
            myOpenIndents.value.forEach { dto ->
                val status = dto.status.lowercase()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the text column take all the width the button does not use,
                    // which keeps the button at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // A null wholesaler_name falls back to "Supplier", giving for example "#42
                        // · Supplier · PENDING".
                        Text(
                            text = "#${dto.id} · ${dto.wholesaler_name ?: "Supplier"} · " +
                                status.uppercase(),
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = slate100
                        )
                        Text(
                            text = CurrencyHelper.format(dto.total_amount),
                            fontSize = 11.sp, color = slate400
                        )
                    }
                    // Rows with any other status are shown without a button.
                    if (status == "pending") {
                        TextButton(
                            onClick = {
                                coroutineScope.launch {
                                    // Each tap starts its own coroutine, so repeated taps make
                                    // separate cancelIndent calls for the same order.
                                    cancelIndent(
                                        order = dto, coroutineScope = coroutineScope,
                                        context = context, sessionManager = sessionManager,
                                        myOpenIndents = myOpenIndents,
                                        pendingKhata = pendingKhata,
                                    )
                                }
                            },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        ) {
                            Text(
                                text = "Pending (JPN)",
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
