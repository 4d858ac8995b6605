/*
 * Lays out the rider settlement screen as one scrolling column: a spinner on first load, otherwise
 * totals, rider roster, per-rider buckets, pending overrides, UPI proofs, open drops, an
 * empty-state notice, history and the close control, in that order. The caller passes in
 * precomputed totals and lists plus MutableState holders. The holders are handed down to the child
 * item classes and row functions, so a change one row makes (an override being acted on, a proof
 * preview opened, the close dialog toggled) recomposes anything else that reads the same holder.
 * Only the totals, roster and close items are always present; the other sections depend on their
 * data.
 */
package com.prileno.retailer.ui.delivery

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prileno.retailer.data.model.RiderSettlementHistoryDayDto
import com.prileno.retailer.data.model.RiderSettlementOpenDropDto
import com.prileno.retailer.data.model.RiderSettlementOverrideDto
import com.prileno.retailer.data.model.RiderSettlementResponse
import com.prileno.retailer.data.model.RiderSettlementUpiProofDto
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.utils.SavedDeliveryBoy

import kotlinx.coroutines.CoroutineScope

/**
 * Plain constructor values are fixed for the life of the instance, so showing new totals or lists
 * needs a new instance. The MutableState holders are read during composition, so changing them
 * recomposes without rebuilding the class.
 */
class RiderSettlementContent(
    private val openCount: Int,
    private val totalCash: Double,
    private val totalUpi: Double,
    private val totalKhata: Double,
    private val riderBuckets: List<RiderHisabBucket>,
    private val digitalLabel: String,
    private val pendingOverrides: List<RiderSettlementOverrideDto>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val upiProofs: List<RiderSettlementUpiProofDto>,
    private val openDrops: List<RiderSettlementOpenDropDto>,
    private val settlementHistory: List<RiderSettlementHistoryDayDto>,
    private val isLoading: MutableState<Boolean>,
    private val summary: MutableState<RiderSettlementResponse?>,
    private val cur: String,
    private val storeCountry: StoreCountry,
    private val ledgerLabel: String,
    private val savedRiders: MutableState<List<SavedDeliveryBoy>>,
    private val showManageRiders: MutableState<Boolean>,
    private val actingOverrideId: MutableState<Int?>,
    private val proofPreview: MutableState<RiderSettlementUpiProofDto?>,
    private val historyExpanded: MutableState<Boolean>,
    private val expandedHistoryDays: MutableState<Set<String>>,
    private val isClosing: MutableState<Boolean>,
    private val showCloseConfirm: MutableState<Boolean>,
) {
    /**
     * As an operator, invoke lets callers compose this as content(padding), with the scaffold's
     * inner padding applied to the outer Box.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The spinner replaces the list only while nothing has loaded yet. A reload with an
            // existing summary keeps the list on screen, because summary is no longer null.
            if (isLoading.value && summary.value == null) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = AmberWarning,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        // with(...) runs each item's Content() with that item object as its
                        // receiver. Because the object is built inside the item lambda, it is
                        // built again whenever that item recomposes.
                        with(RiderSettlementTotalsItem(
                            cur = cur,
                            totalCash = totalCash,
                            storeCountry = storeCountry,
                            totalUpi = totalUpi,
                            ledgerLabel = ledgerLabel,
                            totalKhata = totalKhata,
                            openCount = openCount,
                            summary = summary,
                        )) { Content() }
                    }

                    item {
                        with(RiderSettlementRosterItem(
                            savedRiders = savedRiders,
                            showManageRiders = showManageRiders,
                        )) { Content() }
                    }

                    // The header and rows are added together, so an empty bucket list shows
                    // neither.
                    if (riderBuckets.isNotEmpty()) {
                        item {
                            riderSectionHeader()
                        }
                        // LazyColumn keys must be unique across the whole list, and a duplicate
                        // key makes Compose throw, so rider names must be unique. The "rider-"
                        // prefix keeps these keys apart from the "drops-" keys built from the same
                        // names.
                        items(
                            riderBuckets.size,
                            key = { "rider-${riderBuckets[it].name}" },
                        ) { index ->
                            riderBucketRow(
                                rider = riderBuckets[index],
                                cur = cur,
                                digitalLabel = digitalLabel,
                                ledgerLabel = ledgerLabel,
                            )
                        }
                    }

                    if (pendingOverrides.isNotEmpty()) {
                        item {
                            overridesHeader()
                        }
                        // Each row gets the coroutine scope, context and shared loading and
                        // summary holders so it can start work itself. actingOverrideId is a
                        // single holder for all rows, so it can mark one override at a time.
                        // Override ids must not repeat, or collide with other keys in the list.
                        items(
                            pendingOverrides.size,
                            key = { pendingOverrides[it].id },
                        ) { index ->
                            overrideRow(
                                override = pendingOverrides[index],
                                cur = cur,
                                scope = scope,
                                context = context,
                                actingOverrideId = actingOverrideId,
                                isLoading = isLoading,
                                summary = summary,
                            )
                        }
                    }

                    if (upiProofs.isNotEmpty()) {
                        item {
                            upiProofHeader(storeCountry = storeCountry)
                        }
                        // Rows are keyed by order_id, so two proofs for the same order would give
                        // duplicate keys.
                        items(
                            upiProofs.size,
                            key = { upiProofs[it].order_id },
                        ) { index ->
                            upiProofRow(
                                row = upiProofs[index],
                                proofPreview = proofPreview,
                                cur = cur,
                            )
                        }
                    }

                    // The header depends on openDrops, but the row count comes from riderBuckets.
                    // If openDrops has entries while riderBuckets is empty, only the header
                    // appears.
                    if (openDrops.isNotEmpty()) {
                        item {
                            dropsHeader()
                        }
                        // Open drops are listed grouped by rider bucket.
                        items(
                            riderBuckets.size,
                            key = { "drops-${riderBuckets[it].name}" },
                        ) { index ->
                            openDropRow(
                                rider = riderBuckets[index],
                                cur = cur,
                            )
                        }
                    }

                    // The notice needs loading to be finished, openCount to be zero and no pending
                    // overrides. UPI proofs and history are not checked, so the notice can show
                    // alongside them.
                    if (!isLoading.value && openCount == 0 && pendingOverrides.isEmpty()) {
                        item {
                            emptyState()
                        }
                    }

                    if (settlementHistory.isNotEmpty()) {
                        item {
                            with(RiderSettlementHistoryItem(
                                settlementHistory = settlementHistory,
                                cur = cur,
                                digitalLabel = digitalLabel,
                                ledgerLabel = ledgerLabel,
                                historyExpanded = historyExpanded,
                                expandedHistoryDays = expandedHistoryDays,
                                savedRiders = savedRiders,
                            )) { Content() }
                        }
                    }

                    // The close item is added unconditionally and last, so it is reachable even
                    // when there are no open drops. It receives openCount so it can react to that
                    // count.
                    item {
                        with(RiderSettlementCloseItem(
                            openCount = openCount,
                            isClosing = isClosing,
                            showCloseConfirm = showCloseConfirm,
                        )) { Content() }
                    }
                }
            }
        }
    }
}
