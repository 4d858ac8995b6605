/*
 * Sends a "reject" decision for one pending B2B khata repayment. Only if that call succeeds does
 * it reload both lists through refreshMyOpenIndents, which writes into the caller's two
 * MutableState holders.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.runtime.MutableState
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.B2BKhataConfirmRequest
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

// Rejects a pending B2B khata repayment, then reloads open indents and pending khata entries.
internal suspend fun rejectB2BKhataEntry(
    entry: B2BKhataPendingEntry,
    scope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    myOpenIndents: MutableState<List<OrderFullDto>>,
    pendingKhata: MutableState<List<B2BKhataPendingEntry>>
) {
    try {
        // Any exception here returns at once, so no refresh runs and both lists keep their current
        // values.
        RetailerNetworkModule.apiService.confirmB2BKhataRepayment(
            B2BKhataConfirmRequest(entry.id, "reject")
        )
    } catch (_: Exception) { return }
    try {
        // Each callback assigns the fetched list straight to its state. A refresh exception is
        // swallowed after the reject has already gone through, leaving the earlier lists in place.
        refreshMyOpenIndents(scope, sessionManager, { myOpenIndents.value = it }, { pendingKhata.value = it })
    } catch (_: Exception) {
    }
}
