/*
 * Summarizes one settlement day: drop count, cash, UPI and khata totals, plus a per-rider
 * breakdown.
 */
package com.prileno.retailer.data.model

/**
 * Omitted counts and totals become zero, and omitted riders an empty list.
 */
data class RiderSettlementHistoryDayDto(
    val date:                   String,
    val drop_count:             Int      = 0,
    val total_cash:             Double   = 0.0,
    val total_upi:              Double   = 0.0,
    val total_khata:            Double   = 0.0,
    val riders:                 List<RiderSettlementHistoryRiderDto> = emptyList()
)
