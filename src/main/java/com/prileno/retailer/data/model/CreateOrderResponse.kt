/*
 * Reply to order creation: a message plus an OrderSummaryDto for the order.
 */
package com.prileno.retailer.data.model

data class CreateOrderResponse(
    val message: String,
    val order: OrderSummaryDto
)
