/*
 * Wraps the packing action panel in a dark bottom sheet-style surface. The surface stays above the
 * system navigation bar and the on-screen keyboard. All order, item, pickup-code, dispatch,
 * handover and queue inputs pass unchanged to PackingActionPanel. The dialog and sheet flags
 * travel as MutableState, so the panel can open or close them and the owning screen sees the
 * change.
 */
package com.prileno.retailer.ui.packing

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.Slate950

/**
 * Holds no state and does no logic of its own; every parameter is forwarded in the same order to
 * PackingActionPanel.
 */
@Composable
internal fun PackingBottomBar(
    orderDetail: State<OrderFullDto?>,
    packingIsB2b: Boolean,
    haptic: HapticFeedback,
    viewModel: PackingViewModel,
    orderId: Int,
    canCompleteOrDispatch: Boolean,
    items: State<List<OrderItemDetailDto>>,
    missingRateItems: List<OrderItemDetailDto>,
    context: Context,
    liveOrderTotal: Double,
    currencySym: String,
    pickupCodeError: State<String?>,
    enteredPickupCode: MutableState<String>,
    showDispatchSheet: MutableState<Boolean>,
    counterHandoverCode: MutableState<String>,
    counterHandoverError: MutableState<String?>,
    showCounterHandoverDialog: MutableState<Boolean>,
    queueOrders: State<List<OrderFullDto>>,
    showNextOrderPicker: MutableState<Boolean>
) {
    // Navigation-bar padding comes before IME padding. Compose's inset modifiers consume what
    // earlier ones applied, so the keyboard adds only the height beyond the navigation-bar inset.
    // For example, with a 48dp navigation bar and a 300dp keyboard, the bar lifts by 300dp in
    // total rather than 348dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding(),
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        color = Slate950,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, EmeraldPrimary.copy(alpha = 0.22f))
    ) {
        // PackingActionPanel returns a value that is called at once with the trailing (). That
        // call emits the panel's content inside this Surface.
        PackingActionPanel(
            orderDetail,
            packingIsB2b,
            haptic,
            viewModel,
            orderId,
            canCompleteOrDispatch,
            items,
            missingRateItems,
            context,
            liveOrderTotal,
            currencySym,
            pickupCodeError,
            enteredPickupCode,
            showDispatchSheet,
            counterHandoverCode,
            counterHandoverError,
            showCounterHandoverDialog,
            queueOrders,
            showNextOrderPicker
        )()
    }
}
