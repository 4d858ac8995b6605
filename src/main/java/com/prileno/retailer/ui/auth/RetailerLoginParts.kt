/*
 * Small stateless composables for the login screen and the post-registration recovery-key dialog:
 * the brand tile, the country menu items, the dialog title, the Done label and the key row with
 * its copy button. The country menu writes to the caller's MutableStates and to the session. Apart
 * from the copy button, the rest only display fixed or passed-in values.
 */
package com.prileno.retailer.ui.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.MintCtaBrush
import com.prileno.retailer.ui.theme.OnMint
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate200
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.RetailerSessionManager

/** The app's mark at the top of the login screen: a store icon on the mint tile. */
@Composable
fun DigiParchiBrandMark(markSize: Dp) {
    // Both sizes derive from markSize: 64.dp gives 16.dp corners and a 32.dp icon.
    Box(
        modifier = Modifier.size(markSize).clip(RoundedCornerShape(markSize / 4)).background(MintCtaBrush),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Default.Storefront, contentDescription = "DigiParchi", tint = OnMint, modifier = Modifier.size(markSize / 2))
    }
}

/** Items of the country menu: a pick sets the code, keeps it in the session and fits the phone to the new length. */
@Composable
fun CountryMenuItems(
    sessionManager: RetailerSessionManager,
    selectedCountryCode: MutableState<String>,
    phone: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    // There is one item per entry in StoreCountries.ALL, in list order. The current pick is found
    // by comparing codes and is drawn bold in EmeraldSuccess.
    StoreCountries.ALL.forEach { country ->
        val selected = country.code == selectedCountryCode.value
        // A pick updates both the screen state and the session's country code. The phone is then
        // cut from the end to the new length: "9876543210" with phoneMaxDigits 9 becomes
        // "987654321", while shorter numbers stay as they are.
        DropdownMenuItem(
            text = { Text("${country.flag} ${country.name} (${country.dialCode})", color = if (selected) EmeraldSuccess else Slate200, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) },
            onClick = {
                selectedCountryCode.value = country.code
                sessionManager.setCountryCode(country.code)
                phone.value = phone.value.take(country.phoneMaxDigits)
                expanded.value = false
            }
        )
    }
}

/**
 * The recovery-key dialog's title row: a shield icon followed by fixed text.
 */
@Composable
fun RecoveryDialogTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Security, contentDescription = null, tint = EmeraldSuccess, modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Store created! Save your Master Key", color = Slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The text of the dialog's Done button.
 */
@Composable
fun RecoveryDoneLabel() {
    Text("Done", color = Slate950, fontWeight = FontWeight.Bold)
}

/** The recovery key with a button that copies it to the clipboard. */
@Composable
fun RecoveryKeyCopyContent(context: Context, recoveryCode: String?) {
    // A null key shows as empty and copies empty text instead of failing.
    val code = recoveryCode.orEmpty()
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the key all the width the copy button does not use, so a long key
        // cannot push the button off the row.
        Text(code, color = EmeraldSuccess, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        // The clipboard is looked up through a safe cast. If no ClipboardManager is returned
        // nothing is copied, yet the toast still shows.
        IconButton(onClick = {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("Recovery Key", code))
            Toast.makeText(context, "Master Key copied", Toast.LENGTH_SHORT).show()
        }) {
            Icon(Icons.Default.ContentCopy, contentDescription = "Copy Master Key", tint = Slate400)
        }
    }
}
