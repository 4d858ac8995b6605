/*
 * Draws the body of a retailer sign-in card as one of three forms, chosen by authMode: a two-step
 * store registration (2), an owner login with a Master PIN (0), or a staff login with a Staff PIN
 * (1). Every field reads and writes MutableState holders passed in through the constructor, so the
 * caller owns all values and this class keeps no state of its own. Text fields write into those
 * holders as the user types. Each action button then passes the same holders to a
 * RetailerLoginScreenAuthHandler method. Results come back to the screen only through holders such
 * as errorText, isLoading and registerStep, which redraw this column when they change.
 */
package com.prileno.retailer.ui.auth

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.prileno.retailer.BuildConfig
import com.prileno.retailer.data.model.RetailerCategoryItem
import com.prileno.retailer.data.model.RetailerStoreCategories
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.CardBorderDark
import com.prileno.retailer.ui.theme.EmeraldPrimary
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.IndigoLight
import com.prileno.retailer.ui.theme.OnMint
import com.prileno.retailer.ui.theme.RoseError
import com.prileno.retailer.ui.theme.Slate100
import com.prileno.retailer.ui.theme.Slate200
import com.prileno.retailer.ui.theme.Slate300
import com.prileno.retailer.ui.theme.Slate400
import com.prileno.retailer.ui.theme.Slate500
import com.prileno.retailer.ui.theme.Slate800
import com.prileno.retailer.ui.theme.Slate900
import com.prileno.retailer.ui.theme.Slate950
import com.prileno.retailer.ui.theme.Slate700
import com.prileno.retailer.utils.BiometricHelper
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * Takes everything the form needs as constructor values. Plain values such as selectedCountry,
 * categoriesList, securityQuestionPool, canUseBiometric, lastPhone and savedPin stay fixed for the
 * life of one instance. The MutableState fields are read during composition, so any write to them
 * redraws what depends on them, whether it comes from a click here, from the handler or from the
 * caller. phone, errorText, pinVisible and countryMenuExpanded are each one holder shared by every
 * mode, so their values carry over when authMode changes.
 */
