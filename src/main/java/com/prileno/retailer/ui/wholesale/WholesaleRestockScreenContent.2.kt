package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.R
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.mintCtaBrush
import com.prileno.retailer.ui.theme.onMint
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate300
import com.prileno.retailer.ui.theme.slate500

/**
 * Item entry section of the wholesale restock screen: an item name field with voice input,
 * a digits-only price field and a button that adds the item to the list.
 */
@Composable
internal fun WholesaleRestockScreenContent(
    fieldColors: TextFieldColors,
    itemName: MutableState<String>,
    speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    expectedPriceText: MutableState<String>,
    storeCountry: StoreCountry,
    itemsList: MutableState<List<OrderItemRequest>>,
) {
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
                    // A thin emerald bar serves as the accent mark before the section title.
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
                Text(
                    "Mic available",
                    color = slate500,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // singleLine stops Enter from inserting a newline into the item name.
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
                                // The free-form model suits arbitrary spoken product names rather
                                // than search-style queries.
                                putExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                                )
                                // The recognizer shows this prompt in its listening UI, so it
                                // repeats the placeholder's example.
                                putExtra(
                                    RecognizerIntent.EXTRA_PROMPT,
                                    "Say the item name (e.g. Turmeric Powder)",
                                )
                            }
                            try {
                                // launch throws if no installed app handles
                                // ACTION_RECOGNIZE_SPEECH. The broad catch turns that case, or any
                                // other launch failure, into a toast instead of a crash. The
                                // recognised text comes back through the launcher's result
                                // callback, not here.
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
                        // This description is the only accessible label for the icon-only mic
                        // button.
                        Icon(
                            androidx.compose.ui.res.painterResource(R.drawable.ic_mic_speech_bubble),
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
                // The fixed width leaves room for the currency prefix plus up to 8 digits at 15sp.
                OutlinedTextField(
                    value = expectedPriceText.value,
                    onValueChange = { raw -> expectedPriceText.value = raw.filter { it.isDigit() }.take(8) },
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

                // weight(1f) gives the button whatever width is left after the fixed 118dp price
                // field and the 10dp gap. The 56dp height matches the Material 3 outlined text
                // field's minimum height, so both controls line up.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(mintCtaBrush)
                        .clickable {
                            // The MutableState holders are passed rather than their values, so the
                            // callee sees the name, price and list as they are at the moment of
                            // the tap.
                            addCustomItem(context, itemName, expectedPriceText, itemsList)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The content description is null because the "Add item" text beside the
                        // icon already labels the button for accessibility services.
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
