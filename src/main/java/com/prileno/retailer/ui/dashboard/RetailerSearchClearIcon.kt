/*
 * Shows a small clear button in the search field only while the shared query holds non-whitespace
 * text. Tapping it empties the query, which hides the button again on recomposition.
 */
package com.prileno.retailer.ui.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.ui.theme.slate400

internal class RetailerSearchClearIcon(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
    // A query of only spaces counts as blank, so no button appears for it.
    if (searchQuery.value.isNotBlank()) {
        IconButton(onClick = { searchQuery.value = "" }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Clear, null, modifier = Modifier.size(14.dp), tint = slate400)
        }
    }
}
}
