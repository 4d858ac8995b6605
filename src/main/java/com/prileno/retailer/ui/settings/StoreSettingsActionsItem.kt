/*
 * Draws the two action buttons at the foot of the store settings list: a full-width save button
 * and an outlined sign-out button 12dp below it. The save button hands the caller's coroutine
 * scope, session manager, country and every form state holder to saveSettings. Its label comes
 * from StoreSettingsSaveLabel, which reads the same isSaving holder that enables or disables the
 * button. The sign-out button only sets showLogoutConfirm, so confirming and signing out are left
 * to whoever observes that flag.
 */
package com.prileno.retailer.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.StoreSettingsActionsItem(
    coroutineScope: CoroutineScope,
    sessionManager: RetailerSessionManager,
    isSaving: MutableState<Boolean>,
    storeCountry: StoreCountry,
    statusMessage: MutableState<String?>,
    upiVpa: MutableState<String>,
    staffPin: MutableState<String>,
    bankAccountNo: MutableState<String>,
    bankIfsc: MutableState<String>,
    bankAccountName: MutableState<String>,
    payoutMode: MutableState<String>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    // The button is disabled while isSaving is true, so taps are ignored until that flag returns
    // to false. The lambda passes the state holders themselves rather than their values, so
    // saveSettings can read the form contents as they are at tap time, not as they were when this
    // item was composed.
    Button(
        onClick = {
            saveSettings(
                coroutineScope, storeCountry, sessionManager, isSaving, statusMessage, upiVpa, staffPin, bankAccountNo, bankIfsc, bankAccountName, payoutMode
            )
        }, modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !isSaving.value, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
    ) {
        StoreSettingsSaveLabel(isSaving)
    }
    Spacer(
        modifier = Modifier.height(12.dp)
    )
    // The text and icon take the error colour and the border uses it at half opacity. Tapping only
    // sets showLogoutConfirm to true; nothing in this item clears the session.
    OutlinedButton(onClick = { showLogoutConfirm.value = true }, modifier = Modifier.fillMaxWidth().height(42.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = roseError), border = BorderStroke(
        width = 1.dp, color = roseError.copy(alpha = 0.50f)
    )) {
        // The content description is null because the text beside the icon already names the
        // action.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Sign out from this staff profile", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
