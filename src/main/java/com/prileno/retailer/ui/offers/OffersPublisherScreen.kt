/*
 * Shows a store owner either a catalog of offer packages with a checkout dialog or, once the
 * backend reports an active subscription, the store's published offers with clone and pause/resume
 * controls. All screen state lives in remembered Compose state inside OffersPublisherScreen. Each
 * action that changes server data is sent to the API and, when it succeeds, followed by
 * refreshAll, which reloads subscription status, packages and offers and so decides which view
 * renders. CreateOfferDialog collects and checks the offer fields and hands them back to the
 * screen, which posts them. daysUntil turns the subscription's expiry into the days-left figure in
 * the active header.
 */
package com.prileno.retailer.ui.offers

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.CloneOfferRequest
import com.prileno.retailer.data.model.CreateOfferRequest
import com.prileno.retailer.data.model.OfferPackageDto
import com.prileno.retailer.data.model.OfferSubscriptionStatusResponse
import com.prileno.retailer.data.model.StoreOfferDto
import com.prileno.retailer.data.model.SubscribePackageRequest
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.ui.theme.emeraldSuccess
import com.prileno.retailer.ui.theme.indigoAccent
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.CurrencyHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

/**
 * Screen entry point; onBack is wired only to the top bar's back arrow. The body picks one of
 * three views from isLoading and has_active_subscription (spinner, catalog or offer management)
 * and draws the checkout and create dialogs over it when their flags are set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OffersPublisherScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val sessionManager = DigiParchiRetailerApp.instance.sessionManager
    val coroutineScope = rememberCoroutineScope()

    // The store id lists the store's offers (the subscription's own store id comes first, as the
    // session holds -1 when it saved none); the backend takes a new offer's store from the token.
    val storeId = sessionManager.getRetailerId()
    // A blank symbol from the session falls back to the rupee sign, which is then used for package
    // prices, offer prices and the price field label.
    val currencySymbol = sessionManager.getCurrencySymbol().ifBlank { "₹" }
    // Compared case-insensitively, so "in" also counts. Its only effect is which payment-method
    // line the checkout dialog shows.
    val isIndiaMerchant = sessionManager.getCountryCode().equals("IN", ignoreCase = true)

    // Null until the first successful status call. While it is null, every has_active_subscription
    // check reads as not active, so the catalog branch is shown.
    var subscriptionStatus by remember { mutableStateOf<OfferSubscriptionStatusResponse?>(null) }
    var packages by remember { mutableStateOf<List<OfferPackageDto>>(emptyList()) }
    // Kept across refreshes: refreshAll fills it with the first package only when nothing is
    // chosen yet, and tapping a package card overwrites it.
    var selectedPackage by remember { mutableStateOf<OfferPackageDto?>(null) }

    // showPaymentSheet opens the checkout dialog; isSubscribing locks that dialog while the
    // subscribe request runs.
    var showPaymentSheet by remember { mutableStateOf(false) }
    var isSubscribing by remember { mutableStateOf(false) }

    var offers by remember { mutableStateOf<List<StoreOfferDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than briefly flashing the catalog
    // before any status has arrived.
    var isLoading by remember { mutableStateOf(true) }
    var showCreateDialog by remember { mutableStateOf(false) }
    // Guards the create flow so that only one createOffer request runs at a time.
    var isPublishing by remember { mutableStateOf(false) }

    // Loads three things in this order: subscription status, packages, then offers. Offers come
    // last because fetching them depends on the status result. A failed or empty response leaves
    // that piece of state at its last value. Any exception ends the remaining steps with a
    // message. Each call launches a new coroutine, so callers after clone, toggle or subscribe do
    // not wait for it.
    fun refreshAll() {
        // Launched on the screen's remembered scope, so an unfinished load is cancelled when the
        // screen leaves composition.
        coroutineScope.launch {
            // The body shows the full-screen spinner whenever this is true, so every refresh,
            // including those after clone or toggle, briefly replaces the whole view.
            isLoading = true
            try {
                val subRes = RetailerNetworkModule.apiService.getOfferSubscriptionStatus()
                if (subRes.isSuccessful && subRes.body() != null) {
                    subscriptionStatus = subRes.body()!!
                }

                val packRes = RetailerNetworkModule.apiService.getOfferPackages()
                if (packRes.isSuccessful && packRes.body() != null) {
                    packages = packRes.body()!!.packages
                    // Example: on the first load with packages [A, B] this selects A; on later
                    // loads a user's earlier pick of B stays selected.
                    if (selectedPackage == null && packages.isNotEmpty()) {
                        selectedPackage = packages[0]
                    }
                }

                // Reads the status just set above, or the previous one if that call failed. With
                // no active subscription the offers request is skipped entirely.
                if (subscriptionStatus?.has_active_subscription == true) {
                    val offRes = RetailerNetworkModule.apiService.getStoreOffers(subscriptionStatus?.subscription?.retailer_id ?: storeId)
                    if (offRes.isSuccessful && offRes.body() != null) {
                        offers = offRes.body()!!.offers
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope does not turn into an error toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
            }
            finally {
                // Clears the spinner on every outcome, including an exception caught above.
                // Otherwise the screen would stay on the progress indicator.
                isLoading = false
            }
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recomposition. refreshAll launches on its own scope and returns at once.
    LaunchedEffect(Unit) {
        refreshAll()
    }

    // Recomputed from the latest status on every recomposition. It gates the catalog's checkout
    // button and is checked again inside the checkout dialog.
    val hasPendingRequest = subscriptionStatus?.has_pending_subscription ?: false
    val pendingPkgName = subscriptionStatus?.pending_subscription?.package_name

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Offers Publisher Portal", color = slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Boost visibility of your real-time specials", color = slate400, fontSize = 10.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = slate300)
                    }
                },
                actions = {
                    if (subscriptionStatus?.has_active_subscription == true) {
                        // Offer creation is reachable only with an active subscription; the button
                        // in the empty-list state is the other entry point.
                        IconButton(onClick = { showCreateDialog = true }) {
                            Icon(Icons.Default.AddCircleOutline, contentDescription = "Create Offer", tint = indigoPrimary)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = slate900)
            )
        },
        containerColor = slate950
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(12.dp)
        ) {
            // Loading takes precedence over both views, so a refresh hides the offer list until it
            // finishes.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = indigoPrimary)
                }
            } else if (subscriptionStatus?.has_active_subscription != true) {
                // SUBSCRIPTION CATALOG FORM
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = slate900),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                "Why publish on DigiParchi Machine?",
                                color = indigoPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Black
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "• Fetch custom audiences with confirmed buying intent.\n" +
                                "• Highlight special combos on user feeds effortlessly.\n" +
                                "• Human-in-the-Loop approval ensures safe/clean posts.",
                                color = slate300,
                                fontSize = 11.sp,
                                lineHeight = 16.sp
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // A failed packages call also lands here on first load, since packages keeps
                    // its empty initial value.
                    if (packages.isEmpty()) {
                        Text("No active offer subscription packages available.", color = slate400, fontSize = 12.sp)
                    } else {
                        Text("Select a Publish Bundle:", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))

                        // The cards sit inside the scrolling Column rather than a lazy list, so
                        // every package is composed at once.
                        packages.forEach { pkg ->
                            val isSelected = selectedPackage?.id == pkg.id
                            // Selection compares ids, so a package that arrives as a new object
                            // after a refresh still shows as selected.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp)
                                    .clickable { selectedPackage = pkg },
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isSelected) indigoPrimary.copy(alpha = 0.12f) else slate900
                                ),
                                border = BorderStroke(1.dp, if (isSelected) indigoPrimary else slate800),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                Row(
                                    modifier = Modifier.padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(pkg.name, color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            text = "${pkg.validity_days} Days | Max ${pkg.max_offers} Active Deals",
                                            color = slate400,
                                            fontSize = 10.sp
                                        )
                                    }
                                    // Package prices go through CurrencyHelper.format with the
                                    // session symbol, the same call the checkout dialog uses for
                                    // Amount Due.
                                    Text(
                                        text = CurrencyHelper.format(pkg.price, currencySymbol),
                                        color = if (isSelected) indigoPrimary else slate100,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Opens the checkout dialog for the selected package. enabled requires no
                    // pending request and a selected package, the same two conditions onClick
                    // tests.
                    Button(
                        onClick = {
                            if (hasPendingRequest) {
                                Toast.makeText(
                                    context,
                                    "A request is already with admin (${pendingPkgName ?: "package"}). Please wait until it is approved.",
                                    Toast.LENGTH_LONG,
                                ).show()
                            } else if (selectedPackage != null) {
                                showPaymentSheet = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp),
                        shape = RoundedCornerShape(10.dp),
                        enabled = !hasPendingRequest && selectedPackage != null,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = indigoPrimary,
                            disabledContainerColor = slate800,
                            disabledContentColor = slate400,
                        ),
                    ) {
                        // The label switches to the waiting text whenever the status reports a
                        // pending subscription.
                        Text(
                            if (hasPendingRequest) "Awaiting admin approval" else "Proceed to simulate checkout",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            } else {
                // PUBLISHER OFFER MANAGEMENT FRAME
                Column(modifier = Modifier.fillMaxSize()) {
                    // Header for an active subscription: package name, remaining quota and days
                    // left, all read from subscriptionStatus.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = slate900),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, emeraldSuccess.copy(alpha = 0.5f))
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Falls back to a generic label when the subscription object or
                                // its name is missing.
                                Text(subscriptionStatus?.subscription?.package_name ?: "Active Package", color = emeraldSuccess, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                // If the subscription is missing, the text reads 0 days rather
                                // than leaving the line out.
                                Text(
                                    text = "${subscriptionStatus?.remaining_quota ?: 0} slots left out of quota. ${daysUntil(subscriptionStatus?.subscription?.expires_at)} Days Remaining.",
                                    color = slate300,
                                    fontSize = 10.sp
                                )
                            }
                            Icon(Icons.Default.CheckCircle, contentDescription = "Active", tint = emeraldSuccess, modifier = Modifier.size(22.dp))
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    Text("Active Published Offer Deals:", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))

                    // Also shown when the offers call failed on the first load, since offers keeps
                    // its empty initial value.
                    if (offers.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("No special deals listed yet.", color = slate400, fontSize = 12.sp)
                            Spacer(Modifier.height(6.dp))
                            Button(
                                onClick = { showCreateDialog = true },
                                colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
                            ) {
                                Icon(Icons.Default.Add, null, modifier = Modifier.size(12.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Create First Offer", fontSize = 10.sp)
                            }
                        }
                    } else {
                        // weight(1f) gives the list the height left below the header and title, so
                        // only the list scrolls.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items(offers) { offer ->
                                // The backend keeps no item type or promotion flag for an offer,
                                // so every row shows the generic bag on the plain card.
                                val typeChar = "🛍️"

                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(containerColor = slate900),
                                    shape = RoundedCornerShape(10.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(typeChar, fontSize = 18.sp)
                                        Spacer(Modifier.width(10.dp))
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(offer.item_name, color = slate100, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                            // The offer price is printed as the raw value after
                                            // the symbol, not through CurrencyHelper, and a null
                                            // discount tag shows as empty text.
                                            Text(
                                                text = "Price: $currencySymbol${offer.offer_price} | Tag: ${offer.discount_tag.orEmpty()}",
                                                color = emeraldSuccess,
                                                fontSize = 9.sp
                                            )
                                            // Only is_active == 1 counts as live; any other value
                                            // shows the deactivated line. The toggle icon below
                                            // uses the same test.
                                            Text(
                                                text = if (offer.is_active == 1) "● Visible on user feeds" else "○ Deactivated by merchant",
                                                color = if (offer.is_active == 1) emeraldSuccess else slate500,
                                                fontSize = 8.sp
                                            )
                                        }

                                        Column(horizontalAlignment = Alignment.End) {
                                            Spacer(Modifier.height(6.dp))
                                            Row {
                                                IconButton(
                                                    onClick = {
                                                        coroutineScope.launch {
                                                            try {
                                                                // Posts a default CloneOfferRequest for this offer's
                                                                // id; on success the list is reloaded to show the
                                                                // result.
                                                                val res = RetailerNetworkModule.apiService.cloneOffer(offer.id, CloneOfferRequest())
                                                                if (res.isSuccessful) {
                                                                    Toast.makeText(context, "Deal cloned and reposted in 3 seconds!", Toast.LENGTH_SHORT).show()
                                                                    refreshAll()
                                                                } else {
                                                                    // Reading the error body is wrapped, so a failure
                                                                    // there still gives a toast. extract then gets a
                                                                    // null body, the status code and the quota fallback
                                                                    // text.
                                                                    val raw = try { res.errorBody()?.string() } catch (_: Exception) { null }
                                                                    Toast.makeText(
                                                                        context,
                                                                        ApiErrorMessages.extract(raw, res.code(), "Clone failed: Package deal quota may be exhausted"),
                                                                        Toast.LENGTH_LONG,
                                                                    ).show()
                                                                }
                                                            } catch (e: Exception) {
                                                                Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
                                                            }
                                                        }
                                                    },
                                                    modifier = Modifier.size(22.dp)
                                                ) {
                                                    Icon(Icons.Default.FileCopy, "Clone", tint = slate400)
                                                }

                                                IconButton(
                                                    onClick = {
                                                        coroutineScope.launch {
                                                            try {
                                                                // The row does not flip is_active locally. It
                                                                // changes only after refreshAll reads the offer back
                                                                // from the server, so a failed call leaves the row
                                                                // as it was.
                                                                val res = RetailerNetworkModule.apiService.toggleOffer(offer.id)
                                                                if (res.isSuccessful) {
                                                                    refreshAll()
                                                                } else {
                                                                    Toast.makeText(
                                                                        context,
                                                                        ApiErrorMessages.extract(res.errorBody()?.string(), res.code(), "Could not update offer"),
                                                                        Toast.LENGTH_SHORT,
                                                                    ).show()
                                                                }
                                                            } catch (e: Exception) {
                                                                Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
                                                            }
                                                        }
                                                    },
                                                    modifier = Modifier.size(22.dp)
                                                ) {
                                                    // Live offers show a pause icon and paused ones show
                                                    // a play icon; either tap sends the same toggle
                                                    // call.
                                                    Icon(
                                                        if (offer.is_active == 1) Icons.Default.PauseCircle else Icons.Default.PlayCircle,
                                                        "Toggle",
                                                        tint = if (offer.is_active == 1) emeraldSuccess else slate400
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // CHECKOUT PAYMENT DIALOG
    if (showPaymentSheet && selectedPackage != null) {
        // The enclosing check makes selectedPackage non-null here. pkg fixes the package for this
        // composition's title, price and request.
        val pkg = selectedPackage!!
        // Tapping outside or pressing back is ignored while isSubscribing, and Cancel is disabled
        // then too, so the dialog cannot close under a running request.
        AlertDialog(
            onDismissRequest = { if (!isSubscribing) showPaymentSheet = false },
            containerColor = slate900,
            title = { Text("Secure Checkout Console", color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("Selected Package: ${pkg.name}", color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Validity: ${pkg.validity_days} Days | Quota: ${pkg.max_offers} Deals", color = slate300, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Amount Due: ${CurrencyHelper.format(pkg.price, currencySymbol)}", color = emeraldSuccess, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(12.dp))

                    // isIndiaMerchant changes only this line; the request sent below is the same
                    // either way.
                    Text(
                        if (isIndiaMerchant) {
                            "Payment Method: Instant Direct UPI Activation"
                        } else {
                            "Payment Method: Bank / card reference — admin confirms activation"
                        },
                        color = slate400,
                        fontSize = 11.sp,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (hasPendingRequest) {
                            // A pending request ends the flow here: the dialog closes and no
                            // network call is made.
                            Toast.makeText(
                                context,
                                "A request is already with admin (${pendingPkgName ?: "package"}). Please wait until it is approved.",
                                Toast.LENGTH_LONG,
                            ).show()
                            showPaymentSheet = false
                            return@Button
                        }
                        coroutineScope.launch {
                            // Disables Confirm, Cancel and outside dismissal, and swaps the button
                            // label for a spinner, until the finally block clears it.
                            isSubscribing = true
                            try {
                                // The payment reference is PAY-DP- followed by the current
                                // millisecond count, so each confirm sends a new reference.
                                val refId = "PAY-DP-${System.currentTimeMillis()}"
                                val res = RetailerNetworkModule.apiService.subscribeOfferPackage(
                                    SubscribePackageRequest(pkg.id, refId)
                                )
                                // A 2xx response with no body is treated as a failure and falls to
                                // the else branch.
                                if (res.isSuccessful && res.body() != null) {
                                    Toast.makeText(
                                        context,
                                        "Payment submitted — pending admin approval. You can publish after approval.",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                    showPaymentSheet = false
                                    refreshAll()
                                } else {
                                    // For a 2xx response without a body, Retrofit's errorBody is
                                    // null, so extract receives null here and must rely on the
                                    // code and the fallback text.
                                    val errJson = res.errorBody()?.string()
                                    val msg = ApiErrorMessages.extract(errJson, res.code(), "Payment processing failed, please try again.")
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    // On 409 Conflict the dialog closes and a refresh picks up the
                                    // server's current state. Other failures keep the dialog open
                                    // so the user can try again.
                                    if (res.code() == 409) {
                                        showPaymentSheet = false
                                        refreshAll()
                                    }
                                }
                            } catch (e: Exception) {
                                // An exception keeps the dialog open with the same package, so the
                                // user can retry.
                                Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
                            } finally {
                                // Cleared on every outcome; otherwise Confirm, Cancel and
                                // dismissal would stay locked.
                                isSubscribing = false
                            }
                        }
                    },
                    enabled = !isSubscribing,
                    colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
                ) {
                    if (isSubscribing) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Confirm & Pay", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showPaymentSheet = false }, enabled = !isSubscribing) { Text("Cancel") }
            }
        )
    }

    // CREATE OFFER PUBLISH DIALOG
    if (showCreateDialog) {
        // The dialog is in composition only while showCreateDialog is true. Closing it discards
        // its remembered fields, so the next open starts empty with the default tag.
        CreateOfferDialog(
            currencySymbol = currencySymbol,
            onDismiss = { showCreateDialog = false },
            onSubmit = { title, itemTitle, price, tag ->
                // A tap while the first create is still running sends nothing more.
                if (isPublishing) return@CreateOfferDialog
                isPublishing = true
                coroutineScope.launch {
                    try {
                        val req = CreateOfferRequest(
                            title = title,
                            item_name = itemTitle,
                            offer_price = price,
                            discount_tag = tag
                        )
                        val res = RetailerNetworkModule.apiService.createOffer(req)
                        if (res.isSuccessful) {
                            // Only success closes the dialog. On an error response or an exception
                            // it stays open with the typed values, so the user can correct them
                            // and resend.
                            Toast.makeText(context, "Offer Published successfully! Sent to Admin for clean screening.", Toast.LENGTH_LONG).show()
                            showCreateDialog = false
                            refreshAll()
                        } else {
                            // A missing error body becomes an empty string before it is passed to
                            // extract.
                            val err = res.errorBody()?.string() ?: ""
                            Toast.makeText(
                                context,
                                ApiErrorMessages.extract(err, res.code(), "Offer Publish failed."),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
                    } finally {
                        // Cleared on every outcome so that a later submit is accepted again.
                        isPublishing = false
                    }
                }
            }
        )
    }
}

/**
 * Holds the four form fields in its own state and calls onSubmit only with checked, trimmed
 * values. It never closes itself; the caller hides it through onDismiss or after a successful
 * create.
 */
