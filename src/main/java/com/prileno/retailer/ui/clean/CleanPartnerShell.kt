/*
 * Holds the signed-in partner UI's shared state and hands the MutableStates once to a
 * CleanPartnerShellTabContent, which draws the selected tab. The bottom bar only changes which
 * PartnerTab is current. Two effects keep the shared state fresh: a collector on WebLoginCodeBus
 * fills the code and hint, and a resume observer rereads the online flag from the session.
 */
package com.prileno.retailer.ui.clean

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.push.WebLoginCodeBus
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950

/**
 * The partner app after sign-in: Counter, Ledger, Wholesale and More tabs over one bottom bar. The
 * store-online flag and the web login code live here so every tab reads the same values.
 */
@Composable
fun CleanPartnerShell(
    onOpenPacking: (Int, Boolean) -> Unit,
    onOpenSettlement: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenOffers: () -> Unit,
    onLogout: () -> Unit,
) {
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    // Starts from the session's flag. Only the selected tab uses rememberSaveable, so it alone
    // survives a configuration change, while these values are read again.
    val storeOnline = remember { mutableStateOf(sessionManager.isOnline()) }
    val webLoginCode = remember { mutableStateOf("") }
    val webLoginHint = remember { mutableStateOf("") }
    var current by rememberSaveable { mutableStateOf(PartnerTab.COUNTER) }
    // Built once with no keys. isWholesaler, the callbacks and the state objects are captured from
    // the first composition, and tabs see later changes through the MutableStates.
    val tabContent = remember {
        CleanPartnerShellTabContent(
            sessionManager.isWholesaler(), onOpenPacking, onOpenSettlement, onOpenSettings, onOpenOffers,
            onLogout, storeOnline, webLoginCode, webLoginHint,
        )
    }

    // The code comes from the dashboard's poll or a push, through the bus.
    LaunchedEffect(Unit) {
        // A null code from the bus clears both the code and the hint.
        WebLoginCodeBus.state.collect { code ->
            webLoginCode.value = code?.value.orEmpty()
            // For example, expiresInSeconds 300 gives "Valid for 300s • usually ~5 minutes". A
            // null or non-positive value gives an empty hint.
            webLoginHint.value = code?.expiresInSeconds?.takeIf { it > 0 }?.let { "Valid for ${it}s • usually ~5 minutes" }.orEmpty()
        }
    }
    // Settings can change the online flag while this screen is in the back stack: reread it on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Adding this to a lifecycle already resumed replays ON_RESUME, so the flag is also reread
        // right after the observer is registered.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) storeOnline.value = sessionManager.isOnline()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Scaffold(
        containerColor = slate950,
        bottomBar = {
            NavigationBar(containerColor = slate900) {
                // One item per PartnerTab entry, in declaration order. A tap only sets current,
                // and AnimatedContent then animates to that tab's content.
                PartnerTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = current == tab,
                        onClick = { current = tab },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = indigoLight,
                            selectedTextColor = slate100,
                            indicatorColor = indigoPrimary.copy(alpha = 0.35f),
                            unselectedIconColor = slate400,
                            unselectedTextColor = slate400,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        AnimatedContent(targetState = current, modifier = Modifier.fillMaxSize().padding(padding), label = "tab") { tab ->
            tabContent(this, tab)
        }
    }
}
