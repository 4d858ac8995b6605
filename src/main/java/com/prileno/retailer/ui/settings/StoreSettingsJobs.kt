/*
 * Runs the store-settings actions that reach the server: picking and uploading a store photo,
 * removing it, flipping the open/closed switch and saving payout details. Each job sends an
 * UpdateProfileRequest through RetailerNetworkModule.apiService.updateProfile inside the caller's
 * coroutine scope. On success it copies the sent values, and any token in the response body, into
 * RetailerSessionManager. A failed response or a thrown exception becomes text in statusMessage,
 * through errorText or ApiErrorMessages.fromException. The photo jobs share isUploadingPhoto as a
 * busy flag, and uploadStorePhoto is meant to run from the picker's result callback with the Uri
 * that pickStorePhoto's launcher returns.
 */
package com.prileno.retailer.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.data.model.UpdateProfileRequest
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.RetailerSessionManager
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/** Opens the system photo picker, or the plain GetContent chooser where the picker is missing. */
internal fun pickStorePhoto(
    context: Context,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoFallbackLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isUploadingPhoto: MutableState<Boolean>,
) {
    // Returns while an upload or removal is running, so no new picker opens while isUploadingPhoto
    // is true.
    if (isUploadingPhoto.value) return
    // Both launchers hand a Uri? back to one result handler set up by the caller, so either path
    // leads to the same upload.
    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
        photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        // The MIME filter limits the GetContent chooser to images. It has no ImageOnly option like
        // the picker's.
        photoFallbackLauncher.launch("image/*")
    }
}

/**
 * Sends the picked photo, scaled to at most 512px and JPEG-encoded as a data URL, as the profile's
 * profile_image_url; the URL the server answers with (or the data URL) goes to the card and the
 * session.
 */
internal fun uploadStorePhoto(
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    context: Context,
    uri: Uri,
    isUploadingPhoto: MutableState<Boolean>,
    profileImageUrl: MutableState<String>,
    statusMessage: MutableState<String?>,
) {
    // Set before the coroutine starts, so the UI shows the busy state at once. The finally block
    // clears it on every path, including the early return for an unreadable photo.
    isUploadingPhoto.value = true
    statusMessage.value = null
    coroutineScope.launch {
        try {
            // Opening, decoding, scaling and Base64 encoding run on the IO dispatcher. A null
            // result means the stream could not be opened or the bytes did not decode to a bitmap.
            val dataUrl = withContext(Dispatchers.IO) { storePhotoDataUrl(context, uri) }
            if (dataUrl == null) {
                statusMessage.value = "Could not read that photo."
                // return@launch still runs the finally block, so isUploadingPhoto drops back to
                // false.
                return@launch
            }
            val res = RetailerNetworkModule.apiService.updateProfile(UpdateProfileRequest(profile_image_url = dataUrl))
            if (res.isSuccessful) {
                // A missing or blank profile_image_url in the body falls back to the data URL that
                // was sent. Either way the card and the session get the same string.
                val url = res.body()?.profile_image_url?.takeIf { it.isNotBlank() } ?: dataUrl
                profileImageUrl.value = url
                sessionManager.setProfileImageUrl(url)
                // A token in the response body replaces the stored auth token. With no token, the
                // old one stays.
                res.body()?.token?.let { sessionManager.updateAuthToken(it) }
                Toast.makeText(context, "Store photo updated", Toast.LENGTH_SHORT).show()
            } else {
                statusMessage.value = errorText(res, "Could not update the store photo.")
            }
        } catch (e: Exception) {
            statusMessage.value = ApiErrorMessages.fromException(e)
        } finally {
            isUploadingPhoto.value = false
        }
    }
}

/**
 * Returns null when the Uri cannot be opened or decoded. Otherwise returns a single-line
 * "data:image/jpeg;base64,…" string for the possibly scaled bitmap.
 */
