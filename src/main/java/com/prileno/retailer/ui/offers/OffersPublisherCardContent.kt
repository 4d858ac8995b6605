/*
 * Shows one store offer as a card: a tag badge with an active or paused label, the title, the item
 * with its price, and one button that publishes or unpublishes the offer. The caller owns every
 * MutableState passed in, so the loading flag, subscription status, package list, selected package
 * and offer list are shared with the rest of the screen. Coroutines launched on the given scope
 * write to them. An active offer is toggled at once. An inactive one is toggled only when the
 * subscription status allows it, and otherwise a click loads packages and status first. After a
 * successful toggle the store's offers are fetched again and stored, so the card is redrawn with
 * the new is_active value.
 */
package com.prileno.retailer.ui.offers

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.OfferPackageDto
import com.prileno.retailer.data.model.OfferSubscriptionStatusResponse
import com.prileno.retailer.data.model.StoreOfferDto
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.utils.ApiErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every status check compares is_active with 1, so any other value, 0 included, shows as Paused
 * and takes the publish path.
 */
@Composable
internal fun ColumnScope.OffersPublisherCardContent(
    offer: StoreOfferDto,
    currencySym: String,
    coroutineScope: CoroutineScope,
    context: Context,
    storeId: Int,
    isLoading: MutableState<Boolean>,
    subscriptionStatus: MutableState<OfferSubscriptionStatusResponse?>,
    packages: MutableState<List<OfferPackageDto>>,
    selectedPackage: MutableState<OfferPackageDto?>,
    offers: MutableState<List<StoreOfferDto>?>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .background(amberWarning.copy(alpha = 0.2f))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                // A null discount_tag falls back to the fixed label, so the badge is never empty.
                Text(offer.discount_tag ?: "HOT DEAL", fontSize = 11.sp, color = amberWarning, fontWeight = FontWeight.Bold)
            }
            // The label text and its colour both depend on the same is_active == 1 test, so they
            // always agree.
            Text(
                if (offer.is_active == 1) "Active" else "Paused",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = if (offer.is_active == 1) emeraldSuccess else roseError
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            offer.title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = slate100
        )
        // The symbol and offer_price are joined with no space and no number formatting, so the
        // price appears exactly as its string form.
        Text(
            "${offer.item_name} @ $currencySym${offer.offer_price}",
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            color = emeraldSuccess,
            modifier = Modifier.padding(top = 2.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The lambda is rebuilt only when the scope, context, storeId or offer changes. The
            // state holders are read through .value when the button is clicked, so each click sees
            // current values. A refetched list brings a new offer object, which rebuilds the
            // lambda with the new is_active.
            val onPrimaryClick: () -> Unit = remember(coroutineScope, context, storeId, offer) {
                {
                    // An active offer counts as published, so this click
                    // unpublishes (pauses) it rather than publishing again.
                    if (offer.is_active == 1) {
                        // This branch and the publish branch call the same toggleOffer endpoint.
                        // Only the messages and the subscription check differ.
                        coroutineScope.launch {
                            try {
                                val res = RetailerNetworkModule.apiService.toggleOffer(offer.id)
                                if (res.isSuccessful) {
                                    Toast.makeText(context, "✅ Offer unpublished.", Toast.LENGTH_SHORT).show()
                                    // The list is fetched again only after a successful toggle. If
                                    // this fetch fails, the old list stays. If it succeeds with no
                                    // body, offers becomes null.
                                    val fres = RetailerNetworkModule.apiService.getStoreOffers(storeId)
                                    if (fres.isSuccessful) offers.value = fres.body()?.offers
                                } else Toast.makeText(
                                    context,
                                    "Failed: ${ApiErrorMessages.extract(res.errorBody()?.string())}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (e: Exception) {
                                // Thrown errors, such as a lost connection, show the exception
                                // message for the long duration, or "Failed" when it has none.
                                Toast.makeText(context, e.message ?: "Failed", Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        // Publishing needs has_active_subscription to be exactly true. If the status is
                        // known but not allowed, or it is still loading, the click does nothing.
                        if (subscriptionStatus.value?.has_active_subscription == true) {
                            coroutineScope.launch {
                                try {
                                    val res = RetailerNetworkModule.apiService.toggleOffer(offer.id)
                                    if (res.isSuccessful) {
                                        Toast.makeText(context, "✅ Published! High Priority.", Toast.LENGTH_SHORT).show()
                                        val fres = RetailerNetworkModule.apiService.getStoreOffers(storeId)
                                        if (fres.isSuccessful) offers.value = fres.body()?.offers
                                    } else Toast.makeText(
                                        context,
                                        "Publish failed: ${ApiErrorMessages.extract(res.errorBody()?.string())}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } catch (e: Exception) {
                                    Toast.makeText(context, e.message ?: "Failed", Toast.LENGTH_LONG).show()
                                }
                            }
                        } else if (subscriptionStatus.value == null && !isLoading.value) {
                            // No subscription info yet: load packages and status first
                            isLoading.value = true
                            // A failure while loading is shown. The finally block clears the
                            // loading flag on every path.
                            coroutineScope.launch {
                                try {
                                    // A response without a body leaves an empty package list. The
                                    // next click retries the load while the status is still null.
                                    packages.value = RetailerNetworkModule.apiService.getOfferPackages().body()?.packages ?: emptyList()
                                    // The second entry is preferred, then the first, then null.
                                    selectedPackage.value = packages.value.getOrNull(1) ?: packages.value.firstOrNull()
                                    // The status request runs only if the package request did not
                                    // throw. A response without a body keeps the status null, so
                                    // the next click loads both again.
                                    subscriptionStatus.value = RetailerNetworkModule.apiService.getOfferSubscriptionStatus().body()
                                } catch (e: Exception) {
                                    // An exception in either request skips the assignments after
                                    // it, so packages may be updated while the status stays null.
                                    Toast.makeText(context, e.message ?: "Failed", Toast.LENGTH_LONG).show()
                                } finally { isLoading.value = false }
                            }
                        }
                    }
                }
            }
            // The button is the only child of the Row, so weight(1f) makes it fill the full card
            // width.
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(vertical = 6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
            ) {
                // An active offer is published, and its click unpublishes it.
                Text(
                    if (offer.is_active == 1) "Unpublish" else "Publish",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
