package com.prileno.retailer.utils

/**
 * Both image fields default to null, so either may be absent.
 */
data class SavedDeliveryBoy(
    val id: String,
    val name: String,
    val phone: String,
    val profileImagePath: String? = null,
    val profileImageUrl: String? = null
)
