/*
 * Describes one packed line item, where each field is nullable and defaults to null.
 */
package com.prileno.retailer.data.model

data class PackItemDto(
    val id: Int? = null,
    val item_name: String? = null,
    val unit_price: Double? = null,
    val line_price: Double? = null,
    val quantity_packed: Double? = null
)
