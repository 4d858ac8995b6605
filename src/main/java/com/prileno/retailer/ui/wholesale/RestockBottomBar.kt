/*
 * Renders the restock screen's bottom bar. The class holds the screen's shared state, and its
 * composable invoke turns that state into two flags. One flag says whether a supplier is set, and
 * the other says whether the order can be dispatched. Both flags go to RestockBottomBarContent
 * along with the same MutableState objects. Writes made there, such as to isSubmitting or buyStep,
 * are therefore seen by whoever owns those states.
 */
package com.prileno.retailer.ui.wholesale

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prileno.retailer.data.model.OrderItemRequest
import com.prileno.retailer.data.model.StoreCountry
import com.prileno.retailer.data.model.WholesalerDto
import com.prileno.retailer.utils.RetailerSessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are shared with the caller rather than copied into local state.
 * transportMode and vehicleDriverDetails are plain strings, fixed when the bar is built.
 */
class RestockBottomBar(
    private val selectedWholesaler: MutableState<WholesalerDto?>,
    private val manualSupplierPhone: MutableState<String>,
    private val itemsList: MutableState<List<OrderItemRequest>>,
    private val context: Context,
    private val storeCountry: StoreCountry,
    private val coroutineScope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val sessionManager: RetailerSessionManager,
    private val onBack: () -> Unit,
    private val buyStep: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val paymentTerm: MutableState<String>,
    private val transportMode: String,
    private val vehicleDriverDetails: String
) {
/**
 * The operator lets a built instance be called like a function, as in RestockBottomBar(...)().
 */
@Composable
operator fun invoke() {

                    // Trim removes only outer spaces. For example, " 98765 43210 " counts 11
                    // characters and passes, while "12345" fails unless a wholesaler is selected.
                    val supplierOk = selectedWholesaler.value != null || manualSupplierPhone.value.trim().length >= 10
                    val cartOk = itemsList.value.isNotEmpty()
                    // Dispatch needs at least one cart item as well as a supplier.
                    val canSubmit = cartOk && supplierOk
                    // The surface spans the full width and sits above the system navigation bar.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding(),
                        color = Color(0xFF0A0F14),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f)),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp
                    ) {
                        // The content is built and invoked at once, receiving hasSupplier and
                        // canDispatch as separate flags.
                        RestockBottomBarContent(
                                coroutineScope = coroutineScope,
                                itemsList = itemsList,
                                transportMode = transportMode,
                                vehicleDriverDetails = vehicleDriverDetails,
                                onBack = onBack,
                                context = context,
                                storeCountry = storeCountry,
                                prefs = prefs,
                                hasSupplier = supplierOk,
                                canDispatch = canSubmit,
                                paymentTerm = paymentTerm,
                                selectedWholesaler = selectedWholesaler,
                                manualSupplierPhone = manualSupplierPhone,
                                sessionManager = sessionManager,
                                isSubmitting = isSubmitting,
                                buyStep = buyStep
                            )()
                    }
                }
}