private fun storePhotoDataUrl(context: Context, uri: Uri): String? {
    // `use` closes the input stream even when decodeStream fails. A null stream or a null bitmap
    // both end in null.
    val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    // The longer side sets the scale, capped at 1 so small images are never enlarged. For
    // 2048x1536, 512/2048 = 0.25 gives 512x384. For 400x300, 512/400 = 1.28 is capped to 1, so the
    // bitmap is kept as is.
    val scale = minOf(1f, 512f / maxOf(decoded.width, decoded.height))
    val bitmap = if (scale < 1f) {
        // coerceAtLeast(1) stops a thin side from truncating to 0. For 4000x3, 3 * 0.128 = 0.384
        // becomes 0 and then 1, giving 512x1, since createScaledBitmap needs positive sizes.
        Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    } else decoded
    val out = ByteArrayOutputStream()
    // 82 is the JPEG quality on the 0–100 scale of Bitmap.compress. It trades size for detail in
    // the data URL that goes into the request.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)
    // NO_WRAP leaves out the line breaks Base64 would otherwise insert, so the data URL is one
    // unbroken string.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** Clears the store photo on the server (an empty profile_image_url), then in the card and session. */
internal fun removePhoto(
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    context: Context,
    isUploadingPhoto: MutableState<Boolean>,
    profileImageUrl: MutableState<String>,
    statusMessage: MutableState<String?>,
) {
    // Ignores a second tap while any photo job is running.
    if (isUploadingPhoto.value) return
    isUploadingPhoto.value = true
    statusMessage.value = null
    coroutineScope.launch {
        try {
            // The empty string is what asks the server to clear the photo.
            val res = RetailerNetworkModule.apiService.updateProfile(UpdateProfileRequest(profile_image_url = ""))
            if (res.isSuccessful) {
                profileImageUrl.value = ""
                // The card state gets "" but the session gets null. This matches how the screen
                // reads a missing URL back as "" through orEmpty.
                sessionManager.setProfileImageUrl(null)
                res.body()?.token?.let { sessionManager.updateAuthToken(it) }
                Toast.makeText(context, "Store photo removed", Toast.LENGTH_SHORT).show()
            } else {
                statusMessage.value = errorText(res, "Could not remove the store photo.")
            }
        } catch (e: Exception) {
            statusMessage.value = ApiErrorMessages.fromException(e)
        } finally {
            isUploadingPhoto.value = false
        }
    }
}

/**
 * Writes the Open/Closed switch to the session and to api/auth/profile (is_online 1 or 0). When
 * the server does not take it, the session goes back and [revert] puts the switch back.
 */
internal fun setStoreOnline(
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    online: Boolean,
    statusMessage: MutableState<String?>,
    revert: () -> Unit,
) {
    // The session takes the new value before the request is sent. If the server refuses, it is
    // rolled back below.
    sessionManager.setOnline(online)
    coroutineScope.launch {
        // error is null on success and a message otherwise, so one branch below handles both a
        // refused response and an exception. No busy flag is set here.
        val error = try {
            val res = RetailerNetworkModule.apiService.updateProfile(UpdateProfileRequest(is_online = if (online) 1 else 0))
            if (res.isSuccessful) null else errorText(res, "Could not change the store status.")
        } catch (e: Exception) {
            ApiErrorMessages.fromException(e)
        }
        if (error != null) {
            // Rollback: the session goes to the opposite of what was sent and revert restores the
            // switch. Then the message is shown.
            sessionManager.setOnline(!online)
            revert()
            statusMessage.value = error
        }
    }
}

/**
 * Saves the payout details (and the staff PIN when one is typed) to api/auth/profile, then to the
 * session. Outside India the payout is always the single handle field ("upi").
 */
internal fun saveSettings(
    coroutineScope: CoroutineScope,
    storeCountry: StoreCountry,
    sessionManager: RetailerSessionManager,
    isSaving: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    upiVpa: MutableState<String>,
    staffPin: MutableState<String>,
    bankAccountNo: MutableState<String>,
    bankIfsc: MutableState<String>,
    bankAccountName: MutableState<String>,
    payoutMode: MutableState<String>,
) {
    // "bank" is chosen only for country code IN with payoutMode "bank". For example, code "AE"
    // with "bank" sends "upi", and so does "IN" with any other mode.
    val mode = if (storeCountry.code == "IN" && payoutMode.value == "bank") "bank" else "upi"
    val vpa = upiVpa.value.trim()
    // Keeps digits only, so "1234 5678-90" is sent as "1234567890".
    val accountNo = bankAccountNo.value.filter { it.isDigit() }
    val ifsc = bankIfsc.value.trim()
    val holder = bankAccountName.value.trim()
    // A blank PIN field gives null. After a successful save the session's staff PIN is then left
    // as it was.
    val pin = staffPin.value.trim().takeIf { it.isNotEmpty() }
    // Every value above is read before the launch, so the request carries the fields as they were
    // at the tap.
    isSaving.value = true
    statusMessage.value = null
    coroutineScope.launch {
        try {
            val res = RetailerNetworkModule.apiService.updateProfile(
                UpdateProfileRequest(
                    upi_vpa = vpa,
                    payout_mode = mode,
                    bank_account_no = accountNo,
                    bank_ifsc = ifsc,
                    bank_account_name = holder,
                    staff_pin = pin,
                ),
            )
            if (res.isSuccessful) {
                sessionManager.setUpiVpa(vpa)
                sessionManager.setPayoutMode(mode)
                sessionManager.setBankAccountNo(accountNo)
                sessionManager.setBankIfsc(ifsc)
                sessionManager.setBankAccountName(holder)
                if (pin != null) sessionManager.setStaffPin(pin)
                res.body()?.token?.let { sessionManager.updateAuthToken(it) }
                statusMessage.value = "Store settings saved."
            } else {
                // A null fallback is passed on to ApiErrorMessages.extract, which picks the
                // message from the error body and status code.
                statusMessage.value = errorText(res, null)
            }
        } catch (e: Exception) {
            statusMessage.value = ApiErrorMessages.fromException(e)
        } finally {
            isSaving.value = false
        }
    }
}

/**
 * Reads the error body as a string and passes it with the HTTP code to ApiErrorMessages.extract.
 * An OkHttp response body can be read only once, so each response should reach this function at
 * most once.
 */
internal fun errorText(res: Response<*>, fallback: String?): String =
    ApiErrorMessages.extract(res.errorBody()?.string(), res.code(), fallback)
