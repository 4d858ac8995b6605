/*
 * Defines the app's colors as top-level Color values, plus two gradient brushes built from them.
 * Screens import these tokens directly or through their camelCase aliases.
 */
package com.prileno.retailer.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// The app's palette (Tailwind names). Each token is defined once; ColorAliases.kt gives the
// camelCase spelling that some screens import.

val Slate100 = Color(0xFFF1F5F9)
val Slate200 = Color(0xFFE2E8F0)
val Slate300 = Color(0xFFCBD5E1)
val Slate400 = Color(0xFF94A3B8)
val Slate500 = Color(0xFF64748B)
val Slate600 = Color(0xFF475569)
val Slate700 = Color(0xFF334155)
val Slate800 = Color(0xFF1E293B)
val Slate850 = Color(0xFF172033)
val Slate900 = Color(0xFF0F172A)
val Slate950 = Color(0xFF020617)
val SlateDeep = Color(0xFF0B1120)

val EmeraldPrimary = Color(0xFF10B981)
val EmeraldDark = Color(0xFF047857)
val EmeraldLight = Color(0xFF6EE7B7)
val EmeraldSuccess = Color(0xFF34D399)
val OnMint = Color(0xFF022C22)

val AmberWarning = Color(0xFFF59E0B)
val AmberAction = Color(0xFFFBBF24)
val RoseError = Color(0xFFF43F5E)
val RoseLight = Color(0xFFFDA4AF)
val CrimsonError = Color(0xFFDC2626)
val Coral400 = Color(0xFFFB923C)
val GoldAccent = Color(0xFFFACC15)

val IndigoPrimary = Color(0xFF6366F1)
val Indigo600 = Color(0xFF4F46E5)
val IndigoLight = Color(0xFFA5B4FC)
val IndigoAccent = Color(0xFF818CF8)
val IndigoDark = Color(0xFF3730A3)

/**
 * Hairline has the same value as Slate800 but is a separate token. Changing one does not change
 * the other.
 */
val Hairline = Color(0xFF1E293B)
val CardBorderDark = Color(0xFF2A3545)
val CardBackgroundDark = Color(0xFF121820)
val NavySurface = Color(0xFF0F1B2D)
val WhiteSurface = Color(0xFFFFFFFF)
/**
 * The only token here whose alpha byte is below FF, so it blends with whatever is drawn beneath
 * it.
 */
val LightGreyOverlay = Color(0x1AFFFFFF)

val DigiSaffron = Color(0xFFFF9933)
val DigiMoneyGreen = Color(0xFF22C55E)
val DigiDangerRed = Color(0xFFEF4444)

val AlarmPulseDeep = Color(0xFF7F1D1D)
val AlarmPulseMid = Color(0xFFB91C1C)

/**
 * The brushes must stay below the colors they read, because top-level values in one file are set
 * up in the order they are written.
 */
val MintCtaBrush = Brush.horizontalGradient(listOf(EmeraldPrimary, EmeraldSuccess))
/**
 * This gradient runs from top to bottom, from Slate900 to Slate950.
 */
val AtmosphereBrush = Brush.verticalGradient(listOf(Slate900, Slate950))
