package com.prileno.retailer.ui.khata

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.KhataTransactionDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate900

// ──────────────────────────────────────────────────────────────────────────────
// History Modal
// ──────────────────────────────────────────────────────────────────────────────
@Composable
fun KhataHistoryDialog(
    party: KhataPartyDto,
    transactions: List<KhataTransactionDto>,
    isLoading: Boolean,
    onDismiss: () -> Unit
) {
    val sessionManager = remember { DigiParchiRetailerApp.instance.getSessionManager() }
    // Keyed on the country code, which is read again on each recomposition, so the store settings
    // are looked up again only when that code changes.
    val storeCountry = remember(sessionManager.getCountryCode()) { StoreCountries.findByCode(sessionManager.getCountryCode()) }

    // OK and an outside dismiss both call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("OK")
            }
        },
        title = {
            Column {
                Text("${storeCountry.ledgerLabel} History: ${party.party_name}", color = Slate100, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // A balance above zero is shown in RoseError; zero or below is shown in
                // EmeraldSuccess.
                Text(
                    "Net Balance: ${storeCountry.currencySymbol}${party.net_balance}",
                    color = if (party.net_balance > 0) RoseError else EmeraldSuccess,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Box(modifier = Modifier.size(300.dp, 360.dp)) {
                // Loading is checked before emptiness, so an empty list still being fetched shows
                // the spinner rather than the "no transactions" message.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = IndigoLight)
                } else if (transactions.isEmpty()) {
                    Text("No ledger transactions found", color = Slate400, fontSize = 12.sp, modifier = Modifier.align(Alignment.Center))
                } else {
                    // The list fills the fixed 300×360 dp box, so long histories scroll inside the
                    // dialog instead of growing it.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(transactions.size) { idx ->
                            KhataHistoryItem(transactions[idx], storeCountry)
                        }
                    }
                }
            }
        },
        containerColor = Slate900
    )
}
