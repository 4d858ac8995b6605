/*
 * Asks the user to exempt the app from battery optimisation and reports whether that is in place.
 * The state comes from PowerManager, is read once at first composition, and is read again on every
 * resume through a lifecycle observer. That matters because the user answers in a system screen
 * opened by an Intent. The unrestricted flag drives the status line, whether the request button
 * shows, and the Continue label.
 */
package com.prileno.retailer.ui.battery

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.AtmosphereBrush
import com.prileno.retailer.ui.theme.CardBackgroundDark
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.OnMint
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate400

/**
 * True only when PowerManager is available and reports that this package ignores battery
 * optimisations. A null service compares as not true, so it counts as restricted.
 */
private fun isUnrestricted(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
        ?.isIgnoringBatteryOptimizations(context.packageName) == true

/**
 * Shown once after the first sign-in: asks the user to let the app run unrestricted in the
 * background, so order alarms ring while the phone sleeps. Continue marks the setup done, so the
 * app goes straight to the dashboard from then on.
 */
@Composable
fun BatterySetupWizardScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    // The session manager is taken from the application instance, not passed in.
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    // remember keeps the first reading across recompositions. Only the resume observer below
    // updates it afterwards.
    var unrestricted by remember { mutableStateOf(isUnrestricted(context)) }

    // The system request is answered outside the app, so the state is read again on every return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a new owner removes the old observer and registers a fresh
    // one. onDispose removes it when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // Registering on a lifecycle that is already resumed replays ON_RESUME. The flag is
        // therefore refreshed right after registration as well as on each later return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) unrestricted = isUnrestricted(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // statusBarsPadding keeps the content clear of the status bar. The inner column scrolls so the
    // card stays reachable on short screens.
    Box(modifier = Modifier.fillMaxSize().background(AtmosphereBrush).statusBarsPadding()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Icon(Icons.Default.BatteryChargingFull, contentDescription = null, tint = EmeraldSuccess, modifier = Modifier.size(56.dp))
            Spacer(modifier = Modifier.height(14.dp))
            Text("Keep order alarms ringing", color = Slate100, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Android's battery saver can put DigiParchi to sleep, and a new order's alarm would then stay silent. Allow the app to run unrestricted in the background.",
                color = Slate400, fontSize = 12.sp, lineHeight = 17.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp)
            )

            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = CardBackgroundDark)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    // The status line's text and colour both follow the flag: green with a tick
                    // when allowed, amber otherwise.
                    Text(
                        if (unrestricted) "✓ Unrestricted background use is allowed" else "Battery optimisation is still on for this app",
                        color = if (unrestricted) EmeraldSuccess else AmberWarning,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                    // The request button shows only while restricted. Once a resume reads the
                    // exemption as granted, it disappears and Continue loses "without it".
                    if (!unrestricted) {
                        Text("Tap below and choose Allow in the system prompt.", color = Slate300, fontSize = 11.sp, modifier = Modifier.padding(bottom = 10.dp))
                        Button(
                            onClick = {
                                // The system's request for this package; the battery list is the way
                                // there on devices without that screen.
                                try {
                                    // This opens the per-package system prompt. The package: URI
                                    // names this app so the prompt asks about it directly.
                                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
                                } catch (_: ActivityNotFoundException) {
                                    // If the device has no handler for that prompt, the general
                                    // battery-optimisation list opens instead, where the user
                                    // finds the app on their own.
                                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary, contentColor = OnMint),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Allow background running") }
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    // Continue is offered in both states. The done flag is written even when
                    // optimisation is still on, so choosing "Continue without it" also keeps this
                    // screen from returning.
                    OutlinedButton(
                        onClick = {
                            sessionManager.setBatterySetupDone(true)
                            onFinished()
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = EmeraldSuccess)
                    ) { Text(if (unrestricted) "Continue" else "Continue without it") }
                }
            }
        }
    }
}
