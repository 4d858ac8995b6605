package com.prileno.retailer.ui.delivery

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

import com.prileno.retailer.data.model.RiderSettlementResponse
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.amberWarning

/**
 * Carries precomputed settlement totals and passes them unchanged to
 * RiderSettlementTotals. This class does no arithmetic on them.
 */
internal class RiderSettlementTotalsItem(
    private val cur: String,
    private val totalCash: Double,
    private val storeCountry: StoreCountry,
    private val totalUpi: Double,
    private val ledgerLabel: String,
    private val totalKhata: Double,
    private val openCount: Int,
    private val summary: MutableState<RiderSettlementResponse?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1C1410),
            border = BorderStroke(1.dp, amberWarning.copy(alpha = 0.35f)),
            shape = RoundedCornerShape(16.dp),
        ) {
            // The arguments are positional, so their order must match
            // RiderSettlementTotals's parameters. Swapping totalCash, totalUpi or
            // totalKhata would still compile because all three are Double.
            RiderSettlementTotals(
                cur,
                totalCash,
                storeCountry,
                totalUpi,
                ledgerLabel,
                totalKhata,
                openCount,
                summary,
            )
        }
    }
}
