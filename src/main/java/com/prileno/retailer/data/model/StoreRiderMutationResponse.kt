/*
 * Carries the result of a rider change: a message, one rider, a rider list, or a deleted flag, all
 * optional.
 */
package com.prileno.retailer.data.model

data class StoreRiderMutationResponse(
    val message: String? = null,
    val rider: StoreRiderDto? = null,
    val riders: List<StoreRiderDto>? = null,
    val deleted: Boolean? = null
)
