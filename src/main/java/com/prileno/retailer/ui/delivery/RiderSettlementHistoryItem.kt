/*
 * Turns the caller's shared MutableState values into the plain values and callbacks that
 * SettlementHistorySection takes, as one lazy-list item. Whole-section expansion is one boolean
 * that its callback flips. Expansion of single days is kept as a set of date strings.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.RiderSettlementHistoryDayDto
import com.prileno.retailer.utils.SavedDeliveryBoy

internal class RiderSettlementHistoryItem(
    private val settlementHistory: List<RiderSettlementHistoryDayDto>,
    private val cur: String,
    private val digitalLabel: String,
    private val ledgerLabel: String,
    private val historyExpanded: MutableState<Boolean>,
    private val expandedHistoryDays: MutableState<Set<String>>,
    private val savedRiders: MutableState<List<SavedDeliveryBoy>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The arguments are positional, so their order must match the section's parameters. The
        // day toggle assigns a new Set instead of changing the old one, and that state write is
        // what triggers recomposition. For example, {"a"} toggled with "a" gives an empty set.
        SettlementHistorySection(
            settlementHistory,
            cur,
            digitalLabel,
            ledgerLabel,
            historyExpanded.value,
            { historyExpanded.value = !historyExpanded.value },
            expandedHistoryDays.value,
            { date ->
                // Toggle the day in the set of expanded history days
                expandedHistoryDays.value =
                    if (expandedHistoryDays.value.contains(date)) expandedHistoryDays.value - date
                    else expandedHistoryDays.value + date
            },
            savedRiders.value,
        )
    }
}
