/*
 * Renders a preview sheet for a rider settlement UPI payment proof. It shows a header with the
 * order number, customer name and amount, then the proof image loaded with Coil, then a Close
 * button. The sheet keeps no state of its own. Closing passes null to setProofPreview, so the
 * caller decides which proof, if any, is shown.
 */
package com.prileno.retailer.ui.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.prileno.retailer.data.model.RiderSettlementUpiProofDto
import com.prileno.retailer.ui.theme.indigo600
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate950
import com.prileno.retailer.utils.AppConfig

@Composable
internal fun RiderSettlementPaymentProofPreviewSheet(
    proof: RiderSettlementUpiProofDto,
    cur: String,
    setProofPreview: (RiderSettlementUpiProofDto?) -> Unit
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "Payment proof · #" + proof.order_id, color = slate100, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The currency string is joined straight to the number with no space: cur "Rs" and amount
        // 12.5 give "Rs12.50". String.format uses the device's default locale, so the decimal
        // separator can differ.
        Text(text = proof.customer_name + " · " + cur + String.format("%.2f", proof.amount), color = slate400, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // Relative proof paths are resolved against the web host; absolute and data URLs are used as-is
        val proofUrl = proof.proof_url
        val webUrl = if (!proofUrl.startsWith("http://") && !proofUrl.startsWith("https://") && !proofUrl.startsWith("data:")) {
            AppConfig.getWebUrl(proofUrl)
        } else {
            proofUrl
        }
        AsyncImage(
            model = webUrl,
            contentDescription = "Payment proof",
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(12.dp)).background(slate950),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(10.dp))
        // Close only clears the caller's preview state by passing null.
        TextButton(onClick = {
            setProofPreview(null)
        }, modifier = Modifier.align(Alignment.End)) {
            Text("Close", color = indigo600, fontWeight = FontWeight.Bold)
        }
    }
}
