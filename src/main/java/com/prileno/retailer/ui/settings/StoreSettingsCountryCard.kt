package com.prileno.retailer.ui.settings

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.ui.theme.cardBorderDark
import com.prileno.retailer.ui.theme.slate900

/**
 * Lazy-list item that draws one full-width bordered card. Its body is
 * StoreSettingsCountryCardContent, which receives these same state holder objects, so both read
 * and write one set of values.
 */
internal class StoreSettingsCountryCard(
    private val storeCountry: StoreCountry,
    private val context: Context,
    private val payoutMode: MutableState<String>,
    private val upiVpa: MutableState<String>,
    private val bankAccountNo: MutableState<String>,
    private val bankIfsc: MutableState<String>,
    private val bankAccountName: MutableState<String>,
    private val storeAddress: MutableState<String>,
    private val storeLandmark: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C750@37888L37,754@38106L11909,748@37785L12230:StoreSettingsScreen.kt#ripvex")
        val dirty = changed
        // The card is skipped only when the change flags masked with 0x11 equal 16 and the
        // composer allows skipping. Any other flags compose it again.
        if (dirty and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -29499099,
                    dirty,
                    -1,
                    "com.prileno.retailer.ui.settings.StoreSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoreSettingsScreen.kt:748)"
                )
            }
            // The border shape and the card shape both use 14.dp corners. If they differ, the
            // border no longer follows the card's rounded edge.
            Card(modifier = (Modifier.fillMaxWidth()).border(
                width = 1.dp,
                color = cardBorderDark,
                shape = RoundedCornerShape(14.dp)
            ), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = slate900), content = rememberComposableLambda(
                key = -468200333, tracked = true, block = StoreSettingsCountryCardContent(
                    storeCountry, context, payoutMode, upiVpa, bankAccountNo, bankIfsc, bankAccountName, storeAddress, storeLandmark
                ), composer = composer, changed = 54
            ), composer = composer, changed = 196608, param4 = 24)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
