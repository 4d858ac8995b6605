/*
 * Suspends to fetch the Firebase messaging token, returning null if any exception is thrown.
 */
package com.prileno.retailer.utils

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

object FcmHelper {
    suspend fun getTokenOrNull(): String? = try {
        FirebaseMessaging.getInstance().token.await()
    } catch (e: Exception) {
        null
    }
}
