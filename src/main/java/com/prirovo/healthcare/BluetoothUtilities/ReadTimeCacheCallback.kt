/*
 * Validates a raw time-cache reply and passes its time in milliseconds, or null when the reply is
 * unusable, to the wrapped callback.
 */
package com.prirovo.healthcare.BluetoothUtilities

import android.util.Log

import java.nio.ByteBuffer

class ReadTimeCacheCallback(private val callback: (Long?) -> Unit) : (ByteArray?) -> Unit {
    override fun invoke(data: ByteArray?) {
        parseTimeCache(data)
    }

    fun parseTimeCache(data: ByteArray?) {
        if (data != null && data.size >= 5 && data[0] == 3.toByte()) {
            // Bytes 1 to 4 are read big-endian as whole seconds, e.g. 00 00 00 0A gives 10, then
            // 10000 ms.
            val timeCache = ByteBuffer.wrap(data.copyOfRange(1, 5)).int
            val utc = timeCache.toLong() * 1000L
            Log.d(BluetoothConnectionHandler.instance.logTag, "Reading untethered time cache success: $utc")
            callback(utc)
        } else {
            Log.d(BluetoothConnectionHandler.instance.logTag, "Reading untethered time cache failed")
            callback(null)
        }
    }
}
