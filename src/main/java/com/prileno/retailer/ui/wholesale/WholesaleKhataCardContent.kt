/*
 * Shows a card of pending Khata entries and lets the viewer confirm or reject the ones the other
 * party started. The class holds shared mutable states (pending list, loading flag, summary,
 * parties) plus a coroutine scope, context and filter string. It hands all of them to
 * ConfirmKhataRepaymentAction or RejectKhataRepaymentAction, which is built on each click and
 * invoked inside a launched coroutine. The role flag sets the heading, which party name is shown,
 * and whether an entry counts as started by the viewer.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.crimsonError
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.utils.CurrencyHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pending Khata entries + confirm/reject (retailer or wholesaler role). */
internal class WholesaleKhataCardContent(
    private val isWholesaler: Boolean,
    private val pendingKhata: MutableState<List<B2BKhataPendingEntry>>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val partiesFilter: String,
    private val isLoading: MutableState<Boolean>,
    private val summary: MutableState<KhataSummaryResponse?>,
    private val parties: MutableState<List<KhataPartyDto>>
) {
    /**
     * Operator invoke lets an instance be called like a composable function, e.g. content(scope),
     * inside a caller's column.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The heading wording depends only on the role, not on how many entries are pending.
            Text(
                if (isWholesaler) "Pending store confirmations" else "Pending payment confirmations",
                color = amberWarning,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // Reading pendingKhata.value during composition subscribes this card to that state, so
            // any later write to the list redraws it. An empty list leaves only the heading.
            pendingKhata.value.forEach { entry ->
                val partyName = if (isWholesaler) {
                    // A wholesaler sees the counterparty's retailer name first, then falls back to
                    // the wholesaler name and finally "Store". For example, retailer_name null and
                    // wholesaler_name "A" shows "A".
                    entry.retailer_name ?: entry.wholesaler_name ?: "Store"
                } else {
                    // This mirrors the wholesaler branch for retailers, ending in "Supplier" when
                    // both names are null.
                    entry.wholesaler_name ?: entry.retailer_name ?: "Supplier"
                }
                // Lowercasing makes the role match ignore case. A null initiated_by becomes an
                // empty string, which matches neither role, so such entries get the Confirm and
                // Reject buttons.
                val initiator = entry.initiated_by?.lowercase() ?: ""
                // This is true only when the initiator equals the viewer's own role. For example,
                // isWholesaler true with initiated_by "Wholesaler" gives "wholesaler", so
                // iInitiated is true.
                val iInitiated = (isWholesaler && initiator == "wholesaler") || (!isWholesaler && initiator == "retailer")

                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The row shows the party name and the amount formatted by CurrencyHelper,
                    // joined by a middle dot.
                    Text(
                        "$partyName · ${CurrencyHelper.format(entry.amount)}",
                        color = slate100,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The note line appears only when the note is non-null and has at least one
                    // non-whitespace character.
                    entry.note?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = slate400, fontSize = 10.sp)
                    }
                    // Entries the viewer started show a waiting message instead of actions, so
                    // neither side gets buttons on its own entry.
                    if (iInitiated) {
                        Text(
                            "Waiting for counterparty to confirm",
                            color = amberWarning,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = {
                                    coroutineScope.launch {
                                        // A new action object is created per click with the tapped
                                        // entry and all shared states, then invoked with ().
                                        // Running inside coroutineScope.launch keeps the call out
                                        // of the click callback itself.
                                        ConfirmKhataRepaymentAction(
                                            entry = entry,
                                            context = context,
                                            coroutineScope = coroutineScope,
                                            partiesFilter = partiesFilter,
                                            isWholesaler = isWholesaler,
                                            isLoading = isLoading,
                                            summary = summary,
                                            parties = parties,
                                            pendingKhata = pendingKhata
                                        )()
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                            ) {
                                // A null contentDescription marks the icon as decorative, since
                                // the "Confirm" text labels the button.
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(14.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Confirm", fontSize = 11.sp)
                            }
                            // Reject uses a TextButton with crimson text, so it carries less
                            // visual weight than the filled Confirm button.
                            TextButton(
                                onClick = {
                                    coroutineScope.launch {
                                        // This receives exactly the same arguments as the confirm
                                        // action, so both paths work on the same entry and shared
                                        // states.
                                        RejectKhataRepaymentAction(
                                            entry = entry,
                                            context = context,
                                            coroutineScope = coroutineScope,
                                            partiesFilter = partiesFilter,
                                            isWholesaler = isWholesaler,
                                            isLoading = isLoading,
                                            summary = summary,
                                            parties = parties,
                                            pendingKhata = pendingKhata
                                        )()
                                    }
                                }
                            ) {
                                Icon(
                                    Icons.Default.Cancel,
                                    contentDescription = null,
                                    tint = crimsonError,
                                    modifier = Modifier.size(14.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Reject", color = crimsonError, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
