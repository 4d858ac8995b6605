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

    // Login is checked before battery setup, so a logged-out user always starts at login.
    val startDestination =
        when {
            !sessionManager.isLoggedIn() -> "login"
            !sessionManager.isBatterySetupDone() -> "battery_setup"
            else -> "dashboard"
        }

    val isLoggedIn = sessionManager.isLoggedIn()

    // Keyed on the route as well as the id, so a pending order that arrives during login or
    // battery setup opens once the user reaches a later screen. pendingPackingB2b is read here but
    // is not a key.
    LaunchedEffect(pendingPackingId, currentRoute, isLoggedIn) {
        val id = pendingPackingId
        if (id > 0 && sessionManager.isLoggedIn()) {
            if (!sessionManager.isBatterySetupDone()) return@LaunchedEffect
            // A null route means the graph has no entry yet. A pushed order must not skip login or
            // battery setup.
            if (currentRoute == null || currentRoute == "login" || currentRoute == "battery_setup") return@LaunchedEffect
            val openB2b = pendingPackingB2b
            // Cleared before navigating, so the rerun triggered by the new packing route sees id 0
            // and does not navigate again.
            PendingPackingNav.clear()
            navController.navigate(RetailerRoutes.packing(id, openB2b)) { launchSingleTop = true }
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            RetailerLoginScreen(
                onAuthSuccess = {
                    if (!sessionManager.isBatterySetupDone()) {
                        // Login is removed so Back cannot return to it.
                        navController.navigate("battery_setup") { popUpTo("login") { inclusive = true } }
                    } else {
                        navController.navigate("dashboard") { popUpTo("login") { inclusive = true } }
                    }
                },
            )
        }
        composable("battery_setup") {
            BatterySetupWizardScreen(
                onFinished = {
                    navController.navigate("dashboard") { popUpTo("battery_setup") { inclusive = true } }
                },
            )
        }
        composable("dashboard") {
            CleanPartnerShell(
                onOpenPacking = { id, b2b ->
                    navController.navigate(RetailerRoutes.packing(id, b2b))
                },
                onOpenSettlement = { navController.navigate("rider_settlement") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenOffers = { navController.navigate("offers") },
                onLogout = {
                    clearProcessBuses()
                    DigiParchiRetailerApp.instance.sessionManager.logout()
                    navController.navigate("login") { popUpTo("dashboard") { inclusive = true } }
                },
            )
        }
        composable(
            "packing/{orderId}/{mode}",
            arguments =
                listOf(
                    navArgument("orderId") { type = NavType.IntType },
                    navArgument("mode") {
                        type = NavType.StringType
                        defaultValue = "b2c"
                    },
                ),
        ) { entry ->
            val orderId = entry.arguments?.getInt("orderId") ?: 0
            // Any mode other than "b2b", including the default "b2c", opens as B2C.
            val b2b = entry.arguments?.getString("mode") == "b2b"
            PackingScreen(
                orderId = orderId,
                isB2b = b2b,
                onBack = { navController.popBackStack() },
                onOpenOrder = { nextId, nextB2b ->
                    navController.navigate(RetailerRoutes.packing(nextId, nextB2b)) {
                        // Keeps dashboard and drops any packing screens above it, so chaining
                        // orders never deepens the back stack and Back returns to dashboard.
                        popUpTo("dashboard") { inclusive = false }
                        launchSingleTop = true
                    }
                },
            )
        }
        composable("rider_settlement") {
            RiderSettlementScreen(onBack = { navController.popBackStack() })
        }
        composable("wholesale_restock") {
            WholesaleHubScreen(onBack = { navController.popBackStack() })
        }
        composable("offers") {
            OffersPublisherScreen(onBack = { navController.popBackStack() })
        }
        composable("settings") {
            StoreSettingsScreen(
                onBack = { navController.popBackStack() },
                onLoggedOut = {
                    clearProcessBuses()
                    DigiParchiRetailerApp.instance.sessionManager.logout()
                    navController.navigate("login") { popUpTo("dashboard") { inclusive = true } }
                },
                onOpenOffers = { navController.navigate("offers") },
            )
        }
    }
}

/**
 * Runs before logout so a pending packing order or web login code from this session is not acted
 * on after the next login.
 */
private fun clearProcessBuses() {
    PendingPackingNav.clear()
    WebLoginCodeBus.clearDismissed()
    WebLoginCodeBus.clear()
}
