/*
 * Holds a fixed catalog of per-country store presets and exposes the subset currently offered,
 * gated by a compile-time launch flag. Callers read the offered list through ALL and resolve a
 * stored or typed country code to a preset with findByCode. Both paths use the same flag, so while
 * it is true only the "IN" entry is listed. Every code then resolves to India, and findByCode
 * never returns null.
 */
package com.prileno.retailer.data.model

/**
 * Merchant launch country presets.
 */
object StoreCountries {

    /** When true, only India is offered through [ALL]. */
    private const val INDIA_ONLY_LAUNCH = true

    /**
     * Entries are built positionally in the StoreCountry constructor's parameter order, so an
     * inserted or reordered argument silently shifts every later value. Lookups match on the first
     * argument as the code, and exactly one "IN" entry must exist because findByCode depends on
     * it.
     */
    private val FULL_CATALOG: List<StoreCountry> = listOf(
        StoreCountry("IN", "India", "🇮🇳", "+91", "INR", "₹", "GST", 10, 10, "Merchant UPI ID / VPA", "e.g. shopname@okaxis", "Direct instant settlement via UPI", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Credit Sale (Debit)", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("US", "United States", "🇺🇸", "+1", "USD", "$", "Sales Tax", 10, 10, "Zelle / Cash App / Venmo / PayPal", "e.g. \$storetag or store@email.com", "Digital payment handle or link", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("GB", "United Kingdom", "🇬🇧", "+44", "GBP", "£", "VAT", 10, 11, "Revolut / Sort Code / IBAN / PayPal", "e.g. @storetag or sort/acc", "UK Faster Payments or PayPal/Revolut", "Ledger", "Credit Ledger", "Customer Tab", "Supplier Payables", "Added to Tab", "Payment Received", "Outstanding Balance", "Advance Balance"),
        StoreCountry("AE", "United Arab Emirates", "🇦🇪", "+971", "AED", "AED", "VAT", 9, 9, "Aani Mobile / IBAN", "e.g. +971501234567 or IBAN", "Aani instant pay or bank IBAN", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("CA", "Canada", "🇨🇦", "+1", "CAD", "C$", "HST/GST", 10, 10, "Interac / PayPal / Handle", "e.g. store@email.ca or \$tag", "Interac e-Transfer or digital handle", "Ledger", "Credit Ledger", "Store Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Balance Due", "Advance Balance"),
        StoreCountry("AU", "Australia", "🇦🇺", "+61", "AUD", "A$", "GST", 9, 10, "PayID / Beem / PayPal", "e.g. phone, email or @handle", "PayID or digital payment handle", "Ledger", "Credit Ledger", "Customer Tab", "Supplier Payables", "Added to Tab", "Payment Received", "Outstanding Balance", "Advance Balance"),
        StoreCountry("SA", "Saudi Arabia", "🇸🇦", "+966", "SAR", "SAR", "VAT", 9, 9, "Instant Pay Mobile / IBAN", "e.g. +966501234567 or IBAN", "Sari instant pay or IBAN", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("SG", "Singapore", "🇸🇬", "+65", "SGD", "S$", "GST", 8, 8, "PayNow Mobile / UEN / VPA", "e.g. 91234567 or UEN", "PayNow instant mobile or business UEN", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("DE", "Germany (Europe)", "🇩🇪", "+49", "EUR", "€", "MwSt / VAT", 10, 11, "IBAN / Wero / PayPal Link", "e.g. DE00... or paypal.me/...", "SEPA IBAN or digital payment link", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Balance", "Advance Credit"),
        StoreCountry("NP", "Nepal", "🇳🇵", "+977", "NPR", "Rs", "VAT", 10, 10, "eSewa / Khalti / Bank Account", "e.g. esewa id or account", "eSewa, Khalti, or bank transfer", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("BD", "Bangladesh", "🇧🇩", "+880", "BDT", "৳", "VAT", 10, 11, "bKash / Nagad / Bank Account", "e.g. bKash number or account", "bKash, Nagad, or bank transfer", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
        StoreCountry("GLOBAL", "International / Other", "🌍", "", "USD", "$", "Tax", 7, 15, "Payment Handle / Payout Link", "e.g. @handle, payment link, or ID", "Digital payment handle or payout link", "Ledger", "Credit Ledger", "Customer Credit", "Supplier Payables", "Gave Credit", "Payment Received", "Outstanding Due", "Advance Balance"),
    )

    /**
     * A getter rather than a stored value, so the flag is checked on each access and the filter
     * builds a fresh list every time it is read.
     */
    val ALL: List<StoreCountry>
        get() = if (INDIA_ONLY_LAUNCH) {
            // With the flag on, this yields a one-element list holding only the India preset.
            FULL_CATALOG.filter { it.code == "IN" }
        } else {
            FULL_CATALOG
        }

    /**
     * Resolves a code to a preset and falls back to India when nothing usable matches. With the
     * flag on, "us" finds nothing in ALL, and the catalog's US hit is rejected by takeIf, so India
     * is returned. With the flag off, " us " is trimmed and matched to the US entry. "XX" ends at
     * India either way.
     */
    fun findByCode(code: String?): StoreCountry {
        // first throws if the catalog has no "IN" entry, so that entry must stay in FULL_CATALOG.
        val india = FULL_CATALOG.first { it.code == "IN" }
        // Null, empty or whitespace-only input takes the first offered country, which is India
        // while the flag is on.
        if (code.isNullOrBlank()) return ALL.firstOrNull() ?: india
        // Trimming lets padded input such as " in " still match, and upper-casing normalises it
        // for the comparisons below.
        val upper = code.trim().uppercase()
        // The second lookup searches the full catalog but keeps a hit only when it is the India
        // entry, so a code outside ALL never returns a non-India preset.
        return ALL.find { it.code.equals(upper, ignoreCase = true) }
            ?: FULL_CATALOG.find { it.code.equals(upper, ignoreCase = true) }?.takeIf { it.code == "IN" }
            ?: india
    }
}
