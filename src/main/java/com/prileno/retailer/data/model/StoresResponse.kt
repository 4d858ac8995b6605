/*
 * Wraps the list of StoreDto entries, which is required and has no default.
 */
package com.prileno.retailer.data.model

data class StoresResponse(
    val stores: List<StoreDto>
)
