/*
 * Pairs a required WholesalerDto with a required message; neither is nullable or has a default.
 */
package com.prileno.retailer.data.model

data class AddWholesalerResponse(
    val wholesaler: WholesalerDto,
    val message: String
)
