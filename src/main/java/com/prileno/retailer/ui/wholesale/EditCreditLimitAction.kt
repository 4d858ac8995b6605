/*
 * Marks a party as selected for credit limit editing and prefills the limit input.
 */
package com.prileno.retailer.ui.wholesale

import androidx.compose.runtime.MutableState

import com.prileno.retailer.data.model.KhataPartyDto

class EditCreditLimitAction(
    private val party: KhataPartyDto,
    private val selectedPartyForLimit: MutableState<KhataPartyDto?>,
    private val limitInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedPartyForLimit.value = party
        // A zero or negative limit prefills as blank; a positive one loses any fraction through
        // toInt.
        limitInput.value = if (party.max_credit_limit <= 0) "" else party.max_credit_limit.toInt().toString()
    }
}
