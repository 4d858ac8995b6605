/*
 * Builds the content of three store-settings cards: a profile row, a payout and payment form, and
 * a security section. Each is a ColumnScope extension that draws into the caller's card. None of
 * them holds its own data beyond one remembered switch flag. They read and write MutableState
 * holders that the caller owns, so any write, whether from a tap here or from a helper these cards
 * pass the holders to, recomposes every card reading that holder. Network and session work is
 * handed to helpers that receive the same holders, the session manager and the coroutine scope.
 * The biometric switch alone runs a chain in this file: onBiometricToggled checks hardware and
 * activity, shows the prompt, and hands success to onBiometricEnabled.
 */
package com.prileno.retailer.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import coil.compose.AsyncImage
import com.prileno.retailer.data.model.RetailerCategoryItem
import com.prileno.retailer.data.model.RetailerStoreCategories
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.utils.RetailerSessionManager
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate950
import android.widget.Toast
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.fragment.app.FragmentActivity
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.utils.BiometricHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out one row with the tappable photo circle on the left and a weighted column of name,
 * phone, tags and an optional remove link on the right. Nothing here writes profileImageUrl or
 * isUploadingPhoto directly. Those holders change only through the helpers they are passed to, and
 * each write redraws the circle, the overlay and the remove link.
 */
