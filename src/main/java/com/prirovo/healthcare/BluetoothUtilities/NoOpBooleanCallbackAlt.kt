/*
 * Ignores the boolean result it receives, for callers that need a callback.
 */
package com.prirovo.healthcare.BluetoothUtilities

object NoOpBooleanCallbackAlt : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {}
}
