package com.prileno.retailer.ui.delivery

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.api.RetailerNetworkModule
import com.prileno.retailer.data.model.KhataOverrideActionRequest
import com.prileno.retailer.data.model.RiderSettlementHistoryDayDto
import com.prileno.retailer.data.model.RiderSettlementHistoryRiderDto
import com.prileno.retailer.data.model.RiderSettlementOverrideDto
import com.prileno.retailer.data.model.RiderSettlementResponse
import com.prileno.retailer.data.model.RiderSettlementUpiProofDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.utils.ApiErrorMessages
import com.prileno.retailer.utils.RiderDirectorySync
import com.prileno.retailer.utils.SavedDeliveryBoy
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Daily rider hisab: loads api/retailer/rider-settlement and closes the day's trip. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RiderSettlementScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionManager = remember { DigiParchiRetailerApp.instance.sessionManager }
    val storeCountry = remember { StoreCountries.findByCode(sessionManager.getCountryCode()) }
    val cur = sessionManager.getCurrencySymbol().ifBlank { storeCountry.currencySymbol }
    val digitalLabel = digitalPaymentLabel(storeCountry)

    val isLoading = remember { mutableStateOf(true) }
    val summary = remember { mutableStateOf<RiderSettlementResponse?>(null) }
    val savedRiders = remember { mutableStateOf(sessionManager.getDeliveryBoys()) }
    val showManageRiders = remember { mutableStateOf(false) }
    val actingOverrideId = remember { mutableStateOf<Int?>(null) }
    val proofPreview = remember { mutableStateOf<RiderSettlementUpiProofDto?>(null) }
    val historyExpanded = remember { mutableStateOf(false) }
    val expandedHistoryDays = remember { mutableStateOf(emptySet<String>()) }
    val isClosing = remember { mutableStateOf(false) }
    val showCloseConfirm = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        loadRiderSettlement(context, isLoading, summary)
        // The roster is merged with the server list so buckets match riders saved on other devices.
        RiderDirectorySync.pullAndMerge(sessionManager)
        savedRiders.value = sessionManager.getDeliveryBoys()
    }

    val data = summary.value
    val openDrops = data?.open_drops.orEmpty()
    // One bucket per rider name on the open drops; a drop without a rider goes to "Unassigned".
    val riderBuckets = openDrops
        .groupBy { it.delivery_boy_name?.trim()?.takeIf { n -> n.isNotBlank() } ?: "Unassigned" }
        .map { (name, drops) ->
            RiderHisabBucket(
                name = name,
                matchedRider = lookupSavedRider(savedRiders.value, name, drops.firstNotNullOfOrNull { it.delivery_boy_phone }),
                dropCount = drops.size,
                cash = drops.sumOf { it.cash_amount },
                upi = drops.sumOf { it.upi_amount },
                // Whatever of a drop's bill was taken neither as cash nor as UPI went on credit.
                khata = drops.sumOf { (it.total_amount - it.cash_amount - it.upi_amount).coerceAtLeast(0.0) },
                drops = drops,
            )
        }

    val content = RiderSettlementContent(
        openCount = data?.open_count ?: 0,
        totalCash = data?.total_cash ?: 0.0,
        totalUpi = data?.total_upi ?: 0.0,
        totalKhata = data?.total_khata ?: 0.0,
        riderBuckets = riderBuckets,
        digitalLabel = digitalLabel,
        pendingOverrides = data?.pending_overrides.orEmpty(),
        scope = scope,
        context = context,
        upiProofs = data?.upi_proofs.orEmpty(),
        openDrops = openDrops,
        settlementHistory = data?.settlement_history.orEmpty(),
        isLoading = isLoading,
        summary = summary,
        cur = cur,
        storeCountry = storeCountry,
        ledgerLabel = storeCountry.ledgerLabel,
        savedRiders = savedRiders,
        showManageRiders = showManageRiders,
        actingOverrideId = actingOverrideId,
        proofPreview = proofPreview,
        historyExpanded = historyExpanded,
        expandedHistoryDays = expandedHistoryDays,
        isClosing = isClosing,
        showCloseConfirm = showCloseConfirm,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Rider Settlement", color = slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Cash, $digitalLabel & ${storeCountry.ledgerLabel} from today's drops", color = slate400, fontSize = 10.sp)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = slate300)
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { loadRiderSettlement(context, isLoading, summary) } }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = slate300)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = slate900)
            )
        },
        containerColor = slate950
    ) { padding ->
        content(padding)
    }

    if (showManageRiders.value) {
        ManageDeliveryBoysDialog(
            onDismiss = {
                showManageRiders.value = false
                savedRiders.value = sessionManager.getDeliveryBoys()
            }
        )
    }

    proofPreview.value?.let { proof ->
        ModalBottomSheet(onDismissRequest = { proofPreview.value = null }, containerColor = slate900) {
            RiderSettlementPaymentProofPreviewSheet(proof, cur) { proofPreview.value = it }
        }
    }

    if (showCloseConfirm.value) {
        AlertDialog(
            onDismissRequest = { showCloseConfirm.value = false },
            containerColor = slate900,
            title = { Text("Settle & close today's trip?", color = slate100, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "${data?.open_count ?: 0} open drops will be marked settled: cash $cur${"%.2f".format(data?.total_cash ?: 0.0)}, " +
                        "$digitalLabel $cur${"%.2f".format(data?.total_upi ?: 0.0)}. Collect the cash from your riders first.",
                    color = slate400,
                    fontSize = 12.sp,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showCloseConfirm.value = false
                        closeRiderSettlement(scope, context, isClosing, isLoading, summary)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = amberWarning, contentColor = slate950),
                ) {
                    Text("Settle & Close", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCloseConfirm.value = false }) { Text("Cancel", color = slate400) }
            },
        )
    }
}

