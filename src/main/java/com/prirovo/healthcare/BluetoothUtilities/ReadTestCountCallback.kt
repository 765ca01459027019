/*
 * Validates a raw test-count reply and passes the count, or null when the reply is unusable, to
 * the wrapped callback.
 */
package com.prirovo.healthcare.BluetoothUtilities

import android.util.Log

class ReadTestCountCallback(private val callback: (Int?) -> Unit) : (ByteArray?) -> Unit {
    override fun invoke(data: ByteArray?) {
        parseTestCount(data)
    }

    fun parseTestCount(data: ByteArray?) {
        // Needs marker byte 2 and a second byte; e.g. [2, 5] yields 5, while null, [2] or [3, 5]
        // yield null.
        if (data != null && data.size >= 2 && data[0] == 2.toByte()) {
            val count = data[1].toInt()
            Log.d(BluetoothConnectionHandler.instance.logTag, "Read untethered test count success: $count")
            callback(count)
        } else {
            Log.d(BluetoothConnectionHandler.instance.logTag, "Read untethered test count failed: Invalid data returned")
            callback(null)
        }
    }
}
