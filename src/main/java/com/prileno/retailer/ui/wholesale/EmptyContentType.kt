package com.prileno.retailer.ui.wholesale

/** Content type used for list items that declare none. */
internal val EmptyContentType: (Any?) -> Any? = { null }
