package com.prileno.retailer.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate800
import com.prileno.retailer.ui.theme.slate950

/**
 * State is owned by the caller. This card writes payoutMode, upiVpa and the three bank fields, and
 * only reads storeAddress and storeLandmark.
 */
internal class StoreSettingsCardContent(
    private val storeCountry: StoreCountry,
    private val context: Context,
    private val payoutMode: MutableState<String>,
    private val upiVpa: MutableState<String>,
    private val bankAccountNo: MutableState<String>,
    private val bankIfsc: MutableState<String>,
    private val bankAccountName: MutableState<String>,
    private val storeAddress: MutableState<String>,
    private val storeLandmark: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The rupee icon is shown for "IN" and a generic wallet icon for every other
                // country.
                Icon(
                    imageVector = if (this@StoreSettingsCardContent.storeCountry.code == "IN") Icons.Default.CurrencyRupee else Icons.Default.AccountBalanceWallet,
                    contentDescription = null,
                    tint = indigoLight,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text("Payout & Payment (${this@StoreSettingsCardContent.storeCountry.name})", color = slate100, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            }
            Text("${this@StoreSettingsCardContent.storeCountry.paymentHint} (${this@StoreSettingsCardContent.storeCountry.currencySymbol} ${this@StoreSettingsCardContent.storeCountry.currencyCode})", color = slate400, fontSize = 10.5.sp, modifier = Modifier.padding(start = 0.dp, top = 1.dp, end = 0.dp, bottom = 8.dp))
            // The UPI/bank toggle appears only for "IN". Other countries get a single field and no
            // mode choice.
            if (this@StoreSettingsCardContent.storeCountry.code == "IN") {
                Row(
                    modifier = Modifier.fillMaxWidth().background(slate950, RoundedCornerShape(10.dp)).padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click handler and the highlight test must use the same literal, "upi"
                    // here and "bank" below, or the selected option would not highlight.
                    Surface(modifier = Modifier.weight(1f).clickable { this@StoreSettingsCardContent.payoutMode.value = "upi" }, shape = RoundedCornerShape(8.dp), color = if (this@StoreSettingsCardContent.payoutMode.value == "upi") slate800 else androidx.compose.ui.graphics.Color.Transparent, content = { upiOptionContent(this@StoreSettingsCardContent.payoutMode) })
                    Surface(modifier = Modifier.weight(1f).clickable { this@StoreSettingsCardContent.payoutMode.value = "bank" }, shape = RoundedCornerShape(8.dp), color = if (this@StoreSettingsCardContent.payoutMode.value == "bank") slate800 else androidx.compose.ui.graphics.Color.Transparent, content = { bankOptionContent(this@StoreSettingsCardContent.payoutMode) })
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
            // Outside "IN" this single field is always shown and payoutMode is ignored. In "IN" it
            // appears only in "upi" mode. If payoutMode holds any other value there, no payout
            // field is shown and neither option is highlighted.
            if (this@StoreSettingsCardContent.storeCountry.code != "IN" || this@StoreSettingsCardContent.payoutMode.value == "upi") {
                OutlinedTextField(
                    value = this@StoreSettingsCardContent.upiVpa.value,
                    onValueChange = { this@StoreSettingsCardContent.upiVpa.value = it },
                    readOnly = false,
                    label = { upiVpaLabel(this@StoreSettingsCardContent.storeCountry) },
                    placeholder = { upiVpaPlaceholder(this@StoreSettingsCardContent.storeCountry) },
                    leadingIcon = StoreSettingsComposables.lambda4,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
            }
            // Bank details exist only for "IN". The mode string must match the one written by the
            // bank option's click handler.
            if (this@StoreSettingsCardContent.storeCountry.code == "IN" && this@StoreSettingsCardContent.payoutMode.value == "bank") {
                // Keeps only digits and whitespace, so "1234 5678-90" becomes "1234 567890". The
                // Number keyboard is only a hint, and this filter also cleans pasted text. No
                // length cap is applied.
                OutlinedTextField(
                    value = this@StoreSettingsCardContent.bankAccountNo.value,
                    onValueChange = { v: String -> this@StoreSettingsCardContent.bankAccountNo.value = v.filter { c: Char -> c.isDigit() || c.isWhitespace() } },
                    readOnly = false,
                    label = StoreSettingsComposables.lambda5,
                    placeholder = StoreSettingsComposables.lambda6,
                    leadingIcon = StoreSettingsComposables.lambda7,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Filtering runs before take(11) so dashes or spaces don't use up the 11
                // characters: "sbin-0001234x" filters to "sbin0001234x", uppercases, then trims to
                // "SBIN0001234". isLetterOrDigit also admits non-ASCII letters and digits.
                OutlinedTextField(
                    value = this@StoreSettingsCardContent.bankIfsc.value,
                    onValueChange = { v: String -> this@StoreSettingsCardContent.bankIfsc.value = v.filter { c: Char -> c.isLetterOrDigit() }.uppercase().take(11) },
                    readOnly = false,
                    label = StoreSettingsComposables.lambda8,
                    placeholder = StoreSettingsComposables.lambda9,
                    leadingIcon = StoreSettingsComposables.lambda10,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Uppercased on every change with no character filtering, so digits and
                // punctuation are kept.
                OutlinedTextField(
                    value = this@StoreSettingsCardContent.bankAccountName.value,
                    onValueChange = { v: String -> this@StoreSettingsCardContent.bankAccountName.value = v.uppercase() },
                    readOnly = false,
                    label = StoreSettingsComposables.lambda11,
                    placeholder = StoreSettingsComposables.lambda12,
                    leadingIcon = StoreSettingsComposables.lambda13,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Address fields are locked; tapping them only explains how to get them changed.
            androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().clickable { android.widget.Toast.makeText(this@StoreSettingsCardContent.context, "Verified details. To update, contact Support.", 0).show() }) {
                // With enabled = false the field neither takes focus nor consumes the tap, so the
                // enclosing Box's clickable receives it and shows the toast.
                OutlinedTextField(
                    value = this@StoreSettingsCardContent.storeAddress.value,
                    onValueChange = { },
                    enabled = false,
                    readOnly = true,
                    label = StoreSettingsComposables.lambda14,
                    placeholder = StoreSettingsComposables.lambda15,
                    leadingIcon = StoreSettingsComposables.lambda16,
                    trailingIcon = StoreSettingsComposables.lambda17,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Same locked behaviour as the address box; 0 is Toast.LENGTH_SHORT.
            androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().clickable { android.widget.Toast.makeText(this@StoreSettingsCardContent.context, "Verified details. To update, contact Support.", 0).show() }) {
                OutlinedTextField(
                    value = this@StoreSettingsCardContent.storeLandmark.value,
                    onValueChange = { },
                    enabled = false,
                    readOnly = true,
                    label = StoreSettingsComposables.lambda18,
                    placeholder = StoreSettingsComposables.lambda19,
                    leadingIcon = StoreSettingsComposables.lambda20,
                    trailingIcon = StoreSettingsComposables.lambda21,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                )
            }
        }
    }
}
