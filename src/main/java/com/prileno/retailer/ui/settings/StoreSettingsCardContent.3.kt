/*
 * Renders the security section of the store settings card as three rows: a biometric app-lock
 * switch, a change-PIN row and a recovery-key row. The two tappable rows do nothing but set
 * MutableState flags that the caller owns and reads. The switch hands every toggle to
 * onBiometricToggled in the companion. Turning the lock off is applied and persisted at once.
 * Turning it on needs ready hardware, a FragmentActivity context and a successful biometric
 * prompt, and only then does onBiometricEnabled write the state and the session setting.
 */
package com.prileno.retailer.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.utils.BiometricHelper
import com.prileno.retailer.utils.RetailerSessionManager

/**
 * The three MutableState parameters are shared with the caller: this class only writes them, so
 * the caller decides what a true value shows and when to reset it.
 */
class StoreSettingsCardContent(
    private val sessionManager: RetailerSessionManager,
    private val biometricHardwareReady: Boolean,
    private val context: Context,
    private val isBiometricEnabled: MutableState<Boolean>,
    private val showChangePinDialog: MutableState<Boolean>,
    private val showRecoveryUnlockDialog: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Biometric Toggle Setting Row
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // weight(1f) gives the icon and label block all width left over, which pins the
                // switch or chevron to the right edge; the end padding keeps long subtitles from
                // touching it.
                Row(modifier = Modifier.weight(1f).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(imageVector = Icons.Default.Fingerprint, contentDescription = null, modifier = Modifier.size(20.dp), tint = emeraldSuccess)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(modifier = Modifier, text = "Biometric App Lock", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (biometricHardwareReady) {
                                "Fingerprint or face unlock"
                            } else {
                                // When the hardware is not ready, the subtitle shows
                                // BiometricHelper's reason text in place of the fixed description,
                                // so the user sees why the switch may be greyed out.
                                BiometricHelper.availabilityMessage(context)
                            },
                            color = slate400,
                            fontSize = 10.5.sp
                        )
                    }
                }
                // checked comes only from isBiometricEnabled, and the Switch never flips itself. A
                // tap to turn on leaves the thumb off until the prompt succeeds and
                // onBiometricEnabled writes true; a failed or cancelled prompt leaves it off.
                Switch(
                    checked = isBiometricEnabled.value,
                    onCheckedChange = { enabled ->
                        onBiometricToggled(sessionManager, context, biometricHardwareReady, isBiometricEnabled, enabled)
                    },
                    enabled = biometricHardwareReady || isBiometricEnabled.value,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = slate950,
                        checkedTrackColor = emeraldSuccess,
                        uncheckedThumbColor = slate400,
                        uncheckedTrackColor = slate800
                    )
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), thickness = 0.5.dp, color = cardBorderDark)
            // Change Master PIN Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !sessionManager.isStaff()) { showChangePinDialog.value = true }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // For staff sessions the row's clickable is disabled and the subtitle reads "Owner
                // only". isStaff() is read during composition and is not Compose state, so a role
                // change shows only after this content recomposes for another reason.
                Row(modifier = Modifier.weight(1f).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(imageVector = Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(20.dp), tint = indigoLight)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(modifier = Modifier, text = "Change Master PIN", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (sessionManager.isStaff()) "Owner only" else "Update your 4-digit login PIN",
                            color = slate400,
                            fontSize = 10.5.sp
                        )
                    }
                }
                // The chevron is decorative with no content description; the whole row, not the
                // icon, takes the tap.
                Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = slate500)
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), thickness = 0.5.dp, color = cardBorderDark)
            // Recovery Key Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !sessionManager.isStaff()) { showRecoveryUnlockDialog.value = true }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Same layout and staff gating as the PIN row, but a tap sets
                // showRecoveryUnlockDialog instead.
                Row(modifier = Modifier.weight(1f).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(imageVector = Icons.Default.VpnKey, contentDescription = null, modifier = Modifier.size(20.dp), tint = amberWarning)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(modifier = Modifier, text = "16-Digit Recovery Key", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (sessionManager.isStaff()) "Owner only" else "PIN-protected · copy & keep offline",
                            color = slate400,
                            fontSize = 10.5.sp
                        )
                    }
                }
                Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = slate500)
            }
        }
    }

    /**
     * The helpers live in the companion and get everything as parameters, so they don't touch
     * instance fields and depend only on what each call passes in.
     */
    companion object {
        /**
         * Checks run in a fixed order. Turning off is handled first so it never depends on
         * hardware or activity type. Then come the hardware check, the FragmentActivity cast and
         * finally the prompt. Every early return leaves the enabled state unchanged.
         */
        private fun onBiometricToggled(
            sessionManager: RetailerSessionManager,
            context: Context,
            biometricHardwareReady: Boolean,
            isBiometricEnabled: MutableState<Boolean>,
            enabled: Boolean
        ) {
            if (!enabled) {
                // Compose state is updated before the session write, so the switch turns off on
                // the next frame whatever setBiometricEnabled does.
                isBiometricEnabled.value = false
                sessionManager.setBiometricEnabled(false)
                Toast.makeText(context, "Fingerprint unlock off", Toast.LENGTH_SHORT).show()
                return
            }

            if (!biometricHardwareReady) {
                // Uses the long toast length because the availability message is the only feedback
                // here and may be a full sentence.
                Toast.makeText(context, BiometricHelper.availabilityMessage(context), Toast.LENGTH_LONG).show()
                return
            }

            // The safe cast yields null for any context that is not a FragmentActivity, including
            // wrapped contexts, and the request then ends with a failure toast.
            val activity = context as? FragmentActivity
            if (activity == null) {
                Toast.makeText(context, "Fingerprint setup failed", Toast.LENGTH_SHORT).show()
                return
            }

            // The first lambda runs on success and is the only path that sets the lock on. The
            // second gets the helper's error text and only shows it, so the state stays false.
            BiometricHelper.showBiometricPrompt(
                activity,
                "Enable Fingerprint",
                "Confirm fingerprint to turn on app unlock",
                { onBiometricEnabled(sessionManager, context, isBiometricEnabled) },
                { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
            )
        }

        /**
         * Applied only from the prompt's success callback: the UI state is set first, then the
         * setting is persisted, then the user is told.
         */
        private fun onBiometricEnabled(sessionManager: RetailerSessionManager, context: Context, isBiometricEnabled: MutableState<Boolean>) {
            isBiometricEnabled.value = true
            sessionManager.setBiometricEnabled(true)
            Toast.makeText(context, "Fingerprint unlock on", Toast.LENGTH_SHORT).show()
        }
    }
}
