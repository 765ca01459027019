/*
 * Keeps one process-wide link to a Bluetooth LE peripheral through a bound BluetoothLeService and
 * turns its broadcasts into callbacks. Process lifecycle events bind the service, register the
 * receivers and connect. GATT broadcasts then set the connection state, start a one-second battery
 * loop and complete requests. Each read or write goes straight to the service. Accepted ones wait
 * in readQueue or writeQueue for a broadcast with a matching UUID, and refused ones wait in
 * preReadQueue or preWriteQueue while connected. A completed response dispatches at most one
 * waiting request, and weakly held listeners hear about connection, status and RSSI changes.
 */
package com.prirovo.healthcare.BluetoothUtilities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import ble.BleCharacteristic
import ble.DeviceState
import ble.ReadQuery
import ble.WriteQuery
import com.prirovo.healthcare.AppUtils
import com.prirovo.healthcare.BluetoothLeService
import com.prirovo.healthcare.BreathActivity
import com.prirovo.healthcare.CustomApplication
import com.prirovo.healthcare.DataTypes.Device
import com.prirovo.healthcare.BreathActivity as DeviceDebugActivity
import app.data.DeviceStore as UserDeviceHandler
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.chart.ForegroundTracker as ActivityTracker
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sign

/**
 * As an object, all of its queues and state are shared by every caller. The
 * DefaultLifecycleObserver callbacks run only after registerLifecycle adds it to the process
 * lifecycle.
 */
object BluetoothConnectionHandler : DefaultLifecycleObserver {


    /**
     * onDeviceStateChanged is sent by notifyListenersConnected on connect, on disconnect (with a
     * null state) and on elbow status changes. onDeviceUpdated is sent by notifyListenersUpdated
     * after an RSSI change.
     */
    interface ConnectionListener {
        fun onDeviceStateChanged(deviceState: DeviceState?)
        fun onDeviceUpdated(deviceState: DeviceState?)
    }


    //Public data types

    data class SensorRange(
        val s1Range: Int,
        val s2Range: Int,
        val ensRawTrigger: Int?
    )


    //Constants & variables

    val logTag = "BTConnectionHandler"
    /**
     * Returns the object itself, so instance and the bare object name refer to the same state.
     */
    val instance: BluetoothConnectionHandler get() = this
    /**
     * Set true by the GATT connected broadcast and false by onDeviceDisconnected. While it is
     * true, requests the service refuses are parked in the pre-queues instead of failing.
     */
    var connected: Boolean = false
    /**
     * Assigned when the service binds and cleared when it unbinds. Every request path fails at
     * once while it is null.
     */
    var bleService: BluetoothLeService? = null
    /**
     * A fresh DeviceState is created on each GATT connect and set to null on disconnect. The
     * generation and firmware checks below therefore do nothing while disconnected.
     */
    var deviceState: DeviceState? = null
    private var batteryTimer: Timer? = null
    private var listeners: MutableList<WeakReference<ConnectionListener>> = ArrayList()
    /**
     * Set by connectToDevice once it has enough data to try, and cleared only by disconnect. While
     * it is set, a lost connection or the adapter turning on starts another connection attempt.
     */
    var reconnectPending = false
        private set
    /**
     * Lets the battery loop run setupNotifications only on its first tick. It is reset on
     * disconnect and on pause so the next loop does it again.
     */
    var readLoopActive = false
    var pollingActive = false
    /**
     * Held only by processReadData in this object; the other queue operations do not take it.
     */
    val mutex = Mutex()
    val readQueue: MutableList<ReadQuery> = ArrayList() // Queue for read / poll queries
    val writeQueue: MutableList<WriteQuery> = ArrayList() // Queue for write commands accepted by BluetoothGatt
    val preReadQueue: MutableList<ReadQuery> = ArrayList() // Queue for read / poll queries initiated before BluetoothGatt is ready
    val preWriteQueue: MutableList<WriteQuery> = ArrayList() // Queue for write commands initiated before BluetoothGatt is ready
    var retryCount: Int = 0


