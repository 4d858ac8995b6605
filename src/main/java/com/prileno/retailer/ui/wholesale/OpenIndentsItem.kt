/*
 * Renders one lazy-list item as a bordered dark card and hands the card body to
 * OpenIndentsCardContent. The class bundles the open-indent list state, the pending khata state, a
 * coroutine scope, a context and a session manager. A caller builds the holder once and invokes it
 * with a LazyItemScope. All five values pass unchanged into the card content.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.B2BKhataPendingEntry
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.slate900
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

// State captured by the restock list item.
internal class OpenIndentsItem(
    val myOpenIndents: MutableState<List<OrderFullDto>>,
    val coroutineScope: CoroutineScope,
    val context: Context,
    val sessionManager: RetailerSessionManager,
    val pendingKhata: MutableState<List<B2BKhataPendingEntry>>,
)

/**
 * As an operator invoke, an instance is called like a function, for example item(this) inside a
 * LazyColumn item block.
 */
@Composable
internal operator fun OpenIndentsItem.invoke(scope: LazyItemScope) {
    /**
     * The border and the card shape both use 12.dp corners, so the outline follows the card's
     * rounded edge.
     */
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .border(1.dp, cardBorderDark, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = slate900),
    ) {
        // The content holder is built and then invoked at once with the Card's ColumnScope
        // receiver (this), the same holder-then-invoke pattern used in this file.
        OpenIndentsCardContent(
            myOpenIndents = myOpenIndents,
            coroutineScope = coroutineScope,
            context = context,
            sessionManager = sessionManager,
            pendingKhata = pendingKhata,
        )(this)
    }
}
