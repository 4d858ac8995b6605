/*
 * Renders the restock screen's bottom bar and its item entry panel in Jetpack Compose, both driven
 * by MutableState values that the caller owns and shares with the rest of the screen. The bottom
 * bar reads buyStep, which holds "shops" or "list", to choose its summary text, button color and
 * label. A button tap goes through onRestockClick, which either moves buyStep from "shops" to
 * "list" or passes the current list, supplier and terms to dispatchRestockOrder along with setters
 * for isSubmitting and itemsList. The entry panel edits itemName and expectedPriceText and passes
 * them, with the current list, to addCustomItem along with a setter for each of the three states.
 */
package com.prileno.retailer.ui.wholesale

import android.widget.Toast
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
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.ui.theme.slate400
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import com.prileno.retailer.R
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.mintCtaBrush
import com.prileno.retailer.ui.theme.onMint
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.data.model.WholesalerDto
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom bar of the restock screen: a summary of the current step ("shops" or "list"),
 * the chosen supplier and the button that either advances to the item list or
 * dispatches the restock order.
 */
internal class RestockBottomBarContent(
    private val hasSupplier: Boolean,
    private val canDispatch: Boolean,
    private val context: Context,
    private val storeCountry: StoreCountry,
    private val coroutineScope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val sessionManager: RetailerSessionManager,
    private val onBack: () -> Unit,
    private val buyStep: MutableState<String>,
    private val itemsList: MutableState<List<OrderItemRequest>>,
    private val selectedWholesaler: MutableState<WholesalerDto?>,
    private val manualSupplierPhone: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val paymentTerm: MutableState<String>,
    private val transportMode: String,
    private val vehicleDriverDetails: String,
) {

    /**
     * Calling the instance as a function draws the bar. Because it reads the .value of each
     * MutableState during composition, Compose redraws it whenever the caller or onRestockClick
     * changes buyStep, itemsList, isSubmitting or the supplier states. hasSupplier and canDispatch
     * are plain values captured at construction, so they change only when the caller builds a new
     * instance.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when {
                        // On the "shops" step the text depends only on hasSupplier. Every other
                        // step value falls through to the item count, so one item reads "1 item"
                        // and three read "3 items".
                        buyStep.value == "shops" -> if (hasSupplier) "Supplier selected" else "Pick a supplier"
                        itemsList.value.isEmpty() -> "Empty list"
                        else -> "${itemsList.value.size} item${if (itemsList.value.size > 1) "s" else ""}"
                    },
                    color = slate400, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
                // A chosen wholesaler's name takes priority. Otherwise the manually typed phone is
                // shown only once it has at least 10 characters, so "98765" still shows a dash.
                Text(
                    selectedWholesaler.value?.name
                        ?: manualSupplierPhone.value.let { if (it.length >= 10) it else "—" },
                    color = slate200, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    softWrap = false,
                    modifier = Modifier
                        .clickable(enabled = buyStep.value == "list") {
                            // Tapping the supplier name works only on the "list" step and sends
                            // the user back to supplier selection. The item list state is left
                            // untouched, so items survive a supplier change.
                            buyStep.value = "shops"
                        },
                )
            }
            Spacer(Modifier.height(10.dp))

            // The button stays enabled on every step except while isSubmitting is true. Taps that
            // a step cannot act on still reach onRestockClick, which answers them with a toast.
            // The container takes the first color only when the current step's action can proceed
            // (a supplier on "shops", canDispatch on "list"), and otherwise the same color used
            // while disabled.
            Button(
                onClick = { onRestockClick(hasSupplier, context, canDispatch, buyStep, coroutineScope, itemsList, selectedWholesaler, manualSupplierPhone, storeCountry, paymentTerm, transportMode, vehicleDriverDetails, prefs, sessionManager, onBack, isSubmitting) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isSubmitting.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (
                        (buyStep.value == "shops" && hasSupplier) ||
                        (buyStep.value == "list" && canDispatch)
                    ) Color(0xFF0F9F6E) else Color(0xFF1A222C),
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFF1A222C),
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            ) {
                // The label reads isSubmitting itself, so the spinner replaces the icon and text
                // as soon as the submitting flag is set.
                RestockBottomBarButtonLabel(hasSupplier, canDispatch, buyStep, isSubmitting)
            }
        }
    }
}

@Composable private fun RestockBottomBarButtonLabel(hasSupplier: Boolean, canDispatch: Boolean, buyStep: MutableState<String>, isSubmitting: MutableState<Boolean>) {
    // While a submission is in flight only a small white spinner is drawn; the button's fixed 52
    // dp height keeps the bar from changing size when the label swaps.
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.5.dp,
        )
    } else {
        // Icon, spacer and text are emitted into the Button's row content, so they sit side by
        // side with an 8 dp gap between them.
        Icon(
            imageVector = if (buyStep.value == "shops") Icons.Rounded.ShoppingBag else Icons.Rounded.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = when {
                // The "shops" check comes first, so dispatch wording never appears before the list
                // step. On any other step, canDispatch alone picks between the add-items prompt
                // and the ready text.
                buyStep.value == "shops" -> "Continue to items"
                !canDispatch -> "Add at least one item · ₹0"
                else -> "Ready to dispatch"
            },
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }
}

/**
 * Handles a bottom-bar tap as a two-step flow. On "shops" it advances to "list" only when
 * hasSupplier is true. On any other step it dispatches only when canDispatch is true, and each
 * refused case shows a short toast instead. isSubmitting and itemsList are handed over as setter
 * lambdas rather than as MutableState objects.
 */
private fun onRestockClick(
    hasSupplier: Boolean,
    context: Context,
    canDispatch: Boolean,
    buyStep: MutableState<String>,
    coroutineScope: CoroutineScope,
    itemsList: MutableState<List<OrderItemRequest>>,
    selectedWholesaler: MutableState<WholesalerDto?>,
    manualSupplierPhone: MutableState<String>,
    storeCountry: StoreCountry,
    paymentTerm: MutableState<String>,
    transportMode: String,
    vehicleDriverDetails: String,
    prefs: SharedPreferences,
    sessionManager: RetailerSessionManager,
    onBack: () -> Unit,
    isSubmitting: MutableState<Boolean>,
) {
    if (buyStep.value == "shops") {
        if (!hasSupplier) {
            Toast.makeText(context, "Select a supplier first", Toast.LENGTH_SHORT).show()
        } else {
            buyStep.value = "list"
        }
    } else {
        if (!canDispatch) {
            Toast.makeText(context, "Add at least one item", Toast.LENGTH_SHORT).show()
        } else {
            // The list, supplier, phone and payment term are read from their states at tap time
            // and passed as plain values, so later edits to those states do not change what this
            // call receives.
            dispatchRestockOrder(context, coroutineScope, itemsList.value, selectedWholesaler.value, manualSupplierPhone.value, storeCountry, paymentTerm.value, transportMode, vehicleDriverDetails, prefs, sessionManager, onBack, { isSubmitting.value = it }, { itemsList.value = it })
        }
    }
}

/**
 * Item entry section of the wholesale restock screen: an item name field with voice input,
 * a price field (digits and a decimal point) and a button that adds the item to the list.
 */
@Composable
internal fun RestockItemEntry(
    fieldColors: TextFieldColors,
    itemName: MutableState<String>,
    speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    expectedPriceText: MutableState<String>,
    storeCountry: StoreCountry,
    itemsList: MutableState<List<OrderItemRequest>>,
) {
        // Stacks the header, the name field and the price-and-add row in one column, with 14 dp
        // between them, over a three-stop vertical gradient.
        Column(
            modifier = Modifier
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF152018),
                            Color(0xFF0E141A),
                            Color(0xFF0B1016),
                        ),
                    ),
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 3 by 14 dp rounded emerald bar is the accent mark beside the section
                    // heading.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(14.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(emeraldPrimary),
                    )
                    Text(
                        text = "YOUR LIST",
                        color = slate300,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                    )
                }
                // This label is static text; nothing here checks whether speech recognition exists
                // on the device.
                Text(
                    "Mic available",
                    color = slate500,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Every keystroke is written straight into itemName, the same state that the add
            // button later reads and passes to addCustomItem.
            OutlinedTextField(
                value = itemName.value,
                onValueChange = { itemName.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(
                    color = slate100,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
                placeholder = {
                    Text(
                        "Item name (e.g. Turmeric Powder)",
                        color = slate500,
                        fontSize = 15.sp,
                    )
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                // The free-form language model asks the recognizer for open
                                // dictation, suited to arbitrary product names, and the prompt
                                // text is shown in the recognizer's own UI.
                                putExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                                )
                                putExtra(
                                    RecognizerIntent.EXTRA_PROMPT,
                                    "Say the item name (e.g. Turmeric Powder)",
                                )
                            }
                            try {
                                // The recognition result comes back through speechLauncher, whose
                                // callback the caller sets up. Any exception from launching, such
                                // as when no app handles the speech action, becomes a toast
                                // instead of a crash.
                                speechLauncher.launch(intent)
                            } catch (_: Exception) {
                                Toast.makeText(context, "Voice input unavailable", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(44.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(emeraldPrimary.copy(alpha = 0.16f)),
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_mic_speech_bubble),
                            contentDescription = "Listen for item name",
                            modifier = Modifier.size(24.dp),
                            tint = emeraldPrimary,
                        )
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input is filtered to digits and dots and cut to 8 characters, so pasting
                // "1,234.50" stores "1234.50" and "123456789" stores "12345678". The number
                // keyboard type only picks the on-screen keyboard, so this filter is what limits
                // pasted text.
                OutlinedTextField(
                    value = expectedPriceText.value,
                    onValueChange = { raw -> expectedPriceText.value = raw.filter { it.isDigit() || it == '.' }.take(8) },
                    modifier = Modifier.width(118.dp),
                    textStyle = LocalTextStyle.current.copy(
                        color = slate100,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    placeholder = {
                        Text("Price", color = slate500, fontSize = 15.sp)
                    },
                    prefix = {
                        Text(
                            storeCountry.currencySymbol,
                            color = emeraldPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 2.dp),
                        )
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                )

                // The add button is a clickable Box that fills the row's remaining width after the
                // 118 dp price field, drawn with the mint brush at the same 56 dp height as the
                // text fields.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(mintCtaBrush)
                        .clickable {
                            // The current name, price text and list are read at tap time and
                            // passed by value, and addCustomItem receives one setter for each of
                            // the three states.
                            addCustomItem(context, itemName.value, expectedPriceText.value, itemsList.value, { itemName.value = it }, { expectedPriceText.value = it }, { itemsList.value = it })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Add, null, modifier = Modifier.size(20.dp), tint = onMint)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Add item",
                            color = onMint,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.2.sp,
                        )
                    }
                }
            }
        }
}