    //Service connection

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            Log.d(logTag, "Service Connected")
            bleService = (service as BluetoothLeService.LocalBinder).getService()
            bleService?.let {
                if (!(it.initialize())) {
                    Log.d(logTag, "Service Connection: BLE service not initialized")
                    return
                }
                // Binding completes asynchronously, so this is the first point after onCreate
                // where a connection can be attempted. An earlier attempt from onResume finds
                // bleService null and returns false.
                if (connectToDevice()) {
                    Log.d(logTag, "Service Connection: Attempted to connect device")
                } else {
                    Log.d(logTag, "Service Connection: Did not attempt to connect device")
                }
            }
        }

        // Runs when the bound service goes away unexpectedly. onDeviceDisconnected then fails
        // in-flight requests, and any reconnect it triggers returns false because bleService is
        // already null.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            Log.d(logTag, "Service Disconnected")
            bleService = null
            onDeviceDisconnected() }
    }
    //END Service connection


    //Broadcast receivers

    private val gattReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Dispatches on the action strings listed in createGattIntentFilter. A data broadcast
        // missing its UUID or data extra returns early and completes no request.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.v(logTag, "Gatt receiver: onReceive")
            if (intent == null) return
            when (intent.action) {
                "ACTION_GATT_CONNECTED" -> {
                    Log.d(logTag, "Gatt receiver: Connected")
                    connected = true
                    // A new state object per connection means nothing from an earlier session
                    // carries over. Listeners are then told with this fresh object.
                    deviceState = DeviceState()
                    notifyListenersConnected()

                    // The toast shows only in admin mode, and only when some activity is in the
                    // foreground and it is not a BreathActivity.
                    if (AppUtils.isAdminMode()) {
                        val activity = ActivityTracker.getCurrentActivity()
                        val ignore = (activity is BreathActivity)
                                || (activity is DeviceDebugActivity)
                        when {
                            activity == null || ignore -> {}
                            else -> {
                                val message = "(Admin) Device connected"
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                "ACTION_GATT_DISCONNECTED" -> {
                    Log.d(logTag, "Gatt receiver: Disconnected")
                    onDeviceDisconnected()
                }
                "ACTION_GATT_SERVICES_DISCOVERED" -> {
                    Log.d(logTag, "Gatt receiver: Services discovered")
                    // With no service bound, this discovery starts no battery loop.
                    val gattServices = bleService?.getSupportedGattServices() ?: return
                    Log.d(logTag, "Gatt receiver: Supported services = $gattServices")
                    // Service discovery is what starts the periodic battery reads and, on their
                    // first tick, notification setup.
                    startBatteryLoop(gattServices)
                }
                "ACTION_DATA_READ" -> {
                    val uuid = intent.getStringExtra("EXTRA_UUID") ?: return
                    val data: ByteArray = intent.getByteArrayExtra("EXTRA_DATA") ?: return
                    Log.v(logTag, "Gatt receiver: Data read from $uuid: ${data.toHexString()}")
                    // processReadData is a suspend function guarded by mutex, so runBlocking makes
                    // the receiver wait. It returns only after the matching read callbacks have
                    // run and the next queued request has been dispatched.
                    runBlocking { processReadData(uuid, data) }
                }
                "ACTION_DATA_WRITE" -> {
                    val uuid = intent.getStringExtra("EXTRA_UUID") ?: return
                    val data: ByteArray = intent.getByteArrayExtra("EXTRA_DATA") ?: return
                    // A missing status extra counts as a failed write, so the waiting callbacks
                    // receive false.
                    val status: Boolean = intent.getBooleanExtra("EXTRA_STATUS", false)
                    if (status) {
                        Log.v(logTag, "Gatt receiver: Data written to $uuid: ${data.toHexString()}")
                    } else {
                        Log.e(logTag, "Gatt receiver: Failed writing to $uuid: ${data.toHexString()}")
                    }
                    handleDataWrite(uuid, data, status)
                }
                "ACTION_DATA_NOTIFY" -> {
                    val uuid = intent.getStringExtra("EXTRA_UUID") ?: return
                    val data = intent.getByteArrayExtra("EXTRA_DATA") ?: return
                    Log.v(logTag, "Gatt receiver: Data read from $uuid: ${data.toHexString()}")
                    // Notifications are not matched against readQueue; handleDataNotify acts only
                    // on the Gen 2 elbow characteristic.
                    handleDataNotify(uuid, data)
                }
                "ACTION_SERVICE_NOT_FOUND" -> {
                    Log.d(logTag, "Gatt receiver: Service not found")
                }
                "ACTION_RSSI_UPDATE" -> {
                    // A broadcast without the extra yields the default -1 and is ignored, so
                    // listeners hear only about values other than -1.
                    val rssi = intent.getIntExtra("EXTRA_DATA", -1)
                    if (rssi != -1) {
                        deviceState?.rssi = rssi
                        notifyListenersUpdated()
                    }
                }
                else -> Log.d(logTag, "Gatt receiver: ${intent.action}")
            }
        }
    }
    /**
     * Holds the last EXTRA_STATE seen by statusReceiver. It stays BluetoothAdapter.ERROR until the
     * first adapter broadcast arrives.
     */
    var adapterState: Int = BluetoothAdapter.ERROR
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.v(logTag, "Status receiver: onReceive")
            intent?.action?.let {
                // startsWith also matches the exact action string, which is the only action
                // onResume registers this receiver for.
                if (it.startsWith(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (adapterState) {
                        // The adapter turning off is treated as a lost connection, and the
                        // service's GATT resources are closed. reconnectPending is left as it is,
                        // so the STATE_ON branch can reconnect later.
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(logTag, "Status receiver: Bluetooth adapter is off")
                            onDeviceDisconnected()
                            bleService?.close()
                        }
                        // Turning the adapter back on reconnects only if connectToDevice armed
                        // reconnectPending and disconnect has not cleared it since.
                        BluetoothAdapter.STATE_ON -> {
                            Log.d(logTag, "Status receiver: Bluetooth adapter is on")
                            if (reconnectPending) {
                                connectToDevice()
                            }
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            Log.d(logTag, "Status receiver: Turning bluetooth adapter off...")
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            Log.d(logTag, "Status receiver: Turning bluetooth adapter on...")
                        }
                        BluetoothAdapter.ERROR -> {
                            Log.e(logTag, "Status receiver: Error")
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists every action gattReceiver handles. A broadcast whose action string differs from these
     * is never delivered to it.
     */
    private fun createGattIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("ACTION_GATT_CONNECTED")
            addAction("ACTION_GATT_DISCONNECTED")
            addAction("ACTION_GATT_SERVICES_DISCOVERED")
            addAction("ACTION_DATA_READ")
            addAction("ACTION_DATA_WRITE")
            addAction("ACTION_DATA_NOTIFY")
            addAction("ACTION_SERVICE_NOT_FOUND")
            addAction("ACTION_RSSI_UPDATE")
        }
    }
    //END Broadcast receivers


    //Reading and writing data

    fun readBatteryLevel(callback: (Float) -> Unit) {
        // With pending = false, a refused read joins the pre-read queue only while no battery read
        // is already waiting there, so the one-second loop cannot pile them up. The first byte is
        // read unsigned, e.g. 0xFF gives 255f. An empty reply or a failure never calls callback.
        Log.v(logTag, "Attempt to read battery data")
        readCharacteristic(BleCharacteristic.BatteryLevel, pending = false) { result ->
            result.onSuccess { data ->
                data.firstOrNull()?.let { callback(it.toUByte().toFloat()) }
            }
        }
    }

    fun readDeviceOption(range: Byte, callback: (ByteArray?) -> Unit) {
        // Writes the single option byte to DeviceOptionsWrite, then reads DeviceOptionsRead only
        // after that write succeeds. callback gets null if either step fails.
        writeAndRead(
            BleCharacteristic.DeviceOptionsWrite,
            BleCharacteristic.DeviceOptionsRead,
            range,
            callback
        )
    }

    /**
     * The byte is read signed here, e.g. 0xC8 gives -56. On failure only a log line is written and
     * callback is never called.
     */
    fun readElbowValueG1(callback: (Int?) -> Unit) {
        val characteristic = BleCharacteristic.ElbowValueG1
        readCharacteristic(characteristic) { result ->
            result.onSuccess { data ->
                val value = data[0].toInt()
                Log.d(logTag, "Gen 1 elbow value: $value")
                callback(value)
            }.onFailure {
                val error = "Gen 1 elbow failed"
                Log.d(logTag, error)
            }
        }
    }

    /**
     * The reply goes through handleElbowData exactly like a notification, and then the resulting
     * status is reported. A failure, or a null deviceState, means callback is never called.
     */
    fun readElbowValueG2(callback: (DeviceState.Status) -> Unit) {
        val characteristic = BleCharacteristic.ElbowValueG2
        readCharacteristic(characteristic) { result ->
            result.onSuccess { data ->
                handleElbowData(data)
                deviceState?.let { callback(it.status) }
            }.onFailure {
                val message = "Gen 2 elbow failed"
                Log.e(logTag, message)
            }
        }
    }

    /**
     * Each pair of bytes is one big-endian value keyed by pair index, e.g. 00 0A 01 00 gives
     * {0=10, 1=256}. A trailing odd byte is ignored, empty data gives an empty map, and a failed
     * read gives null.
     */
    fun readBaseValues(parseElbow: Boolean, callback: (HashMap<Int, Float>?) -> Unit) {
        val baseValueCharacteristic = BleCharacteristic.BaseValue
        readCharacteristic(baseValueCharacteristic) { result ->
            result.onSuccess { data ->
                val values = HashMap<Int, Float>()
                for (index in 0 until data.size / 2) {
                    values[index] = (data[2 * index].toUByte().toInt() * 256 +
                            data[2 * index + 1].toUByte().toInt()).toFloat()
                }
                callback(values)
            }.onFailure {
                callback(null)
            }
        }
    }

    /**
     * Chooses the G1 or G2 characteristic from deviceState.isGen2. The first byte is read
     * unsigned, and an empty reply gives null.
     */
    fun readSensorOnTime(callback: (Float?) -> Unit) {
        val ds = deviceState
        if (ds == null) {
            Log.e(logTag, "Failed to read sensor on time (no connected device)")
            callback(null)
            return
        }
        val c = if (ds.isGen2) {
            BleCharacteristic.SensorOnTimeG2
        } else {
            BleCharacteristic.SensorOnTimeG1
        }
        readCharacteristic(c) { result ->
            result.onSuccess { data ->
                callback(data.firstOrNull()?.toUByte()?.toFloat())
            }.onFailure {
                callback(null)
            }
        }
    }

    fun readUntetheredOption(range: Byte, callback: (ByteArray?) -> Unit) {
        writeAndRead(
            BleCharacteristic.UntetheredRequest,
            BleCharacteristic.UntetheredRead,
            range,
            callback
        )
    }

    /**
     * The option 2 reply is one unsigned byte, e.g. 0x96 gives 150. The result is null when the
     * exchange failed or the reply is empty.
     */
    fun readUntetheredOption2(callback: (Int?) -> Unit) {
        readUntetheredOption(2) { result ->
            callback((result)?.firstOrNull()?.toUByte()?.toInt())
        }
    }

    /**
     * The first four bytes are folded big-endian into a Long, e.g. 00 00 01 00 gives 256. Replies
     * shorter than four bytes give null.
     */
    fun readUntetheredOption3(callback: (Long?) -> Unit) {
        readUntetheredOption(3) { result ->
            callback((result)?.takeIf { it.size >= 4 }?.let { bytes ->
                bytes.take(4).fold(0L) { acc, b -> acc * 256 + b.toUByte().toLong() }
            })
        }
    }

    /**
     * The option 19 reply is taken as its first byte, unsigned.
     */
    fun readDeviceOptionValue(callback: (Int?) -> Unit) {
        readDeviceOption(19) { data ->
            callback(data?.firstOrNull()?.toUByte()?.toInt())
        }
    }

    /**
     * The option 18 reply holds two big-endian 16-bit ranges and an optional third value. For
     * example, 01 2C 00 64 gives s1Range 300, s2Range 100 and ensRawTrigger null, and six bytes or
     * more also fill ensRawTrigger from bytes 4 and 5.
     */
    fun readSensorRange(callback: (SensorRange?) -> Unit) {
        readDeviceOption(18) { data ->
            if (data == null || data.size < 4) {
                callback(null)
                return@readDeviceOption
            }
            val s1Range = data[0].toUByte().toInt() * 256 + data[1].toUByte().toInt()
            val s2Range = data[2].toUByte().toInt() * 256 + data[3].toUByte().toInt()
            val ensRawTrigger = if (data.size >= 6) {
                data[4].toUByte().toInt() * 256 + data[5].toUByte().toInt()
            } else {
                null
            }
            callback(SensorRange(s1Range, s2Range, ensRawTrigger))
        }
    }

    /**
     * The option 20 reply needs at least four bytes, read as two big-endian 16-bit values, e.g. 00
     * 0A 00 14 gives (10, 20).
     */
    fun readSensorBoundary(callback: (Pair<Int, Int>?) -> Unit) {
        readDeviceOption(20) { data ->
            if (data == null || data.size < 4) {
                callback(null)
            } else {
                callback(Pair(
                    data[0].toUByte().toInt() * 256 + data[1].toUByte().toInt(),
                    data[2].toUByte().toInt() * 256 + data[3].toUByte().toInt()
                ))
            }
        }
    }

    /**
     * Proceeds only when the firmware string is neither of the two unset markers and is
     * numerically at least 3.3; e.g. "3.2" reports false without any Bluetooth traffic. The device
     * lookup is only checked for null. The result is true whenever option 19 could be read,
     * whatever its value.
     */
    fun syncDeviceOptionValue(device: Device? = null, callback: (Boolean) -> Unit) {
        val firmwareVersionStr = AppUtils.getFirmwareVersion()
        if (firmwareVersionStr != "not set" && firmwareVersionStr != "Device firmware not set") {
            if (firmwareVersionStr.toDouble() >= 3.3) {
                val sensorDevice = device ?: UserDeviceHandler().getDevice(AppUtils.getDefaultDeviceId())
                if (sensorDevice == null) {
                    callback(false)
                } else {
                    readDeviceOptionValue { value ->
                        callback(value != null)
                    }
                }
                return
            }
        }
        callback(false)
    }

    fun syncSensorRange(device: Device? = null, callback: (Boolean) -> Unit) {
        val sensorDevice = device ?: UserDeviceHandler().getDevice(AppUtils.getDefaultDeviceId())
        if (sensorDevice == null) {
            callback(false)
            return
        }
        // ENS devices send 0 for s1. Otherwise the value is the absolute calibration difference
        // truncated to Int, e.g. 120.0 and 20.0 give 100. s2Range keeps its sign and is truncated
        // toward zero.
        val s1Range = if (sensorDevice.isENS()) 0 else abs(sensorDevice.s1_h2_50 - sensorDevice.s1_zero_gas).toInt()
        val s2Range = (sensorDevice.s2_h2_50 - sensorDevice.s2_zero_gas).toInt()
        var ensRawTrigger: Int? = null
        if (sensorDevice.isENS()) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext())
            val lfab = preferences.getFloat("H2 A2.1 lfab_s1", -1f)
            if (lfab != -1f) {
                val trigger = preferences.getFloat("H2 A2.1 trigger s1", 0.1f)
                // Only the sign of the truncated product survives, so the trigger is -2048, 0 or
                // 2048. For example, lfab 30, s1_h2_50 10 and trigger 0.1 give 2.0, so 2048, while
                // lfab 5, s1_h2_50 2 and trigger 0.1 give 0.3, which truncates to 0.
                ensRawTrigger = round((((lfab - sensorDevice.s1_h2_50) * trigger).toInt().sign * 2048).toDouble()).toInt()
            }
        }
        // Only an exact match of all three fields skips the write. A failed read (null) always
        // leads to writeSensorBoundary, which sends the two ranges only.
        readSensorRange { range ->
            if (range != null && range.s1Range == s1Range && range.s2Range == s2Range &&
                range.ensRawTrigger == ensRawTrigger) {
                callback(true)
            } else {
                writeSensorBoundary(Pair(s1Range, s2Range), callback)
            }
        }
    }

    /**
     * Works only for Gen 2. callback reports whether the write completed, not any sensor value,
     * and Gen 1 or no device gives false at once.
     */
    fun readSensorState(callback: (Boolean) -> Unit) {
        if (deviceState?.isGen2 == true) {
            enqueueWrite(
                BleCharacteristic.SensorState,
                byteArrayOf(-96),
                callback = callback
            )
        } else {
            callback(false)
        }
    }

    fun resetSensorState(callback: (Boolean) -> Unit) {
        // The reset byte differs by generation; with no deviceState, the Gen 1 byte is chosen.
        val value = if (deviceState?.isGen2 == true) (-1).toByte() else 4.toByte()
        enqueueWrite(
            BleCharacteristic.SensorState,
            byteArrayOf(value),
            callback = callback
        )
    }

    /**
     * Acts only for a Gen 1 device that is waiting for an F score or breathing. It clears fScore
     * and issues a read whose reply is applied through handleElbowData.
     */
    fun resetBreathState() {
        val ds = deviceState
        if (ds != null && !ds.isGen2 &&
            (ds.status == DeviceState.Status.WaitingForFScore || ds.status == DeviceState.Status.Breathing)) {
            ds.fScore = null
            readElbowValueG2 {}
        }
    }

    fun writeSensorBoundary(range: Pair<Int, Int>?, callback: (Boolean) -> Unit) {
        if (range == null) {
            callback(false)
            return
        }

        // Each value is sent high byte first, and bS1L holds the high byte. For example, (300,
        // 100) is sent as 4, 1, 44, 0, 100. Values are cut to 16 bits.
        val bS1H = (range.first % 256).toByte()
        val bS1L = ((range.first / 256) % 256).toByte()
        val bS2H = (range.second % 256).toByte()
        val bS2L = ((range.second / 256) % 256).toByte()
        Log.d(logTag, "Setting untethered sensor boundary (4 bytes): $bS1L, $bS1H, $bS2L, $bS2H")
        enqueueWrite(
            BleCharacteristic.DeviceOptionsWrite,
            byteArrayOf(4, bS1L, bS1H, bS2L, bS2H),
            callback = callback
        )
    }

    /**
     * Sends 3 followed by the low eight bits of range, e.g. 300 becomes 44.
     */
    fun writeDeviceOption(range: Int, callback: (Boolean) -> Unit) {
        enqueueWrite(
            BleCharacteristic.DeviceOptionsWrite,
            byteArrayOf(3, range.toByte()),
            callback = callback
        )
    }

    fun writeUntetheredTime(callback: (Boolean) -> Unit) {
        // Seconds since the epoch are sent after a leading 4, most significant byte first. For
        // example, 0x01020304 is sent as 4, 1, 2, 3, 4.
        val time = System.currentTimeMillis() / 1000L
        Log.d(logTag, "Setting untethered time cache : $time")
        val bS1H = (time % 256).toByte()
        val bS1L = ((time / 256) % 256).toByte()
        val bS2H = ((time / 256 / 256) % 256).toByte()
        val bS2L = ((time / 256 / 256 / 256) % 256).toByte()
        Log.d(logTag, "Setting untethered time cache (4 bytes): $bS2L, $bS2H, $bS1L, $bS1H")
        enqueueWrite(
            BleCharacteristic.UntetheredRequest,
            byteArrayOf(4, bS2L, bS2H, bS1L, bS1H),
            callback = callback
        )
    }

    fun writeUntetheredReset(callback: (Boolean) -> Unit) {
        // Sent with priority false, so a successful completion makes handleDataWrite dispatch no
        // waiting pre-queue request.
        enqueueWrite(
            BleCharacteristic.UntetheredRequest,
            byteArrayOf(-1, 1),
            false,
            callback = callback
        )
    }

    fun writeDeviceReset() {
        // Sent with no result handling: 255 wraps to byte -1, priority is false and the callback
        // ignores the outcome.
        enqueueWrite(
            BleCharacteristic.DeviceOptionsWrite,
            byteArrayOf(255.toByte()),
            false
        ) {}
    }

    fun writeAutoOffG1(isOff: Boolean) {
        val ds = deviceState ?: return
        // Works only for Gen 1 from firmware 14 onward; otherwise nothing is sent.
        if (ds.isGen2 || ds.firmwareVersion < 14f) {
            return
        }
        val turnOff = if (isOff) { 1 } else { 0 }
        enqueueWrite(
            BleCharacteristic.AutoOffG1,
            byteArrayOf(turnOff.toByte())
        ) {}
    }

    fun writeAutoOff2() {
        val ds = deviceState
        if (ds != null && ds.isGen2) {
            // Firmware 2.8 and later get the SensorOnTimeG2 form with a leading -16. Older Gen 2
            // firmware gets a single byte on AutoOffG2.
            if (ds.firmwareVersion >= 2.8) {
                enqueueWrite(BleCharacteristic.SensorOnTimeG2, byteArrayOf(-16, 2)) {}
            } else {
                enqueueWrite(BleCharacteristic.AutoOffG2, byteArrayOf(2)) {}
            }
        }
    }

    fun writeSensorOnTimeConfig(callback: (Boolean) -> Unit) {
        enqueueWrite(
            BleCharacteristic.SensorOnTimeG2,
            byteArrayOf(-112),
            callback = callback
        )
    }

    fun writeSensorOnTimeClear() {
        enqueueWrite(
            BleCharacteristic.SensorOnTimeG2,
            byteArrayOf(-111)
        ) {}
    }

    fun writeSensorOnTimeValue(value: Int, callback: (Boolean) -> Unit) {
        enqueueWrite(
            BleCharacteristic.SensorOnTimeG2,
            byteArrayOf(value.toByte()),
            callback = callback
        )
    }

    fun writeSensorOnTime(characteristic: Int, bootMode: Int? = null) {
        val ds = deviceState
        if (ds == null || !ds.isGen2) {
            return
        }

        // characteristic is sent as its low byte, and bootMode is appended only from firmware 4.0.
        // Firmware below 2.8 gets the single byte 1 on AutoOffG2 whatever the arguments.
        if (ds.firmwareVersion >= 2.8) {
            val range = if (bootMode == null || ds.firmwareVersion < 4.0) {
                byteArrayOf(-16, characteristic.toByte())
            } else {
               byteArrayOf(-16, characteristic.toByte(), bootMode.toByte())
            }
            enqueueWrite(BleCharacteristic.SensorOnTimeG2, range) {}
        } else {
            enqueueWrite(BleCharacteristic.AutoOffG2, byteArrayOf(1)) {}
        }
    }

    /**
     * Uses the same firmware split as writeAutoOff2, with -1 on SensorOnTimeG2 or 0 on AutoOffG2.
     */
    fun writeSensorOnTimeMax() {
        val ds = deviceState
        if (ds != null && ds.isGen2) {
            if (ds.firmwareVersion >= 2.8) {
                enqueueWrite(BleCharacteristic.SensorOnTimeG2, byteArrayOf(-16, -1)) {}
            } else {
                enqueueWrite(BleCharacteristic.AutoOffG2, byteArrayOf(0)) {}
            }
        }
    }

    fun writeSensorOnTimeOff() {
        val ds = deviceState
        if (ds == null || !ds.isGen2) {
            return
        }

        // Firmware below 2.8 gets nothing.
        if (ds.firmwareVersion >= 2.8) {
            enqueueWrite(
                BleCharacteristic.SensorOnTimeG2,
                byteArrayOf(-16, 0, 16)
            ) {}
        }
    }

    fun writeSensorOnTimeTrigger(characteristic: Int, bootMode: Int?) {
        val ds = deviceState
        if (ds == null || !ds.isGen2) {
            return
        }
        if (ds.firmwareVersion >= 2.8) {
            // bootMode is offset by 128 before truncation to a byte, e.g. bootMode 5 gives 133,
            // sent as -123. Without bootMode, or before firmware 4.0, the fixed third byte 16 is
            // used.
            val range = if (bootMode == null || ds.firmwareVersion < 4.0) {
                byteArrayOf(-16, characteristic.toByte(), 16)
            } else {
               byteArrayOf(-16, characteristic.toByte(), (bootMode + 128).toByte())
            }
            enqueueWrite(BleCharacteristic.SensorOnTimeG2, range) {}
        }
    }

    fun readFirmwareRevision(callback: (Float) -> Unit) {
        // The revision text is decoded as UTF-8, trimmed and parsed as Float, e.g. "2.9\n" gives
        // 2.9f. Text that does not parse, or a failed read, never calls callback.
        readCharacteristic(BleCharacteristic.FirmwareRevision) { result ->
            result.onSuccess { data ->
                val firmwareVersion = String(data, Charsets.UTF_8).trim().toFloatOrNull()
                if (firmwareVersion != null) {
                    callback(firmwareVersion)
                }
            }.onFailure {
                val error = "Failed to read firmware revision: ${it.message}"
                Log.e(logTag, error)
            }
        }
    }

    fun readSensorValuesByType(sensorFlag: Int, galvanic: Boolean, callback: (Map<Int, Float>?) -> Unit ) {
        // The !! makes any flag that characteristicFor does not map throw NullPointerException, so
        // callers must pass a mapped flag. pending = false keeps repeated polls from stacking in
        // the pre-read queue.
        val c: BleCharacteristic = characteristicFor(sensorFlag)!!

        readCharacteristic(c, pending = false) { result ->
            result.onSuccess { data ->
                callback(parseSensorValues(sensorFlag, galvanic, data))
            }.onFailure {
                val error = "Failed to read data: ${it.message}"
                Log.e(logTag, error)
                callback(null)
            }
        }
    }

    private fun characteristicFor(sensorFlag: Int) : BleCharacteristic? {
        // Flags 6, 7, 8 and 10 share BMEValue, whose single reply carries all four values. Flags 4
        // and 11 both read CH4Value.
        return when (sensorFlag) {
            1 -> BleCharacteristic.H2Value
            2 -> BleCharacteristic.TemperatureValue
            3 -> BleCharacteristic.HumidityValue
            24 -> BleCharacteristic.EnsH2Value
            4, 6, 7, 8, 10 -> {
                if (sensorFlag == 4) BleCharacteristic.CH4Value else BleCharacteristic.BMEValue
            }
            11 -> BleCharacteristic.CH4Value
            else -> null
        }
    }

    private fun parseSensorValues(sensorFlag: Int, galvanic: Boolean, data: ByteArray): Map<Int, Float>? {
        // Galvanic replies use per-flag layouts and give null for any flag or length not listed,
        // including 2, 3 and 4.
        if (galvanic) {
            when (sensorFlag) {
                1 -> {
                    if (data.size >= 3) {
                        val normal = data[1].toUByte().toInt() * 256 + data[2].toUByte().toInt()
                        // Byte 0 of this reply is the elbow status byte, so each galvanic H2 poll
                        // also advances deviceState.
                        handleElbowData(data)
                        return mapOf(1 to normal.toFloat())
                    }
                }
                24 -> {
                    if (data.size >= 8) {
                        // Each value is 2 raised to a big-endian 16-bit number divided by 2048,
                        // e.g. raw 2048 gives 2.0 and raw 0 gives 1.0. Bytes 2 and 3 are skipped.
                        val first = 2.0.pow((data[0].toUByte().toInt() * 256 + data[1].toUByte().toInt()) / 2048.0)
                        val second = 2.0.pow((data[4].toUByte().toInt() * 256 + data[5].toUByte().toInt()) / 2048.0)
                        val third = 2.0.pow((data[6].toUByte().toInt() * 256 + data[7].toUByte().toInt()) / 2048.0)
                        return mapOf(
                            21 to first.toFloat(),
                            23 to second.toFloat(),
                            24 to third.toFloat()
                        )
                    }
                }
                6, 7, 8, 10 -> {
                    if (data.size >= 16) {
                        // ByteBuffer reads big-endian by default, so each four-byte slice is a
                        // big-endian IEEE float. Note that the fourth one is keyed 6.
                        val first: Float = ByteBuffer.wrap(data.sliceArray(0..3)).float
                        val second: Float = ByteBuffer.wrap(data.sliceArray(4..7)).float
                        val third: Float = ByteBuffer.wrap(data.sliceArray(8..11)).float
                        val fourth: Float = ByteBuffer.wrap(data.sliceArray(12..15)).float
                        return mapOf(
                            7 to first,
                            8 to second,
                            10 to third,
                            6 to fourth
                        )
                    }
                }
                11 -> {
                    if (data.size >= 2) {
                        val value = data[0].toUByte().toInt() * 256 + data[1].toUByte().toInt()
                        return mapOf(11 to value.toFloat())
                    }
                }
            }
            return null
        }

        // Non-galvanic replies are one big-endian 16-bit value. Flag 2 maps 0..65535 onto -45..130
        // (32768 gives 42.5), and flag 3 maps it onto 0..100.
        if (data.size >= 2) {
            val value = data[0].toUByte().toInt() * 256 + data[1].toUByte().toInt()
            return when (sensorFlag) {
                1, 4 -> mapOf(sensorFlag to value.toFloat())
                2 -> mapOf(2 to -45 + value * 175 / 65535f)
                3 -> mapOf(3 to value * 100 / 65535f)
                else -> null
            }
        }

        return null
    }
    //END Reading and writing data


    //Process data write and read

    private suspend fun processReadData(uuid: String, data: ByteArray) {
        // Completes every readQueue entry for this UUID with the same data, since replies carry no
        // request id. When all of them were priority (an empty list counts as all), hasPendingRead
        // dispatches the next waiting read. Only if no read was waiting does
        // processPendingWriteOrNull dispatch a write, so reads go first here.
        Log.v(logTag, "Processing data read: $uuid: ${data.toHexString()}")
        mutex.withLock {
            val finished = readQueue.filter { it.characteristic.uuid == uuid }
            readQueue.removeAll(finished)
            finished.forEach {
                it.callback.invoke(Result.success(data))
            }

            Log.v(logTag, "Removing ${finished.size} queries from read queue: $uuid")

            val matchingAllResponses: Boolean = finished.fold(true) { sum, query ->
                sum && query.priority
            }

            if (matchingAllResponses && ! hasPendingRead()) {
                processPendingWriteOrNull()
            }
        }
    }

    /**
     * Takes the oldest pre-write off the queue and sends it. It returns true whenever one was
     * taken, even if that one failed, so callers stop looking for other work. A resent request is
     * rebuilt without its priority, so it carries WriteQuery's default.
     */
    fun processPendingWriteOrNull(): Boolean {
        val pending = preWriteQueue.firstOrNull() ?: return false
        preWriteQueue.remove(pending)
        val serviceUuid = pending.characteristic.service.uuid
        val characteristicUuid = pending.characteristic.uuid

        val service = bleService
        if (service == null) {
            Log.e(logTag, "BLE service unavailable")
            pending.callback.invoke(false)
            return true
        }
        // Only writes the service accepts wait for a reply; a refused pre-write is failed, not
        // parked again.
        if (service.writeCharacteristic(serviceUuid, characteristicUuid, pending.value)) {
            writeQueue.add(WriteQuery(
                pending.characteristic,
                pending.value,
                callback = pending.callback
            ))
            Log.v(logTag, "Success pre-write to: $pending.characteristic, added to write queue. Queue length: ${writeQueue.size}")
        } else {
            Log.e(logTag, "Unsuccessful write to: ${pending.characteristic}")
            pending.callback.invoke(false)
        }
        return true
    }

    /**
     * Dispatches as well as reports. It removes the oldest pre-read, starts it and returns true if
     * there was one, and returns false only when preReadQueue is empty. A refused or unbound read
     * fails its callback instead of being parked again.
     */
    fun hasPendingRead(): Boolean {
        val pending = preReadQueue.firstOrNull() ?: return false
        preReadQueue.remove(pending)
        Log.v(logTag, "Removing 1 query from pre-read queue: ${pending.characteristic}. Queue length: ${preReadQueue.size}")
        val serviceUuid = pending.characteristic.service.uuid
        val characteristicUuid = pending.characteristic.uuid

        val service = bleService
        if (service == null) {
            Log.e(logTag, "BLE service unavailable")
            pending.callback.invoke(Result.failure(Exception("BLE service unavailable")))
            return true
        }
        if (service.readCharacteristic(serviceUuid, characteristicUuid)) {
            readQueue.add(
                ReadQuery(
                    pending.characteristic,
                    callback = pending.callback
                )
            )
            Log.v(logTag, "Success read to ${pending.characteristic}, added to read queue. Queue length: ${readQueue.size}")
        } else {
            Log.e(logTag, "Unsuccessful read to: ${pending.characteristic}")
            pending.callback.invoke(Result.failure(Exception("Unsuccessful read to: $pending.characteristic")))
        }
        return true
    }

    /**
     * Write replies are matched on UUID and exact bytes. Identical pending writes all complete on
     * one reply, while different values to the same characteristic stay queued. After a failed
     * write, or when every finished entry was priority, the next pre-write is sent, or else the
     * next pre-read, so writes go first here.
     */
    private fun handleDataWrite(uuid: String, data: ByteArray, status: Boolean) {
        Log.v(logTag, "Processing data write: $uuid: ${data.toHexString()} $status")
        val finished = writeQueue.filter { it.characteristic.uuid == uuid && Arrays.equals(it.value, data) }
        writeQueue.removeAll(finished)
        finished.forEach {
            it.callback.invoke(status)
        }
        val matchingAllResponses: Boolean = if (status) {
            finished.fold(true) { sum, query ->
                sum && query.priority
            }
        } else {
            true
        }

        if (!matchingAllResponses) {
            return
        }

        Log.v(logTag, "Removing ${finished.size} queries from write queue: $uuid")
        if (!processPendingWriteOrNull()) {
            hasPendingRead()
        }

    }
    //END Process data write and read


    //General public

    fun onDeviceDisconnected() {
        // Clears the state before telling listeners, so they see null. It then fails every
        // in-flight read and write and empties those two queues; the pre-read and pre-write queues
        // keep their entries.
        Log.v(logTag, "Device disconnected")
        connected = false
        deviceState = null
        notifyListenersConnected()
        batteryTimer?.cancel()
        readLoopActive = false
        pollingActive = false
        readQueue.forEach { it.callback.invoke(Result.failure(Exception("Device disconnected"))) }
        readQueue.clear()
        writeQueue.forEach { it.callback.invoke(false) }
        writeQueue.clear()
        // Only disconnect clears reconnectPending, so any other loss of connection leads straight
        // into a new attempt.
        if (reconnectPending) {
            connectToDevice()
        }
    }

    /**
     * Returns true only when the service exists and its connect call reports true. It returns
     * false when a scan or connect permission is missing on Android 12 or later, when there is no
     * default device, when the id is -1 or when the address is still the unset marker.
     */
    fun connectToDevice(autoConnect: Boolean = false) : Boolean {
        val userDeviceHandler = UserDeviceHandler()
        val defaultDeviceId = AppUtils.getDefaultDeviceId()
        val userDevice = userDeviceHandler.getDevice(defaultDeviceId)

        // Check bluetooth permissions
        val context = CustomApplication.getAppContext()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (AppUtils.isBluetoothScanPermissionMissing(context) || AppUtils.isBluetoothConnectPermissionMissing(context))) {
            Log.d(logTag, " ♠ No bluetooth permission")
            return false
        }

        // Connect to device
        if (userDevice == null ||
            defaultDeviceId == -1 ||
            AppUtils.getBluetoothAddress() == "Bluetooth address not set") {
            Log.d(logTag, " ♠ No device data set")
            return false
        }

        Log.d(logTag, "Existing device, attempt to connect: $defaultDeviceId, ${AppUtils.getBluetoothAddress()}")
        // Set before the connect call, so even a failed attempt leaves reconnection armed.
        reconnectPending = true
        return bleService?.connect(AppUtils.getBluetoothAddress(), autoConnect) ?: false
    }

    /**
     * Keeps at most one listener per concrete class: a new instance replaces any live one of the
     * same class. Cleared references are pruned by the notify methods, not here.
     */
    fun addListener(newListener: ConnectionListener) {
        Log.v(logTag, "AddListener")
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next().get()
            if (listener != null && listener::class == newListener::class) {
                Log.d(logTag, "Remove duplicated listener class: ${newListener::class}")
                iterator.remove()
            }
        }
        listeners.add(WeakReference(newListener))
        Log.d(logTag, "Added ConnectedDeviceListener, count: ${listeners.count()}")
    }

    /**
     * Matches by equality on the referenced object; entries for other or cleared listeners stay in
     * the list.
     */
    fun removeListener(listener: ConnectionListener) {
        Log.v(logTag, "Remove Listener")
        listeners.removeIf { it.get() != null && it.get() == listener }
        Log.d(logTag, "Removed ConnectedDeviceListener, count: ${listeners.count()}")
    }

    /**
     * Clears reconnectPending first so that the resulting disconnect does not start a new attempt
     * from onDeviceDisconnected.
     */
    fun disconnect() {
        Log.v(logTag, "Disconnect")
        reconnectPending = false
        bleService?.disconnect()
    }


    //Private

    private fun handleDataNotify(uuid: String, data: ByteArray) {
        Log.v(logTag, "Processing data notify: $uuid: ${data.toHexString()}")
        when (uuid) {
            BleCharacteristic.ElbowValueG2.uuid -> {
                handleElbowData(data)
            }
        }
    }

    /**
     * Byte 0 feeds updateStatus, and only a true result makes it tell listeners and run the status
     * steps. On WarmedUp, a Gen 2 reply carries the elbow value big-endian in bytes 1 and 2 (01 F4
     * gives 500), while Gen 1 fetches it once through readElbowValueG1. On Countdown, the prompt
     * shows over any foreground activity other than BreathActivity.
     */
    private fun handleElbowData(elbowData: ByteArray) {
        // The local copy shadows the field, so the Gen 1 read callback writes into the state
        // captured here even if the field changes meanwhile.
        val deviceState = deviceState ?: return
        if (deviceState.updateStatus(elbowData[0])) {
            notifyListenersConnected()
            if (deviceState.status == DeviceState.Status.WarmedUp) {
                if (deviceState.isGen2) {
                    if (elbowData.size >= 3) {
                        val elbowValue: Int = elbowData[1].toUByte().toInt() * 256 +
                                elbowData[2].toUByte().toInt()
                        deviceState.updateElbowValue(elbowValue)
                        Log.d(logTag, "Gen 2 elbow value: $elbowValue")
                    }
                } else {
                    if (deviceState.elbowValue == null) {
                        readElbowValueG1 { value -> deviceState.elbowValue = value }
                    }
                }
            }

            if (deviceState.status == DeviceState.Status.Countdown) {
                val activity = ActivityTracker.getCurrentActivity()
                val ignore = (activity is BreathActivity)
                        || (activity is DeviceDebugActivity)
                when {
                    activity == null || ignore -> {}
                    else -> AppUtils.showSensorCountdownPrompt(activity)
                }
            }
        }
    }
    //END General public


    //Callbacks

    fun notifyListenersConnected() {
        // Cleared weak references are pruned first, and each listener then receives the current
        // deviceState, which is null after a disconnect.
        listeners.removeIf { it.get() == null }
        listeners.forEach {
            it.get()?.onDeviceStateChanged(deviceState)
        }
    }

    fun notifyListenersUpdated() {
        listeners.removeIf { it.get() == null }
        listeners.forEach {
            it.get()?.onDeviceUpdated(deviceState)
        }
    }
    //END Callbacks


    //Methods used by Service callbacks

    fun checkPending() : Boolean {
        // True when no request is waiting for a reply; entries still in the pre-queues are not
        // counted.
        Log.d(logTag, "${readQueue.isEmpty()} && ${writeQueue.isEmpty()}")
        return readQueue.isEmpty() && writeQueue.isEmpty()
    }

    /**
     * Returns true only when the service with serviceUuid is in the list, bleService is bound and
     * setCharacteristicNotification reports success.
     */
    private fun enableNotification(gattServiceList: List<BluetoothGattService>,
                                   serviceUuid: UUID, characteristicUuid: UUID): Boolean {
        gattServiceList.firstOrNull { it.uuid == serviceUuid }?.let {
            val characteristicG2Elbow = it.getCharacteristic(characteristicUuid)
            bleService?.let { service ->
                if (service.setCharacteristicNotification(characteristicG2Elbow, true)) {
                    Log.d(logTag, "Successfully setup notification on $characteristicUuid")
                    return true
                }
                Log.d(logTag, "Failed to setup notification on $characteristicUuid")
            }
        }
        return false
    }

    /**
     * Notification setup waits for a firmware revision that reads and parses. The version itself
     * is not used, but if it does not parse, the notification is never enabled.
     */
    fun setupNotifications(supportedServices: List<BluetoothGattService>) {
        readFirmwareRevision {
            enableNotification(
                supportedServices,
                UUID.fromString(BleCharacteristic.ElbowValueG2.service.uuid),
                UUID.fromString(BleCharacteristic.ElbowValueG2.uuid)
            )
        }
    }

    /**
     * Cancels any earlier timer before starting a new one, so repeated discoveries keep a single
     * loop. The first tick runs at once and then one runs every 1000 ms. The device is looked up
     * once here and stays fixed for this loop.
     */
    fun startBatteryLoop(supportedServices: List<BluetoothGattService>) {
        Log.d(logTag, "Attempt to setup battery reading loop")
        val device = UserDeviceHandler().getDevice(AppUtils.getDefaultDeviceId())
        batteryTimer?.cancel()
        batteryTimer = Timer()
        batteryTimer?.scheduleAtFixedRate(BatteryTask(supportedServices, device), 0, 1000)
    }

    /**
     * Runs on the Timer thread; with no device the task does nothing on every tick.
     */
    private class BatteryTask(private val services: List<BluetoothGattService>, private val device: Device?) : TimerTask() {
        override fun run() {
            if (device == null) return
            // The queue work runs on the main thread, where the receivers also handle responses.
            Handler(Looper.getMainLooper()).post {
                if (!readLoopActive) {
                    readLoopActive = true
                    setupNotifications(services)
                }
                readBatteryLevel {}
            }
        }
    }

    /**
     * Tries the service first, and an accepted read waits in readQueue for processReadData. A
     * refused read while connected goes to preReadQueue, unless pending is false and either
     * notifyOnly is false or a read of the same characteristic is already waiting; in that case it
     * fails at once. When disconnected or unbound, callback gets a failure before this returns.
     */
    fun readCharacteristic(
        characteristic: BleCharacteristic,
        priority: Boolean = true,
        pending: Boolean = true,
        notifyOnly: Boolean = true,
        callback: (Result<ByteArray>) -> Unit)
    {
        bleService?.let { service ->
            val serviceUuid = characteristic.service.uuid
            val characteristicUuid = characteristic.uuid
            val newRequest = ReadQuery(characteristic, priority, callback)

            if (service.readCharacteristic(serviceUuid, characteristicUuid)) {
                readQueue.add(newRequest)
                Log.v(logTag, "Initiated read to $characteristic, added to read queue. Queue length: ${readQueue.size}")
                return
            }

            if (connected) {
                if (!pending && (!notifyOnly || preReadQueue.any { it.characteristic == characteristic })) {
                    Log.e(logTag, "Read failed, not adding to queue.")
                    callback.invoke(Result.failure(Exception("Failed to read (not adding to queue)")))
                    return
                }
                preReadQueue.add(newRequest)
                Log.e(logTag, "Failed to initiate read to: $characteristic, added to pre-read queue. Queue length: ${preReadQueue.size}")
            } else {
                Log.e(logTag, "Read failed: Device not connected")
                callback.invoke(Result.failure(Exception("Device not connected")))
            }
            return
        }
        Log.e(logTag, "BLE service unavailable")
        callback.invoke(Result.failure(Exception("BLE service unavailable")))
    }

    /**
     * Follows the same flow as readCharacteristic but with no drop rule, so every write refused
     * while connected is parked in preWriteQueue. With priority false, a successful reply makes
     * handleDataWrite dispatch nothing further.
     */
    fun enqueueWrite(
        characteristic: BleCharacteristic,
        value: ByteArray,
        priority: Boolean = true,
        callback: (Boolean) -> Unit
    ) {
        bleService?.let { service ->
            val newRequest = WriteQuery(characteristic, value, priority, callback)
            val serviceUuid = characteristic.service.uuid
            val characteristicUuid = characteristic.uuid

            if (service.writeCharacteristic(serviceUuid, characteristicUuid, value)) {
                writeQueue.add(newRequest)
                Log.v(logTag, "Success pre-write to: $characteristic, added to write queue. Queue length: ${writeQueue.size}")
                return
            }

            if (connected) {
                preWriteQueue.add(newRequest)
                Log.e(logTag, "Unsuccessful pre-write to: $characteristic, added to pre-write queue. Queue length: ${preWriteQueue.size}")
            } else {
                Log.e(logTag, "Write failed: Device not connected")
                callback.invoke(false)
            }
            return
        }
        Log.e(logTag, "BLE service unavailable")
        callback.invoke(false)
    }

    /**
     * The write is non-priority, so its success dispatches no parked work, and the follow-up read
     * is issued from the write callback. callback gets null when either the write or the read
     * fails.
     */
    fun writeAndRead(
        writeCharacteristic: BleCharacteristic,
        readCharacteristic: BleCharacteristic,
        rByte: Byte,
        callback: (ByteArray?) -> Unit
    ) {
        enqueueWrite(writeCharacteristic, byteArrayOf(rByte), false) { success ->
            if (success) {
                BluetoothConnectionHandler.readCharacteristic(readCharacteristic) { r ->
                    callback(r.getOrNull())
                }
            } else {
                callback(null)
            }
        }
    }
    //END Methods used by Service callbacks


    @OptIn(ExperimentalUnsignedTypes::class)
    fun ByteArray.toHexString(): String =
        asUByteArray().joinToString("") { "%02x".format(it.toInt()) }


    //Device presence

    fun getBlePresent(): Boolean = bleService?.isBlePresent() ?: false

    //END Device presence


    //Device state lifecycle

    fun registerLifecycle() {
        // Must run before any lifecycle callbacks can arrive. The process lifecycle then calls
        // onCreate once, and onResume and onPause as the app enters and leaves the foreground.
        Log.v(logTag, "Setup")
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and the connection attempt follows in
     * onServiceConnected. With no context, nothing is bound.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        val context = CustomApplication.getAppContext()
        if (context != null) {
            context.bindService(Intent(context, BluetoothLeService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Each return to the foreground starts from a reset. onDeviceDisconnected fails leftover
     * in-flight requests, the receivers are registered, and a connection is attempted while not
     * connected. RECEIVER_NOT_EXPORTED keeps other apps from sending to these receivers, while
     * system adapter-state broadcasts still arrive.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.d(logTag, "LifeCycle onResume")
        onDeviceDisconnected()
        val context = CustomApplication.getAppContext()
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(gattReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
                context.registerReceiver(statusReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(gattReceiver, createGattIntentFilter())
                context.registerReceiver(statusReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            }
            if (!connected) {
                Log.v(logTag, "Device not connected, try to connect")
                connectToDevice()
            }
        }
    }

    /**
     * disconnect runs before the receivers are unregistered, so reconnectPending is already false.
     * Cancelling the timer and clearing readLoopActive makes the next service discovery set up
     * notifications again.
     */
    override fun onPause(owner: LifecycleOwner) {
        Log.d(logTag, "LifeCycle onPause")
        disconnect()
        val context = CustomApplication.getAppContext()
        if (context != null) {
            context.unregisterReceiver(gattReceiver)
            context.unregisterReceiver(statusReceiver)
        }

        batteryTimer?.cancel()
        readLoopActive = false

        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    /**
     * Unbinds the service that onCreate bound; with no context, nothing is unbound.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        val context = CustomApplication.getAppContext()
        if (context != null) {
            context.unbindService(serviceConnection)
        }

        super.onDestroy(owner)
    }
    //END Device state lifecycle
}
