/*
 * Builds the retailer's main screen: a top bar, a floating bottom tab bar and a content area that
 * swaps screens according to the selected tab. RetailerMainScaffold owns three pieces of state:
 * the selected tab, the store's online flag and the billing-gate flag. It passes the MutableState
 * holders down, so the bottom bar, the screens' back callbacks and the billing dialog all change
 * the same tab value. Which tabs appear depends on whether the session is staff, wholesaler or
 * neither. Going online or offline updates local and session state first, then sends the profile
 * update from the scaffold's coroutine scope and reverts both if the request fails.
 */
package com.prileno.retailer.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.data.model.UpdateProfileRequest
import com.prileno.retailer.ui.dashboard.RetailerDashboardScreen
import com.prileno.retailer.ui.khata.KhataLedgerScreen
import com.prileno.retailer.ui.offers.OffersPublisherScreen
import com.prileno.retailer.ui.settings.StoreSettingsScreen
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBackgroundDark
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldDark
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.indigoDark
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.ui.wholesale.WholesaleHubScreen
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.BillingGate
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.StoreInviteShare
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
//  Main scaffold  (top bar · content · floating bottom bar)
// ---------------------------------------------------------------------------

@Composable
fun RetailerMainScaffold(
    onNavigateToPacking   : (orderId: Int, autoStartVerify: Boolean) -> Unit,
    onNavigateToRestock   : () -> Unit,
    onNavigateToRiderSettlement: () -> Unit = {},
    onLogout              : () -> Unit,
) {
    val context    = LocalContext.current
    val scope      = rememberCoroutineScope()
    // The session manager comes from the application singleton rather than a parameter, so every
    // value below is read from that one shared session.
    val sessionMgr = DigiParchiRetailerApp.instance.sessionManager
    // Both roles are read once and remembered, so a role change in the session does not reshape
    // the tabs until this composable leaves and re-enters composition. Staff is checked first
    // everywhere, so a session that reports both roles is treated as staff.
    val isStaff      = remember { sessionMgr.isStaff() }
    val isWholesaler = remember { sessionMgr.isWholesaler() }

    // Staff see only ORDERS, wholesalers get WHOLESALE where others get KHATA, and OFFERS is never
    // in the bar; it is reached only through the store settings' onOpenOffers callback.
    val visibleTabs = remember {
        when {
            isStaff      -> listOf(RetailerTab.ORDERS)
            isWholesaler -> listOf(RetailerTab.ORDERS, RetailerTab.WHOLESALE, RetailerTab.STORE)
            else         -> listOf(RetailerTab.ORDERS, RetailerTab.KHATA, RetailerTab.STORE)
        }
    }

    // Wholesalers open on WHOLESALE; staff and everyone else open on ORDERS.
    val selectedTab = remember { mutableStateOf(if (isStaff) RetailerTab.ORDERS else if (isWholesaler) RetailerTab.WHOLESALE else RetailerTab.ORDERS) }
    // Seeded from the session flag so the dashboard switch shows the last known value before any
    // request is made.
    val isOnline    = remember { mutableStateOf(sessionMgr.isOnline())  }
    // Seeded synchronously so the dialog can appear on the first frame instead of after the effect
    // below runs.
    val billingGate = remember { mutableStateOf(sessionMgr.isBillingRequired()) }

    // Keyed on Unit, so it re-reads the flag only once per entry into composition; after "Later"
    // clears the flag, nothing here sets it back until the scaffold is composed again.
    LaunchedEffect(Unit) {
        billingGate.value = sessionMgr.isBillingRequired()
    }

    // Keyed on the selected tab, so it reruns on every tab change. For staff, any switch away from
    // ORDERS, such as the dashboard's wholesale callback, is snapped back to ORDERS.
    LaunchedEffect(isStaff, selectedTab.value) {
        if (isStaff && selectedTab.value != RetailerTab.ORDERS) selectedTab.value = RetailerTab.ORDERS
    }

    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                slate800.copy(alpha = 0.5f),
                                Color.Transparent,
                            ),
                        ),
                        shape = RectangleShape,
                    ),
                color          = slate950,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                // Receives the same tab and online state holders and the same coroutine scope as
                // the content below, so anything it changes through them is seen by the bottom bar
                // and the screens.
                RetailerMainScaffoldTopBar(
                    isStaff       = isStaff,
                    context       = context,
                    sessionManager = sessionMgr,
                    currentTab    = selectedTab,
                    isOnline      = isOnline,
                    coroutineScope = scope,
                )
            }
        },
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .navigationBarsPadding(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Floating oval bottom bar
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(66.dp)
                        .border(
                            1.dp,
                            Brush.verticalGradient(
                                listOf(
                                    cardBorderDark,
                                    emeraldDark.copy(alpha = 0.4f),
                                ),
                            ),
                            RoundedCornerShape(28.dp),
                        ),
                    shape           = RoundedCornerShape(28.dp),
                    color           = cardBackgroundDark,
                    tonalElevation  = 2.dp,
                    shadowElevation = 12.dp,
                ) {
                    // Gets the state holder rather than a value and a callback, so tab taps write
                    // straight into the scaffold's selected tab.
                    RetailerBottomBarContent(
                        sessionMgr  = sessionMgr,
                        visibleTabs = visibleTabs,
                        selectedTab = selectedTab,
                    )
                }
            }
        },
        containerColor = slate950,
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // Screens
            when (selectedTab.value) {
                // The toggle passes the inverse of the current value; for example, while online it
                // requests false, and the switch shows offline at once unless the request later
                // fails.
                RetailerTab.ORDERS    -> RetailerDashboardScreen(
                    onNavigateToPacking   = onNavigateToPacking,
                    onNavigateToWholesale = { selectedTab.value = RetailerTab.WHOLESALE },
                    onNavigateToRiderSettlement = onNavigateToRiderSettlement,
                    isOnline              = isOnline.value,
                    onToggleOnline        = {
                        toggleStoreOnline(sessionMgr, scope, isOnline, !isOnline.value)
                    },
                )
                // The ledger screen takes no callbacks; leaving it happens only through the bottom
                // bar.
                RetailerTab.KHATA     -> KhataLedgerScreen()
                // Each back callback returns to ORDERS, whichever tab led here.
                RetailerTab.WHOLESALE -> WholesaleHubScreen(onBack = { selectedTab.value = RetailerTab.ORDERS })
                RetailerTab.OFFERS    -> OffersPublisherScreen(onBack = { selectedTab.value = RetailerTab.ORDERS })
                // From store settings the user can reach OFFERS, which has no bottom-bar entry,
                // and, for non-wholesalers only, WHOLESALE.
                RetailerTab.STORE     -> StoreSettingsScreen(
                    onBack          = { selectedTab.value = RetailerTab.ORDERS },
                    onLoggedOut     = onLogout,
                    onOpenOffers    = { selectedTab.value = RetailerTab.OFFERS },
                    onOpenWholesale = if (!isWholesaler) { { selectedTab.value = RetailerTab.WHOLESALE } } else null,
                )
            }

            // ── Billing activation gate dialog ───────────────────
            if (billingGate.value) {
                // onDismissRequest does nothing, so a tap outside or the back gesture leaves the
                // dialog open; only "Later" clears the gate, and renewing does not clear it.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {
                        billingGateConfirm(context)
                    },
                    dismissButton = {
                        billingGateDismiss(billingGate, selectedTab)
                    },
                    title = { billingGateTitle() },
                    text = { billingGateText(sessionMgr) },
                    shape            = RoundedCornerShape(20.dp),
                    containerColor   = slate900,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Single bottom-nav tab item
