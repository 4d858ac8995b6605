/*
 * Carries a required message; every other field defaults to null when absent.
 */
package com.prileno.retailer.data.model

data class GenericRetailerResponse(
    val message: String,
    val driver_token: String? = null,
    val driver_url: String? = null,
    val token: String? = null,
    val profile_image_url: String? = null
)
