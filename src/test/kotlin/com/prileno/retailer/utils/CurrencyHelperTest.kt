/*
 * Checks that dial-code stripping and international formatting keep a local number's own leading
 * 91, however the code is written.
 */
package com.prileno.retailer.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CurrencyHelperTest {
    @Test
    fun aLocalNumberBeginningWithTheDialCodeDigitsKeepsThemWhicheverWayTheCodeIsWritten() {
        assertEquals("9122200022", CurrencyHelper.stripDialCode("+91 9122200022", "+91"))
        assertEquals("9122200022", CurrencyHelper.stripDialCode("91-91222-00022", "+91"))
        assertEquals("919122200022", CurrencyHelper.formatInternationalPhone("91 91222 00022"))
    }
}
