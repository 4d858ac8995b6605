/*
 * Carries the subscription result: a required message, plus an optional subscription id, package
 * name, payment status, expiry and offer limit.
 */
package com.prileno.retailer.data.model

data class SubscribePackageResponse(
    val message: String,
    val subscriptionId: Int? = null,
    val package_name: String? = null,
    val payment_status: String? = null,
    val expires_at: String? = null,
    val max_offers: Int? = null
)