class RetailerLoginColumnContent(
    private val selectedCountry: StoreCountry,
    private val coroutineScope: CoroutineScope,
    private val sessionManager: RetailerSessionManager,
    private val onAuthSuccess: () -> Unit,
    private val canUseBiometric: Boolean,
    private val context: Context,
    private val authMode: MutableState<Int>,
    private val registerStep: MutableState<Int>,
    private val countryMenuExpanded: MutableState<Boolean>,
    private val selectedCountryCode: MutableState<String>,
    private val phone: MutableState<String>,
    private val storeName: MutableState<String>,
    private val storeRole: MutableState<String>,
    private val categoriesList: List<RetailerCategoryItem>,
    private val category: MutableState<String>,
    private val pin: MutableState<String>,
    private val pinVisible: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val upiVpa: MutableState<String>,
    private val landmark: MutableState<String>,
    private val q1Expanded: MutableState<Boolean>,
    private val q1: MutableState<String>,
    private val securityQuestionPool: List<String>,
    private val q2: MutableState<String>,
    private val a1: MutableState<String>,
    private val q2Expanded: MutableState<Boolean>,
    private val a2: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val newlyCreatedRecoveryCode: MutableState<String?>,
    private val showResetPinDialog: MutableState<Boolean>,
    private val lastPhone: String,
    private val savedPin: String,
    private val staffPin: MutableState<String>
) {

    // Renders the chosen form inside a padded column. The three mode blocks are separate if checks
    // on the same authMode value, so at most one of them draws. A value other than 0, 1 or 2
    // leaves the column empty. Nothing here clears errorText when the mode changes, so a message
    // from one form still shows after switching to another.
    @Composable
    operator fun invoke(scope: ColumnScope) {
                // Children stack from the top and align to the start edge. Items that must sit
                // elsewhere, such as the forgot-PIN link, need their own Row with a different
                // arrangement.
                Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    // The step indicator always draws in this mode. After it, registerStep picks
                    // the form: a value of 1 draws the store details, and any other value falls to
                    // the else branch with payment, landmark and recovery questions.
                    if (authMode.value == 2) {
                            // Two-Step Progressive Registration
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // Circle one is green for any step of 1 or more, so it stays green
                                // on step 2. It would be grey only for a step below 1.
                                Box(modifier = Modifier.size(22.dp).clip(CircleShape).background(if (registerStep.value >= 1) EmeraldSuccess else Slate700), contentAlignment = Alignment.Center) { Text("1", color = Slate950, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                                // The connecting bar takes the leftover row width through
                                // weight(1f). It turns green only on step 2, at the same moment as
                                // circle two.
                                Box(modifier = Modifier.weight(1f).height(2.dp).background(if (registerStep.value == 2) EmeraldSuccess else Slate700))
                                // Circle two also switches its digit colour: dark on green for
                                // step 2, and light on grey for any other step, so the digit
                                // contrasts with either background.
                                Box(modifier = Modifier.size(22.dp).clip(CircleShape).background(if (registerStep.value == 2) EmeraldSuccess else Slate700), contentAlignment = Alignment.Center) { Text("2", color = if (registerStep.value == 2) Slate950 else Slate300, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                            }
                            
                            if (registerStep.value == 1) {
                                // The country label and picker below appear in the same form in
                                // all three modes and use the same holders each time.
                                Text("Select Country / Region:", color = Slate300, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The whole surface is the tap target for the country menu; it
                                    // shows the country's flag, name and dial code.
                                    Surface(
                                        modifier = Modifier.fillMaxWidth().clickable { countryMenuExpanded.value = true },
                                        shape = RoundedCornerShape(10.dp),
                                        color = Slate800,
                                        border = BorderStroke(1.dp, CardBorderDark)
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // This text comes from the constructor's
                                            // selectedCountry, not from the selectedCountryCode
                                            // holder. A pick from the menu shows here only after
                                            // the caller builds this content again with the
                                            // matching country. The same holds for the phone digit
                                            // limit and the payment labels further down.
                                            Text("${selectedCountry.flag} ${selectedCountry.name} (${selectedCountry.dialCode})", color = Slate400, fontSize = 10.5.sp)
                                        }
                                    }

                                    // The menu opens when the surface click sets
                                    // countryMenuExpanded to true. It closes through
                                    // onDismissRequest on an outside tap or back press. It spans
                                    // 85 percent of the available width instead of the full card.
                                    DropdownMenu(
                                        expanded = countryMenuExpanded.value,
                                        onDismissRequest = { countryMenuExpanded.value = false },
                                        modifier = Modifier
                                            .fillMaxWidth(0.85f)
                                            .background(Slate900)
                                            .border(1.dp, CardBorderDark, RoundedCornerShape(8.dp))
                                    ) {
                                        // CountryMenuItems receives the session manager and the
                                        // selected-code, phone and expanded holders, so whatever a
                                        // pick does to the chosen code, to the typed number or to
                                        // closing the menu happens inside it. All three modes make
                                        // the same call with the same holders, so they share one
                                        // country selection.
                                        CountryMenuItems(sessionManager, selectedCountryCode, phone, countryMenuExpanded)
                                    }
                                }
                                
                                // Store name is kept exactly as typed, spaces included, with no
                                // filter or length limit. In this file, only validateStoreDetails
                                // reads it afterwards.
                                OutlinedTextField(
                                    value = storeName.value,
                                    onValueChange = { storeName.value = it },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                                    label = { Text("Store Name") },
                                    leadingIcon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) },
                                    shape = RoundedCornerShape(10.dp), singleLine = true
                                )
                                // The two role cards below write a fixed key into storeRole. The
                                // text under them changes with that key.
                                Text("Who will see your shop?", color = Slate300, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
                                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // Each entry pairs the stored role key with a title and a
                                    // subtitle. Tapping a card writes its key into storeRole.
                                    // Selection is an exact, case-sensitive match, so while
                                    // storeRole holds any other string, neither card is
                                    // highlighted until one is tapped.
                                    listOf("retailer" to ("Retail store" to "Visible to customers"), "wholesaler" to ("Wholesaler" to "Visible to retailers only")).forEach { (roleKey, roleLabels) ->
                                        val selected = storeRole.value == roleKey
                                        // Both cards take equal width through weight(1f). clip
                                        // comes before background and clickable, so the tint and
                                        // the touch ripple stay inside the rounded corners.
                                        // padding comes last, so the whole padded area responds to
                                        // taps.
                                        Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (selected) EmeraldSuccess.copy(alpha = 0.2f) else Slate800).border(1.dp, if (selected) EmeraldSuccess else CardBorderDark, RoundedCornerShape(8.dp)).clickable { storeRole.value = roleKey }.padding(horizontal = 10.dp, vertical = 10.dp), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(roleLabels.first, color = if (selected) EmeraldSuccess else Slate300, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal); Text(roleLabels.second, color = if (selected) EmeraldSuccess.copy(alpha = 0.85f) else Slate500, fontSize = 9.5.sp, fontWeight = FontWeight.Medium) } }
                                    }
                                }
                                // Only the exact key "wholesaler" gives the wholesaler text. Every
                                // other value, including an empty one, gives the retail text.
                                Text(if (storeRole.value == "wholesaler") "You sell to retailers. Customers won’t see you in the shop list." else "You sell to customers. You can also buy from wholesalers.", color = Slate500, fontSize = 11.sp, modifier = Modifier.padding(bottom = 10.dp))
                                Text("Select Store Category:", color = Slate300, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
                                // The row scrolls sideways, so any number of categories fits on
                                // one line without wrapping. The scroll position is remembered
                                // across recompositions.
                                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                    // Matching ignores case, so a stored category that differs
                                    // from a chip's name only in letter case still highlights that
                                    // chip. A tap stores the item's own spelling, which replaces
                                    // any differently cased value.
                                    categoriesList.forEach { item -> val selected = category.value.equals(item.name, ignoreCase = true); Box(contentAlignment = Alignment.TopStart, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) EmeraldSuccess.copy(alpha = 0.2f) else Slate800).border(1.dp, if (selected) EmeraldSuccess else CardBorderDark, RoundedCornerShape(8.dp)).clickable { category.value = item.name }.padding(horizontal = 10.dp, vertical = 6.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(item.icon, fontSize = 12.sp); Spacer(modifier = Modifier.width(5.dp)); Text(item.name, color = if (selected) EmeraldSuccess else Slate300, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) } } }
                                }
                                // findByName looks up the current category. When it returns a
                                // match, that entry's subtitle shows as a tip. When it returns
                                // null, a 4 dp spacer takes its place and keeps a small gap before
                                // the phone field.
                                RetailerStoreCategories.findByName(category.value)?.let { hint -> Text("💡 ${hint.subtitle}", color = EmeraldSuccess.copy(alpha = 0.9f), fontSize = 10.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp)) } ?: Spacer(modifier = Modifier.height(4.dp))
                                
                                // Non-digits are stripped first. The whole edit is then rejected
                                // if the remaining digits exceed phoneMaxDigits. With a limit of
                                // 10, typing "12-34-56" keeps "123456", but pasting 12 digits is
                                // dropped entirely rather than cut short, and the field keeps its
                                // previous value.
                                OutlinedTextField(
                                    value = phone.value,
                                    onValueChange = { raw -> val clean = raw.filter { it.isDigit() }; if (clean.length <= selectedCountry.phoneMaxDigits) phone.value = clean },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                                    label = { Text("Mobile Number (${selectedCountry.phoneMaxDigits} digits)") },
                                    leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                                    shape = RoundedCornerShape(10.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true
                                )

                                // The length check runs on the raw text before filtering. At most
                                // 4 characters are accepted, and any non-digits among them are
                                // then dropped. For example, "12a4" becomes "124", while "12345"
                                // is rejected and the PIN keeps its old value. The eye icon flips
                                // the shared pinVisible flag, and the digits are masked only while
                                // that flag is false.
                                OutlinedTextField(
                                    value = pin.value,
                                    onValueChange = { raw -> if (raw.length <= 4) pin.value = raw.filter { it.isDigit() } },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                                    label = { Text("Master PIN") },
                                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                                    trailingIcon = { IconButton(onClick = { pinVisible.value = !pinVisible.value }) { Icon(if (pinVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null) } },
                                    visualTransformation = if (pinVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                                    shape = RoundedCornerShape(10.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true
                                )

                                // Any message in errorText shows above Continue, including one
                                // left over from another mode. On this step, only the handler call
                                // below can change it.
                                errorText.value?.let { message -> Text(message, color = RoseError, fontSize = 11.5.sp, modifier = Modifier.padding(bottom = 8.dp)) }

                                // validateStoreDetails receives registerStep and errorText, so any step
                                // change or validation message comes from there, not from this
                                // button.
                                Button(
                                    onClick = { RetailerLoginScreenAuthHandler.validateStoreDetails(selectedCountry, storeName, errorText, phone, pin, registerStep) },
                                    modifier = Modifier.fillMaxWidth().height(44.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary, contentColor = OnMint),
                                    shape = RoundedCornerShape(10.dp)
                                ) { Text("Continue") }
                                
                            } else {
                                // The payment field takes free text; the country's payment label is
                                // its label and its payment placeholder the placeholder, with the
                                // currency symbol at the leading edge.
                                OutlinedTextField(
                                    value = upiVpa.value,
                                    onValueChange = { upiVpa.value = it },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 3.dp),
                                    label = { Text(selectedCountry.paymentLabel) },
                                    placeholder = { Text(selectedCountry.paymentPlaceholder) },
                                    leadingIcon = { Text(selectedCountry.currencySymbol) },
                                    shape = RoundedCornerShape(10.dp), singleLine = true
                                )
                                // The helper line shows the hint together with symbol and code,
                                // and stays visible once the field has text and the placeholder
                                // is gone.
                                Text("${selectedCountry.paymentHint} (${selectedCountry.currencySymbol} ${selectedCountry.currencyCode})", color = Slate400, fontSize = 10.5.sp, modifier = Modifier.padding(start = 4.dp, bottom = 10.dp))

                                // Landmark is free text with no filter or length limit.
                                // validateRecoveryAnswers receives it along with the payment value
                                // and the recovery answers.
                                OutlinedTextField(
                                    value = landmark.value,
                                    onValueChange = { landmark.value = it },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                                    label = { Text("Landmark") },
                                    placeholder = { Text("e.g. Near main market") },
                                    leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                                    shape = RoundedCornerShape(12.dp), singleLine = true
                                )

                                // This form stores answers exactly as typed and does no case
                                // folding itself. The three lines here are fixed text.
                                Text("🔐 Security Recovery PIN Backup", color = Slate200, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 2.dp))
                                Text("Select questions you can easily answer to recover your Master PIN if forgotten:", color = Slate400, fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp))
                                Text("💡 Answers are not case-sensitive (e.g. 'Patna' or 'patna' both work).", color = EmeraldSuccess, fontSize = 11.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))

                                // Each question picker is a Box that holds a clickable field and
                                // its DropdownMenu. This anchors the menu under the field it
                                // belongs to.
                                Text("Security Question 1", color = Slate300, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
                                Box(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                                    // The field shows q1 as it stands. Its Text takes the
                                    // remaining width through weight(1f), which pushes the arrow
                                    // to the end. A tap only sets q1Expanded; it does not change
                                    // q1.
                                    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Slate800).border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)).clickable { q1Expanded.value = true }.padding(horizontal = 14.dp, vertical = 12.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.Security, contentDescription = null, modifier = Modifier.size(18.dp), tint = IndigoLight)
                                            Spacer(modifier = Modifier.width(10.dp))
                                            Text(q1.value, color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = Slate400)
                                        }
                                    }
                                    // A pick sets q1 and closes the menu in the same click.
                                    // Dismissing the menu without a pick leaves q1 unchanged.
                                    DropdownMenu(
                                        expanded = q1Expanded.value,
                                        onDismissRequest = { q1Expanded.value = false },
                                        modifier = Modifier.background(Slate800).border(1.dp, CardBorderDark, RoundedCornerShape(8.dp))
                                    ) {
                                        // The question already picked for the other slot is not offered again
                                        securityQuestionPool.filter { it != q2.value }.forEach { question -> DropdownMenuItem(text = { Text(question) }, onClick = { q1.value = question; q1Expanded.value = false }) }
                                    }
                                }
                                // a1 has a placeholder but no label. It keeps whatever is typed,
                                // including leading or trailing spaces.
                                OutlinedTextField(
                                    value = a1.value,
                                    onValueChange = { a1.value = it },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                                    placeholder = { Text("Your answer") },
                                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                                    shape = RoundedCornerShape(12.dp), singleLine = true
                                )

                                // Question 2 works like question 1 but has its own expanded flag
                                // and answer holder.
                                Text("Security Question 2", color = Slate300, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
                                Box(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                                    // Tapping this field only sets q2Expanded, which leaves q1's
                                    // menu state untouched.
                                    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Slate800).border(1.dp, CardBorderDark, RoundedCornerShape(12.dp)).clickable { q2Expanded.value = true }.padding(horizontal = 14.dp, vertical = 12.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.Security, contentDescription = null, modifier = Modifier.size(18.dp), tint = IndigoLight)
                                            Spacer(modifier = Modifier.width(10.dp))
                                            Text(q2.value, color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                                            Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = Slate400)
                                        }
                                    }
                                    DropdownMenu(
                                        expanded = q2Expanded.value,
                                        onDismissRequest = { q2Expanded.value = false },
                                        modifier = Modifier.background(Slate800).border(1.dp, CardBorderDark, RoundedCornerShape(8.dp))
                                    ) {
                                        // This list leaves out q1's current text, just as question
                                        // 1's list leaves out q2. A pick therefore never makes q1
                                        // and q2 equal. They can match only if the caller passes
                                        // them in that way.
                                        securityQuestionPool.filter { it != q1.value }.forEach { question -> DropdownMenuItem(text = { Text(question) }, onClick = { q2.value = question; q2Expanded.value = false }) }
                                    }
                                }
                                // a2, like a1, is stored exactly as typed. It reaches
                                // validateRecoveryAnswers together with a1, q1 and q2.
                                OutlinedTextField(
                                    value = a2.value,
                                    onValueChange = { a2.value = it },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                                    placeholder = { Text("Your answer") },
                                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                                    shape = RoundedCornerShape(12.dp), singleLine = true
                                )

                                // Step 2 shows the same errorText holder as step 1, so a message
                                // written there stays visible here until something clears or
                                // replaces it.
                                errorText.value?.let { message -> Text(message, color = RoseError, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp)) }

                                // Back and Create Store split the row 40 to 60 through their
                                // weights.
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Back returns to step 1 and clears the error. Every field
                                    // keeps its value, because the holders belong to the caller,
                                    // so moving back and forth needs no retyping.
                                    OutlinedButton(
                                        onClick = { registerStep.value = 1; errorText.value = null },
                                        modifier = Modifier.weight(0.4f).height(48.dp),
                                        shape = RoundedCornerShape(12.dp)
                                    ) { Text("Back") }
                                    // validateRecoveryAnswers receives every registration holder,
                                    // plus the scope, session manager, context, success callback,
                                    // isLoading and newlyCreatedRecoveryCode. Any write to
                                    // newlyCreatedRecoveryCode therefore comes from there. While
                                    // isLoading is true, the button is disabled and shows a small
                                    // spinner instead of its text, which blocks repeat taps during
                                    // a pending request.
                                    Button(
                                        onClick = { RetailerLoginScreenAuthHandler.validateRecoveryAnswers(coroutineScope, landmark, errorText, a1, a2, q1, q2, sessionManager, context, selectedCountry, onAuthSuccess, isLoading, phone, storeName, storeRole, category, pin, upiVpa, newlyCreatedRecoveryCode) },
                                        modifier = Modifier.weight(0.6f).height(48.dp),
                                        enabled = !isLoading.value,
                                        colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                                        shape = RoundedCornerShape(12.dp)
                                    ) { if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Create Store") }
                                }
                            }
                    }

                    // Owner login shows the country, mobile number and Master PIN, a reset link,
                    // and a Login button. Under the conditions checked below, it can also show a
                    // fingerprint button and a debug shortcut.
                    if (authMode.value == 0) {
                        // This is the same picker as in registration, with the same holders, so a
                        // country picked there is already shown here.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable { countryMenuExpanded.value = true },
                                shape = RoundedCornerShape(10.dp),
                                color = Slate800,
                                border = BorderStroke(1.dp, CardBorderDark)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // As in registration, this label comes from the constructor's
                                    // selectedCountry.
                                    Text("${selectedCountry.flag} ${selectedCountry.name} (${selectedCountry.dialCode})", color = Slate400, fontSize = 10.5.sp)
                                }
                            }

                            DropdownMenu(
                                expanded = countryMenuExpanded.value,
                                onDismissRequest = { countryMenuExpanded.value = false },
                                modifier = Modifier
                                    .fillMaxWidth(0.85f)
                                    .background(Slate900)
                                    .border(1.dp, CardBorderDark, RoundedCornerShape(8.dp))
                            ) {
                                // This is the same call and the same holders as in the other
                                // modes.
                                CountryMenuItems(sessionManager, selectedCountryCode, phone, countryMenuExpanded)
                            }
                        }

                        // This uses the same digit filter and limit as in registration. phone is
                        // one holder for every mode, so a number typed here is already filled in
                        // on the staff and registration forms.
                        OutlinedTextField(
                            value = phone.value,
                            onValueChange = { raw -> val clean = raw.filter { it.isDigit() }; if (clean.length <= selectedCountry.phoneMaxDigits) phone.value = clean },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            label = { Text("Mobile Number (${selectedCountry.phoneMaxDigits} digits)") },
                            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                            shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true
                        )

                        // The same 4-character rule applies as for the registration PIN, and it
                        // uses the same pin holder, so a Master PIN typed while registering
                        // carries over into this field.
                        OutlinedTextField(
                            value = pin.value,
                            onValueChange = { raw -> if (raw.length <= 4) pin.value = raw.filter { it.isDigit() } },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                            label = { Text("Master PIN") },
                            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                            trailingIcon = { IconButton(onClick = { pinVisible.value = !pinVisible.value }) { Icon(if (pinVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null) } },
                            visualTransformation = if (pinVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                            shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true
                        )

                        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.End) {
                            // The link clears any error first and then only raises
                            // showResetPinDialog. This column draws no dialog of its own.
                            Text(
                                "Forgot Master PIN?",
                                color = IndigoLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { errorText.value = null; showResetPinDialog.value = true }
                            )
                        }

                        // The error line sits between the reset link and Login. Fingerprint
                        // failures also land here, because they write to the same errorText.
                        errorText.value?.let { message -> Text(message, color = RoseError, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp)) }

                        // validatePinLogin receives phone, pin, errorText and isLoading, together
                        // with the scope, session manager and success callback. While isLoading is
                        // true, the button is disabled and shows a spinner.
                        Button(
                            onClick = { RetailerLoginScreenAuthHandler.validatePinLogin(selectedCountry, coroutineScope, phone, errorText, pin, sessionManager, onAuthSuccess, isLoading) },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !isLoading.value,
                            colors = ButtonDefaults.buttonColors(containerColor = EmeraldSuccess),
                            shape = RoundedCornerShape(12.dp)
                        ) { if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Login") }

                        // canUseBiometric is a plain constructor value, so the fingerprint button
                        // is either present or absent for the whole life of this instance.
                        if (canUseBiometric) {
                            Spacer(modifier = Modifier.height(10.dp))
                            OutlinedButton(
                                onClick = {
                                    // The prompt needs a FragmentActivity host; otherwise nothing happens
                                    val activity = context as? FragmentActivity
                                    if (activity != null) {
                                        // On success, the prompt calls launchRecentLogin with
                                        // lastPhone and savedPin from the constructor, not with
                                        // the phone and PIN fields, so what is typed plays no part
                                        // in this path. On failure, the error string goes into
                                        // errorText and shows in the red line above Login. The
                                        // button is disabled while isLoading is true.
                                        BiometricHelper.showBiometricPrompt(
                                            activity,
                                            "Unlock DigiParchi Counter",
                                            "Touch fingerprint sensor to enter counter",
                                            { RetailerLoginScreenAuthHandler.launchRecentLogin(coroutineScope, lastPhone, savedPin, sessionManager, onAuthSuccess, isLoading, errorText) },
                                            { err -> errorText.value = err }
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                enabled = !isLoading.value,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = EmeraldSuccess),
                                border = BorderStroke(1.dp, EmeraldSuccess.copy(alpha = 0.5f))
                            ) { Text("Login with Fingerprint") }
                        }

                        // Debug-only shortcut that fills in the demo store credentials
                        if (BuildConfig.DEBUG) {
                            Spacer(modifier = Modifier.height(10.dp))
                            // Tapping the strip overwrites phone and pin with the values shown on
                            // its label and clears any error. It does not log in, so Login must
                            // still be tapped.
                            Box(
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Slate800)
                                    .clickable { phone.value = "9876543210"; pin.value = "1234"; errorText.value = null }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("⚡ 1-Tap Autofill Demo Store (9876543210 / 1234)", color = EmeraldSuccess, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }

                    // Staff login uses the same country picker and phone holder as owner login.
                    // The PIN goes into staffPin, a holder kept apart from the Master PIN.
                    if (authMode.value == 1) {
                        // This is the same picker and the same holders as in the other two modes.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable { countryMenuExpanded.value = true },
                                shape = RoundedCornerShape(10.dp),
                                color = Slate800,
                                border = BorderStroke(1.dp, CardBorderDark)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${selectedCountry.flag} ${selectedCountry.name} (${selectedCountry.dialCode})", color = Slate400, fontSize = 10.5.sp)
                                }
                            }

                            DropdownMenu(
                                expanded = countryMenuExpanded.value,
                                onDismissRequest = { countryMenuExpanded.value = false },
                                modifier = Modifier
                                    .fillMaxWidth(0.85f)
                                    .background(Slate900)
                                    .border(1.dp, CardBorderDark, RoundedCornerShape(8.dp))
                            ) {
                                CountryMenuItems(sessionManager, selectedCountryCode, phone, countryMenuExpanded)
                            }
                        }

                        // This uses the same digit filter and limit as the other phone fields;
                        // only the label text differs.
                        OutlinedTextField(
                            value = phone.value,
                            onValueChange = { raw -> val clean = raw.filter { it.isDigit() }; if (clean.length <= selectedCountry.phoneMaxDigits) phone.value = clean },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            label = { Text("Store Mobile Number (${selectedCountry.phoneMaxDigits} digits)") },
                            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                            shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true
                        )

                        // staffPin follows the same 4-character rule as the Master PIN. Its eye
                        // icon flips the shared pinVisible holder, so revealing the Staff PIN also
                        // leaves the Master PIN fields revealed in the other modes.
                        OutlinedTextField(
                            value = staffPin.value,
                            onValueChange = { raw -> if (raw.length <= 4) staffPin.value = raw.filter { it.isDigit() } },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            label = { Text("Staff PIN") },
                            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                            trailingIcon = { IconButton(onClick = { pinVisible.value = !pinVisible.value }) { Icon(if (pinVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null) } },
                            visualTransformation = if (pinVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                            shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true
                        )

                        // This is fixed explanatory text only; nothing in this column decides what
                        // a staff session may do.
                        Text("Owner away? Use store mobile + this Staff PIN. You can pack slips only — settlement, ledger, payouts and settings stay locked for the owner.", color = Slate400, fontSize = 11.sp, modifier = Modifier.padding(bottom = 14.dp))

                        errorText.value?.let { message -> Text(message, color = RoseError, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp)) }

                        // validateStaffLogin receives staffPin instead of pin, plus phone,
                        // errorText, isLoading, the scope, the session manager and the success
                        // callback. The same disable-and-spinner rule applies while loading.
                        Button(
                            onClick = { RetailerLoginScreenAuthHandler.validateStaffLogin(selectedCountry, coroutineScope, phone, errorText, staffPin, sessionManager, onAuthSuccess, isLoading) },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !isLoading.value,
                            colors = ButtonDefaults.buttonColors(containerColor = EmeraldPrimary, contentColor = OnMint),
                            shape = RoundedCornerShape(12.dp)
                        ) { if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Staff Login") }

                        // Debug-only shortcut that fills in the demo staff credentials
                        if (BuildConfig.DEBUG) {
                            Spacer(modifier = Modifier.height(10.dp))
                            // Like the owner shortcut, this fills phone and staffPin from its
                            // label and clears the error without logging in. Because phone is
                            // shared, the number also appears in the other modes.
                            Box(
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Slate800)
                                    .clickable { phone.value = "9876543210"; staffPin.value = "4321"; errorText.value = null }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("⚡ 1-Tap Autofill Demo Staff (9876543210 / 4321)", color = IndigoLight, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
}
