/*
 * Drives the clinical screens under Robolectric against a local backend with a logged-in user. It
 * covers the flow's welcome and request sync, the prep checklist that starts an assigned
 * challenge, the settings device row, the help and FAQ screens, and a full challenge run against a
 * simulated breath sensor over Bluetooth. assignTest posts the clinician's request to the backend,
 * and most tests then copy it to the phone through ClinicianRequestSource before opening a screen.
 * Activities built with controllers are kept in fields so tearDown can pause and stop them,
 * challenge screen first and then the flow, before the backend stops.
 */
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
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.data.BreathTestRepository;
import app.data.ChallengeResultStore;
import app.data.DeviceStore;
import backend.BackendServer;
import com.google.gson.Gson;
import com.prirovo.healthcare.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.Device;
import data.DataStore;
import device.BreathSensorStandIn;
import clinical.ClinicalManager;
import data.ClinicianRepository;
import data.ClinicianRequestSource;
import data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClinicalScreensTest {
    private BackendServer server;
    private SharedPreferences prefs;
    private ActivityController<ClinicalFlowActivity> flow;
    private ActivityController<ChallengeClinicalActivity> challengeScreen;

    @Before
    public void setUp() throws Exception {
        // Empties the tables of the user1 database before each test, so challenges, readings and
        // results from another test don't change what the screens show.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the welcome title can read the alias as soon as the flow
        // opens.
        prefs.edit().putString("alias", "Ann").commit();
    }

    @After
    public void tearDown() {
        // the app goes to the background: the handler lets the sensor go
        for (ActivityController<?> screen : new ActivityController<?>[]{challengeScreen, flow}) {
            if (screen != null) {
                screen.pause().stop();
            }
        }
        // Advancing the main looper's clock by a second runs the tasks posted with a delay during
        // pause and stop, while the backend is still up to answer them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    /** The clinician assigns a three-hour lactulose test, readings every 20 minutes, ending early on two positives. */
    private void assignTest() throws Exception {
        // Each of the three preference values carries the same cr_id and stfid as the request it
        // belongs to, so they are read back as that request's settings.
        AppUtils.postData(Map.of("script_name", "insert_clinician_prefs.php", "user_email", "ann@example.com",
                "user_password", "secret", "post_data", "[{\"cr_id\":7,\"created_on\":1700000000000,\"cr_type\":1,"
                        + "\"cr_extra\":\"Lactulose\",\"stfid\":3,\"status\":0,\"cl_pref_vals\":["
                        + "{\"ptid\":1,\"stfid\":3,\"cp_id\":1,\"data_type\":1,\"set_on\":1700000000000,\"cr_id\":7,\"val\":\"180\"},"
                        + "{\"ptid\":1,\"stfid\":3,\"cp_id\":2,\"data_type\":1,\"set_on\":1700000000000,\"cr_id\":7,\"val\":\"20\"},"
                        + "{\"ptid\":1,\"stfid\":3,\"cp_id\":3,\"data_type\":2,\"set_on\":1700000000000,\"cr_id\":7,\"val\":\"t\"}]}]"));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms of looper time plus 50 ms of real sleep, about 10 s at most,
        // ending as soon as the condition holds; it never fails by itself, so callers check the
        // outcome afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs whatever the last step posted before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFlowWelcomesTheUserAndFetchesTheCliniciansRequest() throws Exception {
        assignTest();
        Activity flow = StartApp.launch(ClinicalFlowActivity.class, new Intent(RuntimeEnvironment.getApplication(), ClinicalFlowActivity.class));
        assertEquals(flow.getString(R.string.clinical_title_welcome, "Ann"),
                ((TextView) flow.findViewById(R.id.clinical_top_title)).getText().toString());

        // The flow fetches the request in the background; once the repository reports it synced,
        // its title is the cr_extra value that assignTest posted.
        waitFor(() -> new ClinicianRepository().isSynced());
        assertEquals("Lactulose", new ClinicianRepository().fetchRequest(new ClinicianRequestSource()).getChallengeTitle());
    }

    @Test
    public void thePrepChecklistStartsTheAssignedChallengeWithItsBreathTest() throws Exception {
        assignTest();
        // Saves the backend's answer straight into the request source, so the prep screen has the
        // request without waiting for the flow's sync.
        new ClinicianRequestSource().save(AppUtils.postData(Map.of("script_name", "get_clinician_prefs.php",
                "user_email", "ann@example.com", "user_password", "secret")));
        Activity prep = StartApp.launch(PrepChecklistClinicalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrepChecklistClinicalActivity.class));
        assertEquals("Lactulose", ((TextView) prep.findViewById(R.id.fragment_prep_title)).getText().toString());

        prep.findViewById(R.id.do_now_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // a user with no breath test yet is first offered a practice reading; "start now" starts the challenge
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lactulose", ClinicalManager.INSTANCE.getCurrentChallenge().label);
        // The duration comes from the "180" preference value posted by assignTest.
        assertEquals(180, ClinicalManager.INSTANCE.getDurationMinutes());
        // Starting the challenge goes on to the breath test screen for its baseline reading.
        assertEquals(BreathActivity.class.getName(), shadowOf(prep).getNextStartedActivity().getComponent().getClassName());

        // the user backs out of the baseline breath test: the flow reopens the running challenge, no reading yet
        flow = Robolectric.buildActivity(ClinicalFlowActivity.class, new Intent(prep, ClinicalFlowActivity.class)).setup();
        challengeScreen = Robolectric.buildActivity(ChallengeClinicalActivity.class,
                shadowOf(flow.get()).getNextStartedActivity()).setup();
        assertEquals("Lactulose", ((TextView) challengeScreen.get().findViewById(R.id.challenge_title)).getText().toString());
    }

    @Test
    public void clinicalSettingsShowAndForgetThePairedSensor() {
        prefs.edit().putString("BLE device address", "00:11:22:33:44:55").putInt("BLE device ID", 5)
                .putString("BLE device name", "AIRE-0005").commit();
        Activity settings = StartApp.launch(ClinicalSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClinicalSettingsActivity.class));
        assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.user_email)).getText().toString());

        settings.findViewById(R.id.flMy_Devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AIRE-0005", ((TextView) settings.findViewById(R.id.inputName)).getText().toString());
        // Forgetting the sensor resets the default device id to -1 and puts the not-set text in
        // the name row.
        settings.findViewById(R.id.btnToggleDevice).performClick();
        assertEquals(-1, AppUtils.getDefaultDeviceId());
        assertEquals(settings.getString(R.string.device_name_not_set),
                ((TextView) settings.findViewById(R.id.inputName)).getText().toString());
    }

    @Test
    public void helpOpensTheFaq() {
        Activity help = StartApp.launch(ClinicalHelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClinicalHelpActivity.class));
        help.findViewById(R.id.flFAQ).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(ClinicalFAQActivity.class.getName(), next.getComponent().getClassName());

        Activity faq = StartApp.launch(ClinicalFAQActivity.class, next);
        RecyclerView questions = faq.findViewById(R.id.faq_questions);
        // The FAQ list must hold at least one question.
        assertTrue(questions.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aClinicalChallengeThatEndsEarlyResetsTheSensorThroughTheHandlerAndReturnsToTheFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BreathSensorStandIn sensor = new BreathSensorStandIn();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService s : sensor.getServices()) {
                shadowOf(gatt).addDiscoverableService(s);
            }
            shadowOf(gatt).setGattCallback(sensor.attach(gatt, shadowOf(gatt).getGattCallback()));
        });
        // The service is created directly and its binder registered, so a bindService call from
        // the app gets this instance.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        // Looks the sensor up on the backend by its address and takes the first match; its
        // device_id goes into DeviceStore and the preferences, so the screens find the same
        // record.
        Device device = new Gson().fromJson(AppUtils.postData(Map.of("script_name", "get_devices.php", "user_email",
                "ann@example.com", "user_password", "secret", "uuid", "00:11:22:33:44:55")), Device[].class)[0];
        new DeviceStore().insert(device);
        prefs.edit().putString("BLE device address", "00:11:22:33:44:55").putInt("BLE device ID", device.device_id).commit();
        // Android starts the process lifecycle from the library's manifest entry
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        // the assigned challenge runs: its baseline and a reading well above it
        assignTest();
        new ClinicianRequestSource().save(AppUtils.postData(Map.of("script_name", "get_clinician_prefs.php",
                "user_email", "ann@example.com", "user_password", "secret")));
        // as the flow's hourly sync leaves it
        prefs.edit().putLong("Clinical Last Sync Time", System.currentTimeMillis()).commit();
        ClinicianRepository clinician = new ClinicianRepository();
        // The request is read twice from the source saved above, once to find its challenge and
        // once to start it.
        Challenge challenge = clinician.findChallenge(clinician.fetchRequest(new ClinicianRequestSource()));
        ClinicalManager.INSTANCE.startChallenge(app, challenge, clinician.fetchRequest(new ClinicianRequestSource()));
        // Readings go straight into the tests table the challenge screen reads, as if the breath
        // test screen had saved them.
        BreathTestRepository tests = new BreathTestRepository(new DataStore().host);
        // each reading its own millisecond: the tests table ignores a second reading taken at the same time
        long takenAt = System.currentTimeMillis();
        // Two readings, 10 as the baseline and 60 well above it; after the loop takenAt is its
        // start value plus 2.
        for (float score : new float[]{10, 60}) {
            tests.insertTest(new com.prirovo.healthcare.DataTypes.Test(1, challenge.challenge_created_on,
                    takenAt++, 10, 1, device.device_id, "Android", "1", "14.2", "", "", score, 0, 0, 0, 0));
        }

        // Finding the challenge running, the flow starts the challenge screen; that intent is kept
        // as running so the screen can be reopened later.
        flow = Robolectric.buildActivity(ClinicalFlowActivity.class, new Intent(app, ClinicalFlowActivity.class)).setup();
        Intent running = shadowOf(flow.get()).getNextStartedActivity();
        challengeScreen = Robolectric.buildActivity(ChallengeClinicalActivity.class, running).setup();
        // Waits until the connection handler reports the sensor connected, which the interceptor
        // above makes possible.
        waitFor(() -> BluetoothConnectionHandler.INSTANCE.getConnected());
        assertTrue(BluetoothConnectionHandler.INSTANCE.getConnected());
        // a sensor without methane: the chart's bars stand at the hydrogen readings (score / 10)
        com.github.mikephil.charting.interfaces.datasets.IBarDataSet bars = ((com.github.mikephil.charting.charts.CombinedChart)
                challengeScreen.get().findViewById(R.id.chart)).getBarData().getDataSetByIndex(0);
        assertEquals(1.0f, bars.getEntryForIndex(0).getY(), 0.001f);
        assertEquals(6.0f, bars.getEntryForIndex(1).getY(), 0.001f);

        // the next reading is positive too: back from the breath test the challenge ends early
        challengeScreen.pause().stop();
        // Leaving the screen first matches the user going off to the breath test; this third
        // reading, score 70, uses takenAt, now 2 ms past the first reading, so it is not dropped
        // as a duplicate.
        tests.insertTest(new com.prirovo.healthcare.DataTypes.Test(1, challenge.challenge_created_on,
                takenAt, 10, 1, device.device_id, "Android", "1", "14.2", "", "", 70, 0, 0, 0, 0));
        // Reopening the screen with the same intent makes it read the new positive and end the
        // challenge early.
        challengeScreen = Robolectric.buildActivity(ChallengeClinicalActivity.class, running).setup();
        waitFor(sensor::isPoweredOff);

        assertTrue(sensor.isPoweredOff());
        Intent back = shadowOf(challengeScreen.get()).getNextStartedActivity();
        assertEquals(ClinicalFlowActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("clinical flow test complete early", back.getStringExtra("clinical flow test complete type"));
        // The result store opened with id 1 holds exactly one food result from the ended
        // challenge.
        assertEquals(1, new ChallengeResultStore(app, 1).getFoodResults().size());
    }

    /** Opens the clinical flow as its user finds it the first time: the charge reminder is read and closed. */
    private Activity openFlow() {
        Activity flow = StartApp.launch(ClinicalFlowActivity.class, new Intent(RuntimeEnvironment.getApplication(), ClinicalFlowActivity.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return flow;
    }

    @Test
    public void theFlowsSettingsIconOpensTheSettingsWhoseDeviceRowShowsThePairedSensor() {
        prefs.edit().putString("BLE device address", "00:11:22:33:44:55").putInt("BLE device ID", 5)
                .putString("BLE device name", "AIRE-0005").commit();
        Activity flow = openFlow();
        StartApp.tap(flow.findViewById(R.id.btn_settings));
        // The settings screen is built from the intent the settings icon started.
        Activity settings = StartApp.launch(ClinicalSettingsActivity.class, shadowOf(flow).getNextStartedActivity());

        StartApp.tap(settings.findViewById(R.id.flMy_Devices));
        assertEquals("AIRE-0005", ((TextView) settings.findViewById(R.id.inputName)).getText().toString());
    }

    @Test
    public void theFlowsHelpIconOpensTheHelpWhoseFaqRowOpensTheFaq() {
        Activity flow = openFlow();
        StartApp.tap(flow.findViewById(R.id.btn_help));
        Intent next = shadowOf(flow).getNextStartedActivity();
        assertEquals(ClinicalHelpActivity.class.getName(), next.getComponent().getClassName());
        Activity help = StartApp.launch(ClinicalHelpActivity.class, next);

        StartApp.tap(help.findViewById(R.id.flFAQ));
        // Only the start of the FAQ screen is checked here; its contents are covered by
        // helpOpensTheFaq.
        assertEquals(ClinicalFAQActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
