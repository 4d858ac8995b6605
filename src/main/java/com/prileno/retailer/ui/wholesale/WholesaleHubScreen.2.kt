package com.prileno.retailer.ui.wholesale

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.AmberAction
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.ui.theme.SlateDeep
import com.prileno.retailer.utils.CurrencyHelper
import kotlinx.coroutines.launch

// ── Incoming Restocks ────────────────────────────────────────

@Composable
fun IncomingRestocksView() {
    val context = LocalContext.current
    val manager = remember { DigiParchiRetailerApp.instance.sessionManager }
    // The country is looked up again only when countryCode reads differently during recomposition.
    val sc = remember(manager.countryCode) { StoreCountries.findByCode(manager.countryCode) }
    val scope = rememberCoroutineScope()
    val currency = sc.currencySymbol
    var orders by remember { mutableStateOf<List<OrderFullDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var actionOrderId by remember { mutableStateOf<Int?>(null) }

    var packTarget by remember { mutableStateOf<OrderFullDto?>(null) }
    var packItems by remember { mutableStateOf<List<OrderItemDetailDto>>(emptyList()) }
    var packPrices by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var packAlsoDispatch by remember { mutableStateOf(true) }

    var deliverTarget by remember { mutableStateOf<OrderFullDto?>(null) }
    var deliverItems by remember { mutableStateOf<List<OrderItemDetailDto>>(emptyList()) }
    var missingIds by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var deliverPin by remember { mutableStateOf("") }
    var previewTotal by remember { mutableStateOf<Double?>(null) }
    var deliverPayMode by remember { mutableStateOf("b2b_credit") }
    var deliverProofDataUri by remember { mutableStateOf<String?>(null) }
    var deliverProofLabel by remember { mutableStateOf<String?>(null) }

    // A cancelled pick (null uri) clears the proof. If preparing the image throws, the previously
    // chosen proof stays as it was.
    val upiProofPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    val prepared = prepareUploadImageBytes(context, uri)
                    deliverProofDataUri = uriToDataUrl(prepared); deliverProofLabel = prepared.label
                } catch (_: Exception) {}
            }
        } else { deliverProofDataUri = null; deliverProofLabel = null }
    }

    fun refreshIncoming() {
        // Delivered orders are hidden. On a failed fetch the previous list is kept, and isLoading
        // is reset either way.
        scope.launch { isLoading = true; try { orders = manager.getMyOrders().data.filter { it.status != "delivered" } } catch (_: Exception) {}; isLoading = false }
    }

    // Recomputes the bill shown in the deliver sheet, deducting lines marked missing.
    fun refreshPreview() {
        val target = deliverTarget ?: return
        scope.launch {
            // Each missing line takes off its unit_price once. For example, a total of 1000 with
            // missing lines priced 120 and 80 previews 800. Ids in missingIds that match no loaded
            // line take nothing off.
            val deducted = deliverItems.filter { it.id in missingIds }.sumOf { it.unit_price }
            previewTotal = target.total_amount - deducted
        }
    }

    LaunchedEffect(Unit) { refreshIncoming() }
    // This reruns when a line is toggled or a different order opens. When the sheet is closed,
    // previewTotal is left as it was.
    LaunchedEffect(missingIds, deliverTarget) {
        if (deliverTarget != null) { refreshPreview() }
    }

    // Blank or unparsable entries count as 0. For example, "250", "" and "1.2.3" total 250.00.
    // This reads the raw text, while Confirm strips commas before parsing.
    val packGrand = packItems.sumOf { packPrices[it.id]?.toDoubleOrNull() ?: 0.0 }

    Column(modifier = Modifier.fillMaxSize().background(Slate950).padding(horizontal = 12.dp)) {
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Incoming Restocks", color = Slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Flat-price bill \u2192 tempo \u2192 PIN at doorstep", color = Slate400, fontSize = 11.sp)
            }
            IconButton(onClick = { refreshIncoming() }, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Slate900).border(1.dp, CardBorderDark, RoundedCornerShape(10.dp))) {
                Text("\u21BB")
            }
        }
        Spacer(modifier = Modifier.height(10.dp))

        when {
            // The spinner shows only when nothing is listed yet. A refresh with orders present
            // keeps the list visible.
            isLoading && orders.isEmpty() -> { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = EmeraldSuccess) } }
            orders.isEmpty() -> { Card(modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Slate900)) {} }
            else -> {
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 90.dp)) {
                    items(orders, key = { it.id }) { order ->
                        val openPack = { scope.launch { try { val ord = manager.getSupplierOrder(order.id); val free = ord.items.filter { it.line_mode == "free_text" && it.final_line_total == null }; packTarget = ord; packItems = free; packPrices = free.associate { it.id to "" }; packAlsoDispatch = true } catch (_: Exception) { packTarget = order; packItems = emptyList(); packPrices = emptyMap(); packAlsoDispatch = true } } }
                        // The checklist state is reset after both the success and fallback
                        // branches. On fetch failure no lines are shown, so nothing can be marked
                        // missing.
                        val openDeliver = { scope.launch { try { val ord = manager.getSupplierOrder(order.id); deliverTarget = ord; deliverItems = ord.items } catch (_: Exception) { deliverTarget = order; deliverItems = emptyList() }; missingIds = emptySet(); deliverPin = ""; previewTotal = null; deliverPayMode = "b2b_credit"; deliverProofDataUri = null; deliverProofLabel = null } }
                        // The pricing-first layout is used only for confirmed orders that still
                        // have a free-text line without a final total.
                        val hasFree = order.status == "confirmed" && order.items.any { it.line_mode == "free_text" && it.final_line_total == null }
                        Card(modifier = Modifier.fillMaxWidth().border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Slate900)) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Column {
                                        Text("SUPPLIER #${order.id}", color = AmberAction, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        Text("${currency}${String.format("%.0f", order.total_amount)}", color = Slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                        Text(order.items.firstOrNull()?.item_name ?: "Restock", color = Slate400, fontSize = 10.sp, maxLines = 1)
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        Text(order.status.uppercase(), color = if (order.status == "confirmed") EmeraldSuccess else EmeraldSuccess, fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                                        Text(if (hasFree) "FREE-TEXT: OPEN-INVOICE" else "Next: OUT FOR DELIVERY", color = Slate500, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                if (hasFree) {
                                    // Actions on every card are disabled while any order's action
                                    // is running, so at most one runs at a time.
                                    Button(onClick = { openPack() }, enabled = actionOrderId == null, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = AmberAction), contentPadding = PaddingValues(0.dp)) {
                                        Text("\uD83E\uDDFE OPEN INVOICE PRICING (${order.items.count { it.line_mode == "free_text" && it.final_line_total == null }} FREE-TEXT)", color = SlateDeep, fontSize = 11.sp, fontWeight = FontWeight.Black)
                                    }
                                } else {
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // refreshIncoming starts its own coroutine and is not
                                        // awaited. actionOrderId is therefore cleared before the
                                        // reload completes.
                                        Button(onClick = { scope.launch { try { actionOrderId = order.id; manager.updateRetailerOrderStatus(order.id, "confirmed"); refreshIncoming() } catch (_: Exception) {} finally { actionOrderId = null } } }, enabled = actionOrderId == null, modifier = Modifier.weight(0.32f).height(40.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)), contentPadding = PaddingValues(0.dp)) {
                                            Text("ACCEPT", color = EmeraldSuccess, fontSize = 10.sp, fontWeight = FontWeight.Black)
                                        }
                                        // Orders already out for delivery open the doorstep
                                        // checklist. Any other status opens the pricing sheet.
                                        Button(onClick = { if (order.status == "out_for_delivery") openDeliver() else openPack() }, enabled = actionOrderId == null, modifier = Modifier.weight(0.68f).height(40.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess), contentPadding = PaddingValues(0.dp)) {
                                            Text("PRICE & DOOR-DELIVER", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Black)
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

    // ── Pack sheet (flat-price + optional dispatch) ──
    if (packTarget != null) {
        AlertDialog(
            onDismissRequest = { if (actionOrderId == null) { packTarget = null } },
            confirmButton = {
                TextButton(enabled = actionOrderId == null, onClick = {
                    val o = packTarget
                    if (o != null) {
                        // This is set before launching so that Confirm, Cancel and outside-tap
                        // dismissal are all disabled until the calls finish.
                        actionOrderId = o.id
                        scope.launch {
                            try {
                                // Lines are finalized one at a time, in order. If one call throws,
                                // later lines and the invoice call are not sent, but earlier lines
                                // are already stored, and the dialog stays open with its entries.
                                // A blank or unparsable price is sent as 0.0.
                                for (it in packItems) {
                                    val px = packPrices[it.id].orEmpty().replace(",", "").toDoubleOrNull() ?: 0.0
                                    manager.finalizeRetailerLine(o.id, it.id, px)
                                }
                                manager.finalizeRetailerInvoice(o.id)
                                // The payment form is set to b2b_credit before the status moves to
                                // out_for_delivery. Dispatch is only attempted after the invoice
                                // call succeeds.
                                if (packAlsoDispatch) {
                                    manager.setPaymentForm(o.id, "b2b_credit")
                                    manager.updateRetailerOrderStatus(o.id, "out_for_delivery")
                                }
                                // Sheet state is cleared only when every call succeeded. On
                                // failure the entered prices remain for a retry.
                                packTarget = null; packItems = emptyList(); packPrices = emptyMap()
                                refreshIncoming()
                            } catch (_: Exception) {}
                            finally { actionOrderId = null }
                        }
                    }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { packTarget = null }, enabled = actionOrderId == null) { Text("Cancel") } },
            title = { Text("Flat Invoice #${packTarget!!.id}", color = Slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Enter Final Line Price (${CurrencyHelper.getSymbol()}) for each free-text line. No per-kg math.", color = Slate400, fontSize = 12.sp)
                packItems.forEach { it ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(it.item_name, color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Only digits and dots are kept. Several dots are still allowed, and such
                        // a value parses to nothing and is billed as 0.
                        OutlinedTextField(value = packPrices[it.id].orEmpty(), onValueChange = { v -> packPrices = packPrices + (it.id to v.filter { c -> c.isDigit() || c == '.' }) }, label = { Text("Final Line Price") }, modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(8.dp))
                    }
                }
                Text("Grand Total: ${currency}${String.format("%.2f", packGrand)}", color = EmeraldSuccess, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = packAlsoDispatch, onCheckedChange = { packAlsoDispatch = it }, colors = CheckboxDefaults.colors(checkedColor = EmeraldSuccess)); Text("Also mark Out for Delivery (tempo)", color = Slate300, fontSize = 12.sp) }
            } },
            containerColor = Slate900,
        )
    }

    // ── Deliver sheet (missing toggle + PIN) ──
    if (deliverTarget != null) {
        // The target is read once per composition, so confirm uses the order whose checklist is on
        // screen.
        val target = deliverTarget!!
        AlertDialog(
            onDismissRequest = { if (actionOrderId == null) { deliverTarget = null; deliverPin = ""; deliverProofDataUri = null; deliverProofLabel = null } },
            confirmButton = {
                TextButton(enabled = actionOrderId == null, onClick = {
                    actionOrderId = target.id
                    scope.launch {
                        try {
                            // The proof data URI is sent whatever pay mode is selected at confirm
                            // time. Switching away from UPI does not clear an already picked
                            // proof.
                            manager.deliverRetailerOrder(target.id, deliverPin, missingIds, deliverPayMode, deliverProofDataUri)
                            // State is cleared only after a successful delivery. On failure the
                            // dialog stays open with the PIN and missing marks intact.
                            deliverTarget = null; deliverItems = emptyList(); missingIds = emptySet(); deliverPin = ""; previewTotal = null; deliverProofDataUri = null; deliverProofLabel = null
                            refreshIncoming()
                        } catch (_: Exception) {}
                        finally { actionOrderId = null }
                    }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { deliverTarget = null; deliverPin = ""; deliverProofDataUri = null; deliverProofLabel = null }, enabled = actionOrderId == null) { Text("Cancel") } },
            title = { Text("Doorstep Checklist #${target.id}", color = Slate100, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Toggle Missing/Damaged to auto-deduct before PIN. Ask retailer for their secret PIN.", color = Slate400, fontSize = 12.sp)
                deliverItems.forEach { it ->
                    val absent = missingIds.contains(it.id)
                    // Tapping a row flips its id in missingIds, which triggers the preview
                    // recomputation above.
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (absent) RoseError.copy(alpha = 0.12f) else Slate800).clickable { missingIds = if (absent) missingIds - it.id else missingIds + it.id }.padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) { Text(it.item_name, color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text("${currency}${String.format("%.0f", it.unit_price)}", color = Slate400, fontSize = 11.sp) }
                        Text(if (absent) "\u2715 Missing" else "\u2713 Delivered", color = if (absent) RoseError else EmeraldSuccess, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Until the first preview is computed, the order's own total is shown.
                val amt = previewTotal ?: target.total_amount
                Text("Updated bill: ${currency}${String.format("%.2f", amt)}", color = EmeraldSuccess, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text("Settle as", color = Slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The first value is the code sent to the server, and the second is only the
                    // label.
                    listOf("b2b_credit" to "Credit", "upi" to "UPI", "cash" to "Cash").forEach { (mode, lbl) ->
                        val active = deliverPayMode == mode
                        Surface(modifier = Modifier.weight(1f).clickable { deliverPayMode = mode }, shape = RoundedCornerShape(8.dp), color = if (active) EmeraldSuccess.copy(alpha = 0.22f) else Slate800) { Text(lbl, modifier = Modifier.padding(vertical = 8.dp), color = if (active) EmeraldSuccess else Slate300, fontSize = 10.sp, fontWeight = FontWeight.Black, maxLines = 1) }
                    }
                }
                // A proof upload is offered only while UPI is selected.
                if (deliverPayMode == "upi") { TextButton(onClick = { upiProofPicker.launch("image/*") }, contentPadding = PaddingValues(0.dp, 0.dp)) { Text(if (deliverProofLabel.isNullOrEmpty()) "Upload proof" else "Proof: ${deliverProofLabel}") } }
                OutlinedTextField(
                    value = deliverPin,
                    onValueChange = { if (it.length <= 6) deliverPin = it.filter { c -> c.isDigit() } },
                    label = { Text("Retailer PIN") },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true,
                )
            } },
            containerColor = Slate900,
        )
    }
}
