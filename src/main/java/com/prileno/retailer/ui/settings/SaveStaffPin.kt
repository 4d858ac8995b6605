/*
 * Sends a new staff PIN to the profile endpoint and reports the result through two Compose states
 * that the caller owns. isSaving is true while the call runs and is reset in finally on every
 * path. statusMessage is cleared first, then set to a success text, a failure text or the
 * exception text. The PIN is stored locally only after the server accepts it.
 */
package com.prileno.retailer.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.UpdateProfileRequest
import com.prileno.retailer.utils.RetailerSessionManager

suspend fun saveStaffPin(
    cleanPin: String,
    sessionManager: RetailerSessionManager,
    context: Context,
    isSaving: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) {
    isSaving.value = true
    statusMessage.value = null
    try {
        val res = RetailerNetworkModule.apiService.updateProfile(
            UpdateProfileRequest(staff_pin = cleanPin),
        )
        if (res.isSuccessful) {
            sessionManager.setStaffPin(cleanPin)
            // The response may carry a rotated auth token.
            res.body()?.token?.takeIf { it.isNotBlank() }?.let {
                sessionManager.updateAuthToken(it)
            }
            statusMessage.value = "Staff Packing PIN saved. Share it only with trusted helpers."
            Toast.makeText(context, "Staff PIN saved", Toast.LENGTH_SHORT).show()
        } else {
            statusMessage.value = "Could not save Staff PIN."
        }
    } catch (e: Exception) {
        // localizedMessage can be null, which leaves the status message empty after a failure.
        statusMessage.value = e.localizedMessage
    } finally {
        isSaving.value = false
    }
}
