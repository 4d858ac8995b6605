/*
 * Holds a non-null message and a Double newTotal; neither has a default.
 */
package com.prileno.retailer.data.model

data class AppendItemsResponse(
    val message: String,
    val newTotal: Double
)
