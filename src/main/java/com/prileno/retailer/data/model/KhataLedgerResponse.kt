/*
 * Wraps a non-nullable list of KhataTransactionDto ledger entries.
 */
package com.prileno.retailer.data.model

data class KhataLedgerResponse(
    val transactions: List<KhataTransactionDto>
)
