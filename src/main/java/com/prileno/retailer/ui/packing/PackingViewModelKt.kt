@file:JvmName("PackingViewModelKt")

package com.prileno.retailer.ui.packing

/** Pulls the `"message"` field out of an error body so the UI shows something readable instead of
 *  raw JSON. Falls back to the first 200 characters of the body if there is no such field. */
internal fun extractErrorMessage(raw: String): String? {
    // A blank body returns null so callers use their own fallback text.
    if (raw.isBlank()) return null
    val match = Regex("""\"message\"\s*:\s*\"([^\"]+)\"""").find(raw)
    return match?.groupValues?.get(1) ?: raw.take(200).takeIf { it.isNotBlank() }
}
