/*
 * Holds a single GATT connection for bound clients and turns every callback into an app-scoped
 * broadcast. The flow is initialize(), then connect(), then service discovery (started from the
 * connected callback), then reads and writes through findCharacteristic. Each read or write call
 * only starts the operation and returns whether it began; the value or status arrives later in
 * gattCallback as a broadcast. bluetoothGatt and bluetoothDeviceAddress are shared by connect,
 * close and every operation, and close() also runs when the last client unbinds.
 */
package com.prirovo.healthcare;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The app's GATT service for the breath sensor. It connects to one device, discovers its
 * services and reads and writes characteristics on request, one at a time as BreathActivity
 * asks for them. Results go out as broadcasts: ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
 * ACTION_GATT_SERVICES_DISCOVERED, ACTION_SERVICE_NOT_FOUND and ACTION_DATA_AVAILABLE with
 * EXTRA_UUID (the characteristic) and EXTRA_DATA: the value as text, a newline, then each byte
 * as two hex digits and a space.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String ACTION_SERVICE_NOT_FOUND = "ACTION_SERVICE_NOT_FOUND";
    public static final String EXTRA_UUID = "EXTRA_UUID";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    // The same replies as raw bytes, with writes and notifications, for BluetoothConnectionHandler
    public static final String ACTION_DATA_READ = "ACTION_DATA_READ";
    public static final String ACTION_DATA_WRITE = "ACTION_DATA_WRITE";
    public static final String ACTION_DATA_NOTIFY = "ACTION_DATA_NOTIFY";
    /**
     * Carried only by ACTION_DATA_WRITE: true when the write's status was GATT_SUCCESS.
     */
    public static final String EXTRA_STATUS = "EXTRA_STATUS";

    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Remembered so that a later connect() to the same address reuses the existing bluetoothGatt
     * instead of opening a new one.
     */
    private String bluetoothDeviceAddress;
    private boolean bound = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // ACTION_GATT_CONNECTED goes out before discovery is asked for; whether
            // discoverServices() started is only logged, so a client learns that services are
            // ready only from ACTION_GATT_SERVICES_DISCOVERED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("FM", "BluetoothLeService: connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i("FM", "BluetoothLeService: starting service discovery: "
                        + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("FM", "BluetoothLeService: disconnected from GATT server");
                // The GATT object is kept open here; only close() releases it.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is logged but sends no broadcast, so clients keep waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w("FM", "BluetoothLeService: onServicesDiscovered status " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // The three-argument form, from Android 13, hands over the value directly; a failed
            // read is dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic, value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Called this way before Android 13
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Older devices deliver the value only on the characteristic itself, so it is read
                // back from there.
                broadcastUpdate(characteristic, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Reports the value now set on the characteristic together with a success flag, and is
            // sent whether or not the write succeeded.
            final Intent intent = bytesIntent(ACTION_DATA_WRITE, characteristic, characteristic.getValue());
            intent.putExtra(EXTRA_STATUS, status == BluetoothGatt.GATT_SUCCESS);
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are passed on as raw bytes only; there is no text form for them.
            sendBroadcast(bytesIntent(ACTION_DATA_NOTIFY, characteristic, characteristic.getValue()));
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Each successful read produces two broadcasts: the text form for ACTION_DATA_AVAILABLE and
     * the raw form for ACTION_DATA_READ.
     */
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic, byte[] data) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        // When data is null or empty, ACTION_DATA_AVAILABLE carries only EXTRA_UUID and no
        // EXTRA_DATA.
        if (data != null && data.length > 0) {
            // Three characters per byte: two hex digits and a space.
            final StringBuilder hex = new StringBuilder(data.length * 3);
            for (byte b : data) {
                hex.append(String.format("%02X ", b));
            }
            // For the bytes 0x4F 0x4B the extra is "OK\n4F 4B ", with a trailing space after the
            // last byte.
            intent.putExtra(EXTRA_DATA, new String(data) + "\n" + hex.toString());
        }
        sendBroadcast(intent);
        sendBroadcast(bytesIntent(ACTION_DATA_READ, characteristic, data));
    }

    /**
     * EXTRA_DATA here holds a byte array, whereas ACTION_DATA_AVAILABLE puts a String under the
     * same key, so a receiver has to read it according to the action.
     */
    private Intent bytesIntent(String action, BluetoothGattCharacteristic characteristic, byte[] data) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, data);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Unbinding also closes the GATT connection, so a client that binds again has to connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * Must succeed before connect(), which refuses to work while bluetoothAdapter is null. The
     * manager is cached between calls, but the adapter is looked up again on every call.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("FM", "BluetoothLeService: unable to get BluetoothManager");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("FM", "BluetoothLeService: unable to get BluetoothAdapter");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        return connect(address, false);
    }

    /**
     * Returns true when a connection attempt was started, not when it has completed; the outcome
     * arrives later as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address, boolean autoConnect) {
        if (bluetoothAdapter == null || address == null) {
            Log.w("FM", "BluetoothLeService: adapter not initialized or no address");
            return false;
        }
        // Same address with an open GATT object, for example after disconnect(): reconnect on that
        // object and ignore autoConnect.
        if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            Log.d("FM", "BluetoothLeService: reconnecting to " + address);
            return bluetoothGatt.connect();
        }
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for an address that is not well
            // formed, and this is reported as false.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w("FM", "BluetoothLeService: invalid address " + address);
            return false;
        }
        if (bluetoothGatt != null) {
            // Any previous connection to another device is released first, so the service holds at
            // most one GATT object.
            bluetoothGatt.close();
        }
        bluetoothGatt = device.connectGatt(this, autoConnect, gattCallback);
        bluetoothDeviceAddress = address;
        Log.d("FM", "BluetoothLeService: creating a new connection to " + address);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("FM", "BluetoothLeService: not connected");
            return;
        }
        // Only drops the link and keeps bluetoothGatt, so connect() with the same address can
        // resume it.
        bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // Clearing both fields makes the next connect() open a fresh connection even for the same
        // address.
        bluetoothGatt = null;
        bluetoothDeviceAddress = null;
    }

    /**
     * Returns null when there is no connection; the list only holds services once
     * ACTION_GATT_SERVICES_DISCOVERED has been sent.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * Returns null when not connected, when the service is missing (which also broadcasts
     * ACTION_SERVICE_NOT_FOUND) or when the characteristic is missing (which is only logged). A
     * UUID string that is not well formed makes UUID.fromString throw IllegalArgumentException to
     * the caller.
     */
    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid,
                                                           String characteristicUuid) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("FM", "BluetoothLeService: not connected");
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            Log.w("FM", "BluetoothLeService: service " + serviceUuid + " not found");
            broadcastUpdate(ACTION_SERVICE_NOT_FOUND);
            return null;
        }
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            Log.w("FM", "BluetoothLeService: characteristic " + characteristicUuid + " not found");
        }
        return characteristic;
    }

    public boolean readCustomCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // False means the stack did not accept the read; when it does start, the value arrives
        // through onCharacteristicRead.
        boolean started = bluetoothGatt.readCharacteristic(characteristic);
        if (!started) {
            Log.w("FM", "BluetoothLeService: failed to read " + characteristicUuid);
        }
        return started;
    }

    /**
     * Another name for readCustomCharacteristic, with the same results.
     */
    public boolean readCharacteristic(String serviceUuid, String characteristicUuid) {
        return readCustomCharacteristic(serviceUuid, characteristicUuid);
    }

    public boolean writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // The value is set on the shared characteristic object before the write; the result comes
        // back as ACTION_DATA_WRITE.
        characteristic.setValue(value);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // False when there is no connection or no characteristic; when enabled, changes arrive as
        // ACTION_DATA_NOTIFY.
        return bluetoothGatt != null && characteristic != null
                && bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /** Whether the phone has Bluetooth LE at all. */
    public boolean isBlePresent() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean writeCustomCharacteristic(String serviceUuid, String characteristicUuid,
                                             int value) {
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // Only the low 8 bits of value are sent: 300 (0x12C) goes out as the single byte 0x2C,
        // which is 44.
        characteristic.setValue(new byte[]{(byte) value});
        boolean started = bluetoothGatt.writeCharacteristic(characteristic);
        if (!started) {
            Log.w("FM", "BluetoothLeService: failed to write " + characteristicUuid);
        }
        return started;
    }
}
