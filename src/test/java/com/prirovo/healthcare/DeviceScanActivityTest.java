/*
 * Tests pairing a breath sensor through the scan screen against a simulated Bluetooth adapter and
 * a local backend. setUp signs up a user on the backend, grants the Bluetooth and location
 * permissions, turns on GPS and the adapter, and declares Bluetooth LE support, so the scan screen
 * can start scanning. advertise then hands a result for one fixed address to every running scan.
 * The tests reach the scan from the main settings, the device introduction and the clinical
 * settings, and check where each path returns and what it stores. Other tests check how a rejected
 * device, an interrupted permission request and a refused Bluetooth prompt end the scan.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

import app.data.DeviceStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private BackendServer server;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        Application app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // postData sends its requests to the address in this preference, so the signup reaches
        // this test's backend.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The sensor advertises: the running scan hears it. */
    private void advertise(String name) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // Delivers the result, with a signal strength of −50, to every callback the adapter's
        // scanner holds; with no scan running, nothing is delivered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    @Test
    public void pairingFromMyDeviceRegistersTheSensorAndReturnsToSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.flMy_Devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no sensor paired, the toggle starts the scan screen.
        main.findViewById(R.id.btnToggleDevice).performClick();
        Intent toScan = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), toScan.getComponent().getClassName());

        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, toScan).setup().get();
        advertise("AIRE-0001");
        // 2.6 s of looper time lets the scan handle the result, register the sensor and move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        Intent next = LoginTest.nextStarted(scan);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, prefs.getString("BLE device address", ""));
        assertEquals("AIRE-0001", prefs.getString("BLE device name", ""));
        int id = prefs.getInt("BLE device ID", -1);
        // The stored device id points to a DeviceStore row whose uuid is the advertised address.
        assertEquals(ADDRESS, new DeviceStore(scan).getDevice(id).uuid);
        MainActivity back = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The returned main screen opens the settings fragment named in the intent.
        assertNotNull(back.getSupportFragmentManager().findFragmentByTag("oldSettingsFragment"));
    }

    @Test
    public void anotherMakersDeviceIsNotPairedAndTheScanGivesUp() throws Exception {
        Intent toScan = new Intent(RuntimeEnvironment.getApplication(), DeviceScanActivity.class)
                .putExtra("Next destination", "BreathActivity");
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, toScan).setup().get();
        advertise("Fitband 3");
        // 11 s of looper time lets the scan run out; the advertised name is not accepted, so
        // nothing is paired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(scan.getString(R.string.device_scan_status_failed), scan.statusText.getText().toString());
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(prefs.contains("BLE device address"));
    }

    @Test
    public void anInterruptedLocationRequestTellsTheFunctionalityIsLimited() {
        Intent toScan = new Intent(RuntimeEnvironment.getApplication(), DeviceScanActivity.class)
                .putExtra("Next destination", "BreathActivity");
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, toScan).setup().get();
        // an interrupted permission request delivers empty results
        scan.onRequestPermissionsResult(2, new String[0], new int[0]);

        assertEquals(scan.getString(R.string.functionality_limited),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void decliningToTurnOnBluetoothClosesTheScanInsteadOfAskingAgain() {
        shadowOf(adapter).setEnabled(false);
        Intent toScan = new Intent(RuntimeEnvironment.getApplication(), DeviceScanActivity.class)
                .putExtra("Next destination", "oldSettingsFragment");
        ActivityController<DeviceScanActivity> controller =
                Robolectric.buildActivity(DeviceScanActivity.class, toScan).setup();
        DeviceScanActivity scan = controller.get();
        // With the adapter off, the screen asks the system to turn it on through an intent started
        // for a result.
        Intent request = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        controller.pause();
        // The refusal is delivered while the screen is paused, before any resume.
        shadowOf(scan).receiveResult(request, Activity.RESULT_CANCELED, null);
        // the system resumes the screen after the result unless it is finishing
        if (!scan.isFinishing()) {
            controller.resume();
        }
        // No second enable request was started, and the screen is closing.
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aSecondDeviceIntroductionWithTheStoredSensorGoesOn() throws Exception {
        // the first introduction registers the sensor on the server, the second finds it stored
        for (int i = 0; i < 2; i++) {
            Activity intro = StartApp.launch(DeviceIntroductionTutorialActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), DeviceIntroductionTutorialActivity.class));
            intro.findViewById(R.id.device_introduction_btn).performClick();
            Intent toScan = shadowOf(intro).getNextStartedActivity();
            DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, toScan).setup().get();
            advertise("AIRE-0001");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));

            Intent next = LoginTest.nextStarted(scan);
            // Each pass, whether it registers the sensor on the backend or finds it stored, goes
            // on to the great job screen.
            assertEquals("great job", next.getStringExtra("linking screen to load"));
        }
    }

    @Test
    public void pairingFromTheClinicalSettingsReturnsToSettingsAlsoWithTheSensorStored() throws Exception {
        // the user pairs, then forgets the sensor and pairs it again: the second time it is stored on the phone
        for (int i = 0; i < 2; i++) {
            Activity settings = StartApp.launch(ClinicalSettingsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ClinicalSettingsActivity.class));
            settings.findViewById(R.id.flMy_Devices).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // On the second pass the sensor from the first pass is still paired, so the first tap
            // forgets it and the second tap starts the scan.
            if (i == 1) {
                settings.findViewById(R.id.btnToggleDevice).performClick();
            }
            settings.findViewById(R.id.btnToggleDevice).performClick();
            DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            advertise("AIRE-0001");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));

            Intent next = LoginTest.nextStarted(scan);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Both passes return to the main screen with the settings fragment named as the one to
            // load.
            assertEquals("oldSettingsFragment", next.getStringExtra("frag to load"));
            assertEquals(ADDRESS, prefs.getString("BLE device address", ""));
        }
    }
}
