/*
 * Wraps the list of offer packages returned in one response.
 */
package com.prileno.retailer.data.model

data class OfferPackagesResponse(
    val packages: List<OfferPackageDto>
)
