package com.prileno.retailer.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Button content that shows a spinner while isSaving is true and a save icon otherwise.
 */
internal class StoreSettingsSaveLabel(private val isSaving: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        buttonScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C:StoreSettingsScreen.kt#ripvex")
        val dirty = changed
        if (dirty and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1924352243,
                    dirty,
                    -1,
                    "com.prileno.retailer.ui.settings.StoreSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoreSettingsScreen.kt:1146)"
                )
            }
            // Reading isSaving.value here ties this label to that state, so it recomposes when
            // saving starts or ends.
            if (isSaving.value) {
                // Each branch has its own group key, so switching branches replaces the spinner's
                // slots instead of reusing them for the icon. Every start must be matched by
                // endReplaceGroup.
                composer.startReplaceGroup(-1481452543)
                sourceInformation(composer, "1147@60185L99,1148@60309L39,1149@60373L65")
                // The spinner and the icon share the 16.dp size and 6.dp gap, so the label's
                // height stays steady when the branches swap.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp, composer = composer, changed = 438, param5 = 24)
                Spacer(modifier = Modifier.width(6.dp), composer = composer, changed = 6)
                Text(text = "Saving...", fontSize = 13.sp, fontWeight = FontWeight.Bold, composer = composer, changed = 199686, changed1 = 0, param2 = 131030)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1481148154)
                sourceInformation(composer, "1151@60492L84,1152@60601L39,1153@60665L75")
                // contentDescription is null because the text beside the icon already states the
                // action.
                Icon(
                    imageVector = Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp), composer = composer, changed = 432, param6 = 8
                )
                Spacer(modifier = Modifier.width(6.dp), composer = composer, changed = 6)
                Text(text = "Save Store Settings", fontSize = 13.sp, fontWeight = FontWeight.Bold, composer = composer, changed = 199686, changed1 = 0, param2 = 131030)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
