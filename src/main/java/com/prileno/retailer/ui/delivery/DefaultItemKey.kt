/*
 * A key function that ignores its argument and always returns null.
 */
package com.prileno.retailer.ui.delivery

private val DefaultItemKey: (Any?) -> Any? = { null }
