package com.prirovo.healthcare.BluetoothUtilities

// functions that do nothing
object NoOpBooleanCallback : (Boolean) -> Unit {
    /**
     * Ignores the result; pass it where a completion callback is required.
     */
    override fun invoke(success: Boolean) {}
}
