/*
 * Shows MyRidersRosterCard with the current saved riders. Its callback only sets showManageRiders
 * to true and leaves opening the manage UI to whoever observes that state.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prileno.retailer.utils.SavedDeliveryBoy

internal class RiderSettlementRosterItem(
    private val savedRiders: MutableState<List<SavedDeliveryBoy>>,
    private val showManageRiders: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        MyRidersRosterCard(
            savedRiders.value,
            { showManageRiders.value = true },
        )
    }
}
