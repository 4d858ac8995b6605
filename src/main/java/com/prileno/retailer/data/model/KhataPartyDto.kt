/*
 * Models one khata party and works out its effective type through fallbacks.
 */
package com.prileno.retailer.data.model

data class KhataPartyDto(
    val party_id: Int,
    val party_type: String? = null,
    val party_name: String,
    val party_phone: String,
    val party_role: String? = null,
    val ledger_category: String? = null,
    val ledger_label: String? = null,
    val max_credit_limit: Double = 1000.0,
    val net_balance: Double = 0.0,
    val pending_actions_count: Int = 0
) {
    /**
     * Takes party_type, else party_role, skipping null or blank values, else "customer"; e.g. a
     * blank type with role "supplier" gives "supplier".
     */
    fun getEffectivePartyType(): String {
        return party_type?.takeIf { it.isNotBlank() } ?: party_role?.takeIf { it.isNotBlank() } ?: "customer"
    }
}
