/*
 * Decides when the retailer must renew a subscription and sends them to the billing page. Auth
 * responses set the session's billing-required flag, and 403 bodies are matched against billing
 * keywords. toastBillingBlocked shows a message and then opens the page in a browser.
 */
package com.prileno.retailer.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.prileno.retailer.data.model.RetailerAuthResponse

/**
 * Retailer subscription / entitlement gate.
 */
object BillingGate {
    const val BILLING_URL = "https://retail-portal.example/billing"

    fun applyFromAuth(session: RetailerSessionManager, body: RetailerAuthResponse) {
        // Billing is required when the flag is true or an entitlement error is present. A null
        // flag alone counts as not required.
        val required = body.billing_required == true ||
            !body.entitlement_error.isNullOrBlank()
        // The server message is passed only when billing is required and the message is non-blank;
        // otherwise null is passed.
        session.setBillingRequired(required, if (required && body.message.isNotBlank()) body.message else null)
    }

    fun isBillingHttpError(httpCode: Int, errorBody: String): Boolean {
        // Only a 403 can qualify. The body is lowercased, so the keyword match ignores case.
        if (httpCode != 403) return false
        val lower = errorBody.lowercase()
        return lower.contains("suspended") ||
            lower.contains("expired") ||
            lower.contains("unpaid") ||
            lower.contains("subscription") ||
            lower.contains("merchant pass") ||
            lower.contains("billing") ||
            lower.contains("entitlement")
    }

    fun openBilling(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BILLING_URL)).apply {
                // NEW_TASK lets this start from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            // If starting the activity throws, for example when no app handles the link, the
            // billing URL is shown as text instead.
            Toast.makeText(context, "Open $BILLING_URL in a browser to renew.", Toast.LENGTH_LONG).show()
        }
    }

    fun toastBillingBlocked(context: Context, detail: String? = null) {
        val msg = detail?.takeIf { it.isNotBlank() }
            ?: "Subscription inactive. Open retail-portal.example/billing to renew."
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        openBilling(context)
    }
}