// ---------------------------------------------------------------------------

@Composable
fun RetailerBottomNavItem(
    tab      : RetailerTab,
    isSelected : Boolean,
    onClick  : () -> Unit,
    modifier : Modifier = Modifier,
    overrideLabel: String? = null,
) {
    // Remembered so the same source survives recomposition; with indication set to null, a tap
    // shows no ripple and the highlight below is the only feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // WHOLESALE is the only tab drawn in amber; every other tab uses the indigo palette.
    val isWholesale = tab == RetailerTab.WHOLESALE
    val activeColor = if (isWholesale) amberWarning else indigoLight
    val activeBorder = if (isWholesale) amberWarning.copy(alpha = 0.8f) else indigoLight.copy(alpha = 0.7f)
    // A caller's label replaces the tab's own label in both the text and the icon's content
    // description.
    val label = overrideLabel ?: tab.label

    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = interactionSource,
                indication        = null,
                onClick           = onClick,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon container pill
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isSelected) {
                        // The selected wholesale tab gets an amber fill that fades from 0.3 to
                        // 0.12 alpha.
                        if (isWholesale) {
                            Brush.linearGradient(
                                listOf(amberWarning.copy(alpha = 0.3f), amberWarning.copy(alpha = 0.12f)),
                            )
                        } else {
                            // Every other selected tab gets an indigo fill, from indigoPrimary at
                            // 0.35 to indigoDark at 0.2 alpha.
                            Brush.linearGradient(
                                listOf(indigoPrimary.copy(alpha = 0.35f), indigoDark.copy(alpha = 0.2f)),
                            )
                        }
                    } else {
                        // An unselected tab gets a fully transparent gradient, so every branch
                        // still hands a Brush to background.
                        Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
                    },
                )
                .border(
                    width  = if (isSelected) 1.2.dp else 0.dp,
                    color  = if (isSelected) activeBorder else Color.Transparent,
                    shape  = RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 8.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector        = tab.icon,
                contentDescription = label,
                modifier           = Modifier.size(19.dp),
                tint               = if (isSelected) activeColor else slate400,
            )
        }

        // Keeps the label 2 dp below the pill whether or not the tab is selected, so the layout
        // does not shift on selection.
        Spacer(Modifier.height(2.dp))

        Text(
            text       = label,
            color      = if (isSelected) {
                // A selected label is amber for WHOLESALE and near-white otherwise; an unselected
                // label matches the slate icon tint.
                if (isWholesale) amberWarning else slate100
            } else slate400,
            fontSize   = 10.sp,
            fontWeight = if (isSelected) FontWeight.Black else FontWeight.SemiBold,
            maxLines   = 1,
        )
    }
}