@Composable
fun CreateOfferDialog(
    currencySymbol: String,
    onDismiss: () -> Unit,
    onSubmit: (String, String, Double, String) -> Unit
) {
    var title by remember { mutableStateOf("") }
    var itemTitle by remember { mutableStateOf("") }
    var priceStr by remember { mutableStateOf("") }
    // The tag starts prefilled and may be cleared; an empty tag is still sent as an empty string.
    var tagStr by remember { mutableStateOf("HOT DEAL") }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = slate900,
        title = { Text("Publish New Store Deal", color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Ad Headline") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = itemTitle,
                    onValueChange = { itemTitle = it },
                    label = { Text("Item / Package Title") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.height(8.dp))
                // IntrinsicSize.Min together with fillMaxHeight on both fields gives the price and
                // tag boxes the height of the taller one.
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The decimal keyboard is only an input hint; the text is still parsed and
                    // checked when Publish is tapped.
                    OutlinedTextField(
                        value = priceStr,
                        onValueChange = { priceStr = it },
                        label = { Text("Price ($currencySymbol)") },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        shape = RoundedCornerShape(10.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        maxLines = 1
                    )
                    OutlinedTextField(
                        value = tagStr,
                        onValueChange = { tagStr = it },
                        label = { Text("Marketing Tag") },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true,
                        maxLines = 1
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val pVal = priceStr.toDoubleOrNull() ?: 0.0
                    if (title.isNotBlank() && itemTitle.isNotBlank() && pVal > 0.0) {
                        // Blank checks run before trimming, and the price must parse as a Double
                        // above zero. Example: title "Combo", item "Rice 5kg", price "49.5" passes
                        // with 49.5. A price of "0", "abc" or "12,5" yields 0.0 or fails the
                        // check, and the tap does nothing, with no message.
                        onSubmit(title.trim(), itemTitle.trim(), pVal, tagStr.trim())
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary)
            ) { Text("Publish Offer to Feed") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

// Whole days, rounded up, from now until the subscription's expires_at (ISO 8601 in UTC as the
// backend sends it, e.g. "2025-01-31T10:00:00Z"); 0 when it is missing or unreadable.
private fun daysUntil(expiresAt: String?): Long {
    // The pattern has no zone field, so the UTC zone set here makes the parsed instant UTC. A new
    // formatter is built on each call.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // take(19) keeps yyyy-MM-ddTHH:mm:ss and drops any fraction or zone suffix. A null input or a
    // parse error returns 0 straight away.
    val expiry = expiresAt?.let { runCatching { format.parse(it.take(19)) }.getOrNull() } ?: return 0
    // 86,400,000 ms is one day. Example: an expiry 36 hours ahead gives 1.5, rounded up to 2; 1 ms
    // ahead gives 1; a past expiry gives a negative value, which is clamped to 0. The figure is
    // computed when the header composes and does not tick on its own.
    return ceil((expiry.time - System.currentTimeMillis()) / 86_400_000.0).toLong().coerceAtLeast(0)
}
