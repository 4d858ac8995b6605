package com.prileno.retailer.push

/**
 * Declares no members, so it holds no state and has no behaviour.
 */
class WebLoginCodeBusExternalSyntheticBackportWithForwarding0
