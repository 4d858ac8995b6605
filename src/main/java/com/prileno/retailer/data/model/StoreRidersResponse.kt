/*
 * Carries a rider list, which defaults to empty, plus an optional message.
 */
package com.prileno.retailer.data.model

data class StoreRidersResponse(
    val riders: List<StoreRiderDto> = emptyList(),
    val message: String? = null
)
