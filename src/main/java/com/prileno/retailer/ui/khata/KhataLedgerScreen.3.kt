package com.prileno.retailer.ui.khata

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.KhataPartyDto
import com.prileno.retailer.data.model.StoreCountries
import com.prileno.retailer.ui.theme.amberWarning
import com.prileno.retailer.ui.theme.emeraldLight
import com.prileno.retailer.ui.theme.emeraldPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.utils.CurrencyHelper
import kotlin.math.abs

/**
 * Card colours stay private to this file. LedgerInk and LedgerMuted are internal so other screens
 * in the module can match the text colours.
 */
private val LedgerCard      = Color(0xFF121820)
private val LedgerCardLift  = Color(0xFF1A222E)
private val LedgerBorder    = Color(0xFF2A3545)
internal val LedgerInk      = Color(0xFFF3F6FB)
internal val LedgerMuted    = Color(0xFF94A3B8)

/**
 * Vertical customer / supplier card with icon header and balance typography.
 */
@Composable
fun KhataPartyCard(
    party: KhataPartyDto,
    isReceivable: Boolean,
    onAddEntry: (type: String) -> Unit,
    onViewHistory: () -> Unit,
    showCreditLimit: Boolean = false,
    canEditCreditLimit: Boolean = false,
    onSetCreditLimit: (() -> Unit)? = null,
    allowOpenCreditDebit: Boolean = true
) {
    val context = LocalContext.current
    val session = remember { DigiParchiRetailerApp.getInstance().sessionManager }
    // The lookup is keyed on session.countryCode, so the currency and labels follow a change of
    // country. The session itself is fetched only once per composition.
    val country = remember(session.countryCode) { StoreCountries.findByCode(session.countryCode) }
    val accent = if (isReceivable) emeraldLight else roseError
    // The card shows the absolute balance, and the sign only picks the colour. A balance of -250.0
    // shows as 250 in LedgerInk. Only a balance above zero takes the accent colour, so zero counts
    // as not positive.
    val balancePositive = party.net_balance > 0.0
    val balanceAbs = abs(party.net_balance)
    val cardShape = RoundedCornerShape(18.dp)

    // The whole card opens history. Chips and icon buttons inside handle their own clicks, so
    // tapping them does not also open history.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onViewHistory),
        shape = cardShape,
        color = LedgerCard,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier
                .background(
                    Brush.verticalGradient(
                        listOf(LedgerCardLift.copy(alpha = 0.4f), LedgerCard)
                    )
                )
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the name block take the leftover width, so the balance column on
                // the right keeps its full size and long names are cut with an ellipsis instead.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(accent.copy(alpha = 0.14f))
                            .border(1.dp, accent.copy(alpha = 0.28f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isReceivable) Icons.Filled.Person else Icons.Filled.Store,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = accent
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = party.party_name,
                            color = LedgerInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = party.party_phone.ifBlank { "No phone" },
                            color = LedgerMuted,
                            fontSize = 12.sp
                        )
                        if (!isReceivable) {
                            Text(
                                text = "Supplier",
                                color = accent.copy(alpha = 0.85f),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.3.sp
                            )
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                    Text(
                        text = CurrencyHelper.format(balanceAbs, country.currencySymbol),
                        color = if (balancePositive) accent else LedgerInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.3).sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = if (isReceivable) "To collect" else "To pay",
                        color = LedgerMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The credit-limit panel and its trailing spacer only appear when showCreditLimit is
            // set. Otherwise the action row follows the 12dp spacer directly.
            if (showCreditLimit) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(LedgerCardLift.copy(alpha = 0.55f))
                        .border(1.dp, LedgerBorder, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isReceivable) "Credit limit" else "Supplier credit limit",
                            color = LedgerMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A limit of zero or below means no limit. It shows "Unlimited" in amber,
                        // and only a positive limit is formatted as money.
                        Text(
                            text = if (party.max_credit_limit <= 0) "Unlimited"
                            else CurrencyHelper.format(party.max_credit_limit, country.currencySymbol),
                            color = if (party.max_credit_limit <= 0) amberWarning else LedgerInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The note appears only on supplier cards that the user cannot edit.
                        if (!canEditCreditLimit && !isReceivable) {
                            Text(
                                text = "Set by wholesaler",
                                color = LedgerMuted,
                                fontSize = 10.sp
                            )
                        }
                    }
                    // The edit button needs both the permission flag and a callback. Either one
                    // alone shows nothing.
                    if (canEditCreditLimit && onSetCreditLimit != null) {
                        TextButton(
                            onClick = onSetCreditLimit,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Entry types passed to onAddEntry are "credit" for money paid (received from a
                // customer, or paid to a supplier) and "debit" for goods on credit (a sale or a
                // restock).
                if (isReceivable) {
                    // The main payment action gets a slightly larger weight (1.15 against 1) so it
                    // reads as the primary chip.
                    LedgerActionChip(
                        label = "Payment",
                        tint = emeraldLight,
                        onClick = { onAddEntry("credit") },
                        modifier = Modifier.weight(1.15f),
                        filled = true
                    )
                    LedgerActionChip(
                        label = "Credit sale",
                        tint = roseError,
                        onClick = { onAddEntry("debit") },
                        modifier = Modifier.weight(1f)
                    )
                    // Builds the number for the WhatsApp link from the stored phone. Plus signs
                    // and spaces are removed, and the country dial code (without "+") is put in
                    // front unless the number already starts with it. For example, "98765 43210"
                    // with dial code "+91" becomes "919876543210", and "+91 98765 43210" becomes
                    // the same. A blank phone leaves only the dial code. The statement uses the
                    // signed net_balance with two decimals, not the absolute value shown on the
                    // card, and the settle hint mentions UPI only when the country code is "IN".
                    IconButton(
                        onClick = {
                            var rawPhone = party.party_phone.trim().replace("+", "").replace(" ", "")
                            val dial = country.dialCode.replace("+", "")
                            if (dial.isNotBlank() && !rawPhone.startsWith(dial)) rawPhone = dial + rawPhone
                            val dueBalance = String.format("%.2f", party.net_balance)
                            val settleHint = if (country.code == "IN") "UPI or cash" else "digital payment or card/cash"
                            val msg = """
                                *DIGIPARCHI ${country.ledgerFullName.uppercase()} STATEMENT*
                                ━━━━━━━━━━━━━━━━━━━━
                                Dear *${party.party_name}*,
                                
                                Balance update for your credit account:
                                
                                *${country.balanceDueLabel}:* ${country.currencySymbol}$dueBalance
                                *Merchant:* ${session.retailerName}
                                
                                You can settle via $settleHint at our store counter.
                                
                                _Thank you for your trusted patronage!_
                                ━━━━━━━━━━━━━━━━━━━━
                                *Powered by DigiParchi ${country.ledgerLabel}*
                            """.trimIndent()
                            try {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    // The message is URI-encoded so its newlines, asterisks and
                                    // spaces survive in the query. rawPhone is inserted as it
                                    // stands.
                                    data = Uri.parse("https://api.whatsapp.com/send?phone=$rawPhone&text=${Uri.encode(msg)}")
                                }
                                // startActivity throws when no activity can take the intent. Any
                                // exception here ends in a short toast instead of a crash.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(context, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(emeraldPrimary.copy(alpha = 0.12f))
                            .border(1.dp, emeraldPrimary.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                    ) {
                    }
                } else {
                    LedgerActionChip(
                        label = "Paid supplier",
                        tint = emeraldLight,
                        onClick = { onAddEntry("credit") },
                        modifier = Modifier.weight(1.15f),
                        filled = true
                    )
                    // allowOpenCreditDebit only hides the supplier "Credit restock" chip. Customer
                    // cards always offer "Credit sale".
                    if (allowOpenCreditDebit) {
                        LedgerActionChip(
                            label = "Credit restock",
                            tint = roseError,
                            onClick = { onAddEntry("debit") },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // The history button sits outside the if/else, so both card kinds get it. It calls
                // the same callback as tapping the card.
                IconButton(
                    onClick = onViewHistory,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(LedgerCardLift)
                        .border(1.dp, LedgerBorder, RoundedCornerShape(12.dp))
                ) {
                }
            }
        }
    }
}
