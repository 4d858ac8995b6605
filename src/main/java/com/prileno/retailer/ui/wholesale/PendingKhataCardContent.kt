/*
 * Renders a Compose column that lists every entry in the shared pendingKhata state. Each row shows
 * a counterparty name, the formatted amount, an optional note, and two actions. Each action
 * launches a coroutine on the injected scope. That coroutine hands the entry, the session manager
 * and both mutable states (pendingKhata and myOpenIndents) to confirmKhataRepayment or
 * rejectB2BKhataEntry. The list is read from a MutableState during composition, so any write those
 * handlers make to pendingKhata recomposes it.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card content listing pending payment confirmations, each with confirm and decline actions. */
internal class PendingKhataCardContent(
    private val pendingKhata: MutableState<List<B2BKhataPendingEntry>>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val sessionManager: RetailerSessionManager,
    private val myOpenIndents: MutableState<List<OrderFullDto>>
) {

/**
 * This is an operator extension on ColumnScope, so a caller already inside a Column can call the
 * instance directly, as content(), and its children join that column.
 */
@Composable
operator fun ColumnScope.invoke() {
    
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Pending payment confirmations", color = amberWarning, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // This walks the current snapshot of the list. An empty list renders only the
                // heading. No per-entry key is supplied, so rows are tracked by position.
                pendingKhata.value.forEach { entry ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Takes the first non-blank name, trying the wholesaler, then the
                        // retailer, then the fallback. For example, a wholesaler_name of " " with
                        // a retailer_name of "Store A" shows "Store A".
                        val who = entry.wholesaler_name?.takeIf { it.isNotBlank() }
                            ?: entry.retailer_name?.takeIf { it.isNotBlank() }
                            ?: "Counterparty"
                        Text("$who · ${CurrencyHelper.format(entry.amount)}", color = slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // The note line is left out entirely when the note is null or blank.
                        entry.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = slate400, fontSize = 10.sp) }
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // onClick is not a suspend function, so the handler runs inside a
                            // coroutine launched on the injected scope. That same scope is also
                            // passed into the handler.
                            Button(
                                onClick = { coroutineScope.launch { confirmKhataRepayment(entry, context, coroutineScope, sessionManager, myOpenIndents, pendingKhata) } },
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                            ) { Text("Confirm — credit paid", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                            // Decline follows the same launch pattern as confirm but passes no
                            // Context to its handler.
                            TextButton(onClick = { coroutineScope.launch { rejectB2BKhataEntry(entry, coroutineScope, sessionManager, myOpenIndents, pendingKhata) } }) {
                                Text("Decline", color = slate400, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        
}
}
