/*
 * Shows one saved rider as a row with an avatar, name and phone, plus the cash the rider holds and
 * a Collect button when that balance is above zero, and a delete button. Tapping the avatar
 * records the rider's id in the shared pickingRiderId state before it opens the image picker. The
 * picker's result handler can then tell which rider the chosen photo belongs to. Settling cash and
 * removing the rider are handed to SettleRiderCashAction and RemoveRiderAction, which both get the
 * session manager and the shared ridersList state.
 */
package com.prileno.retailer.ui.delivery

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.SavedDeliveryBoy
import kotlinx.coroutines.CoroutineScope

/**
 * cashBalance is the only input that changes the layout. A value of zero or below hides both the
 * cash line and the Collect button, leaving just the avatar, the text and the delete button.
 */
@Composable
private fun RiderCardRow(
    rider: SavedDeliveryBoy,
    pickRiderPhoto: ManagedActivityResultLauncher<String, Uri?>,
    pickingRiderId: MutableState<String?>,
    cashBalance: Double,
    sessionManager: RetailerSessionManager,
    context: Context,
    scope: CoroutineScope,
    ridersList: MutableState<List<SavedDeliveryBoy>>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        SavedRiderAvatar(
            rider = rider,
            fallbackName = rider.name,
            modifier = Modifier.clickable { pickingRiderId.value = rider.id; pickRiderPhoto.launch("image/*") },
            size = 40.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Giving the text column weight 1f lets it take the leftover width, which pushes the
        // action buttons to the row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(rider.name, color = Slate100, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Text(rider.phone, color = Slate400, fontSize = 11.sp)
            // The check is strictly greater than zero, so a balance of 0.0 shows nothing, while
            // 150.0 shows "Cash in Hand: " followed by the CurrencyHelper formatting of 150.0.
            if (cashBalance > 0) {
                Text(
                    text = "Cash in Hand: " + CurrencyHelper.format(cashBalance),
                    color = AmberWarning,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (cashBalance > 0) {
                // Unlike RemoveRiderAction, SettleRiderCashAction is built without the coroutine
                // scope and gets the context instead.
                TextButton(
                    onClick = SettleRiderCashAction(sessionManager, rider, context, ridersList),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text("Collect", color = AmberWarning, fontWeight = FontWeight.ExtraBold, fontSize = 10.sp)
                }
            }
            // The icon has a null content description, so accessibility services get no spoken
            // label for the delete button.
            IconButton(onClick = RemoveRiderAction(sessionManager, rider, scope, ridersList), modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Delete, null, tint = RoseError)
            }
        }
    }
}
