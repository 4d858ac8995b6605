/*
 * Shows the login-code part of the web portal launch sheet, branching on whether a non-blank code
 * was passed. With a code, it shows the code, its remaining lifetime and a button that puts the
 * code on the system clipboard. Without one, it shows instructions for starting the login on a PC.
 * Nothing is stored here, so each recomposition reflects the arguments passed in.
 */
package com.prileno.retailer.ui.dashboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400

/**
 * The context is used only inside the copy button's click handler, to reach the clipboard service
 * and show a toast.
 */
@Composable
internal fun WebPortalLaunchSheetCodeContent(
    code: String?,
    expiresInSeconds: Long?,
    context: Context
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // This heading uses the same isNullOrBlank test as the branch below, so a whitespace-only
        // code counts as no code.
        Text(
            text = if (!code.isNullOrBlank()) "Active Login Code" else "No active code yet",
            color = emeraldLight,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (!code.isNullOrBlank()) {
            // Inside this branch, code is smart-cast to a non-null String because isNullOrBlank
            // returned false.
            Text(
                text = code,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 6.sp
            )
            // Only a positive expiry is printed as a count: 240 gives "Valid for 240s • usually ~5
            // minutes", while null, 0 or a negative value falls back to the fixed five-minute
            // text.
            Text(
                text = if (expiresInSeconds != null && expiresInSeconds > 0) {
                    "Valid for ${expiresInSeconds}s • usually ~5 minutes"
                } else {
                    "Valid for 5 minutes"
                },
                color = slate400,
                fontSize = 10.5.sp
            )
            // The as? cast gives null when the service is not a ClipboardManager, and then no clip
            // is set.
            Button(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("Web Login Code", code))
                    Toast.makeText(context, "Code copied", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary)
            ) {
                Text("Copy Code", fontWeight = FontWeight.Bold)
            }
        } else {
            // Shown whenever code is null, empty or blank.
            Text(
                text = "On your PC open the portal, enter Phone + PIN.\nThe 6-digit code will appear here automatically.",
                color = slate300,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
        }
    }
}
