/*
 * Starts an image pick for one rider: it records the rider's id in shared state, then opens the
 * content picker for any image type.
 */
package com.prileno.retailer.ui.delivery

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.prileno.retailer.utils.SavedDeliveryBoy

private class PickRiderPhotoAction(
    private val rider: SavedDeliveryBoy,
    private val pickRiderPhoto: ManagedActivityResultLauncher<String, Uri?>,
    private val pickingRiderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The id is set before the launch, so it already holds this rider when the picker returns.
        pickingRiderId.value = rider.id
        pickRiderPhoto.launch("image/*")
    }
}
