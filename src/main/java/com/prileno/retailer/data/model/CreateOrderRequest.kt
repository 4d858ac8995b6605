/*
 * Request body for creating an order. It names the retailer and wholesaler, and can carry the
 * order content as an image URL, raw text, lines or item objects, along with delivery and
 * transport details.
 */
package com.prileno.retailer.data.model

/**
 * Only category, fulfillment_type and payment_mode have non-null defaults; every other property
 * defaults to null, so callers set just the fields that apply.
 */
data class CreateOrderRequest(
    val retailer_id: Int? = null,
    val wholesaler_id: Int? = null,
    val wholesaler_phone: String? = null,
    val wholesaler_name: String? = null,
    val category: String = "Wholesale Grocery",
    val fulfillment_type: String = "delivery",
    val image_url: String? = null,
    val raw_text: String? = null,
    val lines: List<String>? = null,
    val payment_mode: String = "b2b_credit",
    val delivery_schedule: String? = null,
    val transport_mode: String? = null,
    val vehicle_details: String? = null,
    val delivery_landmark: String? = null,
    val delivery_address: String? = null,
    val items: List<OrderItemRequest>? = null
)
