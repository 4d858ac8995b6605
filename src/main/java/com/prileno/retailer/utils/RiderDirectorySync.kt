package com.prileno.retailer.utils

import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.SyncStoreRidersRequest
import com.prileno.retailer.data.model.UpsertStoreRiderRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the store rider directory in sync between the device and the server.
 *
 * The order matters: pull from the server and merge first, and only then push the local list.
 */
object RiderDirectorySync {

    /**
     * Merge the store roster from the server into the local list, then push every local rider up.
     * Swallows failures; nothing is pushed when the pull fails.
     */
    suspend fun pullAndMerge(sessionManager: RetailerSessionManager): Unit = withContext(Dispatchers.IO) {
        // Any failure, including an unsuccessful response, skips the push, so a failed pull never
        // uploads a list that was not merged first.
        try {
            // 1) Pull the server roster first.
            val resp = RetailerNetworkModule.apiService.getStoreRiders()
            if (resp.isSuccessful) {
                // Server entries are checked by the same rules as outgoing ones: at least 6 digits
                // and a trimmed name of at least 2 characters. A null or blank id falls back to
                // the digits-only phone.
                val remote = (resp.body()?.riders ?: emptyList()).mapNotNull { dto ->
                    val phone = dto.phone.filter { it.isDigit() }
                    val name = dto.name.trim()
                    if (phone.length < 6 || name.length < 2) null
                    else SavedDeliveryBoy(
                        id = dto.id?.takeIf { it.isNotBlank() } ?: phone,
                        name = name,
                        phone = phone
                    )
                }
                // An empty roster is not merged, so an empty server reply leaves the local list
                // untouched.
                if (remote.isNotEmpty()) sessionManager.mergeServerRiders(remote)

                // 2) Then push the (now merged) local list so locally-added riders reach the server.
                pushAll(sessionManager)
            }
        } catch (_: Exception) { /* silent */ }
    }

    /** Push the current local list of riders to the server. */
    suspend fun pushAll(sessionManager: RetailerSessionManager) = withContext(Dispatchers.IO) {
        try {
            // Sends the whole local list in one request and ignores the response. Riders that fail
            // validation are left out.
            val payload = sessionManager.getDeliveryBoys()
                .mapNotNull { rider ->
                    val phone = rider.phone.filter { it.isDigit() }
                    val name = rider.name.trim()
                    if (phone.length < 6 || name.length < 2) null
                    else UpsertStoreRiderRequest(id = rider.id, name = name, phone = phone)
                }
            RetailerNetworkModule.apiService.syncStoreRiders(SyncStoreRidersRequest(payload))
        } catch (_: Exception) { /* silent */ }
    }

    /** Upsert one rider. Skips the "Self delivery" sentinel and phones that aren't valid. */
    suspend fun upsert(name: String, phone: String, clientId: String? = null): Unit = withContext(Dispatchers.IO) {
        try {
            val cleanPhone = phone.filter { it.isDigit() }
            val cleanName = name.trim()
            if (cleanPhone.length < 6 || cleanName.length < 2) return@withContext
            // Checked after trimming and ignoring case, so " self DELIVERY " is skipped too.
            if (cleanName.equals("Self delivery", ignoreCase = true)) return@withContext
            RetailerNetworkModule.apiService.upsertStoreRider(
                UpsertStoreRiderRequest(id = clientId, name = cleanName, phone = cleanPhone)
            )
        } catch (_: Exception) { /* silent */ }
    }

    /** Remove one rider from the server roster by phone. */
    suspend fun delete(phone: String): Unit = withContext(Dispatchers.IO) {
        try {
            val cleanPhone = phone.filter { it.isDigit() }
            // Deletion needs only a valid phone, with no name check.
            if (cleanPhone.length < 6) return@withContext
            RetailerNetworkModule.apiService.deleteStoreRider(cleanPhone)
        } catch (_: Exception) { /* silent */ }
    }
}
