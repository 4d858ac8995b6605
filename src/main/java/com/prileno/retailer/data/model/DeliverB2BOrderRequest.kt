/*
 * Delivery confirmation body. Only delivery_code is required; item outcomes and the cash, UPI and
 * proof-of-payment details default to null.
 */
package com.prileno.retailer.data.model

data class DeliverB2BOrderRequest(
    val delivery_code: String,
    val missing_item_ids: List<Int>? = null,
    val delivered_item_ids: List<Int>? = null,
    val items: List<B2BDeliveryItemStatus>? = null,
    val payment_mode: String? = null,
    val cash_amount: Double? = null,
    val upi_amount: Double? = null,
    val payment_proof_image: String? = null
)
