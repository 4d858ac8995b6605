/*
 * Holds the fields for a new offer: title, item name and price are required, and expiry defaults
 * to 24 hours.
 */
package com.prileno.retailer.data.model

data class CreateOfferRequest(
    val title: String,
    val item_name: String,
    val offer_price: Double,
    val discount_tag: String? = null,
    val description: String? = null,
    val expires_in_hours: Double = 24.0,
)
