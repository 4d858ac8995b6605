/*
 * Holds one store offer: the item name and its offer price, a title, an optional description,
 * banner and discount tag, and an Int active flag.
 */
package com.prileno.retailer.data.model

data class StoreOfferDto(
    val id: Int,
    val store_id: Int,
    val title: String,
    val description: String? = null,
    val banner_url: String? = null,
    val discount_tag: String? = null,
    val item_name: String,
    val offer_price: Double,
    val is_active: Int,
    val store_name: String? = null,
    val store_category: String? = null
)
