/*
 * All three fields default to null, so any subset may be set; is_available is an Int.
 */
package com.prileno.retailer.data.model

data class AdjustItemRequest(
    val quantity_packed: Double? = null,
    val unit_price: Double? = null,
    val is_available: Int? = null
)
