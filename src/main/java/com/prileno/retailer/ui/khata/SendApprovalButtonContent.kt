/*
 * Fills a button's row with its label and, while the submission state is true, a small spinner in
 * front of it. The isSubmitting state is read during composition, so flipping it recomposes the
 * content to add or drop the spinner.
 */
package com.prileno.retailer.ui.khata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.retailer.ui.theme.EmeraldSuccess
import com.prileno.retailer.ui.theme.Slate950

// Content of the Send-for-Approval button; shows a spinner while the entry is being submitted.
internal class SendApprovalButtonContent(
    private val accentColor: Color,
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isSubmitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Slate950,
                strokeWidth = 2.dp
            )
            // The spacer sits inside the same branch, so the text has no leading gap once the
            // spinner is gone.
            Spacer(Modifier.width(6.dp))
        }
        // Text color depends on exact equality with EmeraldSuccess: that accent gets dark Slate950
        // text, and any other accent gets white, while the spinner is always Slate950.
        Text(
            "Send for Approval",
            color = if (accentColor == EmeraldSuccess) Slate950 else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
    }
}
