/*
 * Holds an auth reply: token and user are required, while recovery and billing fields may be
 * absent.
 */
package com.prileno.retailer.data.model

data class RetailerAuthResponse(
    val message: String,
    val token: String,
    val recovery_code: String? = null,
    val user: RetailerUserDto,
    val isStaff: Boolean = false,
    val billing_required: Boolean? = null,
    val billing_url: String? = null,
    val entitlement_error: String? = null
)
