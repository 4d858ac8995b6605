/*
 * Wraps the list of full orders returned by one orders-list response.
 */
package com.prileno.retailer.data.model

data class OrdersListResponse(val orders: List<OrderFullDto>)
