/*
 * Saves a credit limit for one party through the API and reports the result by toast, with
 * isSavingLimit held true for the whole request. The finally block resets that flag after success,
 * an error response or a thrown exception alike. Only a successful response clears
 * selectedPartyForLimit and refreshes the shared khata state.
 */
package com.prileno.retailer.ui.khata

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataSummaryResponse
import com.prileno.retailer.data.model.UpdateKhataLimitRequest
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun updatePartyKhataLimit(
    limitParty: KhataPartyDto,
    limit: Double,
    context: Context,
    isSavingLimit: MutableState<Boolean>,
    selectedPartyForLimit: MutableState<KhataPartyDto?>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    summary: MutableState<KhataSummaryResponse?>,
    parties: MutableState<List<KhataPartyDto>>
) {
    isSavingLimit.value = true
    try {
        val res = RetailerNetworkModule.apiService.updateKhataLimit(limitParty.party_id, UpdateKhataLimitRequest(limit))
        if (res.isSuccessful) {
            // A limit of zero or below means no limit: 0.0 shows "Credit set to Unlimited", while
            // 500.0 shows "Credit limit updated".
            Toast.makeText(context, if (limit <= 0.0) "Credit set to Unlimited" else "Credit limit updated", Toast.LENGTH_SHORT).show()
            selectedPartyForLimit.value = null
            refreshKhata(coroutineScope, isLoading, loadError, summary, parties)
        } else {
            val err = res.errorBody()?.string()
            val msg = try {
                // The server's "message" field is used when present and not blank. A null body
                // becomes text that does not parse as a JSON object, so it lands in the catch and
                // gets the fallback text.
                JSONObject(err ?: "").optString("message").ifBlank { "Could not update limit" }
            } catch (_: Exception) { "Could not update limit" }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Network error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, so the saving flag cannot stay stuck true.
        isSavingLimit.value = false
    }
}
