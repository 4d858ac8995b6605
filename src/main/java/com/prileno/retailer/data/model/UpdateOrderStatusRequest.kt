/*
 * Only status is required; every other field defaults to null and can be left out.
 */
package com.prileno.retailer.data.model

data class UpdateOrderStatusRequest(
    val status: String,
    val batch_label: String? = null,
    val bag_count: Int? = null,
    val delivery_boy_name: String? = null,
    val delivery_boy_phone: String? = null,
    val delivery_code: String? = null,
    val fulfillment_type: String? = null,
)
