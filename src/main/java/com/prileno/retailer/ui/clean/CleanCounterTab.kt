package com.prileno.retailer.ui.clean

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.ui.dashboard.RetailerDashboardScreen
import com.prileno.retailer.ui.settings.setStoreOnline

/**
 * The Counter tab: the orders dashboard. Wholesale is the shell's own tab; rider settlement and the
 * store-online flag are the shell's, and "go online" writes the session and api/auth/profile as
 * the More tab's switch does. A wholesaler sees the same dashboard: [isWholesaler] changes nothing here.
 */
@Composable
fun CleanCounterTab(
    storeOnline: Boolean,
    isWholesaler: Boolean,
    onNavigateToPacking: (Int, Boolean) -> Unit,
    onNavigateToRiderSettlement: () -> Unit,
    onStoreOnlineChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val statusMessage = remember { mutableStateOf<String?>(null) }
    statusMessage.value?.let { message ->
        LaunchedEffect(message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            statusMessage.value = null
        }
    }
    RetailerDashboardScreen(
        onNavigateToPacking = onNavigateToPacking,
        onNavigateToWholesale = {},
        onNavigateToRiderSettlement = onNavigateToRiderSettlement,
        isOnline = storeOnline,
        onToggleOnline = {
            val online = !storeOnline
            onStoreOnlineChange(online)
            setStoreOnline(scope, DigiParchiRetailerApp.instance.sessionManager, online, statusMessage) { onStoreOnlineChange(!online) }
        },
    )
}
