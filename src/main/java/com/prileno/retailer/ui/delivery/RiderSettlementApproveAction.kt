package com.prileno.retailer.ui.delivery

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.RiderSettlementOverrideDto
import com.prileno.retailer.data.model.RiderSettlementResponse

import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit so an instance can be passed directly as a click handler. Each instance is
 * bound to the single override it holds.
 */
internal class RiderSettlementApproveAction(
    private val override: RiderSettlementOverrideDto,
    private val scope: CoroutineScope,
    private val context: Context,
    private val actingOverrideId: MutableState<Int?>,
    private val isLoading: MutableState<Boolean>,
    private val summary: MutableState<RiderSettlementResponse?>,
) : () -> Unit {
    override operator fun invoke() {
        // Sends "approve" for override.id, sharing loading and summary state with the other override
        // actions.
        respondOverride(scope, context, actingOverrideId, isLoading, summary, override.id, "approve")
    }
}
