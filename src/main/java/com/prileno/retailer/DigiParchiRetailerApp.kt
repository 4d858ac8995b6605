/*
 * Sets up app-wide state at process start: it publishes the instance and creates the session
 * manager. If a session is logged in, it fetches a push token in the background, stores it, and
 * sends it to the profile endpoint.
 */
package com.prileno.retailer

import android.app.Application
import android.content.Context
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.UpdateProfileRequest
import com.prileno.retailer.utils.FcmHelper
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DigiParchiRetailerApp : Application() {

    lateinit var sessionManager: RetailerSessionManager
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the work runs off the
     * main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
        sessionManager = RetailerSessionManager(applicationContext)
        refreshFcmTokenIfLoggedIn()
    }

    private fun refreshFcmTokenIfLoggedIn() {
        if (!sessionManager.isLoggedIn()) return
        appScope.launch {
            // A null token ends the job before anything is saved or sent.
            val token = FcmHelper.getTokenOrNull() ?: return@launch
            sessionManager.saveFcmToken(token)
            try {
                // The token is stored before this call, so it stays saved even when the upload
                // throws and the exception is ignored.
                RetailerNetworkModule.apiService.updateProfile(
                    UpdateProfileRequest(fcm_token = token),
                )
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws.
         */
        lateinit var instance: DigiParchiRetailerApp
            private set
    }
}
