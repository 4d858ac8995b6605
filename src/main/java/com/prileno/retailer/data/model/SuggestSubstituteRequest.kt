/*
 * Pairs a required substitute name with its price; neither is validated.
 */
package com.prileno.retailer.data.model

data class SuggestSubstituteRequest(
    val substitute_name: String,
    val substitute_price: Double
)
