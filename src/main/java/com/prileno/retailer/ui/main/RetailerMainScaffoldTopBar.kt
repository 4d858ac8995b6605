/*
 * Builds the main screen's top app bar, which RetailerMainScaffold puts in its top-bar slot.
 * The title is delegated to RetailerMainScaffoldTopBarTitle along with the
 * shared tab and online state. Non-staff users also get a tappable online/offline pill. Both parts
 * read isOnline.value during composition, so any write to that state recomposes the bar with new
 * colours and text.
 */
package com.prileno.retailer.ui.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RetailerMainScaffoldTopBar(
    isStaff: Boolean,
    context: Context,
    sessionManager: RetailerSessionManager,
    currentTab: MutableState<RetailerTab>,
    isOnline: MutableState<Boolean>,
    coroutineScope: CoroutineScope
) {
        TopAppBar(
            title = {
                RetailerMainScaffoldTopBarTitle(
                    isStaff = isStaff,
                    context = context,
                    sessionManager = sessionManager,
                    currentTab = currentTab,
                    isOnline = isOnline
                )
            },
            actions = {
                if (!isStaff) {
                    // Staff users get an empty actions area. A tap passes the negation of the
                    // value read at that moment: from online it requests false, from offline it
                    // requests true.
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .border(1.2.dp, if (isOnline.value) EmeraldSuccess.copy(alpha = 0.6f) else RoseError.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
                            .clickable { toggleStoreOnline(sessionManager, coroutineScope, isOnline, !isOnline.value) },
                        shape = RoundedCornerShape(22.dp),
                        color = if (isOnline.value) EmeraldSuccess.copy(alpha = 0.12f) else RoseError.copy(alpha = 0.12f)
                    ) {
                        // The row centres the 8 dp dot vertically against the 11 sp label.
                        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).clip(CircleShape).background(if (isOnline.value) EmeraldSuccess else RoseError))
                            Spacer(Modifier.width(6.dp))
                            // The label, dot, border and fill all use the same isOnline check, so
                            // they switch together.
                            Text(
                                text = if (isOnline.value) "ONLINE" else "OFFLINE",
                                color = if (isOnline.value) EmeraldSuccess else RoseError,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 0.5.sp
                            )
                        }
                    }
                    // This gap sits inside the non-staff branch, so staff bars get no trailing
                    // space.
                    Spacer(Modifier.width(12.dp))
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate950)
        )
}

/** Store name over the open tab; owners also see whether the store takes orders. */
@Composable
private fun RetailerMainScaffoldTopBarTitle(
    isStaff: Boolean,
    context: Context,
    sessionManager: RetailerSessionManager,
    currentTab: MutableState<RetailerTab>,
    isOnline: MutableState<Boolean>
) {
    Column {
        Text(
            text = sessionManager.getRetailerName(),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
        Text(
            text = if (isStaff) "Staff • ${currentTab.value.label}"
            else "${currentTab.value.label} • ${if (isOnline.value) "Taking orders" else "Closed to new orders"}",
            color = Slate400,
            fontSize = 11.sp
        )
    }
}
