/*
 * Wraps app content in one dark Material 3 theme and, on a real device, tints the system bars to
 * match it. The color scheme is built once at file level from palette values, and the composable
 * passes it with the shared typography into MaterialTheme.
 */
package com.prileno.retailer.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val SoftWhite = Color(0xFFE8EDF5)

private val PremiumDarkScheme = darkColorScheme(
    primary = EmeraldPrimary,
    onPrimary = OnMint,
    primaryContainer = EmeraldDark,
    onPrimaryContainer = EmeraldLight,
    secondary = EmeraldLight,
    onSecondary = OnMint,
    tertiary = AmberWarning,
    onTertiary = Slate950,
    background = Slate950,
    onBackground = SoftWhite,
    surface = Slate900,
    onSurface = SoftWhite,
    surfaceVariant = Slate800,
    onSurfaceVariant = Slate400,
    outline = Hairline,
    outlineVariant = CardBorderDark,
    error = RoseError,
    onError = Slate100,
)

@Composable
fun DigiParchiTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Skipped in preview or edit mode, where the view's context may not be an Activity and the
    // cast below would fail.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors are reapplied
        // whenever this theme recomposes.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Slate950.toArgb()
            window.navigationBarColor = Slate950.toArgb()
            // Turning off light status bar appearance keeps the status bar icons light against the
            // dark bar color.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = PremiumDarkScheme,
        typography = Typography,
        content = content,
    )
}
