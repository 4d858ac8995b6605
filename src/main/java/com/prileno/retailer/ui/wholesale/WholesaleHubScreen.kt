package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.EmeraldLight
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate950

/**
 * Hub screen with a tab row for incoming orders, restocking and khata, and the content of the selected tab.
 */
@Composable
fun WholesaleHubScreen(
    initialSubTab: Int = 0,
    onBack: (() -> Unit)? = null,
) {
    val sessionManager = remember { DigiParchiRetailerApp.getInstance().sessionManager }
    val countryCode = sessionManager.countryCode
    val country = remember(countryCode) { StoreCountries.findByCode(sessionManager.countryCode) }

    // Read once per screen instance. A role change during the session is not picked up until the
    // screen is recreated.
    val isWholesaler = remember { sessionManager.isWholesaler() }
    var showIncomingTab by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. It sets the currency symbol before the child
    // tabs read it. For wholesalers it returns before any network call, so they never get the
    // Incoming tab.
    LaunchedEffect(Unit) {
        com.prileno.retailer.utils.CurrencyHelper.setDefaultSymbol(sessionManager.currencySymbol)
        if (isWholesaler) {
            showIncomingTab = false
            return@LaunchedEffect
        }
        try {
            val res = com.prileno.retailer.data.api.RetailerNetworkModule.apiService.getB2BOrders()
            // This only ever turns Incoming on. A failed response, a null body or a thrown
            // exception (swallowed below) leaves the tab hidden.
            if (res.isSuccessful && res.body() != null) {
                val myId = sessionManager.getRetailerId()
                // If I am a wholesaler_id on ANY order, I have inbound retailer orders → show Incoming
                if (res.body()!!.orders.any { it.wholesaler_id == myId }) {
                    showIncomingTab = true
                }
            }
        } catch (_: Exception) {}
    }

    // "khata" is always appended, so the list is never empty. Wholesalers get ["khata"]. Other
    // users get ["restock", "khata"], or ["incoming", "restock", "khata"] once inbound orders are
    // found.
    val hubTabKeys = remember(showIncomingTab) {
        buildList {
            if (showIncomingTab) add("incoming")
            if (!isWholesaler) add("restock")
            add("khata")
        }
    }
    // initialSubTab 1 opens Khata. Any other value behaves like 0: non-wholesalers start on
    // "restock", and wholesalers start on the first key, which is "khata".
    var activeTabKey by remember {
        mutableStateOf(
            when {
                initialSubTab == 1 -> "khata"   // initialSubTab=1 opens Khata
                !isWholesaler -> "restock"
                else -> hubTabKeys.firstOrNull() ?: "khata"
            }
        )
    }

    // Only resets the selection when the active key has left the list. When "incoming" is added, a
    // user on "restock" stays there.
    LaunchedEffect(hubTabKeys) {
        if (activeTabKey !in hubTabKeys) {
            activeTabKey = hubTabKeys.firstOrNull() ?: "khata"
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Slate950)) {
        Surface(color = Color(0xFF0B1016)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Slate400,
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF141B24))
                        .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                        .padding(4.dp),
                ) {
                    hubTabKeys.forEach { key ->
                        val selected = activeTabKey == key
                        // The khata key is labelled by role, but both roles open the same
                        // WholesaleKhataView.
                        val label = when (key) {
                            "incoming" -> "Incoming"
                            "restock" -> "Buy"
                            else -> if (isWholesaler) "Store dues" else "Payables"
                        }
                        // Each tab takes weight 1f, so two tabs split the row in halves and three
                        // in thirds. maxLines = 1 keeps labels from wrapping in the narrower
                        // slots.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (selected) Color(0xFF1C2A24) else Color.Transparent
                                )
                                .then(
                                    if (selected) {
                                        // The border is added through then() only for the selected
                                        // tab. Unselected tabs get a plain Modifier.
                                        Modifier.border(
                                            1.dp,
                                            EmeraldPrimary.copy(alpha = 0.35f),
                                            RoundedCornerShape(12.dp)
                                        )
                                    } else {
                                        Modifier
                                    }
                                )
                                .clickable { activeTabKey = key }
                                .padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = label,
                                color = if (selected) EmeraldLight else Slate400,
                                fontSize = 13.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                letterSpacing = 0.2.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Any key other than "incoming" or "restock" falls through to the Khata view.
            when (activeTabKey) {
                "incoming" -> IncomingRestocksView()
                "restock" -> WholesaleRestockScreen(onBack = null)
                else -> WholesaleKhataView()
            }
        }
    }
}
