/*
 * One ledger entry between a retailer and a party, with both ids and an optional party name and
 * phone.
 */
package com.prileno.retailer.data.model

/**
 * An omitted status becomes confirmed, while proof, initiator and resolution stay null.
 */
data class KhataTransactionDto(
    val id          : Int,
    val retailer_id : Int,
    val party_id    : Int,
    val party_type  : String,    
    val amount      : Double,
    val txn_type    : String,    
    val note        : String?,
    val created_at  : String,
    val party_name  : String?,
    val party_phone : String?,
    val status      : String? = "confirmed",
    val proof_code  : String? = null,
    val initiated_by: String? = null,
    val resolved_at : String? = null
)
