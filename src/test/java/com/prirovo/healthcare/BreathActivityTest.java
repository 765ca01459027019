/*
 * Runs the breath test end to end against a simulated Bluetooth LE sensor and a local
 * BackendServer. useSensor installs a BreathSensorStandIn behind the shadow adapter's GATT
 * connection and binds the app's BluetoothLeService. pair then registers the device with the
 * server and stores it on the phone. Each test opens BreathActivity and advances the main looper's
 * clock until a target activity starts or a fragment appears. It then checks the saved tests, the
 * prefs and the rows the server received. The tests cover a normal score, failed and cancelled
 * breaths, a repeat test, and a base-drift correction. They also cover a firmware update flashed
 * from the device screen, and fructose and inulin challenges. Server tasks run inline because
 * AsyncTask's executor is replaced in setUp.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;
import device.BreathSensorStandIn;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.DataTypes.Device;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.DfuLibrary.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.data.BreathTestRepository;
import app.data.ChallengeResultStore;
import app.data.DeviceStore;
import app.dialogs.CancelledBreathTestDialog;
import app.dialogs.ExhalationEndDialog;
import app.firmware.FirmwareUpdater;
import app.ui2.HostActivity;
import app.ui2.SugarChartFragment;
import data.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class BreathActivityTest {
    /**
     * The same address is used for the remote device the interceptor watches, the stored "BLE
     * device address" pref, and the uuid sent to get_devices.php.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;
    private BreathSensorStandIn sensor;
    private int deviceId;
    /**
     * Kept so that helpers can finish, destroy or recreate the current breath screen;
     * challengeBreath replaces it with each new breath.
     */
    private ActivityController<BreathActivity> breathController;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        // The app's server tasks (check_base, firmware, upload) finish in step with its clock
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A sensor whose base reading sits at its zero-gas calibration and whose breath peaks at 240
        useSensor(new BreathSensorStandIn("14.2", 130, 240), 130);
        // pair must run after useSensor, because it relies on the server address and account
        // stored just above.
        deviceId = pair();
    }

    @After
    public void tearDown() {
        server.stop();
        // the updater keeps its state in statics, which outlive the test
        FirmwareUpdater.setDownloadReady(false);
        FirmwareUpdater.setUpdateAvailable(false);
    }

    private void useSensor(BreathSensorStandIn standIn, int elbowValue) {
        // The interceptor reads this field each time the app connects, so a later useSensor call
        // swaps the sensor for the next connection.
        sensor = standIn;
        sensor.elbowValue = elbowValue;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The interceptor runs when the app connects GATT to ADDRESS. It exposes the sensor's
        // services for discovery before the app starts to use them.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            for (BluetoothGattService s : sensor.getServices()) {
                g.addDiscoverableService(s);
                // the sensor notifies on the characteristics that say so (the firmware update's control point)
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.allowCharacteristicNotification(c);
                    }
                }
            }
            // The sensor's attach wraps the app's GATT callback, so the sensor sees the app's
            // requests and answers through that callback.
            g.setGattCallback(sensor.attach(gatt, g.getGattCallback()));
        });
        // bindService hands the activity the app's GATT service, as Android does
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
    }

    /** The sensor as pairing leaves it: registered by get_devices.php, stored on the phone, its prefs set. */
    private int pair() throws Exception {
        // get_devices.php answers with a JSON array of devices; the first entry is the one
        // registered for ADDRESS.
        Device device = new Gson().fromJson(AppUtils.postData(Map.of("script_name", "get_devices.php",
                "user_email", EMAIL, "user_password", "secret", "uuid", ADDRESS)), Device[].class)[0];
        // the database helper is one per process: each test starts from empty tables
        DatabaseHelper.getInstance(app, "user1").clearAllTables();
        // The device is stored only after the tables are cleared, so it is the only device row.
        new DeviceStore(host()).insert(device);
        prefs.edit().putString("BLE device address", ADDRESS).putInt("BLE device ID", device.device_id)
                .putString("BLE device name", "AIRE-0001").commit();
        return device.device_id;
    }

    private HostActivity host() {
        // The stores used in this test are built from this anonymous HostActivity through these
        // three overrides, without starting an activity.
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

    /** Opens the breath test as the app does (AppUtils.openBreathTest). */
    private BreathActivity openBreathTest() {
        AppUtils.openBreathTest(app);
        // AppUtils.openBreathTest starts the activity from the application, and the intent it
        // started is what builds BreathActivity.
        breathController = Robolectric.buildActivity(BreathActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return breathController.get();
    }

    /** The finished breath test goes away as Android ends a finished activity, once the sensor is off. */
    private void closeBreathTest() {
        // Advancing the clock by one second lets the sensor power-off step run before the finish
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(breathController.get().isFinishing());
        // Robolectric does not move an activity through its lifecycle when it calls finish, so the
        // test does that itself.
        breathController.pause().stop().destroy();
    }

    /** Runs the app's clock for up to the given seconds, until it starts an activity of the type. */
    private Intent runUntilStarted(Class<? extends Activity> type, int seconds) {
        // The loop advances the clock in 100 ms steps, seconds × 10 of them; 30 s, for example, is
        // 300 steps. It returns null if no match starts in time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            // Each step drains every started intent, and the ones of other types are dropped, so
            // they are no longer available to later getNextStartedActivity calls.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
        }
        return null;
    }

    private List<Test> savedTests(HostActivity host) {
        // The range 0 to Long.MAX_VALUE for user 1 returns every saved test.
        return new BreathTestRepository(host).getTestsInRange(1, 0, Long.MAX_VALUE);
    }

    @org.junit.Test
    public void breathTestRunsToASavedAndUploadedScore() throws Exception {
        BreathActivity breath = openBreathTest();

        Intent explanation = runUntilStarted(BreathExplanationActivity.class, 30);

        assertNotNull(explanation);
        // The firmware version is read from the sensor during the test and saved in prefs.
        assertEquals("14.2", prefs.getString("fw_version", ""));
        List<Test> tests = savedTests(breath);
        assertEquals(1, tests.size());
        // the breath peaked at 240 on a sensor calibrated 0/20/100 at 120/160/520
        assertEquals(42.5f, tests.get(0).f_score, 0.01f);
        assertEquals(deviceId, tests.get(0).did);
        // The explanation screen receives the score divided by ten: 42.5 becomes 4.25.
        assertEquals(4.25f, explanation.getFloatExtra("breath score", -1), 0.01f);
        List<JsonObject> uploaded = server.rows(EMAIL, "tests");
        assertEquals(1, uploaded.size());
        assertEquals(42.5f, uploaded.get(0).get("f_score").getAsFloat(), 0.01f);
        // The same test_created_on on the phone and on the server ties the uploaded row to the
        // saved test.
        assertEquals(tests.get(0).test_created_on, uploaded.get(0).get("test_created_on").getAsLong());
        // A reading of type 1 with the peak value 240 must also be uploaded.
        assertTrue(server.rows(EMAIL, "readings").stream().anyMatch(r -> r.get("reading_type").getAsInt() == 1
                && r.get("reading_value").getAsFloat() == 240f));
        // The sensor is switched off only after a completed test.
        assertTrue(sensor.isPoweredOff());
    }

    @org.junit.Test
    public void aBreathThatFallsBeforeItEndsIsFailedAndSavesNoScore() throws Exception {
        // With holdMs at 0 the breath falls before it ends.
        sensor.holdMs = 0;
        BreathActivity breath = openBreathTest();

        // null means no explanation screen started within 20 s of clock time.
        assertNull(runUntilStarted(BreathExplanationActivity.class, 20));

        assertTrue(breath.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CancelledBreathTestDialog);
        assertTrue(savedTests(breath).isEmpty());
        // After a failed breath the sensor stays on.
        assertFalse(sensor.isPoweredOff());
        // turning the phone rebuilds the dialog with the same texts
        breathController.recreate();
        View dialog = breathController.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CancelledBreathTestDialog).findFirst().get().getView();
        assertEquals(app.getString(R.string.dialog_breath_too_short_title),
                ((TextView) dialog.findViewById(R.id.cancel_breath_dialog_title)).getText().toString());
    }

    @org.junit.Test
    public void cancellingMidBreathSavesNoScore() throws Exception {
        BreathActivity breath = openBreathTest();
        // the user taps cancel once the breath has started
        boolean[] tapped = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The tap happens on the first data broadcast after the rise has started
                // (riseStartValue is no longer -1) and before the exhale ends, and only once.
                if (!tapped[0] && breath.riseStartValue != -1 && !breath.exhaleEnded) {
                    tapped[0] = true;
                    breath.findViewById(R.id.cancel_breath_test).performClick();
                }
            }
        }, new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE), Context.RECEIVER_NOT_EXPORTED);

        assertNull(runUntilStarted(BreathExplanationActivity.class, 20));

        assertTrue(tapped[0]);
        assertTrue(breath.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CancelledBreathTestDialog);
        assertTrue(savedTests(breath).isEmpty());
        // Nothing reaches the server either.
        assertTrue(server.rows(EMAIL, "tests").isEmpty());
    }

    @org.junit.Test
    public void aLaterTestIsScoredFromItsOwnBreath() throws Exception {
        openBreathTest();
        assertNotNull(runUntilStarted(BreathExplanationActivity.class, 30));
        closeBreathTest();
        // five minutes later the user blows harder into a fresh sensor
        prefs.edit().putLong("Last breath timestamp", System.currentTimeMillis() - 301_000).commit();
        // A new sensor with the same base but a breath that peaks at 320.
        useSensor(new BreathSensorStandIn("14.2", 130, 320), 130);
        BreathActivity second = openBreathTest();

        Intent explanation = runUntilStarted(BreathExplanationActivity.class, 30);

        assertNotNull(explanation);
        List<Test> tests = savedTests(second);
        // Sorted by creation time, so index 0 is the first test and index 1 the second.
        tests.sort(Comparator.comparingLong(t -> t.test_created_on));
        assertEquals(2, tests.size());
        assertEquals(42.5f, tests.get(0).f_score, 0.01f);
        assertEquals(61.5f, tests.get(1).f_score, 0.01f);
        // 61.5 / 10 = 6.15 is passed to the explanation screen.
        assertEquals(6.15f, explanation.getFloatExtra("breath score", -1), 0.01f);
    }

    @org.junit.Test
    public void aLowerScoreKeepsTheHighestScoreAndItsTime() throws Exception {
        // as earlier tests left them: a 7.0 at 08:15 AM, then a 3.0
        prefs.edit().putFloat("highest_f_score", 70f).putString("highest_f_score time", "08:15 AM")
                .putFloat("latest_f_score", 30f).commit();
        openBreathTest();

        assertNotNull(runUntilStarted(BreathExplanationActivity.class, 30));

        // The latest score becomes 42.5. The highest score stays at 70 because it is higher, and
        // its time of day is left unchanged.
        assertEquals(42.5f, prefs.getFloat("latest_f_score", -1), 0.01f);
        assertEquals(70f, prefs.getFloat("highest_f_score", -1), 0.01f);
        assertEquals("08:15 AM", prefs.getString("highest_f_score time", ""));
    }

    @org.junit.Test
    public void aDriftedBaseStoresTheServersCorrection() throws Exception {
        // the base reading has drifted far from the zero-gas calibration (120)
        useSensor(new BreathSensorStandIn("14.2", 200, 320), 260);
        // This sensor has a base of 200, a peak of 320 and an elbow value of 260.
        BreathActivity breath = openBreathTest();

        assertNotNull(runUntilStarted(BreathExplanationActivity.class, 30));

        assertTrue(prefs.getBoolean("abc_required", false));
        assertEquals(deviceId, prefs.getInt("abc_did", -1));
        // abc_z stores the elbow value 260 that the sensor was given.
        assertEquals(260f, prefs.getFloat("abc_z", -1), 0.01f);
        assertEquals(1, prefs.getInt("conv_id", -1));
        // The correction's conv_id 1 is stored in prefs and also on the saved test.
        assertEquals(1, savedTests(breath).get(0).sensor_conv_id);
    }

    @org.junit.Test
    public void aNewerFirmwareIsDownloadedKeepsTheSensorOnAndIsFlashedFromTheDeviceScreen() throws Exception {
        // the server's latest firmware is 14.2
        useSensor(new BreathSensorStandIn("14.1", 130, 240), 130);
        // This sensor reports firmware 14.1.
        openBreathTest();

        assertNotNull(runUntilStarted(BreathExplanationActivity.class, 30));
        closeBreathTest();

        // When an update is waiting, the sensor is left on after the test.
        assertFalse(sensor.isPoweredOff());
        File hex = new File(app.getFilesDir(), "update_file.hex");
        // The downloaded file is read as ASCII and checked by its opening record.
        assertTrue(new String(Files.readAllBytes(hex.toPath()), StandardCharsets.US_ASCII).startsWith(":020000040000FA"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.flMy_Devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View notice = main.getSupportFragmentManager().findFragmentByTag("DeviceFragment").getView()
                .findViewById(R.id.tv_firmware_notification);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.firmware_update_info_positive_btn).performClick();
        dialog.findViewById(R.id.firmware_update_info_positive_btn).performClick();

        Intent dfu = shadowOf(main).getNextStartedActivity();
        assertEquals(DFUActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(hex.getPath(), dfu.getStringExtra("firmware_update_file"));
        // the update screen starts the firmware update service; Android runs it, here the test does
        ActivityController<DFUActivity> updateController = Robolectric.buildActivity(DFUActivity.class, dfu).setup();
        DFUActivity update = updateController.get();
        // DFUActivity may start other services first; those are skipped until the DfuBaseService
        // intent, and if none is found the loop throws a NullPointerException.
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(DfuBaseService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services, so the service is created and given its start
        // command here.
        Robolectric.buildService(DfuBaseService.class, start).create().startCommand(0, 1);
        // The loop runs at most 1500 steps of 100 ms of clock time, with 20 ms of real sleep so
        // the service's own thread can progress; the update's end is detected by the hex file
        // being deleted.
        for (int i = 0; i < 1500 && hex.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertFalse(hex.exists());
        assertEquals("14.2", prefs.getString("fw_version", ""));
        // The sensor must have received the image bytes 1, 2, 3, 4.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, sensor.getFirmwareImage());
        assertEquals(update.getString(R.string.firmware_update_activity_title_update_completed),
                ((TextView) update.findViewById(R.id.firmware_update_activity_title)).getText().toString());

        // the user turns the phone: the update is not run again and the screen still tells it is done
        updateController.recreate();
        // Every service started after the recreate is drained, and none of them may be
        // DfuBaseService.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(DfuBaseService.class.getName(), next.getComponent().getClassName());
        }
        TextView title = updateController.get().findViewById(R.id.firmware_update_activity_title);
        assertEquals(update.getString(R.string.firmware_update_activity_title_update_completed), title.getText().toString());
    }

    /** The user takes the challenge's next breath test, into a sensor whose breath peaks at h2Peak. */
    private BreathActivity challengeBreath(Intent start, int h2Peak, Class<?> shows) {
        // the user has left the last test
        breathController.pause().stop().destroy();
        // Each challenge breath uses a new sensor with the same base and the requested peak.
        useSensor(new BreathSensorStandIn("14.2", 130, h2Peak), 130);
        breathController = Robolectric.buildActivity(BreathActivity.class, start).setup();
        // The wait lasts up to 30 s for the expected fragment to appear.
        assertNotNull(runUntilShown(breathController.get(), shows, 30));
        // the sensor goes off before the user leaves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return breathController.get();
    }

    /** The user starts the fructose challenge: the card of the challenges tab, its checklist and the baseline dialog. */
    private static void startFructoseChallenge(MainActivity main) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = main.findViewById(R.id.rv);
        // The list is laid out so that its children exist before getChildAt; the click changes the
        // list, so it is laid out again before child 2 is used.
        cards.layout(0, 0, 480, 3000);
        cards.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cards.layout(0, 0, 480, 3000);
        cards.getChildAt(2).findViewById(R.id.btnStartTest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.next_to_prep_checklist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.do_now_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @org.junit.Test
    public void aFinishedChallengeKeepsAndUploadsTheResultOfItsTests() throws Exception {
        prefs.edit().putBoolean(AppUtils.BREATH_GUIDANCE_SEEN_PREF, true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        startFructoseChallenge(main);
        // The intent the challenge flow started opens the practice breath.
        Intent practice = shadowOf(main).getNextStartedActivity();
        breathController = Robolectric.buildActivity(BreathActivity.class, practice).setup();
        // the practice breath starts with the start button once the sensor is ready
        View start = breathController.get().findViewById(R.id.breath_guide_timer_button);
        // Polls in 100 ms steps for up to 30 s until the start button has a click listener.
        for (int i = 0; i < 300 && !start.hasOnClickListeners(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        start.performClick();
        // The clock advances 3.2 s after the start before the sensor exhales.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        sensor.exhale();
        Intent practiceDone = runUntilStarted(LinkingScreenActivity.class, 30);
        // two minutes after the practice breath the baseline is recorded
        Activity linking = StartApp.launch(LinkingScreenActivity.class, practiceDone);
        // 121 s is two minutes plus one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        linking.findViewById(R.id.linking_screen_btn).performClick();
        // A peak of 150 gives the baseline score of 16.3.
        challengeBreath(shadowOf(linking).getNextStartedActivity(), 150, ExhalationEndDialog.class);
        // The session start is read here, so the uploaded result can be matched against it.
        long startedOn = prefs.getLong("session_start_time_ms", -1);
        // a test half an hour later, and the last one once the three hours are up (the app reads the wall clock)
        prefs.edit().putLong("Last breath timestamp", System.currentTimeMillis() - 1800_000).commit();
        AppUtils.openBreathTest(app);
        // A peak of 240 gives 42.5, as in the single test.
        challengeBreath(shadowOf(app).getNextStartedActivity(), 240, SugarChartFragment.class);
        // Setting the session end to now makes the next breath the challenge's last.
        prefs.edit().putLong("Last breath timestamp", System.currentTimeMillis() - 1800_000)
                .putLong("session_end_time_ms", System.currentTimeMillis()).commit();
        AppUtils.openBreathTest(app);
        // A peak of 200 gives 31.8.
        BreathActivity last = challengeBreath(shadowOf(app).getNextStartedActivity(), 200, SugarChartFragment.class);

        // baseline 16.3, then 42.5 and 31.8: the latest peak less the lowest score before it
        assertEquals(26.2f, new ChallengeResultStore(last).getResultsGroupedByLabel().get("Fructose").get(0).result, 0.01f);
        // The result 42.5 − 16.3 = 26.2, divided by ten, is 2.62, shown as "2.6".
        assertEquals("2.6", ((TextView) last.findViewById(R.id.test_results_numerator)).getText().toString());
        // the chart's bars stand at the readings (score / 10)
        com.github.mikephil.charting.interfaces.datasets.IBarDataSet bars = ((com.github.mikephil.charting.charts.BarChart)
                last.findViewById(R.id.chart)).getBarData().getDataSetByIndex(0);
        // Each bar is its score divided by ten: 16.3 → 1.63, 42.5 → 4.25, 31.8 → 3.18.
        assertEquals(1.63f, bars.getEntryForIndex(0).getY(), 0.001f);
        assertEquals(4.25f, bars.getEntryForIndex(1).getY(), 0.001f);
        assertEquals(3.18f, bars.getEntryForIndex(2).getY(), 0.001f);
        // Once the challenge is finished, the "is challenge" flag is cleared.
        assertFalse(prefs.getBoolean("is challenge", true));
        List<JsonObject> uploaded = server.rows(EMAIL, "challenge_results");
        assertEquals(1, uploaded.size());
        assertEquals(26.2f, uploaded.get(0).get("result").getAsFloat(), 0.01f);
        // The uploaded result carries the session start that was read when the baseline was taken.
        assertEquals(startedOn, uploaded.get(0).get("challenge_created_on").getAsLong());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) home.findViewById(R.id.vpPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The results page lists the finished challenge; the list is laid out so its first row
        // exists.
        RecyclerView results = home.findViewById(R.id.challenge_results_rv);
        results.layout(0, 0, 480, 3000);
        assertEquals("Fructose", ((TextView) results.getChildAt(0).findViewById(R.id.challenge_result_title)).getText().toString());

        // half an hour later a second challenge: its first test is its baseline, and a high one is to be retaken
        breathController.pause().stop().destroy();
        // The last breath is dated thirty minutes ago, so a new test is allowed.
        prefs.edit().putLong("Last breath timestamp", System.currentTimeMillis() - 1800_000).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        startFructoseChallenge(again);
        // A peak of 240 on the first breath of this challenge is the high baseline that must be
        // retaken.
        useSensor(new BreathSensorStandIn("14.2", 130, 240), 130);
        breathController = Robolectric.buildActivity(BreathActivity.class, shadowOf(again).getNextStartedActivity()).setup();
        Intent retake = runUntilStarted(LinkingScreenActivity.class, 30);
        assertEquals("challenge high baseline reading", retake.getStringExtra("linking screen to load"));
        // ctid is reset to 0 when the baseline has to be retaken.
        assertEquals(0, prefs.getInt("ctid", -1));
    }

    /** An inulin challenge started at start, ending at end, whose first breath showed no fermentation. */
    private void inulinChallenge(long start, long end) {
        // Writes the challenge row, its first test with a score of 0, and the prefs an active
        // challenge keeps, all for user 1.
        new app.data.ChallengeStore(host()).insertChallenge(
                new com.prirovo.healthcare.DataTypes.Challenge(1, start, -7, "Inulin", 10, "grams"));
        new BreathTestRepository(host()).insertTest(new Test(1, start, start + 60_000L, 10, 1, deviceId, "Android", "1",
                "14.2", "Breath test", "", 0f, 0, 0, 0, 0));
        prefs.edit().putBoolean("is challenge", true).putLong("active challenge", start).putString("challenge label", "Inulin")
                .putInt("chosen FODMAP challenge", -7).putInt("ctid", 1).putLong("session_start_time_ms", start)
                .putLong("session_end_time_ms", end).commit();
    }

    /** Runs the app's clock for up to the given seconds, until the breath screen shows a fragment of the type. */
    private <T> T runUntilShown(BreathActivity breath, Class<T> type, int seconds) {
        // Advances the clock in 100 ms steps, seconds × 10 of them, and returns the first fragment
        // of the type, or null if none appears.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (androidx.fragment.app.Fragment f : breath.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }

    @org.junit.Test
    public void anInulinChallengeWithoutARiseByItsEndOffersAnotherHour() throws Exception {
        // now is built from the app's own day start plus the time elapsed today, so it uses the
        // same clock the app reads.
        long now = AppUtils.dayStart(0) + AppUtils.getElapsedMsToday();
        // The challenge started 3 h 1 min ago and ended 1 s ago, so this breath comes after its
        // end.
        inulinChallenge(now - 3 * 3600_000L - 60_000L, now - 1000);
        // no rise in this breath either
        useSensor(new BreathSensorStandIn("14.2", 130, 150), 130);
        BreathActivity breath = openBreathTest();

        app.dialogs.ExtendChallengeDialog extend = runUntilShown(breath, app.dialogs.ExtendChallengeDialog.class, 30);

        // the dialog asks whether to go on for an hour, and offers a way to end the challenge instead
        assertNotNull(extend);
        View view = extend.getView();
        assertTrue(((android.widget.TextView) view.findViewById(R.id.extend_text)).getText().toString().contains("another hour"));
        android.widget.TextView decline = view.findViewById(R.id.cancel_extend);
        assertEquals(View.VISIBLE, decline.getVisibility());
        assertFalse(decline.getText().toString().isEmpty());
        view.findViewById(R.id.confirm_extend_button).performClick();
        // Confirming the extension moves the session end past now.
        assertTrue(prefs.getLong("session_end_time_ms", 0) > now);
    }

    @org.junit.Test
    public void aBreathMidwayThroughAnInulinChallengeShowsItsAssistantCard() throws Exception {
        long now = AppUtils.dayStart(0) + AppUtils.getElapsedMsToday();
        // One hour into a challenge that still has two hours to run.
        inulinChallenge(now - 3600_000L, now + 2 * 3600_000L);
        BreathActivity breath = openBreathTest();

        app.ui2.SugarChartFragment chart = runUntilShown(breath, app.ui2.SugarChartFragment.class, 30);

        assertNotNull(chart);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView cards = chart.getView().findViewById(R.id.rv_da);
        assertNotNull(cards.getAdapter());
        // The assistant list holds a single card.
        assertEquals(1, cards.getAdapter().getItemCount());
    }
}
