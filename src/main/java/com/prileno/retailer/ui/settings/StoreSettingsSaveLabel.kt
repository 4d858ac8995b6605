/*
 * Chooses what the save button shows: a small white spinner with "Saving..." while isSaving is
 * true, otherwise a save icon with "Save Store Settings".
 */
package com.prileno.retailer.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means this can only be called inside a row-style content lambda such as
 * Button's, which lays the icon, spacer and text side by side.
 */
@Composable
internal fun RowScope.StoreSettingsSaveLabel(isSaving: MutableState<Boolean>) {
    // Reading isSaving.value here subscribes this composable to the holder, so it recomposes and
    // switches branches whenever the flag changes.
    if (isSaving.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Saving...", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    } else {
        Icon(
            imageVector = Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Save Store Settings", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
