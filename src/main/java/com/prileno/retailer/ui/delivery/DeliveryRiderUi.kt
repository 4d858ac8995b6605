/*
 * Finds the saved rider record that matches an order's rider and draws a rider as a circular
 * avatar. lookupSavedRider tries a digits-only phone match first, then a case-insensitive name
 * match. Its result can be passed to SavedRiderAvatar, which tries a local image file first, then
 * a remote URL, then the name's initial, and finally a generic person icon.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.utils.AppConfig
import com.prileno.retailer.utils.SavedDeliveryBoy
import java.io.File

/** Match order rider to saved directory entry by phone or name. */
fun lookupSavedRider(
    riders: List<SavedDeliveryBoy>,
    name: String?,
    phone: String?
): SavedDeliveryBoy? {
    // Only digits are compared, so "98765 43210" and "98765-43210" both become "9876543210". Keys
    // shorter than six digits are dropped so that short fragments cannot match.
    val phoneKey = phone?.filter { it.isDigit() }?.takeIf { it.length >= 6 }
    if (phoneKey != null) {
        // A phone match wins over a name match, and the first rider in list order whose digits
        // equal the key is returned.
        riders.firstOrNull { it.phone.filter { ch -> ch.isDigit() } == phoneKey }?.let { return it }
    }
    // Names are tried only when there is no usable phone match. The input is trimmed but stored
    // names are not, and case is ignored.
    val nameKey = name?.trim()?.takeIf { it.isNotBlank() }
    if (nameKey != null) {
        riders.firstOrNull { it.name.equals(nameKey, ignoreCase = true) }?.let { return it }
    }
    return null
}

@Composable
fun SavedRiderAvatar(
    rider: SavedDeliveryBoy?,
    fallbackName: String?,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    borderColor: Color = indigoPrimary.copy(alpha = 0.35f)
) {
    // Prefer an existing local image file, then the remote URL
    val localPath = rider?.profileImagePath?.takeIf { it.isNotBlank() && File(it).exists() }
    // A local path also passes through resolveMediaUrl, which keeps the original string when that
    // call returns null. The resolved value only decides whether any image exists.
    val resolved = (localPath ?: rider?.profileImageUrl?.takeIf { it.isNotBlank() })
        ?.let { AppConfig.resolveMediaUrl(it) ?: it }
    val imageModel: Any? = if (resolved != null) {
        // A local file is handed to the image loader as a File so it reads from disk; otherwise
        // the resolved URL string is used.
        if (localPath != null) File(localPath) else resolved
    } else {
        null
    }
    val name = rider?.name ?: fallbackName
    // Takes the first character after trimming, so " ann" gives "A". A null or blank name yields
    // the "?" sentinel.
    val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(indigoPrimary.copy(alpha = 0.18f))
            .border(1.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        when {
            imageModel != null -> {
                AsyncImage(
                    model = imageModel,
                    contentDescription = name,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // A name that itself starts with "?" also falls through to the icon. The initial is
            // drawn at 38% of the size, so 36dp gives about 13.7sp.
            initial != "?" -> {
                Text(
                    initial,
                    color = indigoLight,
                    fontSize = (size.value * 0.38f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
            else -> {
                // The icon takes 55% of the avatar, so 36dp gives 19.8dp.
                Icon(Icons.Default.Person, null, Modifier.size(size * 0.55f), tint = slate500)
            }
        }
    }
}
