// Stand-in for the breath sensor device (a Bluetooth LE device whose firmware is not part of this tree). It answers
// the reads and writes BluetoothLeService makes as BreathActivity expects them: firmware revision (180A/2A26), battery
// (E000/E001), warm-up state (C000/C002), elbow value (C004), sensor-on duration (C006), power state (C001, writing 4
// turns it off) and the sensor setting (C005), then H2, temperature, humidity and CH4 (6E400002..05) that rise and
// fall like a breath once the user exhales. Its bootloader takes a new firmware image through the Nordic legacy DFU
// service (1530: control point 1531, packet 1532, version 1534) as the DFU library in the build drives it: start with
// the image sizes, init packet, image packets with their receipts, validate, then activate, which restarts the device.
// It holds the device's GATT services and sits between the GATT and the app's callback, answering each request after
// a short delay as a real device would.
// Plugging it in under Robolectric (the test holds the shadows):
//   shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
//       ShadowBluetoothGatt g = shadowOf(gatt);
//       for (BluetoothGattService s : sensor.getServices()) g.addDiscoverableService(s);
//       g.setGattCallback(sensor.attach(gatt, g.getGattCallback()));
//   });
// and each characteristic with PROPERTY_NOTIFY (the DFU control point) is allowed: g.allowCharacteristicNotification(c).
package device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BreathSensorStandIn extends BluetoothGattCallback {
    public static final String DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_SERVICE = "0000e000-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY = "0000e001-0000-1000-8000-00805f9b34fb";
    public static final String CONTROL = "0000c000-0000-1000-8000-00805f9b34fb";
    public static final String POWER = "0000c001-0000-1000-8000-00805f9b34fb";
    public static final String WARM_UP = "0000c002-0000-1000-8000-00805f9b34fb";
    public static final String ELBOW = "0000c004-0000-1000-8000-00805f9b34fb";
    public static final String SENSOR_SETTING = "0000c005-0000-1000-8000-00805f9b34fb";
    public static final String ON_DURATION = "0000c006-0000-1000-8000-00805f9b34fb";
    public static final String SENSORS = "6e400000-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String H2 = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String TEMPERATURE = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String HUMIDITY = "6e400004-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CH4 = "6e400005-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String DFU_SERVICE = "00001530-1212-efde-1523-785feabcd123";
    public static final String DFU_CONTROL_POINT = "00001531-1212-efde-1523-785feabcd123";
    public static final String DFU_PACKET = "00001532-1212-efde-1523-785feabcd123";
    public static final String DFU_VERSION = "00001534-1212-efde-1523-785feabcd123";
    private static final String CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final int POWER_OFF = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final String firmware;
    private final int h2Base;
    private final int h2Peak;

    public long responseDelayMs = 50;
    public long warmUpStepMs = 1000;
    /** The user exhales this long after the first sensor reading, unless exhale() was called. */
    public long exhaleAfterMs = 2000;
    /** How long the readings hold at their peak before the breath clears; a short breath falls sooner. */
    public long holdMs = 5000;
    public int batteryRaw = 340;
    public int elbowValue = 612;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private long connectedAt = -1;
    private long exhaleAt = -1;
    private int powerState = 1;
    private int sensorSetting = -1;
    // the firmware update: the image size the start announced, the image received and the packets between receipts
    private int dfuImageSize = -1;
    private ByteArrayOutputStream dfuImage;
    private int dfuPackets;
    private int dfuReceiptEvery;
    private byte[] firmwareImage;

    public BreathSensorStandIn(String firmware, int h2Base, int h2Peak) {
        this.firmware = firmware;
        this.h2Base = h2Base;
        this.h2Peak = h2Peak;
        services.add(service(DEVICE_INFO, FIRMWARE_REVISION));
        services.add(service(BATTERY_SERVICE, BATTERY));
        services.add(service(CONTROL, POWER, WARM_UP, ELBOW, SENSOR_SETTING, ON_DURATION));
        services.add(service(SENSORS, H2, TEMPERATURE, HUMIDITY, CH4));
        services.add(dfuService());
    }

    public BreathSensorStandIn() {
        this("14.2", 200, 320);
    }

    private static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[]{0});
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The DFU service: the bootloader version, the control point that notifies its responses, and the packet. */
    private static BluetoothGattService dfuService() {
        BluetoothGattService service = service(DFU_SERVICE);
        // The version is read after the reader clears its copy; the host GATT answers a read from the value the
        // characteristic holds, so the device's value stays
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(UUID.fromString(DFU_VERSION),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public boolean setValue(byte[] value) {
                return value != null && super.setValue(value);
            }
        };
        version.setValue(new byte[]{8, 0});
        service.addCharacteristic(version);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(UUID.fromString(DFU_CONTROL_POINT),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(DFU_PACKET),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The device's GATT services, to be offered for discovery. */
    public List<BluetoothGattService> getServices() {
        return services;
    }

    /** Puts the device between the GATT and the app's callback; returns the callback the GATT is to call. */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
        this.gatt = gatt;
        this.app = appCallback;
        // The device is in range and advertising: the link comes up shortly after the app asks for it
        handler.postDelayed(gatt::connect, responseDelayMs);
        return this;
    }

    /** The user blows into the device now. */
    public void exhale() {
        exhaleAt = SystemClock.elapsedRealtime();
    }

    public boolean isPoweredOff() {
        return powerState == POWER_OFF;
    }

    /** The firmware image the last update activated, or null. */
    public byte[] getFirmwareImage() {
        return firmwareImage;
    }

    /** The value last written to the sensor setting (C005), or -1. */
    public int getSensorSetting() {
        return sensorSetting;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectedAt = SystemClock.elapsedRealtime();
            exhaleAt = -1;
        }
        handler.postDelayed(() -> app.onConnectionStateChange(g, status, newState), responseDelayMs);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.postDelayed(() -> app.onServicesDiscovered(g, status), responseDelayMs);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                                     byte[] value, int status) {
        final byte[] answer = answer(c.getUuid().toString());
        c.setValue(answer);
        handler.postDelayed(() -> app.onCharacteristicRead(g, c, answer, status), responseDelayMs);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        c.setValue(answer(c.getUuid().toString()));
        handler.postDelayed(() -> app.onCharacteristicRead(g, c, status), responseDelayMs);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        handler.postDelayed(() -> app.onDescriptorWrite(g, d, status), responseDelayMs);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] written = c.getValue();
        int value = written == null || written.length == 0 ? 0 : written[0] & 0xFF;
        String uuid = c.getUuid().toString();
        byte[] dfuResponse = null;
        boolean restart = false;
        if (uuid.equals(POWER)) {
            powerState = value;
        } else if (uuid.equals(SENSOR_SETTING)) {
            sensorSetting = value;
        } else if (uuid.equals(DFU_CONTROL_POINT)) {
            dfuResponse = dfuCommand(written);
            restart = value == 5 || value == 6;
        } else if (uuid.equals(DFU_PACKET)) {
            dfuResponse = dfuPacket(written);
        }
        handler.postDelayed(() -> app.onCharacteristicWrite(g, c, status), responseDelayMs);
        if (dfuResponse != null) {
            BluetoothGattCharacteristic controlPoint = c.getService().getCharacteristic(UUID.fromString(DFU_CONTROL_POINT));
            final byte[] response = dfuResponse;
            handler.postDelayed(() -> {
                controlPoint.setValue(response);
                app.onCharacteristicChanged(g, controlPoint);
            }, responseDelayMs);
        }
        if (restart || isPoweredOff()) {
            // Powering off drops the link, and so does the restart on a new firmware image
            handler.postDelayed(gatt::disconnect, 2 * responseDelayMs);
        }
    }

    /** A firmware update command on the control point; returns the response it notifies, or null. */
    private byte[] dfuCommand(byte[] command) {
        switch (command[0]) {
            case 1: // start: the image sizes follow on the packet
                dfuImageSize = -1;
                dfuImage = null;
                return null;
            case 2: // init packet: its bytes follow on the packet, its end (value 1) is answered
                return command.length > 1 && command[1] == 1 ? new byte[]{16, 2, 1} : null;
            case 8: // a receipt every so many packets
                dfuReceiptEvery = (command[1] & 0xFF) | (command[2] & 0xFF) << 8;
                return null;
            case 3: // the image packets follow
                dfuImage = new ByteArrayOutputStream();
                dfuPackets = 0;
                return null;
            case 4: // validate: the whole image has come (5 is a CRC error)
                boolean whole = dfuImage != null && dfuImage.size() == dfuImageSize;
                return new byte[]{16, 4, (byte) (whole ? 1 : 5)};
            case 5: // activate: the device restarts on the new image
                firmwareImage = dfuImage == null ? null : dfuImage.toByteArray();
                return null;
            default:
                return null;
        }
    }

    /** A write to the DFU packet: the image sizes after a start, an init packet, or image data with its receipts. */
    private byte[] dfuPacket(byte[] data) {
        if (dfuImageSize < 0) {
            // soft device, bootloader and application sizes, little-endian
            ByteBuffer sizes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            dfuImageSize = sizes.getInt(0) + sizes.getInt(4) + sizes.getInt(8);
            return new byte[]{16, 1, 1};
        }
        if (dfuImage == null) {
            return null;
        }
        dfuImage.write(data, 0, data.length);
        dfuPackets++;
        if (dfuImage.size() >= dfuImageSize) {
            return new byte[]{16, 3, 1};
        } else if (dfuReceiptEvery > 0 && dfuPackets % dfuReceiptEvery == 0) {
            return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).putInt(dfuImage.size()).array();
        }
        return null;
    }

    private byte[] answer(String uuid) {
        long now = SystemClock.elapsedRealtime();
        switch (uuid) {
            case FIRMWARE_REVISION:
                return firmware.getBytes(StandardCharsets.US_ASCII);
            case BATTERY:
                return uint16(batteryRaw);
            case POWER:
                return new byte[]{(byte) powerState};
            case WARM_UP: {
                int warmedUp = Float.parseFloat(firmware.substring(0, 3)) >= 9.1f ? 5 : 4;
                long step = connectedAt < 0 ? 0 : (now - connectedAt) / warmUpStepMs;
                return new byte[]{(byte) Math.min(warmedUp, 1 + step)};
            }
            case ELBOW:
                return uint16(elbowValue);
            case SENSOR_SETTING:
                return new byte[]{(byte) Math.max(0, sensorSetting)};
            case ON_DURATION:
                return uint16((int) ((now - connectedAt) / 1000));
            case DFU_VERSION:
                // bootloader 0.8 (little-endian): takes an init packet before the image
                return new byte[]{8, 0};
            case H2:
                return uint16(Math.round(h2Base + (h2Peak - h2Base) * breath(now)));
            case TEMPERATURE:
                return uint16(Math.round((25f + 8f * breath(now) + 45f) / 175f * 65536f));
            case HUMIDITY:
                return uint16(Math.round((45f + 35f * breath(now)) / 100f * 65536f));
            case CH4:
                return uint16(Math.round(100 + 30 * breath(now)));
            default:
                return new byte[]{0};
        }
    }

    /**
     * How far the breath has carried the readings, from 0 to 1: they rise for three seconds after
     * the exhale starts, hold for holdMs, then fall back as the breath clears the chamber.
     */
    private float breath(long now) {
        if (exhaleAt < 0) {
            exhaleAt = now + exhaleAfterMs;
        }
        long t = now - exhaleAt;
        if (t < 0) {
            return 0f;
        } else if (t < 3000) {
            return t / 3000f;
        } else if (t < 3000 + holdMs) {
            return 1f;
        }
        return (float) Math.exp(-(t - 3000 - holdMs) / 4000.0);
    }

    private static byte[] uint16(int value) {
        value = Math.max(0, Math.min(0xFFFF, value));
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
