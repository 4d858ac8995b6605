package com.prileno.retailer.data.model

data class OrderItemRequest(
    val item_name: String,
    val quantity_requested: Double = 1.0,
    val unit: String = "line",
    val brand: String? = null,
    val price_hint: String? = null,
    val is_strict_brand: Int = 0,
    val is_offer_item: Int = 0,
    val unit_price: Double = 0.0
)
