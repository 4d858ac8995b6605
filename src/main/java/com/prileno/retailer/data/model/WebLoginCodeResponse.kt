/*
 * Holds a web login code reply in which every field may be absent.
 */
package com.prileno.retailer.data.model

data class WebLoginCodeResponse(
    val success: Boolean? = null,
    val active: Boolean? = null,
    val code: String? = null,
    val expires_in_seconds: Long? = null,
    val expires_at: String? = null,
    val message: String? = null
) {
    /**
     * True only for a non-blank code with success or active true; a blank code gives false even if
     * both are true.
     */
    val isActiveCode: Boolean get() =
        !code.isNullOrBlank() && ((success == true) || (active == true))
}
