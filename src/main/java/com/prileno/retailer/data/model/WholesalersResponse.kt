/*
 * Wraps a list of wholesaler records delivered together.
 */
package com.prileno.retailer.data.model

data class WholesalersResponse(
    val wholesalers: List<WholesalerDto>
)
