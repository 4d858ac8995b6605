package com.prileno.retailer.ui.packing

import androidx.compose.ui.graphics.Color
import com.prileno.retailer.ui.delivery.DispatchCard
import com.prileno.retailer.ui.delivery.DispatchCardLift
import com.prileno.retailer.ui.delivery.DispatchMuted
import com.prileno.retailer.ui.khata.LedgerInk

// Packing screen palette: the same card, ink and muted tones as the ledger and dispatch screens,
// plus a sky accent for orders out for delivery.
internal val PackCard = DispatchCard
internal val PackCardLift = DispatchCardLift
internal val PackInk = LedgerInk
internal val PackMuted = DispatchMuted
internal val PackSky = Color(0xFF38BDF8)
