/*
 * Draws the alarm strip for waiting orders: a gradient row with a bell badge and two lines of text
 * on the left and a mute pill on the right. isRinging picks the bell icon, its alpha, both text
 * lines and the pill's icon and word. glowAlpha is read on every composition, while bellAlpha is
 * read only while ringing. A tap on the pill goes to the view model, and the banner keeps no state
 * of its own.
 */
package com.prileno.retailer.ui.dashboard

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.AlarmPulseDeep
import com.prileno.retailer.ui.theme.AlarmPulseMid
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate600
import com.prileno.retailer.ui.theme.Slate800

/**
 * glowAlpha and bellAlpha are passed as State and read with .value below, so a change to either
 * value recomposes this banner with the new alpha.
 */
@Composable
fun IncomingOrdersAlarmBanner(
    viewModel: RetailerDashboardViewModel,
    context: Context,
    glowAlpha: State<Float>,
    isRinging: Boolean,
    bellAlpha: State<Float>,
    countLabel: String,
    pendingOrders: List<OrderFullDto>
) {

                // The deep-mid-deep gradient makes the centre of the strip brighter than its ends.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    AlarmPulseDeep,
                                    AlarmPulseMid,
                                    AlarmPulseDeep
                                )
                            )
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the icon and text group take whatever width is left, so the
                    // mute pill on the right keeps its own size and long text cannot push it off
                    // the row.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) 
                    {
                        // The badge fill stays at a fixed faint tint, while the ring's alpha
                        // follows glowAlpha, so only the border pulses.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(EmeraldPrimary.copy(alpha = 0.18f))
                                .border(1.dp, EmeraldPrimary.copy(alpha = glowAlpha.value), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // While ringing, the active bell uses bellAlpha. When muted, it is the
                            // plain bell at a fixed 0.85, and bellAlpha is not read, so its
                            // changes do not recompose the icon.
                            Icon(
                                imageVector = if (isRinging) Icons.Filled.NotificationsActive else Icons.Filled.Notifications,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(18.dp)
                                    .alpha(if (isRinging) bellAlpha.value else 0.85f),
                                tint = EmeraldPrimary
                            )
                        }
                        Column {
                            // The title is countLabel while ringing and fixed text when muted.
                            Text(
                                text = if(!isRinging){"Incoming Orders Waiting"}else{countLabel},
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // When muted, the subtitle counts pendingOrders, which is used only
                            // for its size: three orders gives "Sound muted • 3 still waiting".
                            Text(
                                text = if (isRinging) {
                                    "Tap Accept to start packing • Sound active"
                                } else {
                                    "Sound muted • ${pendingOrders.size} still waiting"
                                },
                                color = Slate300,
                                fontSize = 10.5.sp
                            )
                        }
                    }
                    // The pill is the click target and calls the view model with the same method
                    // in both states. A 999.dp radius on a 28.dp height gives a full capsule.
                    Surface(
                        onClick = { viewModel.muteOrAcknowledgeAlarm(context) },
                        modifier = Modifier.height(28.dp),
                        shape = RoundedCornerShape(999.dp),
                        color = Slate800.copy(alpha = 0.85f),
                        border = BorderStroke(0.5.dp, Slate600)
                    ) {
                        AlarmMutePill(isRinging)
                    }
                }
            
}

/** The banner's mute pill: "Mute" while the alarm rings, "Muted" once silenced. */
@Composable
private fun AlarmMutePill(isRinging: Boolean) {
    // The icon and the word switch together on isRinging.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While ringing the pill shows VolumeOff with "Mute". When muted it shows VolumeUp with
        // "Muted".
        Icon(
            imageVector = if (isRinging) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Slate300
        )
        Text(if (isRinging) "Mute" else "Muted", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
    }
}