private fun digitalPaymentLabel(storeCountry: StoreCountry): String =
    if (storeCountry.code.equals("IN", ignoreCase = true)) "UPI" else "Digital"

/** Loads the open drops, totals, overrides, proofs and history; a failure keeps the last summary. */
internal suspend fun loadRiderSettlement(
    context: Context,
    isLoading: MutableState<Boolean>,
    summary: MutableState<RiderSettlementResponse?>,
): Unit = withContext(Dispatchers.Main.immediate) {
    isLoading.value = true
    try {
        val res = withContext(Dispatchers.IO) { RetailerNetworkModule.apiService.getRiderSettlement() }
        if (res.isSuccessful && res.body() != null) {
            summary.value = res.body()
        } else {
            val err = withContext(Dispatchers.IO) { res.errorBody()?.string() }
            Toast.makeText(context, ApiErrorMessages.extract(err, res.code(), "Could not load rider settlement"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}

/** Closes every open drop of the day on the backend, then reloads. */
private fun closeRiderSettlement(
    scope: CoroutineScope,
    context: Context,
    isClosing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    summary: MutableState<RiderSettlementResponse?>,
) {
    // Main for the toasts: the replies arrive on IO threads.
    scope.launch(Dispatchers.Main.immediate) {
        isClosing.value = true
        try {
            val res = withContext(Dispatchers.IO) { RetailerNetworkModule.apiService.closeRiderSettlement() }
            if (res.isSuccessful) {
                val closed = res.body()?.closed_count ?: 0
                Toast.makeText(context, res.body()?.message ?: "Settled $closed drops", Toast.LENGTH_SHORT).show()
                loadRiderSettlement(context, isLoading, summary)
            } else {
                val err = withContext(Dispatchers.IO) { res.errorBody()?.string() }
                Toast.makeText(context, ApiErrorMessages.extract(err, res.code(), "Could not close the trip"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
        } finally {
            isClosing.value = false
        }
    }
}

/** Sends the action ("approve") for a rider's khata override on order [orderId], then reloads. */
internal fun respondOverride(
    scope: CoroutineScope,
    context: Context,
    actingOverrideId: MutableState<Int?>,
    isLoading: MutableState<Boolean>,
    summary: MutableState<RiderSettlementResponse?>,
    orderId: Int,
    action: String,
) {
    scope.launch(Dispatchers.Main.immediate) {
        actingOverrideId.value = orderId
        try {
            val res = withContext(Dispatchers.IO) {
                RetailerNetworkModule.apiService.respondKhataOverride(orderId, KhataOverrideActionRequest(action))
            }
            if (res.isSuccessful) {
                Toast.makeText(context, res.body()?.message ?: "Override ${action}d", Toast.LENGTH_SHORT).show()
                loadRiderSettlement(context, isLoading, summary)
            } else {
                val err = withContext(Dispatchers.IO) { res.errorBody()?.string() }
                Toast.makeText(context, ApiErrorMessages.extract(err, res.code(), "Could not update override"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, ApiErrorMessages.fromException(e), Toast.LENGTH_SHORT).show()
        } finally {
            actingOverrideId.value = null
        }
    }
}

/** "2024-05-14" (or an ISO timestamp starting with it) becomes "Tue, 14 May"; anything else is shown as given. */
fun formatSettlementDayLabel(date: String): String = try {
    val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.take(10))
    if (parsed == null) date else SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(parsed)
} catch (_: Exception) {
    date
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = slate400,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

@Composable
private fun SettlementCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = slate900,
        border = BorderStroke(1.dp, cardBorderDark),
        shape = RoundedCornerShape(14.dp),
        content = content,
    )
}

@Composable
internal fun RiderSettlementTotals(
    cur: String,
    totalCash: Double,
    storeCountry: StoreCountry,
    totalUpi: Double,
    ledgerLabel: String,
    totalKhata: Double,
    openCount: Int,
    summary: MutableState<RiderSettlementResponse?>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("TODAY'S RIDER HISAB", color = amberWarning, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            Text(
                "$openCount open · ${summary.value?.settled_count ?: 0} settled",
                color = slate400,
                fontSize = 11.sp,
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            SettlementTotal("Cash to collect", "$cur${"%.2f".format(totalCash)}", amberWarning)
            SettlementTotal(digitalPaymentLabel(storeCountry), "$cur${"%.2f".format(totalUpi)}", emeraldLight)
            SettlementTotal(ledgerLabel, "$cur${"%.2f".format(totalKhata)}", indigoLight)
        }
    }
}

@Composable
private fun SettlementTotal(label: String, value: String, color: androidx.compose.ui.graphics.Color) {
    Column {
        Text(label, color = slate400, fontSize = 10.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
internal fun MyRidersRosterCard(riders: List<SavedDeliveryBoy>, onManage: () -> Unit) {
    SettlementCard {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("My riders (${riders.size})", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = onManage) {
                    Text("Manage", color = emeraldLight, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }
            if (riders.isEmpty()) {
                Text("No riders saved yet. Add them to match drops by phone.", color = slate500, fontSize = 11.sp)
            } else {
                riders.forEach { rider ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SavedRiderAvatar(rider = rider, fallbackName = rider.name, size = 28.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(rider.name, color = slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(rider.phone, color = slate400, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

@Composable
internal fun riderSectionHeader() = SectionLabel("RIDER BUCKETS")

@Composable
internal fun riderBucketRow(rider: RiderHisabBucket, cur: String, digitalLabel: String, ledgerLabel: String) {
    SettlementCard {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SavedRiderAvatar(rider = rider.matchedRider, fallbackName = rider.name, size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(rider.name, color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${rider.dropCount} drop${if (rider.dropCount == 1) "" else "s"} · $digitalLabel $cur${"%.2f".format(rider.upi)}" +
                        if (rider.khata > 0) " · $ledgerLabel $cur${"%.2f".format(rider.khata)}" else "",
                    color = slate400,
                    fontSize = 11.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("Cash", color = slate500, fontSize = 10.sp)
                Text("$cur${"%.2f".format(rider.cash)}", color = amberWarning, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
internal fun overridesHeader() = SectionLabel("KHATA OVERRIDES — RIDER ASKS TO PUT ON CREDIT")

@Composable
internal fun overrideRow(
    override: RiderSettlementOverrideDto,
    cur: String,
    scope: CoroutineScope,
    context: Context,
    actingOverrideId: MutableState<Int?>,
    isLoading: MutableState<Boolean>,
    summary: MutableState<RiderSettlementResponse?>,
) {
    SettlementCard {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("#${override.id} · ${override.customer_name}", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    listOfNotNull(override.customer_phone, "${override.currency_symbol ?: cur}${"%.2f".format(override.total_amount)}").joinToString(" · "),
                    color = slate400,
                    fontSize = 11.sp,
                )
            }
            if (actingOverrideId.value == override.id) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = emeraldPrimary, strokeWidth = 2.dp)
            } else {
                Button(
                    onClick = RiderSettlementApproveAction(override, scope, context, actingOverrideId, isLoading, summary),
                    enabled = actingOverrideId.value == null,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary, contentColor = slate950),
                ) {
                    Text("Approve", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
internal fun upiProofHeader(storeCountry: StoreCountry) =
    SectionLabel("${digitalPaymentLabel(storeCountry).uppercase()} PAYMENT PROOFS")

@Composable
internal fun upiProofRow(row: RiderSettlementUpiProofDto, proofPreview: MutableState<RiderSettlementUpiProofDto?>, cur: String) {
    SettlementCard {
        Row(
            modifier = Modifier
                .clickable(enabled = row.proof_url.isNotBlank()) { proofPreview.value = row }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("#${row.order_id} · ${row.customer_name}", color = slate100, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("$cur${"%.2f".format(row.amount)}", color = emeraldLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                if (row.proof_url.isNotBlank()) "View proof" else "No proof",
                color = if (row.proof_url.isNotBlank()) indigoLight else slate500,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun dropsHeader() = SectionLabel("OPEN DROPS")

@Composable
internal fun openDropRow(rider: RiderHisabBucket, cur: String) {
    SettlementCard {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(rider.name, color = slate100, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            rider.drops.forEach { drop ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        "#${drop.order_id} · ${drop.customer_name} · ${(drop.payment_mode ?: "cash").uppercase()}",
                        color = slate400,
                        fontSize = 11.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text("${drop.currency_symbol ?: cur}${"%.2f".format(drop.total_amount)}", color = slate300, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
internal fun emptyState() {
    Text(
        "All settled — no open drops or pending overrides.",
        color = slate500,
        fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    )
}

@Composable
internal fun SettlementHistorySection(
    settlementHistory: List<RiderSettlementHistoryDayDto>,
    cur: String,
    digitalLabel: String,
    ledgerLabel: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    expandedDays: Set<String>,
    onToggleDay: (String) -> Unit,
    savedRiders: List<SavedDeliveryBoy>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            SectionLabel("SETTLEMENT HISTORY (${settlementHistory.size} days)")
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = slate400)
        }
        if (expanded) {
            settlementHistory.forEach { day ->
                SettlementCard {
                    DaySettlementContent(
                        day = day,
                        dayOpen = day.date in expandedDays,
                        onToggleDay = onToggleDay,
                        currencySymbol = cur,
                        digitalLabel = digitalLabel,
                        ledgerLabel = ledgerLabel,
                        savedRiders = savedRiders,
                    )
                }
            }
        }
    }
}

@Composable
internal fun HistoryRiderRow(
    rider: RiderSettlementHistoryRiderDto,
    currencySymbol: String,
    digitalLabel: String,
    ledgerLabel: String,
    savedRiders: List<SavedDeliveryBoy>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SavedRiderAvatar(rider = lookupSavedRider(savedRiders, rider.name, null), fallbackName = rider.name, size = 24.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(rider.name, color = slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "${rider.drop_count} drop${if (rider.drop_count == 1) "" else "s"} · Cash $currencySymbol${"%.0f".format(rider.cash)} · " +
                    "$digitalLabel $currencySymbol${"%.0f".format(rider.upi)}" +
                    if (rider.khata > 0) " · $ledgerLabel $currencySymbol${"%.0f".format(rider.khata)}" else "",
                color = slate400,
                fontSize = 10.5.sp,
            )
        }
    }
}
