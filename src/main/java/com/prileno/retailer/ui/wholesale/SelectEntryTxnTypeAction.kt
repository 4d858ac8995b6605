/*
 * Records which party a new khata entry is for and which transaction type was picked, as a
 * one-argument callback taking that type.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.KhataPartyDto

class SelectEntryTxnTypeAction(
    private val party: KhataPartyDto,
    private val selectedPartyForEntry: MutableState<KhataPartyDto?>,
    private val entryTxnType: MutableState<String>
) : (String) -> Unit {
    override fun invoke(txnType: String) {
        selectedPartyForEntry.value = party
        entryTxnType.value = txnType
    }
}
