/*
 * Renders the screen for the selected partner tab, passing navigation callbacks and shared state
 * from the constructor into it. The counter and more tabs both read and write the same
 * storeOnlineState, so a toggle in either shows in the other. The khata and wholesale screens take
 * no inputs.
 */
package com.prileno.retailer.ui.clean

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.prileno.retailer.ui.khata.KhataLedgerScreen
import com.prileno.retailer.ui.wholesale.WholesaleHubScreen

/**
 * Holds the caller's callbacks and state holders; invoke must run inside composition, since it is
 * a composable.
 */
internal class CleanPartnerShellTabContent(
    private val isWholesaler: Boolean,
    private val onNavigateToPacking: (Int, Boolean) -> Unit,
    private val onNavigateToRiderSettlement: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToOffers: () -> Unit,
    private val onLogout: () -> Unit,
    private val storeOnlineState: MutableState<Boolean>,
    private val webLoginCodeState: MutableState<String>,
    private val webLoginHintState: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        current: PartnerTab
    ) {
        when (current) {
            PartnerTab.COUNTER -> CleanCounterTab(
                storeOnline = storeOnlineState.value,
                isWholesaler = isWholesaler,
                onNavigateToPacking = onNavigateToPacking,
                onNavigateToRiderSettlement = onNavigateToRiderSettlement,
                onStoreOnlineChange = remember { { online: Boolean -> storeOnlineState.value = online } }
            )
            PartnerTab.KHATA -> KhataLedgerScreen()
            PartnerTab.WHOLESALE -> WholesaleHubScreen()
            PartnerTab.MORE -> CleanMoreTab(
                storeOnline = storeOnlineState.value,
                onStoreOnlineChange = remember { { online: Boolean -> storeOnlineState.value = online } },
                onRiderSettlement = onNavigateToRiderSettlement,
                onSettings = onNavigateToSettings,
                onOffers = onNavigateToOffers,
                onLogout = onLogout,
                webLoginCode = webLoginCodeState.value,
                webLoginHint = webLoginHintState.value
            )
        }
    }
}
