/*
 * Renders the bottom action bar of the packing screen for one order and sends each tap to the
 * packing view model, an Android intent or the invoice helpers. invoke reads the current order
 * from orderDetailState and draws one block chosen by its status: start packing, pack progress
 * with the complete-bill button, pickup-code entry or dispatch, delivery-boy actions with counter
 * handover and the next-order queue, invoice print and share, a cancelled banner, or a plain
 * status label. The caller shares state through the State and MutableState constructor parameters.
 * The panel writes the entered pickup code, the counter handover fields and the flags for the
 * dispatch sheet, handover dialog and next-order picker, but this class draws none of those sheets
 * or dialogs itself. The private click handlers take their state as arguments, and the invoice
 * handlers read the item list when the tap happens rather than when the panel is composed.
 */
package com.prileno.retailer.ui.packing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.delivery.DeliveryBoyInfoStrip
import com.prileno.retailer.ui.delivery.shareDeliveryBoyTask
import com.prileno.retailer.ui.theme.AmberWarning
import com.prileno.retailer.ui.theme.EmeraldLight
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.IndigoPrimary
import com.prileno.retailer.ui.theme.MintCtaBrush
import com.prileno.retailer.ui.theme.OnMint
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.utils.CurrencyHelper
import com.prileno.retailer.utils.InvoicePdfHelper
import java.util.Locale

