/*
 * Holds one preview item line; price and contribution default to zero, and status defaults to
 * "delivered".
 */
package com.prileno.retailer.data.model

data class B2BPreviewItemDto(
    val id: Int,
    val item_name: String,
    val line_price: Double = 0.0,
    val status: String = "delivered",
    val contribution: Double = 0.0,
)
