/*
 * The pack result: message, status and total are required, while the delivery and driver fields
 * are nullable.
 */
package com.prileno.retailer.data.model

data class PackOrderResponse(
    val message: String,
    val status: String,
    val total_amount: Double,
    val delivery_code: String? = null,
    val driver_token: String? = null,
    val driver_url: String? = null
)
