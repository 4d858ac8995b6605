package com.prileno.retailer.ui.theme

// The camelCase spelling of the palette tokens in Color.kt, which some screens import. (A file of
// its own: in one file the JVM getters of both spellings would clash.)

val slate100 = Slate100
val slate200 = Slate200
val slate300 = Slate300
val slate400 = Slate400
val slate500 = Slate500
val slate600 = Slate600
val slate700 = Slate700
val slate800 = Slate800
val slate900 = Slate900
val slate950 = Slate950
val emeraldPrimary = EmeraldPrimary
val emeraldDark = EmeraldDark
val emeraldLight = EmeraldLight
val emeraldSuccess = EmeraldSuccess
val onMint = OnMint
val amberWarning = AmberWarning
val roseError = RoseError
val roseLight = RoseLight
val crimsonError = CrimsonError
val coral400 = Coral400
val goldAccent = GoldAccent
val indigoPrimary = IndigoPrimary
val indigo600 = Indigo600
val indigoLight = IndigoLight
val indigoAccent = IndigoAccent
val indigoDark = IndigoDark
val cardBorderDark = CardBorderDark
val cardBackgroundDark = CardBackgroundDark
val mintCtaBrush = MintCtaBrush
val atmosphereBrush = AtmosphereBrush
