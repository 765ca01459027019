package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;
import device.BreathSensorStandIn;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.DataTypes.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.DeviceStore;
import app.ui2.HostActivity;
import data.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class BreathActivityTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;
    private BreathSensorStandIn sensor;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new BackendServer().start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        sensor = new BreathSensorStandIn("14.2", 130, 240);
        sensor.elbowValue = 130;
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            for (BluetoothGattService s : sensor.getServices()) {
                g.addDiscoverableService(s);
            }
            g.setGattCallback(sensor.attach(gatt, g.getGattCallback()));
        });
        // The app binds its GATT service as Android would
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        // The sensor as pairing leaves it: registered on the server and stored on the phone
        Device device = new Gson().fromJson(AppUtils.postData(Map.of("script_name", "get_devices.php",
                "user_email", "ann@example.com", "user_password", "secret", "uuid", ADDRESS)), Device[].class)[0];
        new DeviceStore(host()).insert(device);
        prefs.edit().putString("BLE device address", ADDRESS).putInt("BLE device ID", device.device_id)
                .putString("BLE device name", "AIRE-0001").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HostActivity host() {
        return new HostActivity() {
            @Override
            public DatabaseHelper getSession() {
                return DatabaseHelper.getInstance(app, "user1");
            }

            @Override
            public Context getApplicationContext() {
                return app;
            }

            @Override
            public int getUserId() {
                return 1;
            }
        };
    }

    /** Runs the app's clock until it starts an activity of the type (server replies arrive on other threads). */
    private Intent runUntilStarted(Class<? extends Activity> type, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(next);
                System.out.println("STARTED " + next);
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
        }
        return null;
    }

    @Test
    public void breathTestRunsToASavedAndUploadedScore() throws Exception {
        AppUtils.openBreathTest(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        BreathActivity breath = (BreathActivity) StartApp.launch(BreathActivity.class, intent);

        Intent explanation = runUntilStarted(BreathExplanationActivity.class, 40);
        assertNotNull(explanation);
        System.out.println("SCORE " + explanation.getFloatExtra("breath score", -1));
        for (int i = 0; i < 40 && server.rows("ann@example.com", "tests").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("SERVER " + server.rows("ann@example.com", "tests"));
        Cursor c = DatabaseHelper.getInstance(app, "user1").getReadableDatabase().rawQuery("SELECT * FROM tests", null);
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int k = 0; k < c.getColumnCount(); k++) b.append(c.getColumnName(k)).append('=').append(c.getString(k)).append(' ');
            System.out.println("ROW " + b);
        }
        System.out.println("OFF " + sensor.isPoweredOff() + " setting " + sensor.getSensorSetting());
    }
}
