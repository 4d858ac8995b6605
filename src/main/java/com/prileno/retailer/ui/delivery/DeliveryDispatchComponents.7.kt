package com.prileno.retailer.ui.delivery

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.RiderPhotoStorage
import com.prileno.retailer.utils.SavedDeliveryBoy

// State accessors used by the rider management dialog.
private fun readRidersList(ridersListState: MutableState<List<SavedDeliveryBoy>>): List<SavedDeliveryBoy> {
    return ridersListState.value
}

private fun writeRidersList(ridersListState: MutableState<List<SavedDeliveryBoy>>, value: List<SavedDeliveryBoy>) {
    ridersListState.value = value
}

private fun readNewName(newNameState: MutableState<String>): String {
    return newNameState.value
}

private fun writeNewName(newNameState: MutableState<String>, value: String) {
    newNameState.value = value
}

private fun readNewPhone(newPhoneState: MutableState<String>): String {
    return newPhoneState.value
}

private fun writeNewPhone(newPhoneState: MutableState<String>, value: String) {
    newPhoneState.value = value
}

private fun readErrorMessage(errorMessageState: MutableState<String>): String {
    return errorMessageState.value
}

private fun writeErrorMessage(errorMessageState: MutableState<String>, value: String) {
    errorMessageState.value = value
}

/**
 * A null value means no photo pick is pending for any rider.
 */
private fun readPickingRiderId(pickingRiderIdState: MutableState<String?>): String? {
    return pickingRiderIdState.value
}

private fun writePickingRiderId(pickingRiderIdState: MutableState<String?>, value: String?) {
    pickingRiderIdState.value = value
}

// ── Photo picked for an existing rider ────────────────────────────────

// Handles the image picked for the rider whose ID is held in pickingRiderIdState.
private fun pickPhotoResult(
    context: Context,
    sessionManager: RetailerSessionManager,
    pickingRiderIdState: MutableState<String?>,
    ridersListState: MutableState<List<SavedDeliveryBoy>>,
    uri: Uri?
) {
    // Read once up front; with a null ID there is no rider to update and only the reset below
    // runs.
    val pickingRiderId = readPickingRiderId(pickingRiderIdState)
    // uri is null if the user backed out of the picker
    if (uri != null && pickingRiderId != null) {
        // Remove old photo before saving new one to keep internal storage clean
        val old = readRidersList(ridersListState).find { r -> r.id == pickingRiderId }
        RiderPhotoStorage.deletePhoto(old?.profileImagePath)

        val path = RiderPhotoStorage.saveFromUri(
            context  = context,
            riderId  = pickingRiderId,
            uri      = uri
        )
        // A null path means the save failed; the stored path is left as it was.
        if (path != null) {
            // Persist the path first; the reload on the next line reads the list back from the
            // session manager.
            sessionManager.updateDeliveryBoyPhoto(pickingRiderId, path)
            // reload the list so it shows the new photo
            writeRidersList(ridersListState, sessionManager.deliveryBoys)
            Toast.makeText(context, "Photo updated", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Could not save photo", Toast.LENGTH_SHORT).show()
        }
    }
    // Cleared on every path, including cancel and failed save, so a later picker result cannot
    // attach to this rider.
    writePickingRiderId(pickingRiderIdState, null)
}
