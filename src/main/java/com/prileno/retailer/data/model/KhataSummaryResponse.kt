/*
 * Carries a retailer's receivable, payable and net totals, plus three optional breakdowns that
 * stay null unless supplied.
 */
package com.prileno.retailer.data.model

data class KhataSummaryResponse(
    val total_receivable : Double,
    val total_payable    : Double,
    val net_position     : Double,
    val currency         : String = "INR",
    val mandi_payables    : Double? = null,   
    val mandi_receivables : Double? = null,  
    val customer_receivables: Double? = null
)
