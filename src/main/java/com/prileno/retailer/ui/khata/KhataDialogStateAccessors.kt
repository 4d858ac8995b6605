/*
 * Holds private, file-scoped read and write helpers over Compose MutableState for each field of
 * the add-party dialog, including a submitting flag that gates dismissal. Each pair reads or
 * assigns the state's value directly, with no validation or conversion.
 */
package com.prileno.retailer.ui.khata

import androidx.compose.runtime.MutableState

// Accessors for the remembered state of the add-party dialog.
private fun readPartyName(partyName: MutableState<String>) = partyName.value

/**
 * Assigning through MutableState lets Compose recompose whatever read this value.
 */
private fun writePartyName(partyName: MutableState<String>, value: String) { partyName.value = value }

private fun readPartyPhone(partyPhone: MutableState<String>) = partyPhone.value

private fun writePartyPhone(partyPhone: MutableState<String>, value: String) { partyPhone.value = value }

private fun readAmountText(amountText: MutableState<String>) = amountText.value

private fun writeAmountText(amountText: MutableState<String>, value: String) { amountText.value = value }

/**
 * The transaction type is kept as a free String; nothing here limits which values it may hold.
 */
private fun readTxnType(txnType: MutableState<String>) = txnType.value

private fun writeTxnType(txnType: MutableState<String>, value: String) { txnType.value = value }

private fun readNoteText(noteText: MutableState<String>) = noteText.value

private fun writeNoteText(noteText: MutableState<String>, value: String) { noteText.value = value }

private fun readShareOnWhatsApp(shareOnWhatsApp: MutableState<Boolean>) = shareOnWhatsApp.value

private fun writeShareOnWhatsApp(shareOnWhatsApp: MutableState<Boolean>, value: Boolean) { shareOnWhatsApp.value = value }

private fun readErrorText(errorText: MutableState<String>) = errorText.value

/**
 * The error text is a non-null String, so it is written whole rather than cleared to null.
 */
private fun writeErrorText(errorText: MutableState<String>, value: String) { errorText.value = value }

private fun readIsSubmitting(isSubmitting: MutableState<Boolean>) = isSubmitting.value

private fun writeIsSubmitting(isSubmitting: MutableState<Boolean>, value: Boolean) { isSubmitting.value = value }

// The dialog cannot be dismissed while a submission is in progress.
private fun dismissIfNotSubmitting(onDismiss: () -> Unit, isSubmitting: MutableState<Boolean>) {
    // With isSubmitting true the call does nothing; with false, onDismiss runs once.
    if (!readIsSubmitting(isSubmitting)) onDismiss()
}
