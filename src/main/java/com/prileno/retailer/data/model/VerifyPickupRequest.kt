/*
 * Wraps the single pickup code string sent for verification.
 */
package com.prileno.retailer.data.model

data class VerifyPickupRequest(
    val pickup_code: String
)
