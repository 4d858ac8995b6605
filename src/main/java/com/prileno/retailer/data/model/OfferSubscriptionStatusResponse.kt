/*
 * Reports a retailer's offer subscription state, with active and pending records and offer quota
 * counts.
 */
package com.prileno.retailer.data.model

/**
 * Both subscription records are nullable, and the count fields default to 0 when not passed.
 */
data class OfferSubscriptionStatusResponse(
    val has_active_subscription: Boolean,
    val has_pending_subscription: Boolean = false,
    val subscription: OfferSubscriptionDto? = null,
    val pending_subscription: OfferSubscriptionDto? = null,
    val active_offers_count: Int = 0,
    val max_offers: Int = 0,
    val remaining_quota: Int = 0
)
