/*
 * Deletes one rider by phone number from the session's saved riders, reloads the shown list from
 * the session, and then removes the rider from the shared directory in a coroutine on the given
 * scope.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.runtime.MutableState

import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.RiderDirectorySync
import com.prileno.retailer.utils.SavedDeliveryBoy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveRiderAction(
    private val sessionManager: RetailerSessionManager,
    private val rider: SavedDeliveryBoy,
    private val scope: CoroutineScope,
    private val ridersList: MutableState<List<SavedDeliveryBoy>>,
) : () -> Unit {
    override fun invoke() {
        sessionManager.removeDeliveryBoy(rider.phone)
        // The list is read back from the session, not edited in place, so the screen shows what
        // the session actually keeps.
        ridersList.value = sessionManager.getDeliveryBoys()
        // Remove the rider from the shared directory in the background
        scope.launch { RiderDirectorySync.delete(rider.phone) }
    }
}
