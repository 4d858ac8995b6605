/*
 * Settles one rider's cash ledger by phone number through the session manager, then reloads the
 * rider list and shows a short toast naming that rider.
 */
package com.prileno.retailer.ui.delivery

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.SavedDeliveryBoy

internal class SettleRiderCashAction(
    private val sessionManager: RetailerSessionManager,
    private val rider: SavedDeliveryBoy,
    private val context: Context,
    private val ridersList: MutableState<List<SavedDeliveryBoy>>,
) : () -> Unit {
    override fun invoke() {
        sessionManager.settleDeliveryBoyCash(rider.phone)
        // The list is reloaded after settling, so the new ledger values appear on screen.
        ridersList.value = sessionManager.getDeliveryBoys()
        Toast.makeText(context, "Cash ledger settled for ${rider.name}", Toast.LENGTH_SHORT).show()
    }
}
