/*
 * Login payload of phone and PIN, with an optional push token defaulting to null.
 */
package com.prileno.retailer.data.model

data class LoginRetailerRequest(
    val phone: String,
    val pin: String,
    val fcm_token: String? = null
)
