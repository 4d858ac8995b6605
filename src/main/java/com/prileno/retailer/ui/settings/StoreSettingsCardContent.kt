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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import coil.compose.AsyncImage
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

/**
 * Must be called inside a Column because of the ColumnScope receiver. The parent owns every
 * MutableState passed in. Picking or removing a photo changes that shared state, and this card
 * redraws from it.
 */
@Composable
internal fun ColumnScope.StoreSettingsCardContent(
    context: Context,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoFallbackLauncher: ManagedActivityResultLauncher<String, Uri?>,
    profileImageUrl: MutableState<String>,
    isUploadingPhoto: MutableState<Boolean>,
    sessionManager: RetailerSessionManager,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    storeCategory: String,
    storeCountry: StoreCountry,
    statusMessage: MutableState<String>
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
                        // Tapping the photo and tapping the camera badge both start the same
                        // picker. The 62dp outer Box is slightly larger than the 58dp circle,
                        // which leaves room for the 22dp badge to sit on its bottom-right edge.
                        pickStorePhoto(context, photoPickerLauncher, photoFallbackLauncher, isUploadingPhoto)
                    },
                contentAlignment = Alignment.Center
            ) {
                // The same isNotBlank test on profileImageUrl appears three times: it picks image
                // or icon here, sets the border colour above, and shows the remove row below. An
                // empty or whitespace-only URL counts as no photo in all three, so change them
                // together.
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

                // The upload overlay comes after the image or icon in this Box, so it draws on
                // top. It is inside the clipped circle, so the 60% black shade stays round.
                // Whether it shows depends only on isUploadingPhoto, which both pickers and
                // removePhoto receive.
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
                        // The badge is declared after the circle, so it draws over the circle
                        // where they overlap. It has its own click target with the same picker
                        // call.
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
                    // The name cannot be edited here. Tapping it only shows a toast pointing to
                    // Support, and the phone row does the same.
                    android.widget.Toast.makeText(context, "Verified details. To update, contact Support.", android.widget.Toast.LENGTH_SHORT).show()
                }
            )

            // Mobile no with verified tick mark
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickable {
                        android.widget.Toast.makeText(context, "Verified details. To update, contact Support.", android.widget.Toast.LENGTH_SHORT).show()
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank phone shows an em dash instead of empty text. The verified tick is
                // always drawn, whatever value the phone has.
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

            Spacer(modifier = Modifier.height(6.dp))

            // Category + Country + Open status tags
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The category is looked up by name from the storeCategory string. The raw string
                // is also passed to the chip as fallbackLabel, so the chip still has the caller's
                // text alongside the lookup result.
                val retailerCat = RetailerStoreCategories.findByName(storeCategory)

                // Store category tag
                Surface(
                    shape = RoundedCornerShape(5.dp),
                    color = IndigoPrimary.copy(alpha = 0.15f),
                    border = BorderStroke(0.5.dp, IndigoLight.copy(alpha = 0.3f))
                ) {
                    // The category tag uses an indigo tint at 15% alpha, in the same colour family
                    // as the camera badge.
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
                    // The open or closed state lives only in this remember. It starts as true
                    // every time this card enters composition and is not passed to the caller or
                    // the session manager. Because it is not rememberSaveable, a configuration
                    // change resets it.
                    var openSwitch by remember { mutableStateOf(true) }
                    Row(
                        modifier = Modifier.padding(start = 4.dp, end = 6.dp, top = 2.dp, bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // scale changes only how the switch is drawn, not the space it takes in
                        // layout. height(18.dp) keeps the row short. The Material 3 track is 32dp
                        // tall by default, and 0.55 of that is about 17.6dp, which fits inside the
                        // 18dp slot.
                        androidx.compose.material3.Switch(
                            checked = openSwitch,
                            onCheckedChange = { openSwitch = it },
                            modifier = Modifier
                                .height(18.dp)
                                .scale(0.55f),
                            colors = androidx.compose.material3.SwitchDefaults.colors(
                                checkedThumbColor = EmeraldPrimary,
                                checkedTrackColor = EmeraldPrimary.copy(alpha = 0.5f),
                                uncheckedThumbColor = Slate400,
                                uncheckedTrackColor = Slate800.copy(alpha = 0.8f)
                            )
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                        // The label and its colour follow the same openSwitch value as the switch,
                        // so both change together on every toggle.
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
                        // This row exists only while profileImageUrl is non-blank, so removal is
                        // never offered when there is no photo. removePhoto gets the same url,
                        // upload and status states that drive the circle and its overlay.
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
