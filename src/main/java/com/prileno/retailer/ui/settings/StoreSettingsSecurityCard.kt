/*
 * Puts the security section's content in a bordered, rounded, dark card styled the same as the
 * payout card, so the settings list items match.
 */
package com.prileno.retailer.ui.settings

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.utils.RetailerSessionManager

/**
 * Lazy-list item for the security card. Every input, including biometricHardwareReady as fixed
 * by the caller, goes unchanged to StoreSettingsSecurityCardContent.
 */
@Composable
internal fun LazyItemScope.StoreSettingsSecurityCard(
    sessionManager: RetailerSessionManager,
    biometricHardwareReady: Boolean,
    context: Context,
    isBiometricEnabled: MutableState<Boolean>,
    showChangePinDialog: MutableState<Boolean>,
    showRecoveryUnlockDialog: MutableState<Boolean>,
) {
    // The border and the card share the 14dp shape so the outline follows the card's corners.
    Card(modifier = Modifier.fillMaxWidth().border(
        width = 1.dp,
        color = cardBorderDark,
        shape = RoundedCornerShape(14.dp)
    ), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = slate900)) {
        // The dialog flags go in as holders rather than values, so the content can raise them and
        // the code that owns those holders sees the change. biometricHardwareReady is a plain
        // Boolean, so the content can only read it.
        StoreSettingsSecurityCardContent(
            sessionManager, biometricHardwareReady, context, isBiometricEnabled, showChangePinDialog, showRecoveryUnlockDialog
        )
    }
}
