/*
 * Bundles a rider settlement summary: cash, UPI and khata totals, open and settled counts, and
 * lists of proofs, overrides, open drops and history days.
 */
package com.prileno.retailer.data.model

data class RiderSettlementResponse(
    val success: Boolean? = null,
    val total_cash: Double = 0.0,
    val total_upi: Double = 0.0,
    val total_khata: Double = 0.0,
    val open_count: Int = 0,
    val settled_count: Int = 0,
    val upi_proofs: List<RiderSettlementUpiProofDto> = emptyList(),
    val pending_overrides: List<RiderSettlementOverrideDto> = emptyList(),
    val open_drops: List<RiderSettlementOpenDropDto> = emptyList(),
    val settlement_history: List<RiderSettlementHistoryDayDto> = emptyList(),
    val message: String? = null
)
