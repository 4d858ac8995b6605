/*
 * Holds one offer subscription record: the package bought, payment, the validity window as plain
 * strings, and its offer cap.
 */
package com.prileno.retailer.data.model

/**
 * Constructor defaults are max_offers 5 and is_active 1, stored as an Int.
 */
data class OfferSubscriptionDto(
    val id: Int,
    val retailer_id: Int,
    val package_id: Int? = null,
    val package_name: String,
    val amount_paid: Double,
    val payment_status: String? = null,
    val starts_at: String,
    val expires_at: String,
    val max_offers: Int = 5,
    val is_active: Int = 1
)
