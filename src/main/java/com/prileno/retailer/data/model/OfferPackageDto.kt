/*
 * A purchasable package with price, validity days, offer cap and an integer active flag defaulting
 * to 1.
 */
package com.prileno.retailer.data.model

data class OfferPackageDto(
    val id              : Int,
    val name            : String,
    val price           : Double,
    val validity_days   : Int,
    val max_offers      : Int,
    val description     : String? = null,
    val is_active       : Int = 1
)