// ---------------------------------------------------------------------------
//  WhatsApp invite helper
// ---------------------------------------------------------------------------

private fun shareStoreInvite(context: Context, sessionMgr: RetailerSessionManager) {
    // Sends the retailer's name and id from the session to the WhatsApp share helper.
    StoreInviteShare.shareOnWhatsApp(
        context,
        sessionMgr.getRetailerName(),
        sessionMgr.getRetailerId(),
    )
}

/**
 * Takes the target value instead of flipping it, so the caller picks the direction and a failure
 * can restore exactly the opposite value. For example, going offline passes false, which sends
 * is_online 0, and a failure sets both values back to true.
 */
internal fun toggleStoreOnline(
    sessionMgr: RetailerSessionManager,
    scope: CoroutineScope,
    isOnline: MutableState<Boolean>,
    online: Boolean,
) {
    // Local state and the session flag flip before the request starts, so the switch responds at
    // once. A refused or failed request puts them back and says why.
    isOnline.value = online
    sessionMgr.setOnline(online)
    scope.launch {
        // The try expression yields null on success and a user-facing message on any failure, so
        // only one branch below handles every kind of error.
        val error = try {
            val res = RetailerNetworkModule.apiService.updateProfile(
                UpdateProfileRequest(is_online = if (online) 1 else 0),
            )
            // A non-2xx reply counts as a refusal: its error body text and status code go to
            // ApiErrorMessages.extract to build the message.
            if (res.isSuccessful) null else ApiErrorMessages.extract(res.errorBody()?.string(), res.code())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiErrorMessages.fromException(e)
        }
        if (error != null) {
            // The state holder and the session flag are both restored, so the UI and the stored
            // flag agree again.
            isOnline.value = !online
            sessionMgr.setOnline(!online)
            // Uses the application instance as the Context, so the toast does not depend on the
            // composable's context.
            Toast.makeText(DigiParchiRetailerApp.instance, error, Toast.LENGTH_SHORT).show()
        }
    }
}

// ---------------------------------------------------------------------------
//  Bottom bar row and billing gate dialog parts
// ---------------------------------------------------------------------------

@Composable
private fun RetailerBottomBarContent(
    sessionMgr: RetailerSessionManager,
    visibleTabs: List<RetailerTab>,
    selectedTab: MutableState<RetailerTab>,
) {
    // The ledger tab takes the store country's own name for it.
    val ledgerLabel = remember { StoreCountries.findByCode(sessionMgr.getCountryCode()).ledgerLabel }
    // Each item takes weight 1f, so the items share the width equally: three tabs get a third
    // each, and the staff's single tab fills the row.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        visibleTabs.forEach { tab ->
            RetailerBottomNavItem(
                tab = tab,
                isSelected = selectedTab.value == tab,
                onClick = { selectedTab.value = tab },
                modifier = Modifier.weight(1f),
                overrideLabel = if (tab == RetailerTab.KHATA) ledgerLabel else null,
            )
        }
    }
}

/**
 * Opens billing through BillingGate but leaves the gate flag set, so the dialog is still showing
 * when the user returns.
 */
@Composable
private fun billingGateConfirm(context: Context) {
    TextButton(onClick = { BillingGate.openBilling(context) }) {
        Text("Renew Merchant Pass", color = emeraldPrimary, fontWeight = FontWeight.Bold)
    }
}

/**
 * Clears the gate and sends the user to ORDERS. Because the gate effect does not rerun, the dialog
 * stays closed until the scaffold is composed again.
 */
@Composable
private fun billingGateDismiss(billingGate: MutableState<Boolean>, selectedTab: MutableState<RetailerTab>) {
    TextButton(onClick = {
        billingGate.value = false
        selectedTab.value = RetailerTab.ORDERS
    }) {
        Text("Later", color = slate400)
    }
}

@Composable
private fun billingGateTitle() {
    Text("Activate Merchant Pass", color = slate100, fontWeight = FontWeight.Black)
}

/**
 * The message comes from the session each time the dialog is composed, so it is not fixed text.
 */
@Composable
private fun billingGateText(sessionMgr: RetailerSessionManager) {
    Text(sessionMgr.getBillingMessage(), color = slate400, fontSize = 13.sp)
}
