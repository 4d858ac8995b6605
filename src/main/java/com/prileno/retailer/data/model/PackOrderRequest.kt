/*
 * A pack-order request whose total, dispatch flag and item list all default to null.
 */
package com.prileno.retailer.data.model

data class PackOrderRequest(
    val total_amount: Double? = null,
    val dispatch: Boolean? = null,
    val items: List<PackItemDto>? = null
)
