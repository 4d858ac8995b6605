package com.prileno.retailer.utils

/**
 * Both image fields default to null, so either may be absent.
 */
data class SavedDeliveryBoy(
    val id: String,
    val name: String,
    val phone: String,
    val profileImagePath: String? = null,
    val profileImageUrl: String? = null,
    // The order last handed to this rider and the path of an attached nominee proof, when known.
    val orderId: String? = null,
    val proofPath: String? = null
) {
    /** Short id line for the rider manager. */
    val idLabel: String get() = "ID: $id"
}
