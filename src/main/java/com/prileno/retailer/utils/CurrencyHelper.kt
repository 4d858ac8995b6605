package com.prileno.retailer.utils

import com.prileno.retailer.data.model.StoreCountries
import java.util.Locale

object CurrencyHelper {

    /**
     * Volatile so that a change made on one thread is seen by format calls on other threads.
     */
    @Volatile
    var defaultSymbol: String = "₹"

    fun format(amount: Double, symbol: String? = null): String {
        val sym = (symbol ?: defaultSymbol).trim().ifBlank { "₹" }
        // Locale.US keeps a '.' separator with no grouping, e.g. 1234.5 -> "1234.50".
        val amt = String.format(Locale.US, "%.2f", amount)
        // Only these four symbols sit directly against the number. Others get a space, e.g. "Rs
        // 12.00".
        return when (sym) {
            "₹" -> "₹$amt"
            "$" -> "$$amt"
            "€" -> "€$amt"
            "£" -> "£$amt"
            else -> "$sym $amt"
        }
    }

    fun format(amount: Float, symbol: String? = null): String =
        format(amount.toDouble(), symbol)

    fun getSymbol(symbol: String? = null): String =
        (symbol ?: defaultSymbol).trim().ifBlank { "₹" }

    /**
     * Returns the digits of [rawPhone]. Numbers starting with '+' are returned as digits only;
     * otherwise a leading [defaultDialCode] (on a number longer than a local one) and leading zeros
     * are dropped and [defaultDialCode] is prepended.
     */
    fun formatInternationalPhone(rawPhone: String, defaultDialCode: String = "91"): String {
        val digits = rawPhone.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        val cleanDial = defaultDialCode.filter { it.isDigit() }
        if (cleanDial.isEmpty()) return digits

        // Checked on the raw text because the digit filter drops '+'.
        if (rawPhone.trim().startsWith("+")) {
            return digits
        }

        var local = digits
        // The dial code is dropped only if more than 6 digits follow it and the number is longer
        // than the country's local numbers. For example, "919876543210" becomes "9876543210", but
        // "9112345" and the local "9198765432" keep their 91.
        if (local.startsWith(cleanDial) && local.length > maxOf(cleanDial.length + 6, localMaxDigits(cleanDial))) {
            local = local.removePrefix(cleanDial)
        }
        local = local.trimStart('0')
        if (local.isEmpty()) return digits
        return "$cleanDial$local"
    }

    /** Removes [dialCode] from the start of [rawPhone], if present. */
    fun stripDialCode(rawPhone: String, dialCode: String): String {
        val p = rawPhone.trim()
        val d = dialCode.trim()
        // What follows a written dial code is the local number, even if it begins with the same
        // digits.
        if (d.isNotBlank() && p.startsWith(d)) {
            return p.removePrefix(d).trim()
        }
        val cleanDial = d.filter { it.isDigit() }
        if (cleanDial.isNotBlank()) {
            val digits = p.filter { it.isDigit() }
            // The digit check catches dial codes written differently, e.g. "91-98765-43210" with
            // "+91" gives "9876543210". The length rule stops a bare dial code from becoming empty
            // and keeps a local number that begins with the dial code's digits, e.g. "9198765432".
            if (digits.startsWith(cleanDial) && digits.length > maxOf(cleanDial.length, localMaxDigits(cleanDial))) {
                return digits.removePrefix(cleanDial)
            }
        }
        return p.trim()
    }

    /** The longest local number of the store country dialled with [dialDigits]; 0 if none is. */
    private fun localMaxDigits(dialDigits: String): Int =
        StoreCountries.ALL.find { it.dialCode.filter { c -> c.isDigit() } == dialDigits }?.phoneMaxDigits ?: 0
}
