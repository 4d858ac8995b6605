/*
 * Builds the retailer app's navigation graph. It picks the start screen from the session's login
 * and battery-setup state and turns each screen's callbacks into navigation calls. A packing order
 * published through PendingPackingNav is picked up by a LaunchedEffect, which opens the packing
 * screen once the user is past login and battery setup. Both logout paths clear the process-wide
 * buses and end the session, then reset the back stack to the login screen.
 */
package com.prileno.retailer.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.push.PendingPackingNav
import com.prileno.retailer.push.WebLoginCodeBus
import com.prileno.retailer.ui.auth.RetailerLoginScreen
import com.prileno.retailer.ui.battery.BatterySetupWizardScreen
import com.prileno.retailer.ui.clean.CleanPartnerShell
import com.prileno.retailer.ui.delivery.RiderSettlementScreen
import com.prileno.retailer.ui.offers.OffersPublisherScreen
import com.prileno.retailer.ui.packing.PackingScreen
import com.prileno.retailer.ui.settings.StoreSettingsScreen
import com.prileno.retailer.ui.wholesale.WholesaleHubScreen

@Composable
fun RetailerAppNavigation() {
    val navController = rememberNavController()
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    val pendingPackingId by PendingPackingNav.orderId.collectAsState()
    val pendingPackingB2b by PendingPackingNav.isB2b.collectAsState()
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route

    // Login is checked before battery setup, so a logged-out user lands on login even when setup
    // is unfinished.
    val startDestination =
        when {
            !sessionManager.isLoggedIn() -> RetailerRoutes.LOGIN
            !sessionManager.isBatterySetupDone() -> RetailerRoutes.BATTERY_SETUP
            else -> RetailerRoutes.DASHBOARD
        }

    val isLoggedIn = sessionManager.isLoggedIn()

    // Because the route is a key, a push that arrives while login or setup is showing stays
    // pending and is retried when the route changes to the dashboard or another screen.
    LaunchedEffect(pendingPackingId, currentRoute, isLoggedIn) {
        val id = pendingPackingId
        // An id of zero or less means no packing order is waiting.
        if (id > 0 && sessionManager.isLoggedIn()) {
            if (!sessionManager.isBatterySetupDone()) return@LaunchedEffect
            // currentRoute is null until the NavHost has a back stack entry. Returning here
            // without clearing keeps the id for the next run of the effect.
            if (currentRoute == null || currentRoute == RetailerRoutes.LOGIN || currentRoute == RetailerRoutes.BATTERY_SETUP) return@LaunchedEffect
            // The B2B flag is captured before clear() so the navigation uses the flag that came
            // with this id.
            val openB2b = pendingPackingB2b
            PendingPackingNav.clear()
            // launchSingleTop avoids stacking a second packing screen when that destination is
            // already on top.
            navController.navigate(RetailerRoutes.packing(id, openB2b)) { launchSingleTop = true }
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(RetailerRoutes.LOGIN) {
            RetailerLoginScreen(
                onAuthSuccess = {
                    if (!sessionManager.isBatterySetupDone()) {
                        // Popping LOGIN inclusively removes it from the back stack, so Back from
                        // the next screen exits instead of returning to login.
                        navController.navigate(RetailerRoutes.BATTERY_SETUP) { popUpTo(RetailerRoutes.LOGIN) { inclusive = true } }
                    } else {
                        navController.navigate(RetailerRoutes.DASHBOARD) { popUpTo(RetailerRoutes.LOGIN) { inclusive = true } }
                    }
                },
            )
        }
        composable(RetailerRoutes.BATTERY_SETUP) {
            BatterySetupWizardScreen(
                onFinished = {
                    navController.navigate(RetailerRoutes.DASHBOARD) { popUpTo(RetailerRoutes.BATTERY_SETUP) { inclusive = true } }
                },
            )
        }
        composable(RetailerRoutes.DASHBOARD) {
            CleanPartnerShell(
                onOpenPacking = { id, b2b ->
                    navController.navigate(RetailerRoutes.packing(id, b2b))
                },
                onOpenSettlement = { navController.navigate(RetailerRoutes.RIDER_SETTLEMENT) },
                onOpenSettings = { navController.navigate(RetailerRoutes.SETTINGS) },
                onOpenOffers = { navController.navigate(RetailerRoutes.OFFERS) },
                onLogout = {
                    clearProcessBuses()
                    DigiParchiRetailerApp.instance.sessionManager.logout()
                    navController.navigate(RetailerRoutes.LOGIN) { popUpTo(RetailerRoutes.DASHBOARD) { inclusive = true } }
                },
            )
        }
        // The packing route takes a required integer orderId and an optional string mode.
        composable(
            RetailerRoutes.PACKING,
            arguments =
                listOf(
                    navArgument("orderId") { type = NavType.IntType },
                    navArgument("mode") {
                        type = NavType.StringType
                        // A missing mode falls back to b2c.
                        defaultValue = "b2c"
                    },
                ),
        ) { entry ->
            val orderId = entry.arguments?.getInt("orderId") ?: 0
            // Only the exact string "b2b" opens B2B mode. Any other value, or a missing one, is
            // treated as B2C.
            val b2b = entry.arguments?.getString("mode") == "b2b"
            PackingScreen(
                orderId = orderId,
                isB2b = b2b,
                onBack = { navController.popBackStack() },
                onOpenOrder = { nextId, nextB2b ->
                    navController.navigate(RetailerRoutes.packing(nextId, nextB2b)) {
                        // Switching to another order pops everything above the dashboard, so Back
                        // returns to the dashboard rather than through a chain of earlier orders.
                        popUpTo(RetailerRoutes.DASHBOARD) { inclusive = false }
                        launchSingleTop = true
                    }
                },
            )
        }
        composable(RetailerRoutes.RIDER_SETTLEMENT) {
            RiderSettlementScreen(onBack = { navController.popBackStack() })
        }
        composable(RetailerRoutes.WHOLESALE_RESTOCK) {
            WholesaleHubScreen(onBack = { navController.popBackStack() })
        }
        composable(RetailerRoutes.OFFERS) {
            OffersPublisherScreen(onBack = { navController.popBackStack() })
        }
        // Settings logout repeats the dashboard's steps. Popping DASHBOARD inclusively also
        // removes the settings screen above it, which leaves login alone on the stack.
        composable(RetailerRoutes.SETTINGS) {
            StoreSettingsScreen(
                onBack = { navController.popBackStack() },
                onLoggedOut = {
                    clearProcessBuses()
                    DigiParchiRetailerApp.instance.sessionManager.logout()
                    navController.navigate(RetailerRoutes.LOGIN) { popUpTo(RetailerRoutes.DASHBOARD) { inclusive = true } }
                },
                onOpenOffers = { navController.navigate(RetailerRoutes.OFFERS) },
            )
        }
    }
}

/**
 * Resets the pending-packing and web-login-code buses so values left from one session do not act
 * in the next login.
 */
private fun clearProcessBuses() {
    PendingPackingNav.clear()
    WebLoginCodeBus.clearDismissed()
    WebLoginCodeBus.clear()
}
