/*
 * Wraps a non-null list of OrderItemRequest values, which may still be empty.
 */
package com.prileno.retailer.data.model

data class AppendItemsRequest(
    val items: List<OrderItemRequest>
)
