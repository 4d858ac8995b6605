/*
 * Pairs one full order record with its list of detailed items.
 */
package com.prileno.retailer.data.model

data class OrderDetailResponse(
    val order: OrderFullDto,
    val items: List<OrderItemDetailDto>
)
