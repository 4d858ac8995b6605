/*
 * Renders a highlighted card of delivery PINs for the open indents held in the shared state, with
 * one line per order whose delivery_code is neither null nor blank. The card only reads the state.
 * Because it reads value during composition, assigning a new list to that state recomposes the
 * card with the new PINs.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.utils.CurrencyHelper

internal class DeliveryPinCard(
    private val myOpenIndents: MutableState<List<OrderFullDto>>
){

    @Composable

    fun LazyItemScope.Item(){

        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, EmeraldSuccess.copy(0.4f), RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = EmeraldSuccess.copy(alpha = 0.12f))
        ) {

            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {

                // The header is drawn even when no order has a code, leaving a card with just this
                // title.
                Text("Delivery PIN", color = EmeraldSuccess, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Show the PIN of every open indent that has a delivery code
                myOpenIndents.value.filter { !it.delivery_code.isNullOrBlank() }.forEach { order ->
                    Text(
                        text = "#${order.id} → PIN ${order.delivery_code} · ${CurrencyHelper.format(order.total_amount)} · ${order.status}",
                        color = Slate100,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                }

            }
        }

    }

}
