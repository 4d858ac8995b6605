/*
 * The four states a dashboard screen can be in: loading, empty, a loaded list of orders, or an
 * error message.
 */
package com.prileno.retailer.ui.dashboard

import com.prileno.retailer.data.model.OrderFullDto

sealed interface DashboardUiState {
    object Loading : DashboardUiState
    object Empty : DashboardUiState
    data class Success(val orders: List<OrderFullDto>) : DashboardUiState
    data class Error(val message: String) : DashboardUiState
}
