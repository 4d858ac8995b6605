/*
 * Renders the dashboard's single-line search box as a lazy-list item bound two-way to a shared
 * query state. Typing writes each new value into searchQuery. The field, its trailing clear button
 * and any other reader of that state recompose from it, so clearing from the icon also empties the
 * field.
 */
package com.prileno.retailer.ui.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.indigoLight
import com.prileno.retailer.ui.theme.slate100
import com.prileno.retailer.ui.theme.slate200
import com.prileno.retailer.ui.theme.slate400
import com.prileno.retailer.ui.theme.slate900

internal class RetailerSearchFieldItem(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(
    scope: LazyItemScope
) {
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        textStyle = TextStyle(fontSize = 12.5.sp),
        placeholder = { Text("Search orders, phone, rider…", fontSize = 12.5.sp, color = slate400) },
        leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp), tint = slate400) },
        trailingIcon = { RetailerSearchClearIcon(searchQuery)() },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = slate100, unfocusedTextColor = slate200,
            focusedContainerColor = slate900, unfocusedContainerColor = slate900,
            focusedBorderColor = indigoLight, unfocusedBorderColor = cardBorderDark
        )
    )
}
}
