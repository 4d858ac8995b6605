/*
 * Renders a form for registering a delivery boy, with a name field, a phone field, an optional
 * error line and a Register button. All its state lives in MutableState holders passed in by the
 * caller, and changing them redraws the form. On Register, input is checked, then stored through
 * the session manager, the rider list is reloaded from it, upsertDeliveryBoy is launched in the
 * given scope, and the inputs are reset. The StoreCountry sets the phone limits: the maximum digit
 * count bounds typing and the minimum bounds submission.
 */
package com.prileno.retailer.ui.delivery

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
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
import com.prileno.retailer.ui.theme.indigoPrimary
import com.prileno.retailer.ui.theme.roseError
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.utils.RetailerSessionManager
import com.prileno.retailer.utils.SavedDeliveryBoy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DeliveryBoyForm(
    sessionManager: RetailerSessionManager,
    scope: CoroutineScope,
    context: Context,
    newName: MutableState<String>,
    newPhone: MutableState<String>,
    country: StoreCountry,
    errorMessage: MutableState<String?>,
    ridersList: MutableState<List<SavedDeliveryBoy>>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Add New Delivery Boy", color = slate200, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1.1 and 1.3 give the name field about 46% and the phone field about 54% of
            // the row width left after the 8 dp gap.
            OutlinedTextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                placeholder = { Text("Full Name") },
                modifier = Modifier.weight(1.1f),
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )

            OutlinedTextField(
                value = newPhone.value,
                // Keep only digits and ignore input beyond the country's maximum length
                onValueChange = { text ->
                    val digitsOnly = text.filter { it.isDigit() }
                    if (digitsOnly.length <= country.phoneMaxDigits) {
                        newPhone.value = digitsOnly
                    }
                },
                placeholder = { Text("Mobile (${country.phoneMaxDigits} digits)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.weight(1.3f),
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
        }

        // The error line shows only while errorMessage is non-null, and a successful register sets
        // it back to null.
        if (errorMessage.value != null) {
            Text(errorMessage.value!!, color = roseError, fontSize = 10.5.sp)
        }

        Button(
            onClick = {
                val name = newName.value.trim()
                val phone = newPhone.value.trim()
                if (name.length < 2) {
                    errorMessage.value = "Please enter rider name."
                } else if (phone.length < country.phoneMinDigits) {
                    errorMessage.value = "Please enter a valid mobile number (at least ${country.phoneMinDigits} digits)."
                } else {
                    sessionManager.addDeliveryBoy(name, phone)
                    // The list is read back from the session manager after adding, so ridersList
                    // holds what was stored and anything reading it redraws.
                    ridersList.value = sessionManager.getDeliveryBoys()
                    // upsertDeliveryBoy is not awaited, so the fields clear and the toast shows
                    // before it finishes.
                    scope.launch {
                        upsertDeliveryBoy(name, phone)
                    }
                    newName.value = ""
                    newPhone.value = ""
                    errorMessage.value = null
                    Toast.makeText(context, "Added $name", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().height(36.dp),
            colors = ButtonDefaults.buttonColors(containerColor = indigoPrimary),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("Register", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
