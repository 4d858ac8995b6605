/*
 * Holds one country's store settings as an immutable value: dial code and phone digit bounds,
 * currency, tax name, payment field wording, and credit ledger wording.
 */
package com.prileno.retailer.data.model

/**
 * The eight ledger and credit labels default to fixed English text, so callers pass only the ones
 * they override; phoneFormatHint shows one count only when both digit bounds are equal.
 */
data class StoreCountry(
    val code: String,
    val name: String,
    val flag: String,
    val dialCode: String,
    val currencyCode: String,
    val currencySymbol: String,
    val taxName: String,
    val phoneMinDigits: Int,
    val phoneMaxDigits: Int,
    val paymentLabel: String,
    val paymentPlaceholder: String,
    val paymentHint: String,
    val ledgerLabel: String = "Ledger",
    val ledgerFullName: String = "Credit Ledger",
    val customerCreditLabel: String = "Customer Credit",
    val supplierCreditLabel: String = "Supplier Payables",
    val gaveCreditLabel: String = "Gave Credit",
    val gotPaymentLabel: String = "Payment Received",
    val balanceDueLabel: String = "Outstanding Due",
    val advanceBalanceLabel: String = "Advance Balance"
) {
    /** Mobile length hint for phone fields, e.g. "10 digits" or "9–10 digits". */
    val phoneFormatHint: String
        get() = if (phoneMinDigits == phoneMaxDigits) "$phoneMaxDigits digits" else "$phoneMinDigits–$phoneMaxDigits digits"
}
