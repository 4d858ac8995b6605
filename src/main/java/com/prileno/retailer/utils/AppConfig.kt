/*
 * Holds the backend origin and a process-wide network error signal. getBaseUrl picks the origin,
 * and getWebUrl and resolveMediaUrl build full URLs on top of it. postNetworkError and
 * clearNetworkError set the value that collectors of networkErrorEvent observe.
 */
package com.prileno.retailer.utils

import android.os.Build
import com.prileno.retailer.BuildConfig
import com.prileno.retailer.DigiParchiRetailerApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppConfig {
    const val PROD_BASE_URL = "https://retail-portal.example/"
    const val EMULATOR_BASE_URL = "http://10.0.2.2:3000/"

    // Global flow for broadcast-sending server failures or connection issues
    private val _networkErrorEvent = MutableStateFlow<String?>(null)
    /**
     * As a StateFlow, it keeps only the latest message and ignores a post equal to the current
     * value. Posting the same text twice therefore emits once until it is cleared.
     */
    val networkErrorEvent: StateFlow<String?> = _networkErrorEvent.asStateFlow()

    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk" == Build.PRODUCT
    }

    /**
     * Resolves the backend origin.
     * Priority: custom URL from the session → debug emulator → production.
     */
    fun getBaseUrl(): String {
        try {
            // Any exception from reading the session is swallowed, and resolution falls through to
            // the build-based choice below.
            val customUrl = DigiParchiRetailerApp.instance.sessionManager.getCustomBaseUrl()
            if (!customUrl.isNullOrBlank()) {
                return if (customUrl.endsWith("/")) customUrl else "$customUrl/"
            }
        } catch (_: Exception) {}

        // Release builds always use production. Debug builds use the emulator URL only when the
        // isEmulator heuristics match.
        return if (BuildConfig.DEBUG) {
            if (isEmulator()) EMULATOR_BASE_URL else PROD_BASE_URL
        } else {
            PROD_BASE_URL
        }
    }

    /** Full URL for a web/API path. */
    fun getWebUrl(path: String): String {
        val base = getBaseUrl().removeSuffix("/")
        // The trailing slash is stripped from the base and a leading slash is ensured on the path.
        // For example, "orders" and "/orders" both yield the base followed by "/orders", with no
        // doubled slash.
        val p = if (path.startsWith("/")) path else "/$path"
        return base + p
    }

    /** Turn a possibly-relative path into a full URL; data URIs and absolute URLs pass through. */
    fun resolveMediaUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Only these prefixes pass through unchanged. Anything else, such as "uploads/a.png", is
        // resolved through getWebUrl.
        if (raw.startsWith("data:image/") || raw.startsWith("http://") || raw.startsWith("https://")) return raw
        return getWebUrl(raw)
    }

    fun postNetworkError(message: String?) {
        _networkErrorEvent.value = message
    }

    fun clearNetworkError() {
        _networkErrorEvent.value = null
    }
}
