/*
 * Renders a store's offers screen body in one of three states, chosen from state holders the
 * caller owns. It shows a centered spinner while loading with no status yet. With an active
 * subscription it lists a subscription summary followed by the store's existing offers. Otherwise
 * it shows promo and benefit cards with a payment section pinned to the bottom. The same
 * MutableState holders are passed unchanged to the child composables, so they and the caller share
 * one copy of the state.
 */
package com.prileno.retailer.ui.offers

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.OfferPackageDto
import com.prileno.retailer.data.model.OfferSubscriptionStatusResponse
import com.prileno.retailer.data.model.StoreOfferDto
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.Slate900
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OffersPublisherContent(
    innerPadding: PaddingValues,
    context: Context,
    currencySym: String,
    coroutineScope: CoroutineScope,
    storeId: Int,
    isLoading: MutableState<Boolean>,
    subscriptionStatus: MutableState<OfferSubscriptionStatusResponse?>,
    hasPendingRequest: Boolean,
    pendingPkgName: String,
    packages: MutableState<List<OfferPackageDto>>,
    selectedPackage: MutableState<OfferPackageDto?>,
    isSubscribing: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    offers: MutableState<List<StoreOfferDto>?>,
    showCreateDialog: MutableState<Boolean>,
) {
    val status = subscriptionStatus.value

    // The spinner appears only when loading and no status has arrived yet. Once a status exists, a
    // reload keeps the last content on screen instead of blanking it. The early return stops
    // either branch below from being emitted.
    if (isLoading.value && status == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = IndigoLight)
        }
        return
    }

    // Comparing with true treats a null status and a null or false flag the same way, so each of
    // them leads to plan selection. For example, status null with isLoading false skips the
    // spinner and lands here in the else branch.
    if (status?.has_active_subscription == true) {
        val sub = status.subscription
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
        ) {
            // The summary item is added only when subscription details exist, so an active flag
            // without details lists just the offers.
            if (sub != null) OffersPublisherSubscriptionItem(status, sub)
            // A null offers list renders as zero rows through orEmpty rather than failing.
            items(offers.value.orEmpty()) { offer ->
                Card(colors = CardDefaults.cardColors(containerColor = Slate900)) {
                    OffersPublisherCardContent(
                        offer = offer,
                        currencySym = currencySym,
                        coroutineScope = coroutineScope,
                        storeId = storeId,
                        context = context,
                        isLoading = isLoading,
                        subscriptionStatus = subscriptionStatus,
                        packages = packages,
                        selectedPackage = selectedPackage,
                        offers = offers,
                    )
                }
            }
        }
    } else {
        // ---- Empty / Plan Selection ----
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 96dp bottom content padding leaves space at the end of the list for the payment
            // Surface, which is overlaid at the bottom of the same Box.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 96.dp, top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // this is the LazyItemScope of the item, passed through to the card composable.
                item { OffersPromoCard(this) }

                item { OffersBenefitsCard(this) }
            }

            // ---- Bottom Payment Section (fixed at bottom) ----
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                color = Slate900,
                border = BorderStroke(1.dp, CardBorderDark),
            ) {
                // This section receives the selected package and the dialog and subscribing flags,
                // but not the packages list itself.
                OffersPublisherButtonContent(
                    hasPendingRequest = hasPendingRequest,
                    context = context,
                    selectedPackage = selectedPackage,
                    isSubscribing = isSubscribing,
                    showPaymentDialog = showPaymentDialog,
                    currencySym = currencySym,
                )
            }
        }
    }
}
