/*
 * Draws the full-width unlock button for offer packages. The pending flag and the selected package
 * decide its colour, icon and label. It reads the caller-owned selectedPackage and isSubscribing
 * states and only ever writes showPaymentDialog, setting it to true so the caller can open the
 * payment dialog. Neither isSubscribing nor selectedPackage is changed here.
 */
package com.prileno.retailer.ui.offers

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OfferPackageDto
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.Slate700
import com.prileno.retailer.utils.CurrencyHelper

// ─── UNLOCK / PENDING BUTTON ─────────────────────────────────────────────────

@Composable
fun OffersPublisherButtonContent(
    hasPendingRequest: Boolean,
    context: Context,
    selectedPackage: MutableState<OfferPackageDto?>,
    isSubscribing: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    currencySym: String
) {
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
        // A package must be chosen and no subscription may be in progress; this is combined with
        // the pending check where the button's enabled flag is set.
        val canSubscribe = selectedPackage.value != null && !isSubscribing.value
        // A pending request only shows a toast; otherwise the payment dialog opens for the chosen package
        val onBtnClick = remember(hasPendingRequest, context) {
            {
                // The lambda is remembered only per hasPendingRequest and context, so it reads
                // selectedPackage.value at click time rather than capturing a package.
                if (hasPendingRequest) {
                    Toast.makeText(context, "A request is already pending. Please wait for admin approval.", Toast.LENGTH_SHORT).show()
                } else {
                    // Without a selected package the click does nothing, so the dialog never opens
                    // with a null package.
                    if (selectedPackage.value != null) showPaymentDialog.value = true
                }
            }
        }
        // The disabled container colour matches the pending colour, so a pending request and a
        // disabled button look alike.
        Button(
            onClick = { onBtnClick() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !hasPendingRequest && canSubscribe,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (hasPendingRequest) Slate700 else IndigoPrimary,
                disabledContainerColor = Slate700
            )
        ) {
            // A null content description marks the icon as decorative, since the label carries the
            // meaning.
            Icon(if (hasPendingRequest) Icons.Default.HourglassTop else Icons.Default.RocketLaunch, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // Pending wins over a selection. For example, a package named Gold gives "Unlock Gold
            // • " followed by its price from CurrencyHelper.format with currencySym.
            val label =
                if (hasPendingRequest) "Pending Admin Approval"
                else if (selectedPackage.value != null) "Unlock ${selectedPackage.value!!.name} • ${CurrencyHelper.format(selectedPackage.value!!.price, currencySym)}"
                else "Select a Package to Unlock"
            Text(label, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}
