/*
 * Asks to subscribe to a package by its id, with an optional payment reference.
 */
package com.prileno.retailer.data.model

data class SubscribePackageRequest(
    val package_id: Int,
    val payment_ref: String? = null
)
