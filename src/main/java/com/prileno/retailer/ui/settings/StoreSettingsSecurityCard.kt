package com.prileno.retailer.ui.settings

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.utils.RetailerSessionManager

/**
 * Lazy-list item for the security card. Every input, including biometricHardwareReady as fixed
 * when this object was built, goes unchanged to StoreSettingsSecurityCardContent.
 */
internal class StoreSettingsSecurityCard(
    private val sessionManager: RetailerSessionManager,
    private val biometricHardwareReady: Boolean,
    private val context: Context,
    private val isBiometricEnabled: MutableState<Boolean>,
    private val showChangePinDialog: MutableState<Boolean>,
    private val showRecoveryUnlockDialog: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C969@50242L37,973@50460L9183,967@50139L9504:StoreSettingsScreen.kt#ripvex")
        val dirty = changed
        // This uses the same skip rule as the country card: flags masked with 0x11 must equal 16
        // and the composer must be skipping. Otherwise the card is rebuilt.
        if (dirty and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace calls run only while tracing is active and must stay paired. The end call
            // below is guarded by the same check.
            if (isTraceInProgress()) {
                traceEventStart(
                    1767951364,
                    dirty,
                    -1,
                    "com.prileno.retailer.ui.settings.StoreSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoreSettingsScreen.kt:967)"
                )
            }
            Card(modifier = (Modifier.fillMaxWidth()).border(
                width = 1.dp,
                color = cardBorderDark,
                shape = RoundedCornerShape(14.dp)
            ), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = slate900), content = rememberComposableLambda(
                key = 1329250130, tracked = true, block = StoreSettingsSecurityCardContent(
                    sessionManager, biometricHardwareReady, context, isBiometricEnabled, showChangePinDialog, showRecoveryUnlockDialog
                ), composer = composer, changed = 54
            ), composer = composer, changed = 196608, param4 = 24)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
