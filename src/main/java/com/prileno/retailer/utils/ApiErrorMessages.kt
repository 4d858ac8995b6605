/*
 * Turns error response bodies, HTTP status codes and thrown exceptions into short messages for
 * display. extract tries a JSON "message" or "error" field first, then the caller's fallback, then
 * fixed text for the status code, then a generic default. fromException instead matches substrings
 * of the exception message. HTML pages are screened out at each step, so a server error page is
 * not shown as the message.
 */
package com.prileno.retailer.utils

import org.json.JSONObject
import java.util.Locale

/**
 * Maps backend / network errors to short, user-friendly messages (avoid raw JSON dumps).
 */
object ApiErrorMessages {

    private const val DEFAULT_MESSAGE = "Something went wrong. Please try again."

    fun extract(errorBody: String?, httpCode: Int? = null, fallback: String? = null): String {
        val raw = errorBody?.trim().orEmpty()
        // An HTML body skips JSON parsing entirely and falls through to the fallback.
        if (raw.isNotEmpty() && !looksLikeHtml(raw)) {
            jsonMessage(raw)?.let { return it }
        }
        // A non-blank fallback outranks the status-code text. For example, a 404 with an empty
        // body and the fallback "Order missing" returns "Order missing".
        if (!fallback.isNullOrBlank()) return fallback
        return httpCode?.let { fromHttpCode(it) } ?: DEFAULT_MESSAGE
    }

    fun fromException(e: Throwable?, fallback: String? = null): String {
        val msg = e?.localizedMessage.orEmpty()
        return when {
            // Checks run top-down and the first match wins. A caller fallback replaces every
            // canned text, but it is ignored when the raw message passes through in the else
            // branch.
            msg.isBlank() -> fallback ?: "Network connection error. Please check your internet."
            msg.contains("timeout", ignoreCase = true) ->
                fallback ?: "Request timed out. Please try again."
            msg.contains("Unable to resolve host", ignoreCase = true) ||
                msg.contains("failed to connect", ignoreCase = true) ->
                fallback ?: "No internet connection. Please check your network."
            looksLikeHtml(msg) -> fallback ?: DEFAULT_MESSAGE
            else -> msg
        }
    }

    private fun jsonMessage(raw: String): String? {
        return try {
            val json = JSONObject(raw)
            // optString with an empty default yields "" for a missing key, so ifBlank moves on to
            // "error" when "message" is absent or blank.
            val message = json.optString("message", "")
                .ifBlank { json.optString("error", "") }
                .trim()
            if (message.isNotBlank() && !looksLikeHtml(message)) message else null
        } catch (_: Exception) {
            // Reached when the text does not parse as a JSON object. The regex takes the first
            // quoted "message" or "error" value, which ends at the next double quote.
            val regex = Regex("""\"(?:message|error)\"\s*:\s*\"([^\"]+)\"""")
            regex.find(raw)?.groupValues?.getOrNull(1)?.trim()
                ?.takeIf { it.isNotBlank() && !looksLikeHtml(it) }
        }
    }

    private fun looksLikeHtml(text: String): Boolean {
        val t = text.trim().lowercase(Locale.ROOT)
        return t.startsWith("<!doctype") ||
            t.startsWith("<html") ||
            t.contains("<body") ||
            t.contains("</html>")
    }

    private fun fromHttpCode(code: Int): String = when (code) {
        400 -> "Invalid request. Please check the details and try again."
        401 -> "Session expired. Please log in again."
        403 -> "You don't have permission to do this."
        404 -> "Not found. It may have been removed."
        408 -> "Request timed out. Please try again."
        409 -> "This action conflicts with an existing record."
        413 -> "The file/photo is too large."
        422 -> "Some details are invalid. Please check and try again."
        429 -> "Too many attempts. Please wait a moment and try again."
        in 500..599 -> "Server is having trouble right now. Please try again shortly."
        else -> DEFAULT_MESSAGE
    }
}
