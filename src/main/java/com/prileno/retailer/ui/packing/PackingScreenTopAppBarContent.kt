/*
 * Assembles the packing screen's Material 3 top app bar. It fills three slots: a title built from
 * the order status flags, a back button calling onBack, and the action buttons. It only routes
 * parameters, and the actions slot receives just the lock flag, context, order, items, view model
 * and id it needs.
 */
package com.prileno.retailer.ui.packing

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.ui.theme.Slate900

/**
 * TopAppBar is an experimental Material 3 API, so the opt-in is required to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PackingScreenTopAppBarContent(
    orderDetail: State<OrderFullDto?>,
    buyerLabel: String,
    isLocked: Boolean,
    packingIsB2b: Boolean,
    orderId: Int,
    isOrderDelivered: Boolean,
    isOrderOutForDelivery: Boolean,
    isOrderCancelled: Boolean,
    onBack: () -> Unit,
    context: Context,
    items: State<List<OrderItemDetailDto>>,
    viewModel: PackingViewModel
) {
    // The status flags reach only the title, while isLocked is shared by the title and the
    // actions.
    TopAppBar(
        title = {
            PackingScreenTopAppBarTitle(
                orderDetail,
                buyerLabel,
                isLocked,
                packingIsB2b,
                orderId,
                isOrderDelivered,
                isOrderOutForDelivery,
                isOrderCancelled
            )
        },
        navigationIcon = { PackingScreenBackButton(onBack) },
        actions = {
            PackingScreenTopAppBarActions(
                isLocked,
                context,
                orderDetail,
                items,
                viewModel,
                orderId
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate900)
    )
}
