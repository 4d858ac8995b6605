/*
 * Returns the freshest cached device position as a lat/lng pair and never requests a new fix. It
 * returns null without coarse location permission or when no location service is available.
 * Otherwise it reads the last known location from the network, GPS and passive providers and keeps
 * the newest.
 */
package com.prileno.retailer.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

object StoreLocationHelper {
    data class LatLng(val lat: Double, val lng: Double)

    fun hasCoarsePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission")
    fun getLastKnownLocation(context: Context): LatLng? {
        if (!hasCoarsePermission(context)) return null
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            val providers = listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            )
            var best: Location? = null
            for (p in providers) {
                // A failure from one provider is swallowed, so the remaining providers are still
                // tried.
                try {
                    if (!lm.isProviderEnabled(p)) continue
                    val loc = lm.getLastKnownLocation(p) ?: continue
                    // Only a strictly newer timestamp replaces the current best, so on a tie the
                    // provider earlier in the list is kept.
                    if (best == null || loc.time > best!!.time) best = loc
                } catch (_: Exception) {}
            }
            best?.let { LatLng(it.latitude, it.longitude) }
        } catch (_: Exception) { null }
    }
}
