/*
 * Binds a rider to an optional callback as a no-argument function; invoking it does nothing when
 * the callback is null.
 */
package com.prileno.retailer.ui.delivery

import com.prileno.retailer.utils.SavedDeliveryBoy

private class RiderSelectAction(
    private val onRiderSelected: ((SavedDeliveryBoy) -> Unit)?,
    private val rider: SavedDeliveryBoy
) : () -> Unit {
    override fun invoke() {
        if (onRiderSelected != null) {
            onRiderSelected.invoke(rider)
        }
    }
}
