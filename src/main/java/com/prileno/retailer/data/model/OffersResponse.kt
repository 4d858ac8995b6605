/*
 * Wraps the store offers in a single list field that is not nullable.
 */
package com.prileno.retailer.data.model

data class OffersResponse(
    val offers: List<StoreOfferDto>
)
