/*
 * Carries a staff member's phone, PIN and an optional push token for a login request.
 */
package com.prileno.retailer.data.model

data class StaffLoginRequest(
    val phone: String,
    val staff_pin: String,
    val fcm_token: String? = null
)
