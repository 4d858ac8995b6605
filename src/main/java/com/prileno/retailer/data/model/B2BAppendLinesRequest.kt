/*
 * Both lines and items are nullable and default to null, so either, both or neither may be set.
 */
package com.prileno.retailer.data.model

data class B2BAppendLinesRequest(
    val lines: List<String>? = null,
    val items: List<OrderItemRequest>? = null
)
