/*
 * Holds optional overrides for cloning an offer; expiry defaults to 24 hours.
 */
package com.prileno.retailer.data.model

data class CloneOfferRequest(
    val offer_price: Double? = null,
    val title: String? = null,
    val discount_tag: String? = null,
    val expires_in_hours: Double = 24.0,
)
