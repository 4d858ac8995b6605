/*
 * Lays out the More tab as a scrolling column of cards. The online flag and the web login code
 * arrive as parameters, so this composable only shows them and reports changes upward through
 * onStoreOnlineChange. Its own state is a coroutine scope plus a status message that
 * setStoreOnline may fill, shown in red under the switch.
 */
package com.prileno.retailer.ui.clean

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.ui.settings.setStoreOnline
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900

/**
 * The More tab: the store-online switch (session and api/auth/profile, put back when the server
 * refuses), links to rider settlement, settings and offers, the web portal login code, and logout.
 */
@Composable
fun CleanMoreTab(
    storeOnline: Boolean,
    onStoreOnlineChange: (Boolean) -> Unit,
    onRiderSettlement: () -> Unit,
    onSettings: () -> Unit,
    onOffers: () -> Unit,
    onLogout: () -> Unit,
    webLoginCode: String,
    webLoginHint: String,
) {
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    val scope = rememberCoroutineScope()
    // setStoreOnline receives this state. Unlike the Counter tab, which toasts the message and
    // clears it, this tab just shows it until something sets a new value.
    val statusMessage = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MoreCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Both lines of text follow the storeOnline parameter, not a local copy, so
                    // they change only when the parent's flag does.
                    Text(if (storeOnline) "Store is Online" else "Store is Offline", color = slate100, fontWeight = FontWeight.Bold)
                    Text(if (storeOnline) "Customers can place orders" else "Customers cannot order now", color = slate400, fontSize = 12.sp)
                }
                // The parent is told the new value first, so the switch moves at once. The last
                // lambda hands setStoreOnline the opposite value, so it can flip the parent back.
                Switch(
                    checked = storeOnline,
                    onCheckedChange = { online ->
                        onStoreOnlineChange(online)
                        setStoreOnline(scope, sessionManager, online, statusMessage) { onStoreOnlineChange(!online) }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = emeraldPrimary, uncheckedTrackColor = slate800),
                )
            }
            statusMessage.value?.let { Text(it, color = roseError, fontSize = 12.sp) }
        }
        // The card is hidden while the code is blank, for example before the bus has delivered one
        // or after it sends null.
        if (webLoginCode.isNotBlank()) {
            MoreCard {
                Text("Web portal login code", color = slate400, fontSize = 12.sp)
                Text(webLoginCode, color = slate100, fontSize = 24.sp, fontWeight = FontWeight.Black)
                // The hint is blank when no positive expiry came with the code, and then only the
                // code shows.
                if (webLoginHint.isNotBlank()) Text(webLoginHint, color = slate400, fontSize = 12.sp)
            }
        }
        MoreLink("Rider Settlement", onRiderSettlement)
        MoreLink("Store Settings", onSettings)
        MoreLink("Offers", onOffers)
        // Logout is drawn in the error colour so it stands apart from the other links.
        MoreLink("Logout", onLogout, roseError)
    }
}

/**
 * The shared card: a rounded dark surface with its content in a padded column.
 */
@Composable
private fun MoreCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = slate900),
    ) { Column(Modifier.padding(14.dp)) { content() } }
}

/**
 * The whole card is the tap target. Text defaults to slate100 unless a colour is given.
 */
@Composable
private fun MoreLink(label: String, onClick: () -> Unit, color: Color = slate100) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = slate900),
    ) { Text(label, color = color, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp)) }
}
