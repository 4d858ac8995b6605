/*
 * Carries the result of closing rider settlements; closed_count defaults to 0.
 */
package com.prileno.retailer.data.model

data class RiderSettlementCloseResponse(
    val success:                Boolean? = null,
    val closed_count:           Int      = 0,
    val message:                String?  = null
)
