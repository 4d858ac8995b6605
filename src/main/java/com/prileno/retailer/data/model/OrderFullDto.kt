/*
 * Holds one order as an immutable value: the ids of the parties, fulfillment and batching state,
 * payment figures, contact and payout details, and tokens and a slip link. Equality, copy and
 * component functions come from the data class.
 */
package com.prileno.retailer.data.model

/**
 * Only id and status must be supplied; every other property has a default. Missing text values
 * stay null, except fulfillment_type, payment_mode, payment_status and retailer_payout_mode, which
 * fall back to fixed strings. is_off_hours is an Int flag starting at 0, and bag_count starts at
 * 1.
 */
data class OrderFullDto(
    val id: Int,
    val customer_id: Int? = null,
    val retailer_id: Int? = null,
    val wholesaler_id: Int? = null,
    val role_context: String? = null,
    val category: String? = null,
    val fulfillment_type: String = "delivery",
    val image_url: String? = null,
    val raw_text: String? = null,

    // Status and batching
    val status: String,
    val batch_label: String? = null,
    val bag_count: Int = 1,
    val is_off_hours: Int = 0,

    // Payment details
    val total_amount: Double = 0.0,
    val payment_mode: String = "cash",
    val payment_status: String = "unpaid",
    val delivery_code: String? = null,
    val change_due: Double = 0.0,

    // Contact details of the involved parties
    val customer_name: String? = null,
    val customer_phone: String? = null,
    val customer_address: String? = null,
    val customer_landmark: String? = null,
    val customer_profile_image_url: String? = null,

    val retailer_name: String? = null,
    val retailer_phone: String? = null,
    val retailer_address: String? = null,
    val retailer_upi_vpa: String? = null,
    val retailer_payout_mode: String? = "upi",
    val retailer_bank_account_no: String? = null,
    val retailer_bank_ifsc: String? = null,
    val retailer_bank_account_name: String? = null,
    val retailer_profile_image_url: String? = null,

    val wholesaler_name: String? = null,
    val wholesaler_phone: String? = null,

    val delivery_boy_name: String? = null,
    val delivery_boy_phone: String? = null,

    val driver_token: String? = null,
    val slip_token: String? = null,
    val slip_url: String? = null,
    val created_at: String? = null
)
