package com.prileno.retailer.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * Last lazy-list item. It holds a save button that calls saveSettings with every captured field,
 * and a sign-out button that only asks for confirmation.
 */
internal class StoreSettingsActionsItem(
    private val coroutineScope: CoroutineScope,
    private val sessionManager: RetailerSessionManager,
    private val isSaving: MutableState<Boolean>,
    private val storeCountry: StoreCountry,
    private val statusMessage: MutableState<String>,
    private val upiVpa: MutableState<String>,
    private val staffPin: MutableState<String>,
    private val bankAccountNo: MutableState<String>,
    private val bankIfsc: MutableState<String>,
    private val bankAccountName: MutableState<String>,
    private val payoutMode: MutableState<String>,
    private val showLogoutConfirm: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C1140@59899L44,1138@59780L18,1145@60123L657,1137@59742L1038,1157@60798L41,1162@61032L46,1160@60903L28,1159@60857L737:StoreSettingsScreen.kt#ripvex"
        )
        val dirty = changed
        if (dirty and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -729565469,
                    dirty,
                    -1,
                    "com.prileno.retailer.ui.settings.StoreSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoreSettingsScreen.kt:1137)"
                )
            }
            val saveColors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
            // The save handler is kept across recompositions unless the scope or session manager instance changes.
            composer.startReplaceGroup(336393511)
            sourceInformation(composer, "CC(remember):StoreSettingsScreen.kt#9igjgp")
            // The non-short-circuit or makes both changedInstance calls always run. Each call
            // checks and stores its own slot, and skipping one would shift the slots read after
            // it.
            val invalid = composer.changedInstance(coroutineScope) or composer.changedInstance(sessionManager)
            val rememberedSave = composer.rememberedValue()
            val onSave: () -> Unit
            // Composer.Empty means nothing was stored yet, as on first composition. In that case,
            // or when invalid, a new handler is built and stored.
            if (!invalid && rememberedSave !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                onSave = rememberedSave as () -> Unit
            } else {
                // Only coroutineScope and sessionManager renew this handler. storeCountry and the
                // state holders stay the objects captured when it was built.
                onSave = {
                    saveSettings(
                        coroutineScope, storeCountry, sessionManager, isSaving, statusMessage, upiVpa, staffPin, bankAccountNo, bankIfsc, bankAccountName, payoutMode
                    )
                }
                composer.updateRememberedValue(onSave)
            }
            composer.endReplaceGroup()
            // Save is disabled while isSaving is true, so taps during that time do nothing.
            Button(
                onClick = onSave, modifier = (Modifier.fillMaxWidth().height(44.dp)), enabled = !isSaving.value, shape = RoundedCornerShape(10.dp), colors = saveColors, content = rememberComposableLambda(
                    key = 1924352243, tracked = true, block = StoreSettingsSaveLabel(isSaving), composer = composer, changed = 54
                ), composer = composer, changed = 805306416, param5 = 480
            )
            Spacer(
                modifier = Modifier.height(12.dp), composer = composer, changed = 6
            )
            val logoutColors = ButtonDefaults.outlinedButtonColors(contentColor = roseError)
            // This group key differs from the save handler's group, so the two remembered lambdas
            // occupy separate slots.
            composer.startReplaceGroup(336429457)
            sourceInformation(composer, "CC(remember):StoreSettingsScreen.kt#9igjgp")
            val rememberedLogout = composer.rememberedValue()
            val onLogout: () -> Unit
            // This is remembered with no keys, so it is built once and then reused. It always
            // writes to the showLogoutConfirm object seen on first composition.
            if (rememberedLogout === Composer.Empty) {
                // Tapping sign-out only raises the confirmation flag; it does not end the session
                // here.
                onLogout = { showLogoutConfirm.value = true }
                composer.updateRememberedValue(onLogout)
            } else {
                @Suppress("UNCHECKED_CAST")
                onLogout = rememberedLogout as () -> Unit
            }
            composer.endReplaceGroup()
            OutlinedButton(onClick = onLogout, modifier = (Modifier.fillMaxWidth().height(42.dp)), shape = RoundedCornerShape(10.dp), colors = logoutColors, border = BorderStroke(
                width = 1.dp, color = roseError.copy(alpha = 0.50f)
            ), content = { _: RowScope, contentComposer: Composer, _: Int ->
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(14.dp), composer = contentComposer, changed = 432, param6 = 8
                )
                Spacer(modifier = Modifier.width(8.dp), composer = contentComposer, changed = 6)
                Text(text = "Sign out from this staff profile", fontSize = 12.sp, fontWeight = FontWeight.Bold, composer = contentComposer, changed = 199686, changed1 = 0, param2 = 131030)
            }, composer = composer, changed = 806879286, param5 = 420
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
