/*
 * Carries a new retailer's sign-up data. Phone, name, PIN and two security question-answer pairs
 * are required, and the other extras default to null.
 */
package com.prileno.retailer.data.model

/**
 * The default category "Grocery" matches an entry that findByName resolves.
 */
data class RegisterRetailerRequest(
    val phone: String,
    val name: String,
    val role: String = "retailer",
    val category: String = "Grocery",
    val pin: String,
    val security_q1: String,
    val security_a1: String,
    val security_q2: String,
    val security_a2: String,
    val security_q3: String? = null,
    val security_a3: String? = null,
    val upi_vpa: String? = null,
    val address: String? = null,
    val landmark: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val fcm_token: String? = null,
    val country_code: String? = "IN",
)
