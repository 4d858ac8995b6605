/*
 * Shows the "Settle & Close Daily Trip" button as one lazy-list item. A click only sets
 * showCloseConfirm to true, so the actual close runs elsewhere once the user confirms. The caller
 * also owns isClosing and sets it while a close runs, which turns the button into a disabled
 * spinner.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.slate500
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate950

internal class RiderSettlementCloseItem(
    private val openCount: Int,
    private val isClosing: MutableState<Boolean>,
    private val showCloseConfirm: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(4.dp))
        // The button is enabled only when openCount > 0 and no close is running. For example,
        // openCount 0 disables it even when isClosing is false, so a trip with nothing open cannot
        // be closed, and the slate disabled colours apply.
        Button(
            onClick = { showCloseConfirm.value = true },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = openCount > 0 && !isClosing.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = amberWarning,
                contentColor = slate950,
                disabledContainerColor = slate800,
                disabledContentColor = slate500,
            ),
        ) {
            // While isClosing is true the spinner replaces the label, and the button is also
            // disabled, so further taps cannot raise the confirmation again mid-close.
            if (isClosing.value) {
                CircularProgressIndicator(Modifier.size(18.dp), color = slate950, strokeWidth = 2.dp)
            } else {
                Text("Settle & Close Daily Trip", fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