// Bottom action panel of the packing screen; its content depends on the order status.
internal class PackingActionPanel(
    private val orderDetailState: State<OrderFullDto?>,
    private val packingIsB2b: Boolean,
    private val haptic: HapticFeedback,
    private val viewModel: PackingViewModel,
    private val orderId: Int,
    private val canCompleteOrDispatch: Boolean,
    private val itemsState: State<List<OrderItemDetailDto>>,
    private val missingRateItems: List<OrderItemDetailDto>,
    private val context: Context,
    private val liveOrderTotal: Double,
    private val currencySym: String,
    private val pickupCodeErrorState: State<String?>,
    private val enteredPickupCodeState: MutableState<String>,
    private val showDispatchSheetState: MutableState<Boolean>,
    private val counterHandoverCodeState: MutableState<String>,
    private val counterHandoverErrorState: MutableState<String?>,
    private val showCounterHandoverDialogState: MutableState<Boolean>,
    private val queueOrdersState: State<List<OrderFullDto>>,
    private val showNextOrderPickerState: MutableState<Boolean>,
) {
    /**
     * Because this is an operator invoke, callers draw the panel by calling the instance like a
     * function. Compose recomposes this body whenever a State it reads changes value, such as
     * orderDetailState, itemsState, pickupCodeErrorState or queueOrdersState. The plain
     * constructor values, such as missingRateItems, liveOrderTotal and canCompleteOrDispatch, only
     * change when the caller builds a new panel with new values.
     */
    @Composable
    operator fun invoke() {
                // The gradient background and padding are drawn even when there is no order yet,
                // so the bar keeps its look while the order loads.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    PackCardLift.copy(alpha = 0.55f),
                                    Slate950,
                                ),
                            ),
                        )
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    // The value is read once into a local so that every branch below sees the same
                    // order during this composition, and the compiler can smart-cast it to
                    // non-null.
                    val order = orderDetailState.value
                    // With a null order the column stays empty; no button or label appears until
                    // orderDetailState holds a value.
                    if (order != null) {
                    // B2B orders skip the explicit "start packing" step.
                    val inPackingPhase = order.status == "packing" || (packingIsB2b && order.status == "pending")
                    // The branches are tested top to bottom and the first match wins. A non-B2B
                    // order in "pending" or "accepted" gets Start Packing. A B2B "pending" order
                    // skips that branch and matches inPackingPhase. A B2B "accepted" order matches
                    // neither and falls through to the plain status label as "ACCEPTED".
                    when {
                        (order.status == "pending" || order.status == "accepted") && !packingIsB2b -> {
                            // ── Pending: Start packing button ──────────────────
                            Button(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    viewModel.startPacking(orderId)
                                },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = IndigoPrimary),
                            ) {
                                // After a tap, the start-packing action in the view model is
                                // expected to move the order to "packing", and this panel then
                                // switches to the progress view on the next recomposition.
                                Text("Start Packing", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, letterSpacing = 0.3.sp)
                            }
                        }
                        // This branch is reached for any order in "packing", and for B2B orders
                        // still in "pending".
                        inPackingPhase -> {
                            // ── Packing: pack progress + CTAs ──────────────────
                            val items = itemsState.value
                            // An item counts as packed if it is marked unavailable (is_available
                            // == 0) or if isPackReady() returns true. For example, with 5 items
                            // where 2 are unavailable, 2 are pack-ready and 1 is neither, the
                            // count is 4 and the label reads "4 / 5".
                            val packedCount = items.count { it.is_available == 0 || it.isPackReady() }
                            // The isNotEmpty check keeps an empty list from counting as fully
                            // packed. Without it, 0 == 0 would make "0 / 0" turn green.
                            val allPacked = packedCount == items.size && items.isNotEmpty()
                            // When every item is unavailable, the bill can be completed regardless
                            // of canCompleteOrDispatch. An empty list is not treated as all
                            // unavailable.
                            val allItemsUnavailable = items.isNotEmpty() &&
                                items.all { it.is_available == 0 }

                            // This is the same as allItemsUnavailable || canCompleteOrDispatch.
                            // With an empty item list, only canCompleteOrDispatch decides.
                            val completeAllEnabled = when {
                                allItemsUnavailable -> true
                                canCompleteOrDispatch -> true
                                else -> false
                            }

                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Bottom,
                                ) {
                                    Column {
                                        // The small caps labels and the large figures under them
                                        // form a two-column header: packed progress on the left,
                                        // the live bill on the right.
                                        Text(
                                            "PACKED",
                                            color = PackMuted,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            letterSpacing = 1.1.sp,
                                        )
                                        Spacer(Modifier.height(3.dp))
                                        Text(
                                            text = "$packedCount / ${items.size}",
                                            color = if (allPacked) EmeraldLight else PackInk,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            letterSpacing = (-0.3).sp,
                                        )
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        Text(
                                            "TOTAL BILL",
                                            color = PackMuted,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            letterSpacing = 1.1.sp,
                                        )
                                        Spacer(Modifier.height(3.dp))
                                        // The total comes from liveOrderTotal passed in by the
                                        // caller, not from the items here. A zero or negative
                                        // total is dimmed to Slate500.
                                        Text(
                                            text = CurrencyHelper.format(liveOrderTotal, currencySym),
                                            color = if (liveOrderTotal > 0.0) PackInk else Slate500,
                                            fontSize = 22.sp,
                                            fontWeight = FontWeight.Black,
                                            letterSpacing = (-0.4).sp,
                                        )
                                    }
                                }

                                // missingRateItems is computed by the caller, and only its size is
                                // shown here. The warning is informational only; the button's
                                // enabled look is driven by completeAllEnabled, not by this list.
                                if (missingRateItems.isNotEmpty()) {
                                    Text(
                                        "Enter rate for ${missingRateItems.size} item(s) before bill",
                                        color = AmberWarning,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }

                                val completeShape = RoundedCornerShape(14.dp)
                                // A clickable Box is used instead of a Button so the mint gradient
                                // brush can fill the background. The disabled look is faked with a
                                // flat two-stop Slate800 gradient, because background() here takes
                                // a Brush.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(54.dp)
                                        .clip(completeShape)
                                        .background(
                                            if (completeAllEnabled) MintCtaBrush
                                            else Brush.horizontalGradient(
                                                listOf(Slate800, Slate800),
                                            ),
                                        )
                                        .clickable(
                                            enabled = true,
                                            onClick = {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                if (!completeAllEnabled) {
                                                    // The Box stays clickable even when
                                                    // completeAllEnabled is false, so a tap in that
                                                    // state gives feedback through this toast instead of
                                                    // doing nothing.
                                                    Toast.makeText(
                                                        context,
                                                        "Enter rate for every available item before completing bill",
                                                        Toast.LENGTH_LONG,
                                                    ).show()
                                                } else {
                                                    // This call is made only when completeAllEnabled is
                                                    // true. The label below names the same action,
                                                    // adding "get code" for non-B2B orders.
                                                    viewModel.completeBillAndGenerateCode(orderId)
                                                }
                                            },
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Center,
                                    ) {
                                        // The icon and text tint follow completeAllEnabled, so the
                                        // enabled and disabled looks change together with the
                                        // background.
                                        Icon(
                                            Icons.Default.CheckCircle,
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp),
                                            tint = if (completeAllEnabled) OnMint else Slate500,
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            if (packingIsB2b) "Complete bill" else "Complete bill · get code",
                                            fontWeight = FontWeight.ExtraBold,
                                            fontSize = 15.sp,
                                            letterSpacing = 0.2.sp,
                                            color = if (completeAllEnabled) OnMint else Slate500,
                                        )
                                    }
                                }
                            }
                        }
                        // A packed order splits on fulfillment_type. "pickup" shows the customer
                        // code entry, and any other value, including null, shows the dispatch
                        // button.
                        order.status == "packed" -> {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                if (order.fulfillment_type == "pickup") {
                                    // ── Pickup: customer code entry ────────────
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        // The error text comes from state owned outside this
                                        // panel. It is cleared on each accepted keystroke by
                                        // onPickupCodeInput.
                                        val pickupCodeError = pickupCodeErrorState.value
                                        if (pickupCodeError != null) {
                                            Text(
                                                pickupCodeError,
                                                modifier = Modifier.padding(bottom = 4.dp),
                                                color = RoseError,
                                                fontSize = 11.5.sp,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // All edits pass through onPickupCodeInput, which can
                                            // reject them. A rejected keystroke leaves the field
                                            // showing its previous value.
                                            OutlinedTextField(
                                                value = enteredPickupCodeState.value,
                                                onValueChange = { input -> onPickupCodeInput(viewModel, enteredPickupCodeState, input) },
                                                modifier = Modifier.weight(1f).heightIn(min = 54.dp),
                                                textStyle = TextStyle(
                                                    color = Slate100,
                                                    fontSize = 18.sp,
                                                    fontWeight = FontWeight.Black,
                                                    letterSpacing = 4.sp,
                                                ),
                                                placeholder = { Text("Pickup code") },
                                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                                singleLine = true,
                                                shape = RoundedCornerShape(12.dp),
                                            )
                                            // Verify is always enabled. onVerifyPickup silently
                                            // ignores codes shorter than 4 digits.
                                            Button(
                                                onClick = { onVerifyPickup(viewModel, order, enteredPickupCodeState, haptic) },
                                                modifier = Modifier.heightIn(min = 54.dp),
                                                shape = RoundedCornerShape(12.dp),
                                                colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                                            ) {
                                                Text("Verify", fontWeight = FontWeight.ExtraBold)
                                            }
                                        }
                                    }
                                } else {
                                    // ── Delivery: dispatch once every available item has a rate ──
                                    val unratedItems = itemsState.value.filter {
                                        // An item is unrated when it is still available and its
                                        // unit_price is zero or negative. Unavailable items never
                                        // block dispatch, whatever their price.
                                        it.is_available != 0 && it.unit_price <= 0.0
                                    }
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        // The warning and the disabled state of the button come
                                        // from the same unratedItems list, so they always agree.
                                        if (unratedItems.isNotEmpty()) {
                                            Text(
                                                "Enter rate for ${unratedItems.size} item(s) before dispatch",
                                                modifier = Modifier.padding(bottom = 8.dp),
                                                color = AmberWarning,
                                                fontSize = 11.5.sp,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                        // enabled is tied to unratedItems.isEmpty(), so the button
                                        // only responds once every available item has a rate.
                                        Button(
                                            onClick = {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                if (unratedItems.isNotEmpty()) {
                                                    Toast.makeText(
                                                        context,
                                                        "Enter rate for: " + unratedItems.joinToString { it.item_name },
                                                        Toast.LENGTH_LONG,
                                                    ).show()
                                                } else {
                                                    // This only sets the flag; the dispatch sheet itself
                                                    // is drawn outside this class.
                                                    showDispatchSheetState.value = true
                                                }
                                            },
                                            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                                            enabled = unratedItems.isEmpty(),
                                            shape = RoundedCornerShape(14.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = IndigoPrimary,
                                                disabledContainerColor = Slate800,
                                                disabledContentColor = Slate500,
                                            ),
                                        ) {
                                            Text("Dispatch order", fontWeight = FontWeight.ExtraBold)
                                        }
                                    }
                                }
                            }
                        }
                        // Once the order is out for delivery, the panel offers contact with the
                        // delivery boy, a counter handover, and a way to move on to the next
                        // queued order.
                        order.status == "out_for_delivery" -> {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The second argument is the call action and the third is the
                                // share action for the delivery task.
                                DeliveryBoyInfoStrip(
                                    order,
                                    {
                                        // With no delivery_boy_phone, the call action does
                                        // nothing.
                                        val deliveryBoyPhone = order.delivery_boy_phone
                                        if (deliveryBoyPhone != null) {
                                            // The dial code comes from the store's country code
                                            // saved in the session, not from the order.
                                            val dialCode = StoreCountries.findByCode(
                                                DigiParchiRetailerApp.instance.sessionManager.getCountryCode(),
                                            ).dialCode
                                            // The phone is passed with that dial code to
                                            // stripDialCode before it goes into the tel: URI.
                                            val localPhone = CurrencyHelper.stripDialCode(deliveryBoyPhone, dialCode)
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in and leaves placing the call to the user.
                                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$localPhone"))
                                            context.startActivity(intent)
                                        }
                                    },
                                    { shareDeliveryTask(context, order) },
                                )

                                // The code and error are reset before the dialog flag is set, so
                                // text from an earlier handover attempt is not shown again.
                                OutlinedButton(
                                    onClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        counterHandoverCodeState.value = ""
                                        counterHandoverErrorState.value = null
                                        showCounterHandoverDialogState.value = true
                                    },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Slate100),
                                    border = BorderStroke(1.dp, IndigoLight.copy(alpha = 0.45f)),
                                ) {
                                    Text("Hand over at counter", fontWeight = FontWeight.Bold)
                                }

                                // The next-order button is shown only when the queue has entries.
                                // Its label shows the queue size, for example "Pack next order · 3
                                // in queue".
                                if (queueOrdersState.value.isNotEmpty()) {
                                    Button(
                                        onClick = {
                                            pickNextOrder(haptic, viewModel, order, showNextOrderPickerState)
                                        },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                                    ) {
                                        Text(
                                            "Pack next order · ${queueOrdersState.value.size} in queue",
                                            fontWeight = FontWeight.ExtraBold,
                                        )
                                    }
                                }
                            }
                        }
                        // For a delivered order, Print and Share sit side by side, with weights 1
                        // and 1.3 giving Share the wider slot.
                        order.status == "delivered" -> {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The click handlers receive the State itself rather than its
                                // value, so the item list is read at the moment of the tap.
                                OutlinedButton(
                                    onClick = { printInvoiceClick(haptic, context, order, itemsState) },
                                    modifier = Modifier.weight(1f).heightIn(min = 50.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Slate100),
                                    border = BorderStroke(1.dp, IndigoLight.copy(alpha = 0.5f)),
                                ) {
                                    Text("Print", fontWeight = FontWeight.Bold)
                                }
                                Button(
                                    onClick = { shareInvoiceClick(haptic, context, order, itemsState) },
                                    modifier = Modifier.weight(1.3f).heightIn(min = 50.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                                ) {
                                    Text("Share invoice", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        // A cancelled order gets a passive banner and no actions.
                        order.status == "cancelled" -> {
                            Surface(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = RoseError.copy(alpha = 0.15f),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text("Order cancelled", color = RoseError, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        else -> {
                            // Any status not matched above is shown upper-cased with Locale.ROOT,
                            // so the label does not depend on the device language. For example,
                            // "returned" becomes "RETURNED".
                            Text(
                                "Order status: ${order.status.uppercase(Locale.ROOT)}",
                                modifier = Modifier.fillMaxWidth(),
                                color = EmeraldSuccess,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    }
                }
    }

    /**
     * This filters edits to the pickup code field. Input is accepted only if it has at most 6
     * characters, all digits. For example, "4821" is kept, while "48a" or "1234567" are dropped,
     * leaving the old value. An empty string passes both checks, so clearing the field works, and
     * each accepted edit also clears the pickup error.
     */
    private fun onPickupCodeInput(
        viewModel: PackingViewModel,
        enteredPickupCode: MutableState<String>,
        input: String,
    ) {
        // The length check is applied to the whole new text, so pasting more than 6 digits is
        // rejected entirely rather than cut down.
        if (input.length <= 6 && input.all { it.isDigit() }) {
            enteredPickupCode.value = input
            viewModel.clearPickupCodeError()
        }
    }

    /**
     * Verification is sent only for a 4 to 6 digit code. Shorter input is ignored without any
     * message.
     */
    private fun onVerifyPickup(
        viewModel: PackingViewModel,
        order: OrderFullDto,
        enteredPickupCode: MutableState<String>,
        haptic: HapticFeedback,
    ) {
        // The upper bound repeats the limit in onPickupCodeInput, so a value placed in the state
        // another way is still checked before sending.
        if (enteredPickupCode.value.length in 4..6) {
            // The trailing lambda gives haptic feedback and empties the field. When it runs is
            // decided by verifyPickupCode.
            viewModel.verifyPickupCode(order.id, enteredPickupCode.value) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                enteredPickupCode.value = ""
            }
        }
    }

    /**
     * This builds the share for the delivery boy's task from the order's delivery boy name and
     * phone and a store name.
     */
    private fun shareDeliveryTask(context: Context, order: OrderFullDto) {
        // If the order's retailer_name is null, empty or whitespace only, the retailer name saved
        // in the session is used instead.
        val storeName = order.retailer_name?.takeIf { it.isNotBlank() }
            ?: DigiParchiRetailerApp.instance.sessionManager.getRetailerName()

        shareDeliveryBoyTask(
            context,
            order,
            order.delivery_boy_name,
            order.delivery_boy_phone,
            storeName,
        )
    }

    /**
     * The queue is refreshed for the current order id before the picker flag is set, so the picker
     * opens after the refresh request has been issued.
     */
    private fun pickNextOrder(
        haptic: HapticFeedback,
        viewModel: PackingViewModel,
        order: OrderFullDto,
        showNextOrderPicker: MutableState<Boolean>,
    ) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.refreshNextQueueOrder(order.id)
        showNextOrderPicker.value = true
    }

    /**
     * This reads items.value at click time, so the printed invoice uses the item list as it is
     * when Print is tapped.
     */
    private fun printInvoiceClick(
        haptic: HapticFeedback,
        context: Context,
        order: OrderFullDto,
        items: State<List<OrderItemDetailDto>>,
    ) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The current order and items are passed to InvoicePdfHelper.printInvoice.
        InvoicePdfHelper.printInvoice(context, order, items.value)
    }

    /**
     * This works like printInvoiceClick but shares the invoice as a PDF. The fourth argument is
     * passed as true.
     */
    private fun shareInvoiceClick(
        haptic: HapticFeedback,
        context: Context,
        order: OrderFullDto,
        items: State<List<OrderItemDetailDto>>,
    ) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The items are read from the State here, at tap time, as in printInvoiceClick.
        InvoicePdfHelper.shareInvoicePdf(
            context,
            order,
            items.value,
            true,
        )
    }
}
