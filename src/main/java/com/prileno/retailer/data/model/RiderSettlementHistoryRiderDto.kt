/*
 * Holds one rider's drop count and cash, UPI and khata amounts for a day.
 */
package com.prileno.retailer.data.model

/**
 * An omitted name becomes Unassigned, and omitted numbers become zero.
 */
data class RiderSettlementHistoryRiderDto(
    val name:                   String   = "Unassigned",
    val drop_count:             Int      = 0,
    val cash:                   Double   = 0.0,
    val upi:                    Double   = 0.0,
    val khata:                  Double   = 0.0
)
