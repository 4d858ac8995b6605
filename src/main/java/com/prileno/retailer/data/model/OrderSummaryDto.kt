package com.prileno.retailer.data.model

data class OrderSummaryDto(
    val id: Int,
    val fulfillment_type: String? = null,
    val status: String,
    val delivery_code: String? = null,
    val is_off_hours: Int? = null,
    val total_amount: Double = 0.0,
    val slip_token: String? = null,
    val slip_url: String? = null,
    val wholesaler_id: Int? = null,
    val wholesaler_name: String? = null,
    val retailer_id: Int? = null,
    val retailer_name: String? = null,
    val payment_mode: String? = null,
    val role_context: String? = null
)
