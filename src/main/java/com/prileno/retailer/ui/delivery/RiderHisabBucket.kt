/*
 * Holds one rider's settlement totals split into cash, UPI and khata, plus the open drops behind
 * them.
 */
package com.prileno.retailer.ui.delivery

import com.prileno.retailer.data.model.RiderSettlementOpenDropDto
import com.prileno.retailer.utils.SavedDeliveryBoy

data class RiderHisabBucket(
    val name: String,
    val matchedRider: SavedDeliveryBoy?,
    val dropCount: Int,
    val cash: Double,
    val upi: Double,
    val khata: Double,
    val drops: List<RiderSettlementOpenDropDto>,
)
