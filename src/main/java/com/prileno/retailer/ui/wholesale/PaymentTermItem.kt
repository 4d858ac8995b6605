/*
 * Shows the payment-term section as one item of a lazy list, framed by a dark rounded surface with
 * a faint white border. The store country and the shared payment-term state are passed straight
 * through, so the section reads and updates the caller's state.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.prileno.retailer.data.model.StoreCountry

internal class PaymentTermItem(
    private val storeCountry: StoreCountry,
    private val paymentTerm: MutableState<String>
){

    @Composable

    fun LazyItemScope.Item(){

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF10161D),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
        ) {

            // The trailing () invokes whatever PaymentTermSection returns, inside the surface's
            // content.
            PaymentTermSection(storeCountry, paymentTerm)()

        }

    }

}