@Composable
internal fun ColumnScope.StoreProfileCardContent(
    context: Context,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoFallbackLauncher: ManagedActivityResultLauncher<String, Uri?>,
    profileImageUrl: MutableState<String>,
    isUploadingPhoto: MutableState<Boolean>,
    sessionManager: RetailerSessionManager,
    coroutineScope: CoroutineScope,
    storeCategory: String,
    storeCountry: StoreCountry,
    statusMessage: MutableState<String?>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ── Store profile photo circle ────────────────────────────────────
        Box(
            modifier = Modifier.size(62.dp),
            contentAlignment = Alignment.Center
        ) {
            // Photo circle
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(Slate800)
                    .border(
                        1.5.dp,
                        if (profileImageUrl.value.isNotBlank()) EmeraldSuccess else IndigoLight.copy(alpha = 0.5f),
                        CircleShape
                    )
                    .clickable {
                        // The circle and the camera badge both call pickStorePhoto with the same
                        // four arguments, so either one starts the same pick. Both launchers are
                        // handed over together, and the helper chooses between them.
                        // isUploadingPhoto goes along, and the overlay below reads it.
                        pickStorePhoto(context, photoPickerLauncher, photoFallbackLauncher, isUploadingPhoto)
                    },
                contentAlignment = Alignment.Center
            ) {
                // A blank URL, including one made only of spaces, counts as no photo. In that case
                // the storefront icon shows, the border turns indigo rather than emerald, and the
                // remove link further down is hidden. All three read this same isNotBlank check.
                if (profileImageUrl.value.isNotBlank()) {
                    AsyncImage(
                        model = profileImageUrl.value,
                        contentDescription = "Store Photo",
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Storefront,
                        contentDescription = "Default Store",
                        modifier = Modifier.size(28.dp),
                        tint = IndigoLight
                    )
                }

                // This overlay is drawn after the image or icon inside the same clipped Box. The
                // 60% black layer and the 18dp spinner therefore sit on top of whatever is showing
                // and stay inside the circle.
                if (isUploadingPhoto.value) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.60f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = EmeraldSuccess,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }

            // Camera edit badge bottom-right
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(IndigoPrimary)
                    .border(1.2.dp, Slate900, CircleShape)
                    .clickable {
                        // The outer Box is 62dp against the 58dp circle, which leaves a 2dp margin
                        // on each side. The 22dp badge aligned BottomEnd therefore sits over the
                        // circle's lower-right rim and is not clipped by the circle.
                        pickStorePhoto(context, photoPickerLauncher, photoFallbackLauncher, isUploadingPhoto)
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PhotoCamera,
                    contentDescription = "Change photo",
                    modifier = Modifier.size(11.dp),
                    tint = Color.White
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // ── Store name, phone, tags, remove photo ─────────────────────────
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Store or active retailer name
            Text(
                text = sessionManager.getRetailerName().takeIf { it.isNotBlank() } ?: "Store Profile",
                color = Slate100,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.clickable {
                    // A blank retailer name falls back to "Store Profile". The name cannot be
                    // edited here, and a tap only shows the same support toast used on the phone
                    // row and the locked address fields.
                    Toast.makeText(context, "Verified details. To update, contact Support.", Toast.LENGTH_SHORT).show()
                }
            )

            // Mobile no with verified tick mark
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickable {
                        Toast.makeText(context, "Verified details. To update, contact Support.", Toast.LENGTH_SHORT).show()
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank phone shows an em dash. The green verified tick beside it is drawn in
                // every case, whether or not a phone number is present.
                Text(
                    text = sessionManager.getRetailerPhone().takeIf { it.isNotBlank() } ?: "—",
                    color = Slate400,
                    fontSize = 11.sp
                )
                Spacer(modifier = Modifier.width(5.dp))
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Verified",
                    modifier = Modifier.size(13.dp),
                    tint = EmeraldPrimary
                )
            }

            // This spacing separates the name and phone block from the row of three tags below it.
            Spacer(modifier = Modifier.height(6.dp))

            // Category + Country + Open status tags
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // retailerCat is null when no category matches storeCategory. The chip then shows
                // the raw storeCategory string in place of an icon and name.
                val retailerCat = RetailerStoreCategories.findByName(storeCategory)

                // Store category tag
                Surface(
                    shape = RoundedCornerShape(5.dp),
                    color = IndigoPrimary.copy(alpha = 0.15f),
                    border = BorderStroke(0.5.dp, IndigoLight.copy(alpha = 0.3f))
                ) {
                    // The Surface supplies the tinted indigo background and border, and the chip
                    // supplies only padded text. For example, an unmatched "Hardware" category is
                    // shown exactly as "Hardware".
                    StoreCategoryChip(category = retailerCat, fallbackLabel = storeCategory)
                }

                // Store country tag
                Surface(
                    shape = RoundedCornerShape(5.dp),
                    color = Slate800,
                    border = BorderStroke(0.5.dp, CardBorderDark)
                ) {
                    StoreCountryChip(country = storeCountry)
                }

                // Open status tag
                Surface(
                    shape = RoundedCornerShape(5.dp),
                    color = EmeraldPrimary.copy(alpha = 0.14f),
                    border = BorderStroke(0.5.dp, EmeraldPrimary.copy(alpha = 0.55f))
                ) {
                    // The open or closed state starts from the session's online flag, and each
                    // toggle goes to the session and to api/auth/profile (is_online).
                    var openSwitch by remember { mutableStateOf(sessionManager.isOnline()) }
                    // openSwitch is remembered, so isOnline() is read only when this tag first
                    // enters composition. A later change to the session flag does not move the
                    // switch unless the tag leaves and re-enters composition.
                    Row(
                        modifier = Modifier.padding(start = 4.dp, end = 6.dp, top = 2.dp, bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // openSwitch flips before setStoreOnline is called, so the switch and
                        // label change at once. The trailing lambda, whenever setStoreOnline
                        // invokes it, sets openSwitch to the opposite of the requested value and
                        // so undoes that flip. scale(0.55f) shrinks only the drawing, and
                        // height(18.dp) is what keeps the row short in layout.
                        Switch(
                            checked = openSwitch,
                            onCheckedChange = { openSwitch = it; setStoreOnline(coroutineScope, sessionManager, it, statusMessage) { openSwitch = !it } },
                            modifier = Modifier
                                .height(18.dp)
                                .scale(0.55f),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = EmeraldPrimary,
                                checkedTrackColor = EmeraldPrimary.copy(alpha = 0.5f),
                                uncheckedThumbColor = Slate400,
                                uncheckedTrackColor = Slate800.copy(alpha = 0.8f)
                            )
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                        // The label and its colour follow openSwitch alone, so they change in the
                        // same frame as the thumb, including when the revert lambda runs.
                        Text(
                            text = if (openSwitch) "Open" else "Closed",
                            color = if (openSwitch) EmeraldPrimary else Slate400,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // Remove profile photo option
            if (profileImageUrl.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.clickable {
                        // removePhoto receives profileImageUrl and isUploadingPhoto, the same
                        // holders the circle reads. When it blanks the URL, this link disappears
                        // and the storefront icon returns on the next recomposition.
                        removePhoto(coroutineScope, sessionManager, context, isUploadingPhoto, profileImageUrl, statusMessage)
                    },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.DeleteOutline,
                        contentDescription = "Remove photo",
                        modifier = Modifier.size(12.dp),
                        tint = RoseError.copy(alpha = 0.8f)
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(
                        text = "Remove photo",
                        color = RoseError.copy(alpha = 0.8f),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/** The category tag's text: the category's emoji and name, or the caller's label when not found. */
@Composable
private fun StoreCategoryChip(category: RetailerCategoryItem?, fallbackLabel: String) {
    // A null category shows fallbackLabel unchanged. A found one shows its icon, a space and its
    // name. maxLines = 1 keeps the tag to one line inside the tag row.
    Text(
        text = category?.let { "${it.icon} ${it.name}" } ?: fallbackLabel,
        color = IndigoLight,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp)
    )
}

/**
 * Shows the country's flag, a space and its code, for example the flag followed by "IN". There is
 * no maxLines, unlike the category chip.
 */
@Composable
private fun StoreCountryChip(country: StoreCountry) {
    Text(
        text = "${country.flag} ${country.code}",
        color = Slate100,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp)
    )
}

/**
 * This returns whatever PayoutOptionLabel returns, and marks the option selected only when
 * payoutMode holds exactly the lower-case string "upi".
 */
@Composable
private fun upiOptionContent(payoutMode: MutableState<String>) =
    PayoutOptionLabel(Icons.Default.QrCode, "UPI", payoutMode.value == "upi")

/**
 * Selected only for the exact string "bank". Any other payoutMode value leaves both options
 * unselected.
 */
@Composable
private fun bankOptionContent(payoutMode: MutableState<String>) =
    PayoutOptionLabel(Icons.Default.AccountBalance, "Bank Account", payoutMode.value == "bank")

/**
 * selected switches the icon tint between emerald and slate400 and the text between slate100 and
 * slate400. The background highlight is set by the caller's Surface, not here.
 */
@Composable
private fun PayoutOptionLabel(icon: ImageVector, label: String, selected: Boolean) {
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label Text beside it carries the
        // meaning.
        Icon(icon, contentDescription = null, tint = if (selected) emeraldSuccess else slate400, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(5.dp))
        Text(label, color = if (selected) slate100 else slate400, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws the payout card. The bank account fields appear only for the country code "IN" with bank
 * mode. Every other case uses the single wallet field. The address and landmark fields are always
 * shown and cannot be edited here.
 */
@Composable
internal fun ColumnScope.StoreSettingsPayoutCardContent(
    storeCountry: StoreCountry,
    context: Context,
    payoutMode: MutableState<String>,
    upiVpa: MutableState<String>,
    bankAccountNo: MutableState<String>,
    bankIfsc: MutableState<String>,
    bankAccountName: MutableState<String>,
    storeAddress: MutableState<String>,
    storeLandmark: MutableState<String>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The rupee icon is used only for the code "IN", and every other country gets the
            // generic wallet icon.
            Icon(
                imageVector = if (storeCountry.code == "IN") Icons.Default.CurrencyRupee else Icons.Default.AccountBalanceWallet,
                contentDescription = null,
                tint = indigoLight,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text("Payout & Payment (${storeCountry.name})", color = slate100, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        }
        // The subtitle joins the country's hint with its currency. For a symbol of ₹ and a code of
        // INR, it ends in "(₹ INR)".
        Text("${storeCountry.paymentHint} (${storeCountry.currencySymbol} ${storeCountry.currencyCode})", color = slate400, fontSize = 10.5.sp, modifier = Modifier.padding(top = 1.dp, bottom = 8.dp))
        // Only "IN" gets the UPI or bank selector. Other countries never see it, and they cannot
        // reach the bank fields.
        if (storeCountry.code == "IN") {
            Row(
                modifier = Modifier.fillMaxWidth().background(slate950, RoundedCornerShape(10.dp)).padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each option writes a fixed string into payoutMode. The chosen option gets the
                // slate800 fill and the other stays transparent, and both labels re-read
                // payoutMode to colour themselves.
                Surface(modifier = Modifier.weight(1f).clickable { payoutMode.value = "upi" }, shape = RoundedCornerShape(8.dp), color = if (payoutMode.value == "upi") slate800 else Color.Transparent, content = { upiOptionContent(payoutMode) })
                Surface(modifier = Modifier.weight(1f).clickable { payoutMode.value = "bank" }, shape = RoundedCornerShape(8.dp), color = if (payoutMode.value == "bank") slate800 else Color.Transparent, content = { bankOptionContent(payoutMode) })
            }
            // This spacing is inside the "IN" branch, so it appears only when the selector above
            // it is shown.
            Spacer(modifier = Modifier.height(10.dp))
        }
        // Outside "IN", this field always shows, labelled from the country, and its text is still
        // stored in upiVpa. For "IN" it shows only in UPI mode. An "IN" payoutMode other than
        // "upi" or "bank" shows neither this field nor the bank fields.
        if (storeCountry.code != "IN" || payoutMode.value == "upi") {
            OutlinedTextField(
                value = upiVpa.value,
                onValueChange = { upiVpa.value = it },
                label = { Text(storeCountry.paymentLabel) },
                placeholder = { Text(storeCountry.paymentPlaceholder) },
                leadingIcon = { Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, tint = indigoLight, modifier = Modifier.size(18.dp)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
        }
        // Hidden fields keep their holder values. Switching from bank to UPI and back shows the
        // same account number, IFSC and name, because nothing here clears them.
        if (storeCountry.code == "IN" && payoutMode.value == "bank") {
            // The number keyboard does not stop pasted text, so each change is filtered. For
            // example, "12 34-ab" becomes "12 34". Spaces are kept, so grouped input such as "1234
            // 5678" stays as typed.
            OutlinedTextField(
                value = bankAccountNo.value,
                onValueChange = { v -> bankAccountNo.value = v.filter { c -> c.isDigit() || c.isWhitespace() } },
                label = { Text("Bank Account Number") },
                placeholder = { Text("e.g. 1234 5678 9012") },
                leadingIcon = { Icon(Icons.Default.AccountBalance, contentDescription = null, tint = indigoLight, modifier = Modifier.size(18.dp)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each change is reduced to letters and digits, upper-cased and cut to 11 characters.
            // For example, "sbin-0001234x" becomes "SBIN0001234X" and then "SBIN0001234".
            // isLetterOrDigit also accepts non-Latin letters.
            OutlinedTextField(
                value = bankIfsc.value,
                onValueChange = { v -> bankIfsc.value = v.filter { c -> c.isLetterOrDigit() }.uppercase().take(11) },
                label = { Text("IFSC Code") },
                placeholder = { Text("e.g. SBIN0001234") },
                leadingIcon = { Icon(Icons.Default.Tag, contentDescription = null, tint = indigoLight, modifier = Modifier.size(18.dp)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Every change is upper-cased in full, so "abc" is stored as "ABC". Spaces and
            // punctuation are left as typed.
            OutlinedTextField(
                value = bankAccountName.value,
                onValueChange = { v -> bankAccountName.value = v.uppercase() },
                label = { Text("Account Holder Name") },
                placeholder = { Text("As printed on passbook") },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null, tint = indigoLight, modifier = Modifier.size(18.dp)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
        }
        // The landmark box below is separated from the address box by 8dp, while this 10dp gap
        // sets the address block apart from the payout fields.
        Spacer(modifier = Modifier.height(10.dp))
        // Address fields are locked; tapping them only explains how to get them changed.
        Box(modifier = Modifier.fillMaxWidth().clickable { Toast.makeText(context, "Verified details. To update, contact Support.", Toast.LENGTH_SHORT).show() }) {
            // enabled = false together with readOnly means the field takes no typing. With an
            // empty onValueChange, storeAddress changes only when the caller writes it.
            OutlinedTextField(
                value = storeAddress.value,
                onValueChange = { },
                enabled = false,
                readOnly = true,
                label = { Text("Store Address") },
                placeholder = { Text("Shop no, street, area") },
                leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null, tint = indigoLight, modifier = Modifier.size(18.dp)) },
                trailingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = slate500, modifier = Modifier.size(18.dp)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Same locked behaviour as the address box.
        Box(modifier = Modifier.fillMaxWidth().clickable { Toast.makeText(context, "Verified details. To update, contact Support.", Toast.LENGTH_SHORT).show() }) {
            // This field is locked the same way as the address field, so storeLandmark too is only
            // ever set by the caller.
            OutlinedTextField(
                value = storeLandmark.value,
                onValueChange = { },
                enabled = false,
                readOnly = true,
                label = { Text("Landmark") },
                placeholder = { Text("Near ...") },
                leadingIcon = { Icon(Icons.Default.Place, contentDescription = null, tint = indigoLight, modifier = Modifier.size(18.dp)) },
                trailingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = slate500, modifier = Modifier.size(18.dp)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            )
        }
    }
}

/*
 * Renders the security section of the store settings card as three rows: a biometric app-lock
 * switch, a change-PIN row and a recovery-key row. The two tappable rows do nothing but set
 * MutableState flags that the caller owns and reads. The switch hands every toggle to
 * onBiometricToggled. Turning the lock off is applied and persisted at once.
 * Turning it on needs ready hardware, a FragmentActivity context and a successful biometric
 * prompt, and only then does onBiometricEnabled write the state and the session setting.
 */
/**
 * The three MutableState parameters are shared with the caller: this card only writes them, so
 * the caller decides what a true value shows and when to reset it.
 */
@Composable
fun ColumnScope.StoreSettingsSecurityCardContent(
    sessionManager: RetailerSessionManager,
    biometricHardwareReady: Boolean,
    context: Context,
    isBiometricEnabled: MutableState<Boolean>,
    showChangePinDialog: MutableState<Boolean>,
    showRecoveryUnlockDialog: MutableState<Boolean>
) {
    // All three rows share one layout: an icon and a two-line label in a weighted Row, followed by
    // a trailing control. Dividers at 0.5dp separate them.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Biometric Toggle Setting Row
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // weight(1f) gives the icon and label block all width left over, which pins the
            // switch or chevron to the right edge; the end padding keeps long subtitles from
            // touching it.
            Row(modifier = Modifier.weight(1f).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Emerald marks the biometric row, indigo the PIN row and amber the recovery row.
                // Only the tint tells the three icons apart in colour.
                Icon(imageVector = Icons.Default.Fingerprint, contentDescription = null, modifier = Modifier.size(20.dp), tint = emeraldSuccess)
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(text = "Biometric App Lock", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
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
        // The vertical padding on the divider gives the 10dp gap above and below it. The rows
        // themselves add only 4dp of vertical padding.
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
                Column {
                    Text(text = "Change Master PIN", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // isStaff() is checked here and again in the clickable above. Both reads run
                    // in the same composition, so the subtitle and the tap gating agree.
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
                // The recovery row keeps the layout of the PIN row but uses the amber icon. Its
                // subtitle speaks of the PIN, while the tap sets only the flag the caller owns.
                Icon(imageVector = Icons.Default.VpnKey, contentDescription = null, modifier = Modifier.size(20.dp), tint = amberWarning)
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(text = "16-Digit Recovery Key", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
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

// The helpers below get everything as parameters and depend only on what each call passes in.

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
    // Turning the lock off needs no prompt and no hardware, so a user can always disable the lock
    // even when the hardware later reports it is not ready.
    if (!enabled) {
        // Compose state is updated before the session write, so the switch turns off on
        // the next frame whatever setBiometricEnabled does.
        isBiometricEnabled.value = false
        // This is the only write of false to the session setting in this file. The matching true
        // write is in onBiometricEnabled.
        sessionManager.setBiometricEnabled(false)
        Toast.makeText(context, "Fingerprint unlock off", Toast.LENGTH_SHORT).show()
        return
    }

    // biometricHardwareReady is the value the caller passed at composition time. This function
    // does not query the hardware again before prompting.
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
    // This sets the UI state before the session write, which matches the off path. The switch
    // therefore shows on even if the persisting call is slow.
    isBiometricEnabled.value = true
    sessionManager.setBiometricEnabled(true)
    Toast.makeText(context, "Fingerprint unlock on", Toast.LENGTH_SHORT).show()
}
