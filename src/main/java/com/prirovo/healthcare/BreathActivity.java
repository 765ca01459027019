package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import app.chart.IntercomClient;
import app.chart.AnalyticsLogger;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.notification.NotificationFactory;
import app.notification.NotificationScheduler;
import app.notification.ScheduledNotification;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.Device;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.MetaData;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.Reading;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.DataTypes.TestTrigger;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.healthcare.Notifications.TriggerStrategy.NextChallengeBreathTest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;




import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ui.BreathScore;
import app.ui2.Fact;
import app.ui2.BreathTestFragment;
import app.ui2.ReviewPrompter;
import app.ui2.HostActivity;
import app.ui2.DebugChartFragment;
import app.ui2.FragmentHost;
import app.ui2.FragmentHost2;
import app.ui2.TimeOptionsFragment;
import app.ui2.SchedulingConstants;
import app.ui2.SugarChartFragment;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import app.data.NotificationAdapter;
import app.data.FactPagerAdapter;
import app.data.ChallengeStore;
import app.data.ReadingStore;
import app.data.ChallengeResultStore;
import data.DatabaseHelper;
import app.data.DeviceStore;
import app.data.BreathTestRepository;

import app.dialogs.BluetoothScanDialog;
import app.dialogs.ExhalationEndDialog;
import app.dialogs.ExhalationGuideDialog;
import app.dialogs.CancelledBreathTestDialog;
import app.dialogs.ExtendChallengeDialog;
import app.dialogs.CondensationWarningDialog;
import app.dialogs.HighBaselineDialog;
import app.dialogs.TestFrequencyGuidelinesDialog;
import app.dialogs.IncorrectCalibrationDialog;

import app.firmware.FirmwareUpdater;
import app.firmware.UpgradeDialog;

/**
 * Overrides getUserId, getSession, displayFragment and refresh from the host interfaces it
 * implements, so objects holding it through those interfaces can reach the user id, the per-user
 * database and fragment display.
 */
public class BreathActivity extends AppCompatActivity
    implements HostActivity, FragmentHost, FragmentHost2 {

    // BLE GATT handling
    public BluetoothLeService bleService;
    /**
     * One week in milliseconds (7 × 24 × 3600 × 1000 = 604,800,000). onCreate uses it as the
     * window for summing base values, and handleHighHumidity uses it to push the storage reminder
     * a week ahead.
     */
    private static long weekMillis = 604800000L;

    /**
     * duringChallenge is copied once from the "is challenge" preference in onCreate. It then
     * fixes, for the whole activity, which branch of onBreathEnd runs, how reading timestamps are
     * computed and whether the low-battery abort applies. practiceInProgress is refreshed from
     * preferences in onBreathEnd.
     */
    public boolean duringChallenge,
            practiceInProgress;

    /**
     * Looked up again on every showWarmupProgress and showOverlayMessage call, so it is null
     * whenever the current layout lacks the spinner view.
     */
    private ProgressBar warmupSpinner;
    /**
     * Set false on GATT disconnect, and true on connect and on every data broadcast that reaches
     * the end of bleReceiver. onCreateOptionsMenu uses it to choose between the connect and the
     * disconnect item.
     */
    private boolean gattConnected;
    // Whether an automatic scan should happen after Bluetooth re-enabled
    private boolean awaitingScan = false;

    // Calibration data
    private float calibrationValue;
    /**
     * Filled from the c004 response during the connection sequence. 0xFFFF (65535) leaves
     * connectionStage unchanged. Any non-zero value is stored in MetaData, and buildMetaData uses
     * it in place of a missing H2 minimum.
     */
    public float baseReading;
    /**
     * Fraction from 0.0 to 1.0 derived from the battery read. Below 0.2 it aborts a challenge test
     * before the sensor is marked ready.
     */
    private float batteryLevel;

    // rise detection
    public float riseValue, riseFactor;
    /**
     * 1 when the rise was detected on H2 and 2 when it was detected on temperature. riseValue
     * holds the jump (relative to calibrationValue for H2, absolute for temperature) and
     * riseFactor holds the threshold in force (riseThresholdRatio or 0.4). All three are saved in
     * the TestTrigger.
     */
    public int riseType;
    /**
     * -1 means no rise has been seen yet. The first rise on either channel records tempTwoBack,
     * the temperature two readings back. resetReadingState does not clear it, so later breaths in
     * the same activity keep the first value.
     */
    public float riseStartValue = -1;

    /**
     * Kept from onCreateOptionsMenu so that the label menu actions can flip item visibility
     * directly after recreate() is requested.
     */
    private Menu optionsMenu;
    /**
     * Result of sumBaseValues over the past week, set in onCreate. updateRunningMean treats first
     * as a count and second as a sum.
     */
    public Pair<Integer, Float> runningAverage;
    /**
     * Mean of the stored week of base values plus this test's H2 minimum. It is written by
     * computeReadingExtremes and saved only through the longer MetaData constructor.
     */
    public float runningMean = 0;
    /**
     * Sliding windows of the last two H2 values and the last two temperature values, shifted on
     * every reading of that type. resetReadingState sets the H2 pair to Float.MAX_VALUE, so no H2
     * rise can fire until two real readings have been shifted in.
     */
    private float h2OneBack, h2TwoBack, tempOneBack, tempTwoBack;
    /**
     * Set by whichever detector fires first, and it blocks both detectors from firing again. On
     * firmware 11.6 and above it also triggers the one-off sensor offset read in
     * requestSensorValue.
     */
    private boolean riseStarted;
    /**
     * Fraction of calibrationValue by which an H2 reading must exceed h2TwoBack to count as a
     * rise. It defaults to 0.02, and onCreate raises it after high recent scores.
     */
    float riseThresholdRatio = 0.02f;
    /**
     * Stays 0 until the c006 offset characteristic has been read. The stored value is the raw
     * reading plus 5, so a read sets it to at least 5.
     */
    public float sensorOffset = 0;

    // Index of the next sensor characteristic to read
    private int sensorIndex = 0;

    /**
     * Every converted sensor value of the current breath, in arrival order. buildTest,
     * buildMetaData and the TestTrigger read its first element, so those paths need it to be
     * non-empty.
     */
    public List<Reading> readings;
    // Index for display and storage
    private int readingIndex;
    /**
     * elapsedRealtime at the moment the rise was detected. After a reset it is Long.MAX_VALUE,
     * which makes the elapsed time clamp to 0, so no exhalation can end before a rise.
     */
    private long breathStartTime;

    /**
     * Set once five seconds have passed since the rise. After that the exhale-end check is
     * skipped, drop detection stops, and showOverlayMessage no longer opens the scan dialog.
     */
    public boolean exhaleEnded;

    /**
     * connectedDuringSession feeds the cancelled-test analytics in onDestroy. condensationChecked
     * limits handleHighHumidity to one call per activity instance.
     */
    private boolean connectedDuringSession = false,
            condensationChecked;
    /**
     * Fact cards are shown only on the first warm-up progress update whose step is non-zero.
     */
    private boolean firstDisplay = true;
    /**
     * Set by resetBluetooth, so that the STATE_OFF broadcast turns the adapter straight back on.
     */
    private boolean reenableBluetooth = false;
    /**
     * Set when the warm-up target is reached; used only in the cancelled-test analytics in
     * onDestroy.
     */
    private boolean warmedUp = false;

    /**
     * Incremented for each breath cancelled by a drop in display mode 1. It is reported in both
     * the completed and the cancelled analytics events.
     */
    private int failedBreathCount = 0;

    // Breath results
    public float minReading1, minReading2, minReading3;
    /**
     * Per-type extremes filled by computeReadingExtremes, where 1 is H2, 2 is temperature and 3 is
     * humidity. maxReading1 is what every calculateResult call in this class receives.
     */
    public float maxReading1, maxReading2, maxReading3;

    // Fragments
    private DebugChartFragment m_debugChartFragment;
    /**
     * Created by showActiveFragment from the display mode: 1 gives the breath test fragment and 2
     * gives the debug chart. Code that touches either one first checks getDisplayMode, except
     * discardSession and hideLoadingOverlay's practice path.
     */
    private BreathTestFragment m_breathTestFragment;
    /**
     * Reassigned by showChallengeResult, showSugarChart and showSugarChartFragment.
     * removeSugarChart removes whichever instance was assigned last.
     */
    private SugarChartFragment m_sugarChartFragment;

    /**
     * -1 means halted by showOverlayMessage and 0 means initial. Values 1 to 6 name the step
     * advanceConnectionStage runs next: firmware version, battery, rest delay, warm-up, base value
     * and first sensor read.
     */
    private int connectionStage;
    /**
     * True for firmware below 9.1. Such devices skip the battery read, expect warm-up step 4, and
     * may read the base value in the middle of warm-up.
     */
    private boolean legacyFirmware;
    /**
     * The warm-up state value that counts as ready: 5 on firmware 9.1 and above, 4 below it.
     */
    private int warmupTarget;
    /**
     * False until the first data event that follows the sequence. The change to true vibrates,
     * shows the battery snackbar and hides the loading overlay. A disconnect resets it, so this
     * happens again after each reconnect.
     */
    private boolean sensorReady;
    /**
     * Numeric form of the firmware version, parsed in the firmware case of bleReceiver and
     * compared against 9.1.
     */
    private float firmwareVersion;
    /**
     * Last warm-up step that was reported below the target. Legacy firmware reads the base value
     * when this was 3.
     */
    private int warmupState;
    /**
     * Reset in onCreate; it is the reference point for connectDelaySeconds.
     */
    private long created_at = System.currentTimeMillis();
    /**
     * Stays -1 until the first broadcast that reaches the bookkeeping in bleReceiver, then holds
     * whole seconds since creation. For example, 7,400 ms gives 7.
     */
    private long connectDelaySeconds = -1;

    /**
     * dropDetected marks a falling H2 reading during an exhalation. At the 5-second mark it
     * cancels the breath instead of ending it. sensorDropped records the same event but can be
     * cleared on its own through resetDropFlag. Both go into the Test record as 0 or 1.
     */
    private boolean dropDetected = false;
    private boolean sensorDropped = false;
    /**
     * Set by finishSession and stored as the Test's notes flag.
     */
    private boolean notesFlag = false;
    /**
     * Set by onBreathEnd and cleared by resetSession and discardSession. When it is still false in
     * onDestroy, a cancelled-test event is logged.
     */
    private boolean breathEndedNormally = false;

    /**
     * On bind, initialises the service, connects to the saved device and checks that calibration
     * data exists. A failed initialise finishes the activity.
     */
    private final ServiceConnection m_serviceConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName componentName,
                IBinder service) {
            Log.d("FM", "♥ onServiceConnected()");
            bleService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!bleService.initialize()) {
                Log.e("FM", "♠ onServiceConnected: " +
                        "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful
            // start-up initialization.
            if (connectSavedDevice()) {
                Log.d("FM", "♥ onServiceConnected: " +
                        "connected to Android Service");
                invalidateOptionsMenu();
                // Type 4 is the H2 calibration span, the highest H2 point minus zero gas. It
                // scales the rise and drop thresholds in handleSensorData. -1 means the device
                // record or a calibration point is missing, so the user is sent to rescan instead.
                calibrationValue = getDeviceReading(4);
                if (calibrationValue == -1) {
                    Toast.makeText(
                            getBaseContext(),
                            R.string.toast_breath_activity_no_cal,
                            Toast.LENGTH_LONG).show();
                    AppUtils.openDeviceScan(getApplicationContext(), "BreathActivity");
                } else {
                    // Arms the 10-second check that reports "device not found" if the sequence has
                    // not reached stage 3 by then.
                    scheduleConnectionFailure();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The read, write and connect helpers check bleService for null, so after this they
            // return false instead of touching the service.
            bleService = null;
            Log.d("FM", "♠ onServiceDisconnected: " +
                    "disconnected from Android Service");
        }
    };

    /**
     * Registered in onResume and unregistered in onPause. It finishes the two actions that wait on
     * the adapter state: the second half of a Bluetooth reset, and the device scan requested when
     * onCreate found Bluetooth off.
     */
    private final BroadcastReceiver bluetoothStateReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED) ) {
                switch(intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("FM", "♦ Bluetooth off");
                        // The adapter was switched off on purpose by resetBluetooth, so it is
                        // switched back on here.
                        if (reenableBluetooth) {
                            Log.d("FM", "   ♦ Re-enable Bluetooth");
                            enableBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("FM", "♦ Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("FM", "♦ Bluetooth on");
                        // Complete any actions that were waiting for
                        // Bluetooth re-enable
                        if (reenableBluetooth) {
                            reenableBluetooth = false;
                        }
                        // Set in onCreate when Bluetooth was off. That path never binds the
                        // service, so the device scan screen is opened instead of connecting.
                        if  (awaitingScan) {
                            Log.d("FM", " ♦ Start DeviceScanActivity");
                            AppUtils.openDeviceScan(context, "BreathActivity");
                            awaitingScan = false;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("FM", "♦ Turning Bluetooth off...");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Drives the connection sequence. Each characteristic response updates state, sets
     * connectionStage and calls advanceConnectionStage to issue the next request. Cases that
     * return skip the bookkeeping at the end; cases that break out of the outer switch fall
     * through to marking the GATT as connected and timing the first connection.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        // Method-reference targets for the delayed Handler posts below, which cannot name the
        // enclosing activity's methods directly.
        private void advanceStage() {
            advanceConnectionStage();
        }

        private void writeSettingOff() {
            writeDeviceSetting(false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "break actionSwitch" leaves both switches, so it skips the sensor-ready and polling
            // code but still reaches the connection bookkeeping after the outer switch.
            actionSwitch:
            switch (action) {
                case "ACTION_SERVICE_NOT_FOUND":
                    Log.d("FM", "♠ BLE: service not found");
                    return;
                case "ACTION_GATT_CONNECTED":
                    break;
                case "ACTION_GATT_DISCONNECTED":
                    // Clears readiness so that the next data event repeats the ready transition.
                    // It then closes the GATT and halts the sequence by setting stage -1 through
                    // showOverlayMessage.
                    gattConnected = false;
                    Log.d("FM", "♠ BLE: ACTION_GATT_DISCONNECTED");
                    sensorReady = false;
                    bleService.close();
                    showOverlayMessage(getString(
                            R.string.breath_activity_overlay_device_disconnected));
                    invalidateOptionsMenu();
                    return;
                case "ACTION_GATT_SERVICES_DISCOVERED":
                    if (bleService != null
                            && bleService.getSupportedGattServices() != null) {
                        Log.d("FM",
                                "♥ BLE: ACTION_GATT_SERVICES_DISCOVERED: "+
                                        bleService
                                                .getSupportedGattServices()
                                                .toString());
                    }
                    // Service discovery restarts the sequence at stage 1 (the firmware version
                    // read), whatever stage had been reached before.
                    connectionStage = 1;
                    advanceConnectionStage();
                    return;
                case "ACTION_DATA_AVAILABLE": {
                    final String uuid =
                            intent.getStringExtra("EXTRA_UUID");
                    final String raw =
                            intent.getStringExtra("EXTRA_DATA");
                    switch (uuid) {
                        case "0000c001-0000-1000-8000-00805f9b34fb": {
                            // Field 4 is characters 2–3 of the raw string. The value 4 is the same
                            // value powerOffSensor(4) writes, and receiving it closes the GATT.
                            int powerState = parseHexField(raw, 4);
                            if (powerState == 4){
                                bleService.close();
                            }
                            Log.d("FM", "♠ Power state changed = "+powerState);
                            break actionSwitch;
                        }
                        case "0000e001-0000-1000-8000-00805f9b34fb": {
                            // Field 3 joins characters 3–4 and 6–7 into four hex digits. The value
                            // is mapped linearly from 275..351 onto 0..1 and clamped: 313 gives
                            // (313−275)/76 = 0.5, 260 gives 0 and 400 gives 1.
                            int raw_battery_value =
                                    parseHexField(raw, 3);
                            batteryLevel = Math.min(1.0f, Math.max(0.0f,
                                    (raw_battery_value - 275f) / (351f - 275f)));
                            Log.w("FM", String.format("♠ Battery level = %d (%d%%)", raw_battery_value, Math.round(batteryLevel * 100f)));
                            saveBatteryLevel(batteryLevel);
                            // Battery done, so the next step is the rest-delay check since the
                            // last breath.
                            connectionStage = 3;
                            advanceConnectionStage();
                            break actionSwitch;
                        }
                        case "0000c002-0000-1000-8000-00805f9b34fb": {
                            int warmup_state =
                                    parseHexField(raw, 1);
                            // The target step has been reached. advanceConnectionStage runs while
                            // connectionStage is still 4, so it reads the warm-up state once more.
                            // The stage set below (5 for firmware 11.6 and above, which reads the
                            // base value, or 6, which starts sensor reads) takes effect when that
                            // second response arrives.
                            if (warmup_state == warmupTarget) {
                                warmedUp = true;
                                if (legacyFirmware) {
                                    // Older firmware reads the elbow value before continuing
                                    if (warmupState == 3) {
                                        checkElbowValue();
                                        new Handler().postDelayed(this::advanceStage, 1500);
                                    } else {
                                        advanceConnectionStage();
                                    }
                                } else {
                                    advanceConnectionStage();
                                }
                                if(Double.parseDouble(getFirmwareVersion()) >= 11.6) {
                                    connectionStage = 5;
                                    break actionSwitch;
                                }
                                connectionStage = 6;
                                break actionSwitch;
                            }
                            // Below the target: the progress dots are updated, the step is
                            // remembered, and the warm-up state is read again with the stage still
                            // at 4. This polling repeats until the target is reached.
                            Log.w("FM", "♠ Warm up state = " + warmup_state);
                            String overlayMessage = getResources()
                                    .getString(R.string
                                            .breath_activity_overlay_warming_up);
                            showWarmupProgress(overlayMessage, warmup_state);
                            warmupState = warmup_state;
                            advanceConnectionStage();
                            break actionSwitch;
                        }
                        case "0000c004-0000-1000-8000-00805f9b34fb": {
                            // Field 2 takes two character pairs counted from the end of the
                            // string. For a 10-character string that is indexes 4–5 and 7–8,
                            // skipping one character between them and the last character.
                            baseReading = parseHexField(raw, 2);
                            if (baseReading != 0xFFFF) {
                                connectionStage = 6;
                            }
                            // Sends the base value to the server script check_base.php on a
                            // background task. The response only updates the drift-correction
                            // preferences that later calculateResult calls read.
                            BreathActivity activity = BreathActivity.this;
                            int deviceId = getBleDeviceId();
                            AbcCorrectionTask task = new AbcCorrectionTask(activity, deviceId);
                            Map<String, String> postParams = new HashMap<>();
                            postParams.put("script_name", "check_base.php");
                            postParams.put("user_email", getUserEmail());
                            postParams.put("user_password", getUserPassword());
                            postParams.put("device_id", String.valueOf(deviceId));
                            postParams.put("base_value", String.valueOf(baseReading));
                            postParams.put("test_created_on",
                                    String.valueOf(getTestStartTime()));
                            task.execute(postParams);
                            // A plain break, unlike the other cases. It leaves only the inner
                            // switch, so the base-value event also passes through the sensor-ready
                            // block and handleSensorData below.
                            break;
                        }
                        case "00002a26-0000-1000-8000-00805f9b34fb": {
                            // The text up to the first newline is saved as the version string, so
                            // raw must contain a newline. The numeric comparisons use a float
                            // parsed from the first three characters, for example "9.1" gives 9.1.
                            String firmwareVersion = raw.substring(0, raw.indexOf('\n'));
                            BreathActivity.this.firmwareVersion =
                                    Float.parseFloat
                                            (raw.substring
                                                    (0, 3));
                            saveFirmwareVersion(firmwareVersion);
                            Log.w("FM", "♠ Firmware version = "+firmwareVersion);
                            // Version 9.1 and above goes on to the battery read (stage 2) and
                            // expects warm-up step 5. Older versions skip the battery read (stage
                            // 3) and expect step 4.
                            if (BreathActivity.this.firmwareVersion >= 9.1) {
                                legacyFirmware = false;
                                warmupTarget = 5;
                                connectionStage = 2;
                            } else {
                                legacyFirmware = true;
                                warmupTarget = 4;
                                connectionStage = 3;
                            }
                            // Marks an update as available when a download is already ready,
                            // otherwise starts a check. onBreathEnd leaves the sensor powered on
                            // while an update is available.
                            if (FirmwareUpdater.isDownloadReady()) {
                                FirmwareUpdater.setUpdateAvailable(true);
                            } else {
                                FirmwareUpdater.checkFirmwareUpdate(context);
                            }
                            advanceConnectionStage();
                            break actionSwitch;
                        }
                        default:
                            break;
                    }
                    // The first data event after the sequence. During a challenge, within the
                    // first notification gap (isSessionNearlyOver false) and with the battery
                    // below 20%, the test is aborted: the sensor is powered off, the challenge
                    // reminder is cancelled, the challenge is ended and the main screen opens with
                    // the low-battery action. The break then leaves the outer switch without
                    // reading data.
                    if (!sensorReady) {
                        if (duringChallenge
                                && !isSessionNearlyOver()
                                && batteryLevel < 0.2f) {
                            if(!powerOffSensor(4)) {
                                Log.e("FM", "☻☻☻ Attempt to turn off device after breath test failed!");
                            }
                            ScheduledNotification.cancel(BreathActivity.this, AppUtils.getChallengeNotificationId(context));
                            AppUtils.endChallenge(BreathActivity.this);
                            openMainWithLowBattery();
                            break;
                        }
                        // The ready transition runs once per connection, because a disconnect sets
                        // sensorReady back to false.
                        sensorReady = true;
                        vibrate(750);
                        showBatterySnackbar(batteryLevel);
                        hideLoadingOverlay();
                        // Writes the device setting with recalc off (value 0x1) 30 ms later. It
                        // does nothing on firmware below 14.0.
                        new Handler().postDelayed(this::writeSettingOff, 30);
                    }
                    // Each response is converted and then the next characteristic is requested, so
                    // sensor reads chain one at a time. A false return, for example once
                    // onBreathEnd has disabled BLE reading or the service is gone, halts the
                    // sequence with the "disconnected" overlay.
                    handleSensorData(raw, uuid);
                    if(!requestSensorValue()) {
                        sensorReady = false;
                        showOverlayMessage(
                                getString(R.string.disconnected));
                        Log.e("FM", "♣ Sensor value not read!");
                    }
                    break;
                }
                default:
                    return;
            }
            // Reached by GATT_CONNECTED and by every data event that is not aborted with a return.
            gattConnected = true;
            Log.d("FM",
                    "♥ BLE: ACTION_GATT_CONNECTED (df="
                            +sensorReady+")");
            invalidateOptionsMenu();
            connectedDuringSession = true;
            // Only the first event records the delay, because the value is set from -1 exactly
            // once.
            if (connectDelaySeconds == -1) {
                connectDelaySeconds = (System.currentTimeMillis() - created_at) / 1000;
            }
        }
    };

    /**
     * Picks the icon from the first 10% band the level exceeds: 0.5 is above 0.45, so it gets the
     * 50 icon, and 0.15 or below gets the 10 icon. The text prints the rounded percentage, so 0.5
     * becomes "50%".
     */
    private void showBatterySnackbar(float batteryLevel) {
        double level = batteryLevel;
        int batteryIcon = level > 0.95 ? R.drawable.ic_battery_inverted_100
                : level > 0.85 ? R.drawable.ic_battery_inverted_90
                : level > 0.75 ? R.drawable.ic_battery_inverted_80
                : level > 0.65 ? R.drawable.ic_battery_inverted_70
                : level > 0.55 ? R.drawable.ic_battery_inverted_60
                : level > 0.45 ? R.drawable.ic_battery_inverted_50
                : level > 0.35 ? R.drawable.ic_battery_inverted_40
                : level > 0.25 ? R.drawable.ic_battery_inverted_30
                : level > 0.15 ? R.drawable.ic_battery_inverted_20
                : R.drawable.ic_battery_inverted_10;
        String message = String.format(Locale.ENGLISH,
                getString(R.string.snackbar_battery_level) + " %.0f%%",
                batteryLevel * 100f);
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.breath_frame),
                message,
                Snackbar.LENGTH_LONG);
        TextView snackbarText =
                (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // Attaches the battery icon to the right side of the snackbar's text view, with padding
        // from the dimension resource.
        snackbarText.setCompoundDrawablesWithIntrinsicBounds(0, 0, batteryIcon, 0);
        snackbarText.setCompoundDrawablePadding(getResources()
                .getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        snackbar.show();
    }

    /**
     * Same as returnToMain, but with a custom action string that marks this as the low-battery
     * case.
     */
    private void openMainWithLowBattery() {
        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        returnIntent.setAction("battery too low for challenge");
        startActivity(returnIntent);
    }

    public void returnToMain() {
        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(returnIntent);
    }

    /**
     * Runs at most once per activity, on the first humidity reading of a non-challenge test (see
     * handleSensorData). It keeps a count of consecutive high-humidity tests in preferences and
     * decides which condensation or storage warning to flag or show.
     */
    private void handleHighHumidity(float humidity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.d("FM", "Base condensation check: "+humidity);

        // A reading below 90 ends the streak: the counter and all three pending dialog flags are
        // reset.
        if (humidity < 90) {
            editor.putInt("Number of high humidity test", 0)
                    .putBoolean("Should show condensation dialog", false)
                    .putBoolean("Should show stop test dialog", false)
                    .putBoolean("Should show storage dialog", false)
                    .apply();
            return;
        }
        LinearLayout humidityIndicator =
                ((LinearLayout) findViewById(R.id.humidity_indicator));
        humidityIndicator.setVisibility(View.VISIBLE);
        humidityIndicator.setOnClickListener(this::onCondensationInfoClicked);
        // The counter goes up by one for each test whose first humidity reading is 90 or more. A
        // streak of four tests therefore reaches 4.
        int numHighHumidityReading = sharedPreferences.getInt("Number of high humidity test", 0);
        numHighHumidityReading += 1;
        editor.putInt("Number of high humidity test", numHighHumidityReading).apply();

        BreathTestRepository testDataStore = new BreathTestRepository(this);
        long curTime = System.currentTimeMillis();
        long weekTime = curTime + weekMillis;

        // 6 × 3600 × 1000 = 21,600,000 ms, a six-hour window that ends now.
        List<Test> testsInLastSixHours = testDataStore.getTestsInRange(
                getUserId(), curTime - (6 * 3600 * 1000), curTime);

        // When there has been no test in the last six hours, the storage dialog is flagged at most
        // once a week, and the storage end time moves a week ahead each time it is flagged. The
        // stored default of -1 means the first such check flags it.
        if (testsInLastSixHours.size() == 0) {
            if (curTime >= getStorageEndTime()) {
                editor.putBoolean("Should show storage dialog", true).apply();
                setStorageEndTime(weekTime);
            } else if (curTime < getStorageEndTime()) {
                editor.putBoolean("Should show storage dialog", false).apply();
            }
            return;
        }

        // Only the first high reading of a streak sets the condensation dialog flag, and only if
        // that has never happened before. The "once" flag is never cleared here.
        boolean shouldShowCondensationDialog =
                (numHighHumidityReading == 1)
                        && (!sharedPreferences.getBoolean(
                        "Show condensation warning once", false));


        if (shouldShowCondensationDialog) {
            editor.putBoolean("Should show condensation dialog", true).apply();
            editor.putBoolean("Show condensation warning once", true).apply();
        } else if (numHighHumidityReading >= 4) {
            List<Test> tests = testDataStore.getTestsInRange(getUserId(),
                    curTime - (3 * 3600 * 1000),
                    curTime);
            if (tests.size() >= 3) {
                CondensationWarningDialog dialog =
                        CondensationWarningDialog.newInstance(CondensationWarningDialog.WarningType.stop);
                AppUtils.showDialog(this, dialog);
                AnalyticsLogger.logEvent("Condensation Warning Shown");
            }
        }
    }

    /**
     * Clears the pending condensation flag before showing the storage variant of the warning, so
     * the flag does not raise the dialog again.
     */
    private void onCondensationInfoClicked(View view) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean("Should show condensation dialog", false).apply();
        AppUtils.showDialog
                (this,
                CondensationWarningDialog.newInstance(CondensationWarningDialog.WarningType
                        .storage));
    }

    /**
     * Averages the stored base values together with the new H2 reading. For example, 4 values
     * summing to 800 plus a reading of 250 give 1050 / 5 = 210.
     */
    private void updateRunningMean(float h2Reading){
        runningMean = (runningAverage.second+h2Reading)/(runningAverage.first + 1);
    }

    /**
     * Extracts a hex number from a characteristic string by character position. Fields 1 and 4
     * take characters 2–3. Field 3 takes characters 3–4 and 6–7. Field 2 takes two pairs counted
     * from the end. Any other field number gives an empty string.
     */
    private int parseHexField(String raw, int field) {
        String hex;
        int rawLength = raw.length();
        switch(field) {
            case 1:
                hex = raw.substring(2, 4);
                break;
            case 2:
                hex = raw.substring(rawLength-6,rawLength-4);
                hex += raw.substring(rawLength-3,rawLength-1);
                break;
            case 3:
                hex = raw.substring(3,5);
                hex += raw.substring(6,8);
                break;
            case 4:
                hex = raw.substring(2,4);
                break;
            default:
                hex = "";
                break;
        }

        // Any parse failure, including the empty string of an unknown field, is logged and returns
        // 0, so callers see 0 rather than an exception.
        int ix;
        try {
            ix = Integer.parseInt(hex, 16);
        } catch (Exception e) {
            Log.e("FM", "ERROR: raw data = "+raw+", hex = "+hex);
            ix = 0;
        }
        return ix;
    }

    /**
     * Writes the given value to the power characteristic c001. It returns false when no service is
     * bound.
     */
    public boolean powerOffSensor(int state) {
        return writeCharacteristic(
                "0000c000-0000-1000-8000-00805f9b34fb",
                "0000c001-0000-1000-8000-00805f9b34fb",
                state);
    }

    /**
     * Writes 0x0 when recalc_sensor_offset is true and 0x1 when it is false. It returns false on
     * firmware below 14.0, when the stored version is not numeric (such as the "not set" default),
     * or when no service is bound.
     */
    private boolean writeDeviceSetting(boolean recalc_sensor_offset) {
        try {
            if (Double.parseDouble(getFirmwareVersion()) < 14.0) {
                return false;
            }
            if (bleService != null) {
                return bleService.writeCustomCharacteristic(
                        "0000c000-0000-1000-8000-00805f9b34fb",
                        "0000c005-0000-1000-8000-00805f9b34fb",
                        recalc_sensor_offset ? 0x0 : 0x1);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns false when no service is bound; otherwise it returns the service's own result for
     * the write.
     */
    private boolean writeCharacteristic(
            String service_uuid,
            String characteristic_uuid,
            int value
    ) {
        if (bleService != null) {
            return bleService.writeCustomCharacteristic(
                    service_uuid,
                    characteristic_uuid,
                    value);
        }
        return false;
    }

    /**
     * The response arrives as the c004 case in bleReceiver and is stored as baseReading.
     */
    private boolean checkElbowValue() {
        return readCharacteristic(
                "0000c000-0000-1000-8000-00805f9b34fb",
                "0000c004-0000-1000-8000-00805f9b34fb");
    }

    private boolean checkBatteryLevel() {
        return  readCharacteristic(
                "0000e000-0000-1000-8000-00805f9b34fb",
                "0000e001-0000-1000-8000-00805f9b34fb");
    }

    private boolean checkWarmupState() {
        return readCharacteristic(
                "0000c000-0000-1000-8000-00805f9b34fb",
                "0000c002-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Reads the Firmware Revision String of the standard Device Information service. The response
     * starts the branch on firmware version in bleReceiver.
     */
    private boolean checkFirmwareVersion() {
        return readCharacteristic(
                "0000180a-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Returns false when no service is bound. The value itself arrives later as an
     * ACTION_DATA_AVAILABLE broadcast handled by bleReceiver, never as the return value.
     */
    private boolean readCharacteristic(
            String service_uuid,
            String characteristic_uuid
    ) {
        return (bleService != null) && bleService
                .readCustomCharacteristic(
                        service_uuid,
                        characteristic_uuid);
    }

    /**
     * Needs bleService to be bound already. Without a stored device record, device ID or address,
     * it opens the device scan screen and returns false instead of connecting.
     */
    public boolean connectSavedDevice() {
        DeviceStore deviceStore = new DeviceStore(this);
        Device device = deviceStore.getDevice(getBleDeviceId());
        if (device == null || getBleDeviceId() == -1 || getBleDeviceAddress().equals("Bluetooth address not set")) {
            Log.d("FM", " ♠ No device data set, redirecting to DeviceScanActivity");
            AppUtils.openDeviceScan(this,"BreathActivity");
            return false;
        }
        return bleService.connect(getBleDeviceAddress());
    }

    /**
     * Issues the single request for the current stage; the response handler then moves
     * connectionStage forward. A failed request in stages 1, 2, 4 and 6 halts the sequence through
     * showOverlayMessage. A stage 5 failure is only logged. Stages -1 and 0 do nothing.
     */
    private void advanceConnectionStage() {
        switch(connectionStage) {
            case 1:
                if (checkFirmwareVersion()) {
                    Log.d("FM", " ♦ Connection sequence stage 1: Checking firmware version");
                } else {
                    showOverlayMessage(getString(
                            R.string.breath_activity_overlay_device_disconnected)
                    );
                }
                break;
            case 2:
                if (checkBatteryLevel()) {
                    Log.d("FM", " ♦♦ Connection sequence stage 2: Checking battery level");
                } else {
                    Toast.makeText(
                            this,
                            R.string.toast_breath_activity_baettery_check_failed,
                            Toast.LENGTH_LONG).show();
                    showOverlayMessage(
                            getString(
                                    R.string
                                            .breath_activity_overlay_device_disconnected));
                }
                break;
            case 3:
                Log.d("FM", " ♦♦♦ Connection sequence stage 3: " +
                        "Ensuring sufficient time elapsed since last breath");
                // Rest-delay stage: it either moves straight to stage 4 or starts the one-second
                // countdown loop.
                checkTimeSinceLastBreath();
                break;
            case 4:
                if (checkWarmupState()) {
                    Log.d("FM", " ♦♦♦♦ Connection sequence stage 4: " +
                            "Checking warmup state");
                } else {
                    Toast.makeText(
                            this,
                            R.string
                                    .toast_breath_activity_warmup_failed,
                            Toast.LENGTH_LONG).show();
                    showOverlayMessage(
                            getString(
                                    R.string.breath_activity_overlay_device_disconnected));
                }
                break;
            case 5:
                if (checkElbowValue()) {
                    Log.d("FM", " ♦♦♦♦♦ Connection sequence stage 5: " +
                            "Checking elbow value");
                } else {
                    Log.d("FM", " ♦♦♦♦♦ Connection sequence stage 5: " +
                            "Failed elbow value check");
                }
                break;
            case 6:
                // First sensor read. The exhalation guide is shown once, and after that the
                // preference keeps it hidden.
                if (requestSensorValue()) {
                    Log.d("FM", " ♦♦♦♦♦ Connection sequence stage 6: " +
                            "Requesting first sensor value");
                    if (shouldShowExhalationGuide()) {
                        AppUtils.showDialog(this, new ExhalationGuideDialog());
                        markExhalationGuideShown();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string
                                    .toast_breath_activity_sensor_value_failed,
                            Toast.LENGTH_LONG).show();
                    showOverlayMessage(getString(
                            R.string.breath_activity_overlay_device_disconnected));
                }
                break;
            default:
                // no next stage
        }
    }

    /**
     * Defaults to true, so the guide shows until markExhalationGuideShown has been called.
     */
    private boolean shouldShowExhalationGuide() {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("exhlation guide not shown", true);
    }

    public void markExhalationGuideShown() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("exhlation guide not shown", false)
                .apply();
    }

    /**
     * Positive button of the no-rise dialog: schedules the breath reminder 3,600,000 ms (one hour)
     * ahead.
     */
    private void scheduleRetestInHour(DialogInterface dialog, int which) {
        scheduleBreathReminder(3600000); // Reminder in one hour
    }

    /**
     * No-op handler, so the negative button only closes the dialog.
     */
    private static void ignoreDialog(DialogInterface dialog, int which) {}

    /**
     * Posts showConnectionFailed 100 × 100 = 10,000 ms later. Nothing cancels it, so it always
     * runs and decides by the stage it finds at that moment.
     */
    private void scheduleConnectionFailure() {
        Log.w("FM", "◘◘◘◘ Connection failed " +
                "UI will appear in "+100*100+"ms");
        Handler handler = new Handler();
        final Runnable r = this::showConnectionFailed;
        handler.postDelayed(r, 100*100);
    }

    /**
     * Stages below 3 mean the firmware or battery step has not finished. This includes -1, so a
     * sequence that was already halted shows the message as well.
     */
    private void showConnectionFailed() {
        if (connectionStage < 3) {
            showOverlayMessage(
                    getString(R.string.breath_activity_overlay_device_not_found));
        }
    }

    private void checkTimeSinceLastBreath() {
        updateDelayCountdown();
    }

    /**
     * Shows the remaining rest time and re-posts itself every second until the delay has passed,
     * at which point it advances to the warm-up stage, or until showOverlayMessage sets stage -1.
     */
    private void updateDelayCountdown() {
        View delayLayout =
                findViewById(R.id.breath_activity_overlay_delay_explanation);
        TextView delayExplanationText =
                (TextView)
                        findViewById(
                                R.id.delay_explanation_text);
        TextView secondsValue =
                (TextView) findViewById(R.id.breath_overlay_loading_value);

        if (connectionStage != -1) {
            // The delay is 10 seconds for a study user in a challenge, or in debug mode, and 300
            // seconds otherwise.
            int minDelaySeconds =
                    (AppUtils.isStudyUser() && isChallenge()) ||
                        AppUtils.isDebugMode() ? 10 : 300;
            long secondsSinceLastBreath = secondsSinceLastBreath();

            // With no stored last-breath time the default -1 gives a huge number of seconds, so a
            // first-ever test passes straight through.
            if (secondsSinceLastBreath > minDelaySeconds) {
                connectionStage = 4;
                if (delayLayout != null) {
                    delayLayout.setVisibility(View.INVISIBLE);
                }
                if (secondsValue != null) {
                    secondsValue.setVisibility(View.INVISIBLE);
                }
                advanceConnectionStage();
            } else {
                showWarmupProgress(
                        getResources().getString(R.string.breath_activity_overlay_ready_in),
                        0);

                TextView connected =
                        (TextView) findViewById(R.id.breath_activity_connected);
                if (delayLayout != null) {
                    connected.setVisibility(View.INVISIBLE);
                }

                String delayText =
                        getResources()
                                .getString(
                                        R.string
                                                .breath_activity_overlay_delay_text);
                if (delayLayout != null) {
                    delayExplanationText.setText(delayText);
                    delayLayout.setVisibility(View.VISIBLE);
                }
                if (secondsValue != null) {
                    secondsValue.setVisibility(View.VISIBLE);
                    // For example, a 300-second delay with 120 seconds elapsed leaves 180, shown
                    // as "3 mins 0 secs"; 45 seconds left is shown as "45 secs".
                    long timeToReady = minDelaySeconds - secondsSinceLastBreath();
                    long minutes = timeToReady / 60;
                    long seconds = timeToReady % 60;
                    if (minutes > 0) {
                        secondsValue.setText(String.format(
                                Locale.US,
                                "%d mins %d secs",
                                minutes, seconds));
                    } else {
                        secondsValue.setText(String.format(
                                Locale.US,
                                "%d secs",
                                seconds));
                    }
                }
                // Re-posts itself on a new Handler every second. connectionStage is checked again
                // on each run.
                Handler handler = new Handler();
                final Runnable r = this::updateDelayCountdown;
                handler.postDelayed(r, 1000);
            }
        } else {
            if (delayLayout != null) {
                delayLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void vibrate(int milliseconds) {
        // Used once, when the sensor becomes ready (750 ms).
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    /**
     * These action strings must match the ones BluetoothLeService broadcasts, because bleReceiver
     * switches on the same literals.
     */
    private static IntentFilter createBleIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");
        filter.addAction("ACTION_SERVICE_NOT_FOUND");
        return filter;
    }

    /**
     * Requests the next sensor characteristic and advances sensorIndex. On firmware 11.6 and
     * above, the first call after a rise while sensorOffset is still 0 reads the offset
     * characteristic instead. It returns false when BLE reading is disabled or the read could not
     * be issued.
     */
    private boolean requestSensorValue() {

        // Order used by sensorIndex, matching the cases in handleSensorData: H2, temperature,
        // humidity, CH4.
        String[] uuids = {
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400004-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400005-b5a3-f393-e0a9-e50e24dcca9e"
        };

        // Disabled by dontReadBLE in onBreathEnd. The false return then makes bleReceiver stop
        // polling.
        if (!isReadingBleEnabled()) {
            return false;
        }

        boolean status = false;

        // Parses the stored firmware string on every call, so it must be numeric by the time
        // sensor reads start.
        if (Double.parseDouble(getFirmwareVersion()) >= 11.6) {
            if (riseStarted
                    && sensorOffset == 0) {
                status = readCharacteristic(
                    "0000c000-0000-1000-8000-00805f9b34fb",
                    "0000c006-0000-1000-8000-00805f9b34fb"
                );
                // After the offset read the index is reset to 0 and then incremented below, so the
                // next read is uuids[1] (temperature).
                sensorIndex = 0;
            } else {
                status = readCharacteristic(
                        "6e400000-b5a3-f393-e0a9-e50e24dcca9e",
                        uuids[sensorIndex]
                );
            }
        } else {
            status = readCharacteristic(
                    "6e400000-b5a3-f393-e0a9-e50e24dcca9e",
                    uuids[sensorIndex]
            );
        }

        // Cycles 0, 1, 2, 3, 0, … so the four channels are read in turn.
        if (sensorIndex == 3) {
            sensorIndex = 0;
        } else {
            sensorIndex++;
        }

        return status;
    }

    /*
        Handles one sensor value: converts it, watches for the start and
        end of an exhalation and stores it as a reading.
    */
    private void handleSensorData(String raw, String uuid) {
        // The display_data preference is set by resetSession and discardSession and cleared when a
        // drop cancels the breath. While it is off, no readings are stored.
        if (!isDisplayDataEnabled() || raw == null || uuid == null)
            return;

        // All channels are parsed as field 2, the two character pairs at the end of the string.
        int rawValue = parseHexField(raw, 2);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String textValue = "";
        TextView dataView;
        int readingType;
        float sensorValue;

        switch(uuid) {
            case "6e400004-b5a3-f393-e0a9-e50e24dcca9e": { // Humidity
                // Scales 16 bits onto 0–100: a raw value of 58,982 gives 58,982 / 65,536 × 100 ≈
                // 90.0, the level handleHighHumidity treats as high.
                sensorValue = (float) rawValue / (float) Math.pow(2, 16) * 100;
                if (getDisplayMode() == 2) {
                    textValue = String.format(Locale.ENGLISH, "%.1f", sensorValue);
                    dataView =
                            (TextView) findViewById(R.id.humidity_reading);
                } else {
                    dataView = null;
                }

                BreathTestRepository testDataStore =
                        new BreathTestRepository(this);

                // The condensation check runs only before any rise, outside challenges, in display
                // mode 1, for users other than one organization, with more than three stored
                // tests, and only once per activity.
                if (!duringChallenge
                        && !riseStarted
                        && !condensationChecked
                        && getDisplayMode() == 1
                        && !AppUtils.getOrganization()
                                .equals("Northbridge Health")
                        && testDataStore.countAllTests(getUserId()) > 3) {
                    handleHighHumidity(sensorValue);
                    condensationChecked = true;
                }
                readingType = 3;
                break;
            }

            case "6e400005-b5a3-f393-e0a9-e50e24dcca9e": // CH4
                sensorValue = rawValue;
                textValue = String.format(Locale.ENGLISH,"%.0f", sensorValue);
                dataView = (TextView) findViewById(R.id.ch4_reading);
                readingType = 4;
                break;

            case "6e400002-b5a3-f393-e0a9-e50e24dcca9e": { // H2
                sensorValue = rawValue;
                textValue = String.format(Locale.ENGLISH,"%.0f", sensorValue);
                dataView = (TextView) findViewById(R.id.h2_reading);

                // Both thresholds scale with the calibration span. For example, with a span of 400
                // and ratio 0.02 the rise threshold is 8 and the drop threshold is 400 × 0.025 =
                // 10.
                int rise_threshold = Math.round(riseThresholdRatio * calibrationValue);
                int drop_threshold = (int) Math.round((double) calibrationValue * 0.025);

                // A reading more than the rise threshold above the value two readings back starts
                // the breath. With h2TwoBack 200 and threshold 8, a reading of 209 starts it, and
                // riseValue = 9 / 400 = 0.0225.
                if (!riseStarted
                        && (sensorValue > (h2TwoBack + rise_threshold))) {
                    Log.e("FM", "♣♣♣ STARTED (h2)");
                    riseStarted = true;
                    riseValue = (sensorValue-h2TwoBack)/calibrationValue;
                    riseFactor = riseThresholdRatio;
                    riseType = 1;
                    if (riseStartValue == -1) {
                        riseStartValue = tempTwoBack;
                    }
                    setExhaleFlag(true);
                    breathStartTime = SystemClock.elapsedRealtime();
                } else if ((riseStarted && !exhaleEnded)
                        && ((sensorValue < h2OneBack && h2OneBack < h2TwoBack)
                        || (sensorValue < h2TwoBack - drop_threshold))) {
                    // While exhaling, a drop is either a reading below the previous one within an
                    // already falling pair, or a reading more than drop_threshold below the value
                    // two back. With threshold 10 and h2TwoBack 220, a reading of 209 qualifies.
                    dropDetected = true;
                    sensorDropped = true;
                } else {
                    Log.w("FM", "♣♣♣ exhale_ended = "+exhaleEnded+
                            ", min drop = "+drop_threshold+
                            ", h2 [t-2, t-1, t] = [" + h2TwoBack +
                            ", " + h2OneBack +
                            ", " + sensorValue +"]");
                }
                // Shifted after the checks, so the comparisons above always use the two previous
                // H2 values.
                h2TwoBack = h2OneBack;
                h2OneBack = sensorValue;

                if (getDisplayMode() == 2) {
                    m_debugChartFragment.addReading(sensorValue);
                }
                readingType = 1;
                break;
            }

            // Offset readings are stored as type -1 and are not shown on screen.
            case "0000c006-0000-1000-8000-00805f9b34fb": // Sensor offset
                rawValue += 5;
                sensorOffset = rawValue;
                sensorValue = sensorOffset;
                dataView = null;
                readingType = -1;
                break;

            case "6e400003-b5a3-f393-e0a9-e50e24dcca9e": // Temperature
                // Scales 16 bits onto −45..130: a raw value of 32,768 gives 0.5 × 175 − 45 = 42.5.
                sensorValue = (float) rawValue / (float) Math.pow(2, 16) * 175 + -45;
                if (getDisplayMode() == 2) {
                    textValue = String.format(Locale.ENGLISH, "%.1f", sensorValue);
                    dataView =
                            (TextView) findViewById(R.id.temperature_reading);
                } else {
                    dataView = null;
                }

                // Two consecutive increases of more than 0.2 each start the breath. riseValue is
                // the total over both steps: 34.0 → 34.3 → 34.6 gives 0.6.
                if (!riseStarted &&
                    (sensorValue > tempOneBack+.2f &&
                    tempOneBack > tempTwoBack+.2f)) {
                    riseValue = sensorValue-tempTwoBack;
                    riseFactor = 0.4f;
                    riseType = 2;
                    Log.e("FM", "♣♣♣ STARTED (T)");
                    if (riseStartValue == -1) {
                        riseStartValue = tempTwoBack;
                    }
                    riseStarted = true;
                    setExhaleFlag(true);
                    breathStartTime = SystemClock.elapsedRealtime();
                }
                // Shifted after the check, like the H2 window.
                tempTwoBack = tempOneBack;
                tempOneBack = sensorValue;
                readingType = 2;
                break;

            default:
                // Any other UUID, such as the base-value event that reaches this method, stores a
                // reading of type -1 with value -1.
                dataView = null;
                readingType = -1;
                sensorValue = -1;
                break;
        }

        long elapsedTime;
        // An exhalation ends five seconds after it started
        if(!exhaleEnded) {
            // Clamped at 0 so that the Long.MAX_VALUE start left by a reset never counts as
            // elapsed time.
            elapsedTime = Math.max(0, SystemClock.elapsedRealtime() - breathStartTime);
            Log.i("FM", "♣♣♣ ELAPSED = " + elapsedTime);
            if (elapsedTime >= 5 * 1000) {
                exhaleEnded = true;
                // A drop during the five seconds cancels the breath. Storing readings stops, and
                // in display mode 1 the arcs stop, the review score drops by 30 and a
                // non-cancelable retry dialog opens.
                if (dropDetected) {
                    setDisplayData(false);
                    if (getDisplayMode() == 1) {
                        m_breathTestFragment.stopArcs();
                        failedBreathCount++;
                        ReviewPrompter
                                .getInstance(BreathActivity.this)
                                .addScore(-30);
                        AnalyticsLogger.logEvent("failed_breath_test");

                        CancelledBreathTestDialog cancelledBreathTestDialog =
                                new CancelledBreathTestDialog(true);
                        cancelledBreathTestDialog.setCancelable(false);
                        AppUtils.showDialog(
                                BreathActivity.this,
                                cancelledBreathTestDialog);
                    }
                } else {
                    Log.e("FM", "♣♣♣ ENDED (time elapsed)");
                    // A clean end. In display mode 1 this computes the extremes that onBreathEnd
                    // later scores.
                    setExhaleFlag(false);
                }
            }
        }

        Reading reading;
        // Challenge readings are timed from the session start and tagged with the challenge test
        // id plus one, the id onBreathEnd will save this test under. Other readings are timed from
        // the test start. Times are rounded to tenths of a second: 12,345 ms gives 12.3.
        if(duringChallenge) {
            long sessionStartTime = getSessionStartTime();
            reading = new Reading(getUserId(),
                    sessionStartTime,
                    getTestStartTime(),
                    System.currentTimeMillis(),
                    getChallengeTestId()+1,
                    readingIndex++,
                    Math.round((System.currentTimeMillis()-
                            getSessionStartTime())/100.0f)/10.0f,
                    readingType,
                    sensorValue);
        } else {
            reading = new Reading(getUserId(),
                    -1,
                    getTestStartTime(),
                    System.currentTimeMillis(),
                    -1,
                    readingIndex++,
                    Math.round((System.currentTimeMillis()-
                            getTestStartTime())/100.0f)/10.0f,
                    readingType,
                    sensorValue);
        }
        // Every call that passes the display_data check adds a reading, including type -1 ones.
        readings.add(reading);

        if (dataView != null) {
            dataView.setText(textValue);
        }
    }

    /**
     * Fades out and empties the loading overlay. During a practice breath it also enables the
     * fragment's start button.
     */
    private void hideLoadingOverlay() {
        AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
        fadeout.setDuration(500);
        fadeout.setFillAfter(true);
        RelativeLayout reading_layout =
                (RelativeLayout)
                        findViewById(R.id.breath_activity_loading_layout);
        if (reading_layout != null) {
            reading_layout.startAnimation(fadeout);
            reading_layout.removeAllViews();
        }
        if (isPracticeInProgress()) {
            m_breathTestFragment.bindStartButton();
        }
    }

    /**
     * Step 0 hides the dots and is used for the "connecting" and "ready in" messages. Steps 1 to 4
     * fill that many dot pairs and empty the rest: step 3 fills pairs 1–3 and empties pair 4, and
     * steps above 4 fill all four.
     */
    public void showWarmupProgress(String message, int warmup_step) {
        warmupSpinner = (ProgressBar) findViewById(R.id.warmup_scan_spinner);
        if (warmupSpinner != null) {
            warmupSpinner.setVisibility(View.VISIBLE);
        }
        TextView connected =
                (TextView) findViewById(R.id.breath_activity_connected);
        if (connected != null) {
            connected.setVisibility(View.VISIBLE);
        }
        ImageView image =
                (ImageView)
                        findViewById(R.id.breath_activity_overlay_problem_icon);
        if (image != null) {
            image.setVisibility(View.INVISIBLE);
        }
        TextView loading_text =
                (TextView) findViewById(R.id.breath_overlay_loading_text);
        if (loading_text != null) {
            loading_text.setText(message);
        }
        LinearLayout button_layout =
                (LinearLayout)
                        findViewById(R.id.breath_activity_overlay_buttons);
        if (button_layout != null) {
            button_layout.setVisibility(View.INVISIBLE);
        }
        RelativeLayout progress =
                (RelativeLayout) findViewById(R.id.rlDots);
        if (progress != null) {
            if(warmup_step == 0) {
                progress.setVisibility(View.INVISIBLE);
            } else {
                progress.setVisibility(View.VISIBLE);
                // The fact cards are shown the first time the dots appear, except for one
                // organization.
                if (firstDisplay &&
                        !AppUtils.getOrganization().equals("Northbridge Health")) {
                    firstDisplay = false;
                    showFactCards();
                }
                ImageView left_dot1 = (ImageView) findViewById(R.id.dot_left_1);
                ImageView right_dot1 = (ImageView) findViewById(R.id.dot_right_1);
                ImageView left_dot2 = (ImageView) findViewById(R.id.dot_left_2);
                ImageView right_dot2 = (ImageView) findViewById(R.id.dot_right_2);
                ImageView left_dot3 = (ImageView) findViewById(R.id.dot_left_3);
                ImageView right_dot3 = (ImageView) findViewById(R.id.dot_right_3);
                ImageView left_dot4 = (ImageView) findViewById(R.id.dot_left_4);
                ImageView right_dot4 = (ImageView) findViewById(R.id.dot_right_4);

                Drawable dot_empty =
                    getResources().getDrawable(R.drawable.ic_dot_empty);
                Drawable dot_full =
                    getResources().getDrawable(R.drawable.ic_dot_full);

                // Fill one pair of dots per warm-up step
                if (warmup_step >= 1) {
                    left_dot1.setImageDrawable(dot_full);
                    right_dot1.setImageDrawable(dot_full);
                    left_dot2.setImageDrawable(dot_empty);
                    right_dot2.setImageDrawable(dot_empty);
                    left_dot3.setImageDrawable(dot_empty);
                    right_dot3.setImageDrawable(dot_empty);
                    left_dot4.setImageDrawable(dot_empty);
                    right_dot4.setImageDrawable(dot_empty);
                }
                if (warmup_step >= 2) {
                    left_dot2.setImageDrawable(dot_full);
                    right_dot2.setImageDrawable(dot_full);
                }
                if (warmup_step >= 3) {
                    left_dot3.setImageDrawable(dot_full);
                    right_dot3.setImageDrawable(dot_full);
                }
                if (warmup_step >= 4) {
                    left_dot4.setImageDrawable(dot_full);
                    right_dot4.setImageDrawable(dot_full);
                }
            }
        }
    }

    /**
     * Halts the connection sequence; stage -1 also stops the countdown loop. It then hides the
     * spinner, disconnects the GATT, and opens the Bluetooth scan dialog for the saved address
     * unless an exhalation has already ended.
     */
    private void showOverlayMessage(String message) {
        connectionStage = -1;
        warmupSpinner = (ProgressBar) findViewById(R.id.warmup_scan_spinner);
        if (warmupSpinner != null) {
            warmupSpinner.setVisibility(View.INVISIBLE);
        }
        if (bleService != null) {
            bleService.disconnect();
        }
        if (!exhaleEnded) {
            BluetoothScanDialog scanDialog =
                    BluetoothScanDialog.newInstance(
                            this,
                            getBleDeviceAddress());
            AppUtils.showDialog(this, scanDialog);
        }
    }

    @Override
    public void displayFragment(
            Fragment fragment,
            String tag,
            boolean addToBackStack
    ) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Transactions are skipped after the state has been saved, which avoids committing after
        // onSaveInstanceState. Popping with flag 0 removes back-stack entries above "root
        // fragment" but keeps that entry.
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack("root fragment", 0);
            FragmentTransaction transaction =
                    fragmentManager.beginTransaction();
            transaction.replace(R.id.breath_frame, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack("root fragment");
            }
            transaction.commit();
        }
    }

    /**
     * Display mode 2 shows the debug chart and mode 1 the breath test UI. Any other value shows no
     * fragment.
     */
    private void showActiveFragment() {
        int activeMode = getDisplayMode();
        if (activeMode == 2) {
            m_debugChartFragment = new DebugChartFragment();
            displayFragment(
                    m_debugChartFragment,
                    "DebugChartFragment",
                    false);
        } else if (activeMode == 1) {
            m_breathTestFragment = new BreathTestFragment();
            displayFragment(
                    m_breathTestFragment,
                    "BreathTestFragment",
                    false);
        }
    }

    /**
     * -1 when no reminder has been scheduled; onBreathEnd cancels the id stored here.
     */
    public int getNotificationId() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getInt("next notification id", -1);
    }

    public void saveNotificationId(int id) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putInt("next notification id", id)
                .apply();
    }


    public String getBleDeviceName() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("BLE device name", "");
    }

    /**
     * Also clears any stored title and description, so switching labels on or off starts without a
     * label.
     */
    public void setPromptForLabel(boolean shouldPromptForLabel) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("prompt_for_label", shouldPromptForLabel);
        editor.remove("test title");
        editor.remove("test description");
        editor.apply();
    }

    public boolean isPromptForLabel() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("prompt_for_label", false);
    }

    public void saveTestLabel(String title, String description) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString("test title", title)
                .putString("test description", description)
                .apply();
    }

    public String getTestTitle() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("test title", "");
    }

    public String getTestDescription() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("test description", "");
    }

    /**
     * 1 (the default) shows BreathTestFragment and 2 shows the debug chart. The menu actions
     * change it and then recreate the activity.
     */
    public void setDisplayMode(int pref) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putInt("BreathActivity display mode", pref)
                .apply();
    }

    public int getDisplayMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("BreathActivity display mode", 1);
    }

    public boolean isAdmin() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("is_admin", false);
    }

    /**
     * The result arrives later as ACTION_STATE_CHANGED in bluetoothStateReceiver.
     */
    public void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public void disableBluetoothAdapter() {
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    /**
     * Gates handleSensorData. While it is false, incoming sensor values are neither stored nor
     * shown.
     */
    public void setDisplayData(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("display_data", enable).apply();
    }

    public boolean isDisplayDataEnabled() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("display_data", false);
    }

    // The cancelled-test dialog counts down to a retry on its own; nothing here waits on it
    public void setCountdownActive(boolean active) {
    }

    /**
     * Set in onCreate once the service is bound, and cleared by dontReadBLE in onBreathEnd.
     * requestSensorValue refuses to read while it is false.
     */
    public void enableBleReading() {
        Log.d("FM", "♦ BLE: "+"setReadBLE(): set PREF_READ_BLE_ENABLED to true");
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("reading BLE", true)
                .apply();
    }

    public void dontReadBLE() {
        Log.d("FM", "♦ BLE: "+"setDontReadBLE(): set PREF_READ_BLE_ENABLED to false");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("reading BLE", false);
        editor.apply();
    }

    public boolean isReadingBleEnabled() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("reading BLE", false);
    }

    /**
     * -1 until saveTestStartTime has run. onCreate, resetSession and discardSession each set it to
     * the current time.
     */
    public long getTestStartTime() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong("test_start_time_ms", -1);
    }

    public void saveTestStartTime(long start_time_ms) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putLong("test_start_time_ms", start_time_ms)
                .apply();
    }

    /**
     * Saves the level together with the time it was taken.
     */
    public void saveBatteryLevel(float batteryLevel) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putFloat("Device Battery Percentage", batteryLevel)
                .putLong("Time Device Battery was taken at ", System.currentTimeMillis())
                .apply();
    }

    @Override
    public int getUserId() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("uid", -1);
    }

    public String getUserEmail() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email","null");
    }

    /**
     * The default "not set" is not numeric, so callers that parse it either guard with a catch
     * (writeDeviceSetting) or run only after the firmware read has stored a version.
     */
    public String getFirmwareVersion() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("fw_version", "not set");
    }

    public void saveFirmwareVersion(String firmwareVersion) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString("fw_version", firmwareVersion)
                .apply();
    }

    public String getUserPassword() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pwd","null");
    }

    public boolean isPracticeInProgress() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("practice breath is in progress", false);
    }

    public boolean isChallenge() {
        return PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("is challenge", false);
    }

    /**
     * connectSavedDevice compares against this same default text to detect a missing address.
     */
    public String getBleDeviceAddress() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("BLE device address",
                        "Bluetooth address not set");
    }

    public int getBleDeviceId() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getInt("BLE device ID", -1);
    }

    /**
     * -1 until the first storage reminder has been flagged, so the first check always counts as
     * past the end.
     */
    public long getStorageEndTime() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong("Storage end time ms", -1);
    }

    public void setStorageEndTime(long storageEndTime) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putLong("Storage end time ms", storageEndTime)
                .apply();
    }

    public void setNotificationGap(int idx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("shared preference notification gap", idx);
        editor.apply();
    }

    public void saveLastBreathTime() {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putLong("Last breath timestamp",
                        System.currentTimeMillis())
                .apply();
    }

    /**
     * With no stored timestamp the -1 default yields roughly the current epoch in seconds, larger
     * than any delay.
     */
    public long secondsSinceLastBreath() {
        long lastBreath = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong("Last breath timestamp", -1);
        return (System.currentTimeMillis() - lastBreath) / 1000;
    }

    /**
     * Singular only for exactly 1: 1 gives "1 minute" and 30 gives "30 minutes".
     */
    public String getTestIntervalLabel() {
        int minutes = getNotificationGapMinutes();

        return minutes == 1 ?
                minutes + " minute" :
                minutes + " minutes";
    }

    /**
     * Turbo mode reads optionIds and normal mode reads minuteOptions, both at the same clamped
     * index.
     */
    public int getNotificationGapMinutes() {
        if (isTurboMode()) {
            return SchedulingConstants
                    .optionIds[getNotificationGapIndex()];
        } else {
            return SchedulingConstants
                    .minuteOptions[getNotificationGapIndex()];
        }
    }

    /**
     * Clamped to the last index of minuteOptions: a stored 7 with five options gives 4.
     */
    public int getNotificationGapIndex() {
        return
            Math.min(
                PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getInt("shared preference notification gap", 0),
                SchedulingConstants.minuteOptions.length-1);
    }

    public boolean isTurboMode() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("is turbo mode", false);
    }

    /**
     * SharedPreferences has no double type, so the two ppm values are stored as their raw long bit
     * patterns.
     */
    public void saveScore(BreathScore score) {
        float fScore = score.getFScore();
        long h2_ppm_no_abc = Double.doubleToLongBits(score.getH2PpmNoAbc());
        long h2_ppm_with_abc = Double.doubleToLongBits(score.getH2PpmWithAbc());
        int conv_id = score.getConvId();
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putFloat("latest_f_score", fScore)
                .putLong("latest_h2_ppm_no_abc", h2_ppm_no_abc)
                .putLong("latest_h2_ppm_with_abc", h2_ppm_with_abc)
                .putInt("conv_id", conv_id)
                .apply();
    }

    /**
     * Missing values come back as -1 (and conv_id as 1). The bit patterns are converted back to
     * doubles only when present.
     */
    public BreathScore loadLatestScore() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        float fScore = prefs.getFloat("latest_f_score", -1);
        long ppm_no_abc_bits = prefs.getLong("latest_h2_ppm_no_abc", -1);
        double h2_ppm_no_abc = ppm_no_abc_bits != -1 ?
                Double.longBitsToDouble(ppm_no_abc_bits) :
                -1;
        long ppm_with_abc_bits = prefs.getLong("latest_h2_ppm_with_abc", -1);
        double h2_ppm_with_abc = ppm_with_abc_bits != -1 ?
                Double.longBitsToDouble(ppm_with_abc_bits) :
                -1;
        int conv_id = prefs.getInt("conv_id", 1);
        return new BreathScore(
                fScore,
                h2_ppm_no_abc,
                h2_ppm_with_abc,
                conv_id);
    }

    public String getChallengeLabel() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("challenge label", "not set");
    }

    /**
     * Returns the id it saved, so callers can store and use it in one expression.
     */
    public int saveChallengeTestId(int challengeTestId) {
        PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("ctid", challengeTestId)
                    .apply();
        return challengeTestId;
    }

    public int getChallengeTestId() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("ctid", -1);
    }

    public long getSessionStartTime() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong("session_start_time_ms", -1);
    }

    public long getSessionEndTime() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong("session_end_time_ms", -1);
    }

    /**
     * The default index is 0 when the chosen challenge is -11 and 1 otherwise. Both are clamped to
     * the last index of timeOptions.
     */
    public int getTotalTimeIndex() {
        SharedPreferences sharedPreferences =
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
        if(sharedPreferences.getInt("chosen FODMAP challenge", -6) == -11) {
            return Math.min(sharedPreferences.getInt("shared preference index of TotalTimeFragment" +
                            ".total_time_options",
                        0),
                    TimeOptionsFragment
                        .timeOptions.length - 1);
        } else {
            return Math.min(sharedPreferences.getInt("shared preference index of TotalTimeFragment" +
                            ".total_time_options",
                        1),
                    TimeOptionsFragment
                        .timeOptions.length - 1);
        }
    }

    /**
     * Turbo mode reads servingOptions and normal mode reads timeOptions, at the same index.
     */
    public int getTotalTimeMinutes() {
        if (isTurboMode()) {
            return TimeOptionsFragment
                    .servingOptions[getTotalTimeIndex()];
        } else {
            return TimeOptionsFragment.timeOptions[getTotalTimeIndex()];
        }
    }

    public void setTotalTimeIndex(int idx) {
        SharedPreferences.Editor editor =
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .edit();
        editor.putInt("shared preference index of TotalTimeFragment.total_time_options", idx);
        editor.apply();
    }

    @Override
    public DatabaseHelper getSession() {
        // Each user id gets its own database name, "user" + id.
        return DatabaseHelper
                .getInstance(this, "user" + getUserId());
    }

    public int getChosenFodmapChallenge() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getInt("chosen FODMAP challenge", -1);
    }

    /**
     * Maps a reading onto 0–100 through a spline fitted to (zeroGas, 0), (h10, 20) and (h50, 100),
     * rounded to one decimal: 57.26 gives 57.3. Without ABC, readings below zeroGas score 0 and
     * readings above h50 score 100. With ABC both comparisons are reversed, since its calibration
     * values run the other way.
     */
    public float computeFScore(float zeroGas, float h10, float h50,
                               float observedResistance, boolean abcPresent) {
        double[] xvals = {zeroGas, h10, h50};
        double[] yvals = {0, 20, 100};

        SplineInterpolator interpolator =
            new SplineInterpolator(xvals, yvals);
        double score;
        if ((abcPresent && observedResistance > zeroGas) ||
                (!abcPresent && observedResistance < zeroGas)) {
            score = 0;
        } else if ((abcPresent && observedResistance < h50) ||
                (!abcPresent && observedResistance > h50)) {
            score = 100;
        } else {
            score = interpolator.interpolate(observedResistance);
        }
        double rounded = Math.round(score * 10.0);
        return (float) (rounded / 10.0);
    }

    /**
     * Converts a reading to ppm by interpolating from the calibration values (zeroGas, h10, h50)
     * to 0, 10 and 50 ppm. Readings on the far side of zeroGas give 0, with the same direction
     * rules as computeFScore.
     */
    public double computeH2Ppm(float zeroGas, float h10, float h50,
                               float observedResistance, boolean abcPresent) {
        double[] yvals = {zeroGas, h10, h50};
        double K50 = h50;
        double[] xvals = {0, 10, 50};

        double PPMY;
        if ((abcPresent && observedResistance > zeroGas) ||
                (!abcPresent && observedResistance < zeroGas)) {
            PPMY = 0;
        } else if ((abcPresent && observedResistance < h50) ||
                (!abcPresent && observedResistance > h50)) {
            // Extrapolate linearly beyond the highest calibration point
            double firstPPM = interpolate(
                    new SplineInterpolator(xvals, yvals), 49.9);

            SimpleRegression regression = new SimpleRegression(true);
            regression.addData(firstPPM, 49.9);
            regression.addData(K50, 50.0);

            PPMY = regression.predict(observedResistance);
        } else {
            PPMY = new SplineInterpolator(yvals, xvals)
                    .interpolate(observedResistance);
        }
        return PPMY;
    }

    public double interpolate(SplineInterpolator interpolator, double input) {
        return interpolator.interpolate(input);
    }

    /**
     * Returns a calibration value of the saved device: 1 is zero gas, 2 is 10 ppm, 3 is the higher
     * of the 50 and 100 ppm points, and 4 is that higher point minus zero gas. It returns -1 with
     * a toast when there is no device record, and -1 for type 4 when either input is -1.
     */
    private float getDeviceReading(int type) {
        float result = -1;
        DeviceStore deviceStore = new DeviceStore(this);
        Device device = deviceStore.getDevice(getBleDeviceId());
        if (device == null) {
            Toast.makeText(
                    this, R.string
                            .toast_breath_activity_no_data,
                    Toast.LENGTH_LONG).show();
            return result;
        }
        float h2 = Math.max(device.s1_h2_50, device.s1_h2_100);
        switch (type) {
            case 1: // H2 zero gas
                result = device.s1_zero_gas;
                break;
            case 2: // H2 ten ppm
                result = device.s1_h2_10;
                break;
            case 3: // highest H2 calibration point
                result = h2;
                break;
            case 4: // H2 span above zero gas
                if (h2 != -1 && device.s1_zero_gas != -1) {
                    result = h2 - device.s1_zero_gas;
                }
                break;
            default:
        }
        return result;
    }

    /**
     * Decides what follows a stored challenge test: the result screen once the session end has
     * passed, the live sugar chart before that, or, for the inulin challenge (food id -7) without
     * a rise, an offer to extend the session. It needs at least one test and one type-2 metadata
     * value for the session, because max, min and get(0) fail on empty lists.
     */
    public void handleChallengeEnd() {
        long now = System.currentTimeMillis();
        long sessionEndTime = getSessionEndTime();
        long timeAfterThreeHours;
        int fiveHourMinutes;
        if (isTurboMode()) {
            // The extension limits come from options 2 and 3 of the active time table, converted
            // from minutes to milliseconds.
            timeAfterThreeHours = TimeOptionsFragment.servingOptions[2] * 60 * 1000;
            fiveHourMinutes = TimeOptionsFragment.servingOptions[3];
        } else {
            timeAfterThreeHours = TimeOptionsFragment.timeOptions[2] * 60 * 1000;
            fiveHourMinutes = TimeOptionsFragment.timeOptions[3];
        }
        long timeAfterFiveHours = fiveHourMinutes * 60 * 1000;

        long sessionStartTime = getSessionStartTime();
        ChallengeStore challengeStore = new ChallengeStore(this);
        Challenge challenge = challengeStore.findChallenge(sessionStartTime);
        BreathTestRepository testDataStore = new BreathTestRepository(this);
        List<Test> allTests = testDataStore
                .getTestsByChallenge(getUserId(), sessionStartTime);
        List<Float> h2Values = testDataStore.
                getMetaValues(getUserId(), sessionStartTime, 2);
        float maxValue = Collections.max(h2Values);
        float minValue = Collections.min(h2Values);

        // A rise means the session's highest stored H2 value exceeds its lowest by more than 1.9:
        // values 10, 11.5 and 12.1 give 12.1 > 11.9.
        boolean hasRise =
            maxValue > minValue + 1.9;

        // The span from the session's first test to its last, compared with the extension limits.
        long longestDuration = allTests.get(allTests.size()-1).test_created_on
                - allTests.get(0).test_created_on;

        /* Offer to extend the inulin challenge when no rise was detected */
        if(challenge.food_id == -7 && !hasRise && now >= sessionEndTime) {
            // Already past the longest extension: the challenge ends, with an offer of a reminder
            // for one hour later.
            if(longestDuration >= timeAfterFiveHours) {
                Log.d("FM", "Inulin challenge ended at 5 hours, still no rise detected.");
                showNoRiseDialog();
                showChallengeResult(sessionStartTime);
            } else {
                ExtendChallengeDialog extendDialog = ExtendChallengeDialog.newInstance(
                        longestDuration
                );
                extendDialog.setListener(new ExtendChallengeDialog.ExtendChallengeListener() {
                    @Override
                    public void onContinue() {
                        SharedPreferences sharedPreferences =
                                PreferenceManager
                                        .getDefaultSharedPreferences(
                                                getApplicationContext());
                        // Past the 3-hour option the session extends to time index 3, otherwise to
                        // index 2 with the low FODMAP meal prompt. commitSessionEnd then
                        // recomputes the end time from the new index.
                        if (longestDuration >= timeAfterThreeHours) {
                            AnalyticsLogger.logEvent("extended_inulin_challenge_5");
                            Log.d("FM", "Inulin challenge extended to 5 hours.");
                            setTotalTimeIndex(3);
                            commitSessionEnd();
                        } else {
                            AnalyticsLogger.logEvent("extended_inulin_challenge_4");
                            Log.d("FM", "Inulin challenge extended to 4 hours.");
                            setTotalTimeIndex(2);
                            commitSessionEnd();
                            showLowFodmapDialog();
                        }
                        // tests_remaining is 4 when the user's gap differs from the default (2
                        // minutes in turbo mode, 30 otherwise) and 2 when it matches.
                        int defaultGapMinutes =
                                isTurboMode() ?
                                        2 :
                                        30;
                        sharedPreferences.
                                edit().
                                putInt("tests_remaining",
                                        defaultGapMinutes != getNotificationGapMinutes() ?
                                                4 :
                                                2).
                                apply();

                        scheduleBreathReminder(getNotificationGapMinutes() * 60 * 1000);
                        sharedPreferences.edit().commit();
                        showSugarChartFragment();
                    }

                    @Override
                    public void onCancel() {
                        showChallengeResult(sessionStartTime);
                    }
                });
                AppUtils.showDialog(this, extendDialog);
            }
        } else if (now >= sessionEndTime) {
            showChallengeResult(sessionStartTime);
        } else {
            showSugarChartFragment();
        }
    }

    /**
     * The positive button schedules the one-hour reminder; the negative button only closes the
     * dialog.
     */
    private void showNoRiseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Still no rise detected")
                .setMessage("It seems that there's still no" +
                        " rise detected, the challenge will end now. Let's" +
                        " take a casual breath test 1 hour later for good measure.")
                .setPositiveButton("OK", this::scheduleRetestInHour)
                .setNegativeButton
                        ("Don't set reminder", BreathActivity::ignoreDialog)
                .show();
    }

    /**
     * "Yes" opens the meal log for today (days_offset 0); "no" only closes the dialog.
     */
    private void showLowFodmapDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Low fodmap meal");
        alertDialog.setMessage("You must be hungry right now!" +
                " You can have a small amount of low fodmap meal" +
                " without affecting the challenge result too much.");
        alertDialog.setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mealLogActivityIntent = new Intent(
                                BreathActivity.this,
                                MealLogActivity.class);
                        mealLogActivityIntent
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        mealLogActivityIntent.putExtra("days_offset", 0);
                        startActivity(mealLogActivityIntent);
                    }
                }
        );
        alertDialog.setNegativeButton(android.R.string.no, null);
        alertDialog.show();
    }

    /**
     * Needs a non-empty readings list. The user id and creation time come from the first reading,
     * and the duration is the seconds elapsed between the first and the last reading. The three
     * booleans are stored as 0 or 1.
     */
    private Test buildTest(List<Reading> readings,
                                 long sessionStartTime,
                                 int challengeTestId,
                                 int deviceId,
                                 String label,
                                 String description,
                                 BreathScore score,
                                 int isBreathTest,
                                 boolean hasDropped,
                                 boolean hasDrops,
                                 boolean hasNotes) {
        Reading firstReading = readings.get(0);
        float duration = readings.get(readings.size() - 1).secsElapsed() - firstReading.secsElapsed();
        float fScore = score.getFScore();
        double h2_ppm_no_abc = score.getH2PpmNoAbc();
        double h2_ppm_with_abc = score.getH2PpmWithAbc();
        int conv_id = score.getConvId();

        return new Test(
                firstReading.uid,
                sessionStartTime,
                readings.get(0).test_created_on,
                duration,
                challengeTestId,
                deviceId,
                "Android",
                getAppVersion(),
                getFirmwareVersion(),
                label,
                description,
                fScore,
                isBreathTest,
                hasDropped ? 1 : 0,
                hasDrops ? 1 : 0,
                hasNotes ? 1 : 0,
                h2_ppm_no_abc,
                h2_ppm_with_abc,
                conv_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath);
        Log.d("FM", "♦ onCreate()");
        // Resets the reference point for connectDelaySeconds to this creation.
        created_at = System.currentTimeMillis();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        int walkThroughStep = sharedPreferences.getInt("6wp walkthrough steps", 0);
        // At walkthrough step 2 with user progress 3, the exhalation guide is shown as soon as the
        // screen opens.
        if(walkThroughStep == 2 && sharedPreferences.getInt("User progress", 0) == 3){
            AppUtils.showDialog(this, new ExhalationGuideDialog());
        }

        condensationChecked = false;

        duringChallenge = isChallenge();
        if (!duringChallenge) {
            AnalyticsLogger.logEvent("Started Breath Test");
            AnalyticsLogger.logEvent("started_breath_test");
        } else {
            AnalyticsLogger.logEvent("Started Breath Test During Challenge");
            AnalyticsLogger.logEvent("started_breath_test_challenge");
        }

        // Opened from a reminder: the tap is logged to both analytics clients, with the type and
        // title chosen by challenge state.
        if (getIntent().hasExtra("notification id")) {
            HashMap<String, Object> extraData = new HashMap<>();
            Bundle bundle = new Bundle();
            extraData.put(
                    "type",
                    duringChallenge ? "FODMAP" : "VITALS");
            extraData.put("title",
                    duringChallenge ? "FODMAP breath reading reminder" : "Breath reading reminder");
            bundle.putString(
                    "type",
                    !duringChallenge ? "VITALS" : "FODMAP");
            bundle.putString("title",
                    !duringChallenge ?
                            "Breath reading reminder" :
                            "FODMAP breath reading reminder");
            IntercomClient.getInstance(getApplication()).logEventWithData("Pressed Notification", extraData);
            AnalyticsLogger.logEventWithParams("pressed_notification", bundle);
        }

        long startTime = System.currentTimeMillis();

        readings = new ArrayList<>();
        // The test start time anchors reading timestamps outside challenges, and it is the
        // creation time that check_base.php receives.
        saveTestStartTime(startTime);
        // Base reading sum over the last week, used for the running mean
        BreathTestRepository metaStore = new BreathTestRepository(this);
        // Base-value total over the past week, read before any new test is stored.
        // updateRunningMean later adds this test's H2 minimum to it.
        runningAverage = metaStore.sumBaseValues(
            getUserId(),
            startTime-weekMillis,
            startTime);

        sensorReady = false;
        connectionStage = 0;
        // Reading indexes start at 1, and resetSession does not restart them.
        readingIndex = 1;

        // Missing runtime permissions send the user to the device scan screen instead of showing
        // the test fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                AppUtils.needsPermissions(this)) {
            AppUtils.openDeviceScan(this, "BreathActivity");
        } else {
            showActiveFragment();
        }

        // With Bluetooth off the service is not bound. The adapter is switched on, and
        // bluetoothStateReceiver opens the device scan once it reports STATE_ON.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            awaitingScan = true;
            enableBluetooth();
        } else {
            Intent gattServiceIntent =
                    new Intent(this, BluetoothLeService.class);
            bindService(
                    gattServiceIntent,
                    m_serviceConnection,
                    Context.BIND_AUTO_CREATE);
            enableBleReading();
            resetReadingState();
        }

        /*
            Raise the rise threshold when recent scores were high:
            in a challenge from the last challenge test's score,
            otherwise when a test in the last 90 minutes scored 90 or more.
         */
        if (duringChallenge && (isAdmin() || AppUtils.getOrganization().equals("Lakemont Clinic"))) {
            // In a challenge, for admins or one organization, the threshold grows with the last
            // challenge test's score: 0.02 + score × 0.0003, so a score of 50 gives 0.035.
            List<Test> tests = metaStore.getTestsByChallenge(getUserId(), getSessionStartTime());
            if (tests.size() > 0) {
                riseThresholdRatio = tests.get(tests.size() - 1).f_score * 0.03f / 100.0f + 0.02f;
            }
        } else {
            // Otherwise, including challenge users outside that group, a score of 90 or more in
            // the last 5,400,000 ms (90 minutes) raises the threshold to 0.05.
            int userId = getUserId();
            long ninetyMinutesAgo = startTime - 5400000L;
            if (metaStore.getTestsInRange(userId, ninetyMinutesAgo, startTime).size() > 0
                    && Collections.max(metaStore.getTestsInRange(getUserId(), ninetyMinutesAgo, startTime)
                            .stream()
                            .map(Test::getFScore)
                            .collect(Collectors.toList())) >= 90.0f) {
                riseThresholdRatio = 0.05f;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.breath_menu, menu);
        optionsMenu = menu;
        // Shows whichever of connect and disconnect applies to the current GATT state. Non-admins
        // lose both items below.
        if (gattConnected) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(true);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
        }

        // Mode 1 offers a switch to testing mode. Mode 2 offers a switch to demo mode plus the
        // label toggle matching isPromptForLabel.
        int activeMode = getDisplayMode();
        if (activeMode == 1) {
            menu.findItem(R.id.action_demo_mode).setVisible(false);
            menu.findItem(R.id.action_testing_mode).setVisible(true);
        } else {
            menu.findItem(R.id.action_demo_mode).setVisible(true);
            menu.findItem(R.id.action_testing_mode).setVisible(false);
            if (isPromptForLabel()) {
                menu.findItem(R.id.action_enable_custom_test_labels).setVisible(false);
                menu.findItem(R.id.action_disable_custom_test_labels).setVisible(true);
            } else {
                menu.findItem(R.id.action_enable_custom_test_labels).setVisible(true);
                menu.findItem(R.id.action_disable_custom_test_labels).setVisible(false);
            }
        }

        boolean isAdmin =
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("is_admin", false);

        // Non-admins see none of the connection, debug, label or mode items.
        if (!isAdmin) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
            menu.findItem(R.id.menu_close).setVisible(false);
            menu.findItem(R.id.action_debug_info).setVisible(false);
            menu.findItem(R.id.action_enable_custom_test_labels).setVisible(false);
            menu.findItem(R.id.action_disable_custom_test_labels).setVisible(false);
            menu.findItem(R.id.action_demo_mode).setVisible(false);
            menu.findItem(R.id.action_testing_mode).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_choose_device:
                // Closes the current GATT before opening the scan screen, so a new device starts
                // from a fresh connection.
                if(bleService != null) {
                    bleService.close();
                }
                AppUtils.openDeviceScan(this,"BreathActivity");
                break;
            case R.id.action_debug_info:
                Toast.makeText(this, AppUtils.buildDebugInfo(this, getUserEmail(), getBleDeviceName()), Toast.LENGTH_LONG).show();
                break;
            case R.id.action_demo_mode:
                // Each mode switch saves the new mode and recreates the activity, so
                // showActiveFragment builds the matching fragment.
                setDisplayMode(1);
                recreate();
                break;
            case R.id.action_disable_custom_test_labels:
                setPromptForLabel(false);
                recreate();
                optionsMenu.findItem(R.id.action_enable_custom_test_labels).setVisible(true);
                optionsMenu.findItem(R.id.action_disable_custom_test_labels).setVisible(false);
                break;
            case R.id.action_enable_custom_test_labels:
                setPromptForLabel(true);
                recreate();
                optionsMenu.findItem(R.id.action_enable_custom_test_labels).setVisible(false);
                optionsMenu.findItem(R.id.action_disable_custom_test_labels).setVisible(true);
                break;
            case R.id.action_testing_mode:
                setDisplayMode(2);
                recreate();
                break;
            case R.id.menu_close:
                Log.d("FM", "••••MENU: close GATT");
                // Unlike the other items, close, connect and disconnect use bleService without a
                // null check.
                bleService.close();
                return true;
            case R.id.menu_connect:
                Log.d("FM", "••MENU: connect to GATT");
                startConnect();
                return true;
            case R.id.menu_disconnect:
                Log.d("FM", "••••MENU: disconnect from GATT");
                bleService.disconnect();
                return true;
            case R.id.menu_reset_bluetooth:
                Log.d("FM", "••MENU: reset BT on handset");
                resetBluetooth();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the "connecting" message without progress dots, connects to the saved device, and arms
     * the 10-second not-found check. bleService must already be bound.
     */
    public void startConnect() {
        showWarmupProgress(
                getString(R.string.breath_activity_overlay_connecting),
                0);
        connectSavedDevice();
        scheduleConnectionFailure();
    }

    /**
     * Only the disable step happens here. The STATE_OFF broadcast sees reenableBluetooth and
     * switches the adapter back on.
     */
    public void resetBluetooth() {
        reenableBluetooth = true;
        disableBluetoothAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the two registrations in onResume, so broadcasts are only handled while the
        // activity is in the foreground.
        unregisterReceiver(bleReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        Log.d("FM", "♦ BreathActivity.onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpgradeDialog.showUpgradeDialog(this);
        registerReceiver(bleReceiver, createBleIntentFilter());
        registerReceiver(
                bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (bleService != null) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // Returning from the device scan with back halts the sequence with the "cancelled"
            // message and clears the flag. Any other resume with a bound service starts a new
            // connection.
            if (sharedPreferences.getBoolean("pressed back from device scan activity", false)) {
                showOverlayMessage(
                        getString(R.string.breath_activity_overlay_cancelled));
                Log.d("FM", "♦ onResume(): Bluetooth search cancelled()");
                sharedPreferences.edit().putBoolean(
                        "pressed back from device scan activity", false).apply();
            } else {
                startConnect();
                Log.d("FM", "♦ onResume(): reconnectBLE()");
            }
        } else {
            Log.e("FM", "♦ onResume(): BLE_service is null");
        }
        AppUtils.trackScreen(this, "BreathActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("FM", "♦ BreathActivity.onDestroy (unbind service_connection, set BLE_service = null)");
        // Unbinds only while the service reports it is bound. Afterwards bleService is cleared, so
        // the null checks elsewhere apply.
        if (bleService != null && bleService.isBound()) {
            unbindService(m_serviceConnection);
        }
        bleService = null;
        // A test that never reached onBreathEnd is logged as cancelled, with connection, warm-up
        // and failure counts. The connect time is included only when a connection happened.
        if(!breathEndedNormally) {
            Bundle cancelledBundle = new Bundle();
            cancelledBundle.putInt(
                    "bluetooth_connected", connectedDuringSession ? 1 : 0);
            cancelledBundle.putInt(
                    "did_warm_up", warmedUp ? 1 : 0);
            cancelledBundle.putInt(
                    "breath_test_failed_count", failedBreathCount);
            if (connectDelaySeconds != -1) {
                cancelledBundle.putLong(
                        "time_used_to_connect", connectDelaySeconds);
            }
            AnalyticsLogger.logEventWithParams("cancelled_breath_test", cancelledBundle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bleService != null) {
            // Before disconnecting, writes recalc on (0x0) outside challenges and off (0x1) during
            // them. Firmware below 14.0 ignores this.
            writeDeviceSetting(!duringChallenge);
            bleService.disconnect();
        }
        Log.d("FM", "♦♦ BreathActivity.onStop()");
    }

    /**
     * Runs when a breath finishes. It stops BLE polling, stores the result in the branch matching
     * challenge, practice and display mode, navigates or schedules reminders, and finally uploads
     * the stored tests.
     */
    public void onBreathEnd() {
        breathEndedNormally = true;
        Log.w("FM", "♦ breathEnd()");
        Bundle b = new Bundle();
        b.putInt("breath_test_failed_count", failedBreathCount);
        b.putLong("time_used_to_connect", connectDelaySeconds);
        if(!duringChallenge) {
            AnalyticsLogger.logEvent("Completed Breath Test");
            AnalyticsLogger.logEventWithParams("completed_breath_test", b);
        } else {
            AnalyticsLogger.logEvent("Completed Breath Test During Challenge");
            AnalyticsLogger.logEventWithParams("completed_breath_test_challenge", b);
        }

        IntercomClient.getInstance(getApplication()).logEvent("Completed breath test");
        // Stops the polling chain: the next requestSensorValue returns false.
        dontReadBLE();

        // Practice breaths do not update the last-breath time, so they do not start the rest delay
        // for the next test.
        practiceInProgress = isPracticeInProgress();
        if(!practiceInProgress) {
            saveLastBreathTime();
        }

        BreathTestRepository testDataStore = new BreathTestRepository( this);

        if (duringChallenge) {
            if (practiceInProgress) {
                // A practice breath during a challenge stores the last saved score, without
                // recalculating it, as a breath test (flag 1) with challenge test id -1.
                BreathScore score = loadLatestScore();
                Test test = buildTest(
                        readings,
                        getSessionStartTime(),
                        -1,
                        getBleDeviceId(),
                        "",
                        "",
                        score,
                        1,
                        false,
                        false,
                        false);
                testDataStore.insertTest(test);
                ReadingStore readingsStore = new ReadingStore(this);
                readingsStore.saveReadings(readings);

                Intent challengIntent = new Intent(this, LinkingScreenActivity.class);

                if (duringChallenge) {
                    challengIntent.putExtra("linking screen to load", "challenge practice breath complete");
                }else {
                    challengIntent.putExtra("linking screen to load", "great job");
                }
                startActivity(challengIntent);
                finish();
            } else if (readings.size() > 0){
                // Advances the challenge test counter first. From the default -1, the first stored
                // test gets 0, which the baseline check below relies on.
                int ctid = saveChallengeTestId(getChallengeTestId()+1);

                // Extremes are recomputed from the full reading list before scoring on the H2
                // maximum.
                computeReadingExtremes();

                BreathScore score = calculateResult(maxReading1);
                Test sessionTest = buildTest(
                        readings,
                        getSessionStartTime(),
                        ctid,
                        getBleDeviceId(),
                        "",
                        "",
                        score,
                        0,
                        sensorDropped,
                        dropDetected,
                        notesFlag);

                MetaData sessionMetaData = buildMetaData(readings, getBleDeviceId());
                TestTrigger trigger = new TestTrigger(
                    readings.get(0).test_created_on,
                    riseValue,
                    riseFactor,
                    riseType);

                testDataStore.insertTest(sessionTest);
                testDataStore.insertMetaData(sessionMetaData);
                testDataStore.insertTrigger(trigger);

                // Same rise rule as handleChallengeEnd (max exceeds min by more than 1.9), now
                // including this test's metadata.
                List<Float> h2Values = testDataStore.
                        getMetaValues(getUserId(), getSessionStartTime(), 2);
                double maxValue = Collections.max(h2Values);
                double minValue = Collections.min(h2Values);

                boolean hasRise =
                    maxValue > minValue + 1.9;
                boolean isInulinChallenge = getChosenFodmapChallenge() == -7;

                // An inulin challenge without a rise switches to gap index 1; every other case
                // uses index 0.
                if (isInulinChallenge && !hasRise) {
                    setNotificationGap(1);
                } else {
                    setNotificationGap(0);
                }

                // The previous reminder is cancelled only before the end of the day, as reported
                // by AppUtils.getDayEndTime.
                int lastNotificationId = getNotificationId();
                long dayEnd = AppUtils.getDayEndTime(this);
                if (System.currentTimeMillis() < dayEnd) {
                    ScheduledNotification.cancel(
                            getApplicationContext(),
                            lastNotificationId);
                }

                long millisBetweenTests =
                        getNotificationGapMinutes() * 60 * 1000;
                long newMillis = System.currentTimeMillis();
                long sessionEnd = getSessionEndTime();

                long nextTime = newMillis + millisBetweenTests;
                // Both branches schedule the same delay, so a reminder is set unless the current
                // time is already past the session end.
                if (nextTime <= sessionEnd) {
                    scheduleBreathReminder(millisBetweenTests);
                } else if (newMillis < sessionEnd) {
                    scheduleBreathReminder(millisBetweenTests);
                }
                ReadingStore readingStore = new ReadingStore(this);
                readingStore.saveReadings(readings);
                // Cleared after saving, so the next breath in this activity starts with an empty
                // list.
                readings.clear();
            }

            if (getDisplayMode() == 2) {
                m_debugChartFragment.clearReadings();
                m_debugChartFragment.resetChart();
            }

            AppUtils.getOrganization();
            SharedPreferences sharedPreferences =
                    PreferenceManager
                            .getDefaultSharedPreferences(
                                    CustomApplication
                                            .getAppContext());

            // Test id 0 is the baseline. While fewer than three high baselines have been recorded,
            // a score above 30 (above 3 on the tenth scale) cancels the reminder, counts the
            // retake and sends the user to the retake screen. Otherwise the exhalation-end dialog
            // opens.
            if (getChallengeTestId() == 0) {
                int highBaselineCount =
                        sharedPreferences
                                .getInt("high baseline reading count",
                                        0);
                if (highBaselineCount < 3) {
                    if (loadLatestScore().getFScore() / 10f > 3f) {
                        ScheduledNotification.cancel(
                                getApplicationContext(),
                                getNotificationId());
                        sharedPreferences.edit().putInt(
                            "high baseline reading count",
                            highBaselineCount + 1)
                            .apply();

                        Intent intent = new Intent(
                                this,
                                LinkingScreenActivity.class);

                        intent.putExtra(
                                "linking screen to load",
                                "challenge high baseline reading");
                        // The retake can be cancelled from the second high baseline onward.
                        intent.putExtra(
                                "can cancel retake",
                                highBaselineCount >= 1);

                        startActivity(intent);
                        finish();
                    } else {
                        DialogFragment exhalationDialog =
                                new ExhalationEndDialog();
                        exhalationDialog.setCancelable(false);
                        AppUtils.showDialog(
                                this,
                                exhalationDialog);
                    }
                } else {
                    // After three high baselines the dedicated dialog opens instead of another
                    // retake.
                    DialogFragment highBaselineDialog =
                            new HighBaselineDialog();
                    highBaselineDialog.setCancelable(false);
                    AppUtils.showDialog(
                            this,
                            highBaselineDialog);
                }
            } else {
                // Tests after the baseline refresh tests_remaining, decide on the challenge end
                // and rebuild notifications.
                if(!practiceInProgress) {
                    updateTestsRemaining();
                    handleChallengeEnd();
                    NotificationScheduler.initAll(this);
                }
            }
        } else {
            testDataStore = new BreathTestRepository(this);
            /*
             * Whether the user has taken a breath test before; decides if the
             * test frequency guidelines are shown after a practice breath.
             * The 6 week program breath practice is treated as having taken one.
             */
            boolean hasTakenAnyTests =
                    testDataStore.
                            countAllTests(getUserId()) > 0;

            // Practice breaths outside challenges are stored as breath tests (flag 1) with the
            // user's label and scored on maxReading1 without recomputing the extremes.
            if (practiceInProgress) {
                BreathScore score = calculateResult(maxReading1);
                Test practiceTest = buildTest(
                        readings,
                        -1,
                        -1,
                        getBleDeviceId(),
                        getTestTitle(),
                        getTestDescription(),
                        score,
                        1,
                        sensorDropped,
                        dropDetected,
                        notesFlag);

                testDataStore.insertTest(practiceTest);
                ReadingStore readingsStore = new ReadingStore(this);
                readingsStore.saveReadings(readings);

                SharedPreferences sp =
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        CustomApplication
                                                .getAppContext());
                // At walkthrough step 2 with user progress 3, the practice counts as having taken
                // a test.
                if (sp.getInt("6wp walkthrough steps", 0) == 2 &&
                        sp.getInt("User progress", 0) == 3) {
                    hasTakenAnyTests = true;
                }
                // Navigation order: study users first, then the walkthrough steps, then the
                // generic "practice complete" screen. A user's very first test shows the frequency
                // guidelines in place.
                if (AppUtils.isStudyUser()) {
                    Intent challengIntent =
                            new Intent(
                                    this,
                                    LinkingScreenActivity.class);
                    challengIntent.putExtra(
                            "linking screen to load",
                            "great job");
                    startActivity(challengIntent);

                } else if (hasTakenAnyTests) {
                    AnalyticsLogger.logEvent("14_days_practice_breath");
                    if (sp.getInt("6wp walkthrough steps", 0) == 2
                            && sp.getInt("User progress", 0) == 3) {
                        sp.edit().putBoolean("practice breath is in progress", false).apply();

                        Intent returnToLinkingScreenIntent = new Intent(this,
                                LinkingScreenActivity.class);
                        returnToLinkingScreenIntent.
                                putExtra("linking screen to load",
                                        "finished practice breath for 6wp breath log tutorial");
                        startActivity(returnToLinkingScreenIntent);
                    } else if (sp.getInt("6wp walkthrough steps", 0) == 3) {
                        Intent challengIntent =
                                new Intent(
                                        this,
                                        LinkingScreenActivity.class);
                        challengIntent.putExtra(
                                "linking screen to load",
                                "great job");
                        startActivity(challengIntent);

                    } else {
                        Intent challengIntent = new Intent(this, LinkingScreenActivity.class);
                        challengIntent.putExtra("linking screen to load", "practice breath complete");
                        startActivity(challengIntent);
                    }
                } else {
                    // Added to the back stack, so back returns to the breath test fragment.
                    displayFragment(
                            new TestFrequencyGuidelinesDialog(),
                            "TestFrequencyGuidlinesFragment",
                            true);
                }
            } else {
                int displayMode = getDisplayMode();
                if (displayMode == 2) {
                    // Debug mode recomputes the extremes, stores everything and returns to the
                    // main screen without showing the score.
                    computeReadingExtremes();
                    BreathScore score = calculateResult(maxReading1);
                    Test debugModeTest = buildTest(
                        readings,
                        -1,
                        -1,
                        getBleDeviceId(),
                        getTestTitle(),
                        getTestDescription(),
                        score,
                        0,
                        sensorDropped,
                        dropDetected,
                        notesFlag);
                    MetaData debugModeMetaData = buildMetaData(readings, getBleDeviceId());

                    TestTrigger trigger = new TestTrigger(
                        readings.get(0).test_created_on,
                        riseValue,
                        riseFactor,
                        riseType);

                    testDataStore = new BreathTestRepository(this);
                    testDataStore.insertTest(debugModeTest);
                    testDataStore.insertMetaData(debugModeMetaData);
                    testDataStore.insertTrigger(trigger);

                    ReadingStore readingStore = new ReadingStore(this);
                    readingStore.saveReadings(readings);
                    Intent exhalationIntent = new Intent(
                            this, MainActivity.class);
                    startActivity(exhalationIntent);
                } else if (displayMode == 1) {
                    // Mode 1 scores the maxReading1 computed when setExhaleFlag(false) ended the
                    // exhalation.
                    BreathScore score = calculateResult(maxReading1);
                    float extractedScore = score.getFScore();

                    // -2 is the score calculateResult returns for calibration values out of order.
                    // Nothing is stored, and a non-cancelable dialog explains it.
                    if (extractedScore == -2) {
                        DialogFragment calibrationDialog = new IncorrectCalibrationDialog();
                        calibrationDialog.setCancelable(false);
                        AppUtils.showDialog(this, calibrationDialog);
                    } else {
                        Test normalTest = buildTest(
                            readings,
                            -1,
                            -1,
                            getBleDeviceId(),
                            getTestTitle(),
                            getTestDescription(),
                            score,
                            0,
                            sensorDropped,
                            dropDetected,
                            notesFlag);
                        MetaData normalTestMetaData = buildMetaData(readings, getBleDeviceId());

                        TestTrigger trigger = new TestTrigger(
                            readings.get(0).test_created_on,
                            riseValue,
                            riseFactor,
                            riseType);

                        testDataStore.insertTest(normalTest);
                        testDataStore.insertMetaData(normalTestMetaData);
                        testDataStore.insertTrigger(trigger);

                        ReadingStore userReadingStore = new ReadingStore(this);
                        userReadingStore.saveReadings(readings);

                        long end_ms = System.currentTimeMillis();
                        // Flags the digestive assistant whenever today's test count is a multiple
                        // of 3 (3, 6, …).
                        if (testDataStore.countTestsInRange(
                            getUserId(),
                            AppUtils.startOfDay(end_ms),
                            end_ms,
                            false) % 3 == 0) {
                            PreferenceManager.getDefaultSharedPreferences(this).edit().
                            putBoolean("digestive assistant breath amm", true).apply();
                        }

                        // Converts the score to the tenth scale used by the explanation screen:
                        // 57.3 gives 5.73.
                        float roundedScore = extractedScore / 10f;
                        SharedPreferences sharedPreferences =
                                PreferenceManager.
                                        getDefaultSharedPreferences(
                                                CustomApplication.
                                                        getAppContext());

                        // Walkthrough step 3 with user progress 3 moves on to step 4 and opens the
                        // breath log explanation instead of the score screen.
                        boolean shouldStartBreathLogTutorial =
                            sharedPreferences.getInt("6wp walkthrough steps", -1) == 3 &&
                            sharedPreferences.getInt("User progress", 0) == 3;

                        if (shouldStartBreathLogTutorial) {
                            sharedPreferences.edit().putInt("6wp walkthrough steps", 4).apply();
                            startActivity(
                                new Intent(this,
                                    LogBreath6WPExplanationActivity.class));
                            finish();
                        } else {
                            Intent breathExplanationIntent = new Intent(this, BreathExplanationActivity.class);
                            breathExplanationIntent.putExtra(
                                "breath score",
                                roundedScore);
                            breathExplanationIntent.putExtra(
                                "Previous destination",
                                "BreathActivity");
                            startActivity(breathExplanationIntent);
                            finish();
                        }
                    }
                }

                // Runs for every non-practice test outside challenges. While a firmware update is
                // available the power-off write is not attempted at all, because of the
                // short-circuit.
                if(!FirmwareUpdater.isUpdateAvailable() &&
                    !powerOffSensor(0x04)) {
                    Log.e("FM", "☻☻☻ Attempt to turn off device after breath test failed!");
                }

                // A latest score of 67 or more (6.7 on the tenth scale) flags the high-score
                // state.
                if (loadLatestScore().getFScore() / 10f >= 6.7f) {
                    PreferenceManager
                            .getDefaultSharedPreferences(
                                    getApplicationContext())
                            .edit().putBoolean(
                                    "digestive assistant high score", true)
                            .apply();
                }

                // Breath reminders due within this threshold are cancelled now that a test has
                // been taken. One organization uses 15 instead of 30.
                int tests_due_cancel_threshold =
                        AppUtils.getOrganization().equals("Northbridge Health") ?
                                15 :
                                30;
                // cancel any breath-related notifications
                NotificationAdapter notificationStore =
                        new NotificationAdapter(this);
                for(Integer id : notificationStore.getBreathIdsDueWithin(
                        tests_due_cancel_threshold)) {
                    ScheduledNotification.cancel(this, id);
                }
            }
        }
        // Reached by every branch of onBreathEnd, including those that only navigated.
        testDataStore.upload();
    }

    /**
     * Scores an H2 reading against the saved device's calibration and saves the result as the
     * latest score. When stored drift parameters apply, the score and the second ppm value come
     * from the corrected resistance ratio. It returns -2 without saving when the calibration or
     * the parameters are out of order.
     */
    public BreathScore calculateResult(float h2Reading) {
        float zeroGas = getDeviceReading(1);
        float h10 = getDeviceReading(2);
        float h50 = getDeviceReading(3);
        // Requires zeroGas ≤ h10 ≤ h50; any other order skips scoring.
        if (!(h50 < h10) && !(h10 < zeroGas)) {
            double h2_ppm_no_abc = computeH2Ppm(zeroGas, h10, h50, h2Reading, false);
            float fScore = computeFScore(zeroGas, h10, h50, h2Reading, false);
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // These values are written by AbcCorrectionTask. They apply only while abc_did matches
            // the current device id.
            boolean abcRequired = prefs.getBoolean("abc_required", false);
            boolean sameDevice = prefs.getInt("abc_did", -1) == getBleDeviceId();
            double h2_ppm_with_abc;
            if (abcRequired && sameDevice) {
                float abcZ = prefs.getFloat("abc_z", -1);
                float k1 = prefs.getFloat("abc_k1", -1);
                float k2 = prefs.getFloat("abc_k2", -1);
                float k3 = prefs.getFloat("abc_k3", -1);
                // The drift parameters must be non-increasing (k1 ≥ k2 ≥ k3). Any other order
                // gives the -2 result.
                if (k1 < k2 || k2 < k3) {
                    return new BreathScore(-2, -1, -1, -1);
                }
                // Compares the reading with the stored reference z on a 1023 scale: V = 511.5 and
                // z = 341 give (2 − 1) / (3 − 1) = 0.5.
                float resistanceRatio = (1023f / h2Reading - 1f) / (1023f / abcZ - 1f);
                h2_ppm_with_abc = computeH2Ppm(k1, k2, k3, resistanceRatio, true);
                fScore = computeFScore(k1, k2, k3, resistanceRatio, true);
                Log.d("FM",
                        "Applied ABC Correction: \n\n k1: " + k1 + ", k2: " + k2 + ", k3: " + k3 + ", V: " + h2Reading
                        + ", Rs/R0: " + resistanceRatio + ", h2_ppm_no_abc: " + h2_ppm_no_abc
                        + ", h2_ppm_with_abc: " + h2_ppm_with_abc + "\n\n");
            } else {
                h2_ppm_with_abc = -1;
            }
            // Keeps the all-time highest score, with the time it was reached in 12-hour format.
            if (fScore > prefs.getFloat("highest_f_score", -1)) {
                prefs.edit().putFloat("highest_f_score", fScore).apply();
                Long now = System.currentTimeMillis();
                String time = new SimpleDateFormat("hh:mm a").format(new Date(now));
                prefs.edit().putString("highest_f_score time", time).apply();
            }
            int conv_id = prefs.getInt("conv_id", 1);
            BreathScore score = new BreathScore(fScore, h2_ppm_no_abc, h2_ppm_with_abc, conv_id);
            // Saved so that loadLatestScore, used by finishSession and the challenge branches,
            // returns this score.
            saveScore(score);
            return score;
        }
        return new BreathScore(-2, -1, -1, -1);
    }

    /**
     * Needs a non-empty readings list. The longer constructor, with base value, offset and running
     * mean, is used only when both the offset and the base value are non-zero.
     */
    private MetaData buildMetaData(List<Reading> readings, int deviceId) {
        Reading r = readings.get(0);
        // Float.MAX_VALUE means computeReadingExtremes found no H2 readings, so the base value
        // stands in for the minimum.
        if (minReading1 == Float.MAX_VALUE && baseReading != 0) {
            minReading1 = baseReading;
        }
        if(sensorOffset != 0 && baseReading != 0) {
            return new MetaData(
                r.uid,
                r.test_created_on,
                deviceId,
                riseStartValue,
                minReading3,
                minReading1,
                maxReading2,
                maxReading3,
                maxReading1,
                baseReading,
                sensorOffset,
                runningMean);
        }
        return new MetaData(r.uid,
                r.test_created_on,
                deviceId,
                riseStartValue,
                minReading3,
                minReading1,
                maxReading2,
                maxReading3,
                maxReading1);
    }

    /**
     * Posts the base value to check_base.php off the main thread and stores the returned
     * drift-correction parameters. The activity is held through a WeakReference, so the task does
     * not keep a destroyed activity in memory.
     */
    private static class AbcCorrectionTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<BreathActivity> activityRef;
        private int deviceId;

        AbcCorrectionTask(BreathActivity activity, int device_id) {
            activityRef = new WeakReference<>(activity);
            deviceId = device_id;
        }

        private void saveAbcParams(Context context,
                                   boolean abc_required,
                                   int device_id,
                                   float z,
                                   float k1,
                                   float k2,
                                   float k3,
                                   int conv_id) {
            // Written as one batch, so calculateResult never sees parameters from two different
            // responses.
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("abc_required", abc_required)
                    .putInt("abc_did", device_id)
                    .putFloat("abc_z", z)
                    .putFloat("abc_k1", k1)
                    .putFloat("abc_k2", k2)
                    .putFloat("abc_k3", k3)
                    .putInt("conv_id", conv_id)
                    .apply();
        }

        @Override
        protected String doInBackground(Map<String, String>... maps){
            Map<String, String> params = maps[0];
            String response = "";
            try {
                // An IOException leaves the response empty, and onPostExecute then stores nothing.
                response = AppUtils.postRequest(params);
            } catch (IOException e) {
                Log.e("FM", "IO Exception when retrieving check_base.php response");
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            BreathActivity activity = activityRef.get();
            // Skips all handling once the activity has been collected or is finishing.
            if (activity == null || activity.isFinishing()) return;
            if (result.length() > 0) {
                Gson resultJSON = new Gson();
                JsonResponses.ABCCorrectionJSON json;
                try {
                    // A body that is not valid JSON ends handling without changing the stored
                    // parameters.
                    json = resultJSON.fromJson(result, JsonResponses.ABCCorrectionJSON.class);
                } catch (JsonParseException e) {
                    return;
                }
                if (json == null) return;
                // 'A' only logs. 'F' disables correction for this device while updating the
                // conversion id. 'E' enables correction with the returned z and k values. Any
                // other code leaves the preferences unchanged.
                if (json.code == 'A'){
                    Log.d("FM", "Bad Request. Credentials or Device ID is not sent with the request.");
                }
                if (json.code == 'F'){
                    Log.d("FM", "Device is well calibrated already. Nothing to be done.");
                    AnalyticsLogger.logEvent("drift_correction_no_change");
                    saveAbcParams(
                            activity.getApplicationContext(),
                            false,
                            deviceId,
                            -1,
                            -1,
                            -1,
                            -1,
                            json.sensor_conv_id);
                }
                if (json.code == 'E'){
                    Log.d("FM", "Device needs abc correction");
                    AnalyticsLogger.logEvent("drift_correction_new_param");
                    saveAbcParams(
                            activity.getApplicationContext(),
                            true,
                            deviceId,
                            json.z,
                            json.k1,
                            json.k2,
                            json.k3,
                            json.sensor_conv_id);
                }
            }
        }
    }

    /**
     * Scans every reading for the per-type minimum and maximum, then updates the running mean with
     * the H2 minimum. Readings of other types, including -1, are ignored.
     */
    private void computeReadingExtremes(){
        maxReading1 = Float.MIN_VALUE;
        maxReading3 = Float.MIN_VALUE;
        maxReading2 = Float.MIN_VALUE;
        minReading1 = Float.MAX_VALUE;
        minReading3 = Float.MAX_VALUE;
        minReading2 = Float.MAX_VALUE;
        for(Reading r : readings) {
            if(r.readingType() == 1) {
                //Sensor 1 = H2
                if(r.readingValue()>maxReading1)
                    maxReading1=r.readingValue();
                if(r.readingValue()<minReading1)
                    minReading1=r.readingValue();
            }
            if(r.readingType() == 3) {
                //Sensor 3 = Humidity
                if(r.readingValue()>maxReading3)
                    maxReading3=r.readingValue();
                if(r.readingValue()<minReading3)
                    minReading3=r.readingValue();
            }
            if(r.readingType() == 2) {
                //Sensor 2 = Temperature
                if(r.readingValue()>maxReading2)
                    maxReading2=r.readingValue();
                if(r.readingValue()<minReading2)
                    minReading2=r.readingValue();
            }
        }

        updateRunningMean(minReading1);
    }

    /**
     * In mode 2 the exhale flag turns the enabled or disabled colour. In mode 1 the end of a
     * breath computes the extremes, and both start and end call toggleBreathTest(true).
     */
    public void setExhaleFlag(boolean startBreath){
        int activeMode = getDisplayMode();
        if(activeMode == 2) {
            TextView exhale_flag =
                    (TextView) findViewById(R.id.exhale_flag);

            exhale_flag.setTextColor(
                    ContextCompat.getColor(
                            this,
                            startBreath ?
                              R.color.flag_enabled :
                              R.color.flag_disabled));
        } else if(activeMode == 1) {
            if(!startBreath)
                computeReadingExtremes();
            m_breathTestFragment.toggleBreathTest(true);
        }
    }

    /**
     * The end time is recomputed from the current total time index: a start of T with 240 minutes
     * gives T + 14,400,000 ms. commit() writes synchronously, so the value is on disk before the
     * reminder scheduling that follows.
     */
    @SuppressLint("ApplySharedPref")
    public void commitSessionEnd() {
        SharedPreferences sharedPreferences =
                PreferenceManager
                        .getDefaultSharedPreferences(
                                getApplicationContext());
        sharedPreferences.edit().commit();
        long sessionEndTime =
                getSessionStartTime() +
                getTotalTimeMinutes() * 60 * 1000;
        sharedPreferences.edit().putLong("session_end_time_ms", sessionEndTime).commit();
    }

    /**
     * Removes whichever chart instance was assigned last.
     */
    public void removeSugarChart() {
        FragmentTransaction t =
                    getSupportFragmentManager()
                        .beginTransaction();
                t.remove(m_sugarChartFragment);
                t.commit();
    }

    /**
     * Stores the challenge result built from the session's tests, uploads pending results, ends
     * the challenge and schedules the evening notification. It then overlays the chart, created
     * with false as its last argument, on top of the screen.
     */
    public void showChallengeResult(long sessionStartTime) {
        // The finished challenge's result, from its tests, is kept and sent to the server
        ChallengeResultStore resultStore = new ChallengeResultStore(this);
        resultStore.insertResult(new ChallengeResult(getUserId(), sessionStartTime,
                new BreathTestRepository(this).getTestsByChallenge(getUserId(), sessionStartTime)));
        resultStore.uploadResults();
        AppUtils.endChallenge(this);

        scheduleStagesNotification();

        m_sugarChartFragment =
                SugarChartFragment.newInstance(
                        getChallengeLabel(),
                        sessionStartTime,
                        getTotalTimeMinutes(),
                        false);

        FragmentManager fm =
                getSupportFragmentManager();

        // The overlay is added, not replaced, on over_overlay_frame and placed on the back stack,
        // so back removes it.
        if (!fm.isStateSaved()) {
            fm.popBackStack("root fragment", 0);
            FragmentTransaction t = fm.beginTransaction();
            t.add(
                    R.id.over_overlay_frame,
                    m_sugarChartFragment,
                    "SugarChartFragment")
                    .addToBackStack("SugarChartFragment")
                    .commit();
        }
    }

    /**
     * Replaces the current chart with the given one through the same add-and-back-stack
     * transaction.
     */
    public void showSugarChart(SugarChartFragment chart) {
        removeSugarChart();

        m_sugarChartFragment = chart;

        FragmentManager fm =
                getSupportFragmentManager();

        if (!fm.isStateSaved()) {
            fm.popBackStack("root fragment", 0);
            FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.over_overlay_frame, m_sugarChartFragment,
                    "SugarChartFragment")
                    .addToBackStack("SugarChartFragment").commit();
        }
    }

    /**
     * Same overlay as showChallengeResult, built from the stored session start and with true as
     * the chart's last argument.
     */
    public void showSugarChartFragment() {

        m_sugarChartFragment =
                SugarChartFragment.newInstance(
                        getChallengeLabel(),
                        getSessionStartTime(),
                        getTotalTimeMinutes(),
                        true);
        FragmentManager fm =
                getSupportFragmentManager();

        if (!fm.isStateSaved()) {
            fm.popBackStack("root fragment", 0);
            FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.over_overlay_frame, m_sugarChartFragment,
                    "SugarChartFragment")
                    .addToBackStack("SugarChartFragment").commit();
        }
    }

    /**
     * Fixed string saved in every Test record.
     */
    public String getAppVersion() {
        return "v1.0.2";
    }

    /**
     * Prepares rise and drop detection for a new breath. The H2 window starts at Float.MAX_VALUE
     * so no rise fires early, and breathStartTime at Long.MAX_VALUE so no exhalation ends early.
     * riseStartValue and readingIndex are left unchanged.
     */
    public void resetReadingState() {
        h2TwoBack = Float.MAX_VALUE;
        h2OneBack = Float.MAX_VALUE;
        tempTwoBack = Float.MIN_VALUE;
        tempOneBack = Float.MIN_VALUE;
        riseStarted = false;
        exhaleEnded = false;
        breathStartTime = Long.MAX_VALUE;
        sensorDropped = false;
        dropDetected = false;
        notesFlag = false;
    }

    /**
     * Starts a new breath in the same activity: empties the readings, restarts the test clock,
     * resets detection and turns data display back on.
     */
    public void resetSession() {
        readings.clear();
        long session_time = System.currentTimeMillis();
        saveTestStartTime(session_time);
        resetReadingState();
        setDisplayData(true);
        breathEndedNormally = false;
    }

    /**
     * Same as resetSession, but it first resets the breath test fragment, so it needs display mode
     * 1.
     */
    public void discardSession() {
        m_breathTestFragment.toggleBreathTest(false);
        readings.clear();
        saveTestStartTime(System.currentTimeMillis());
        resetReadingState();
        setDisplayData(true);
        breathEndedNormally = false;
    }

    public void saveNextNotificationTime(long scheduled_time) {
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putLong("next notification time ms", scheduled_time)
                .apply();
    }

    /**
     * Clears only sensorDropped; dropDetected still cancels the breath at the five-second mark.
     */
    public void resetDropFlag() {
        sensorDropped = false;
    }

    /**
     * Compares how many reminder slots remain with how many the session had. For 180 minutes with
     * a 30-minute gap there are 6 slots: after 10 minutes ceil(170/30) = 6 gives false, and after
     * 31 minutes ceil(149/30) = 5 gives true. It returns true once one full gap has passed.
     */
    public boolean isSessionNearlyOver() {
        float minutesElapsed =
                ((System.currentTimeMillis() - getSessionStartTime()) / 60000f);
        double notificationsLeft = Math.max(0f,
                (getTotalTimeMinutes()-minutesElapsed) /
                 getNotificationGapMinutes());
        double totalNotifications = Math.max(0,
                (double) getTotalTimeMinutes() /
                getNotificationGapMinutes());
        return (int) Math.ceil(notificationsLeft) < (int) Math
                .ceil(totalNotifications);
    }

    /**
     * Dismisses the dialog that was shown under the "dialog" tag, if there is one.
     */
    @Override
    public void refresh() {
        DialogFragment frag =
                (DialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("dialog");
        if (frag != null) {
            frag.dismiss();
        }
    }

    /**
     * Stores the current breath with the notes flag when there is at least one reading. The score
     * is read back from preferences after calculateResult, and the tests are uploaded at once.
     * Nothing happens with an empty list.
     */
    public void finishSession(boolean notes) {
        notesFlag = notes;
        int challengeTestId;
        if (readings.size() > 0) {
            challengeTestId = duringChallenge ? getChallengeTestId()+1 : -1;

            computeReadingExtremes();
            calculateResult(maxReading1);
            BreathScore score = loadLatestScore();
            Test test = buildTest(readings,
                    getSessionStartTime(),
                    challengeTestId,
                    getBleDeviceId(),
                    "",
                    "",
                    score,
                    0,
                    sensorDropped,
                    dropDetected,
                    notesFlag);

            MetaData testMeta = this.buildMetaData(readings, getBleDeviceId());
            BreathTestRepository testDataStore = new BreathTestRepository(this);
            TestTrigger trigger = new TestTrigger(
                readings.get(0).test_created_on,
                riseValue,
                riseFactor,
                riseType);

            testDataStore.insertTest(test);
            testDataStore.insertMetaData(testMeta);
            testDataStore.insertTrigger(trigger);

            ReadingStore readingStore = new ReadingStore(this);
            readingStore.saveReadings(readings);
            testDataStore.upload();
        }
    }

    /**
     * Remaining slots are rounded up: 180 minutes total, a 30-minute gap and 95 minutes elapsed
     * give ceil(85/30) = 3.
     */
    public void updateTestsRemaining() {
        SharedPreferences sharedPreferences =
                PreferenceManager
                        .getDefaultSharedPreferences(
                                getApplicationContext());
        float minutesElapsed =
                ((System.currentTimeMillis() - getSessionStartTime()) / 60000f);
        int numPendingTests =
                    (int) Math.ceil(
                        Math.max(0,
                            (getTotalTimeMinutes() - minutesElapsed) /
                             getNotificationGapMinutes()
                        ));
        sharedPreferences.edit().
                putInt("tests_remaining",
                        numPendingTests).
                apply();
    }

    /**
     * Schedules a challenge breath reminder the given number of milliseconds from now. It expires
     * one minute before the next gap (30 minutes gives 1,740,000 ms). The time and id are saved so
     * that onBreathEnd can cancel it.
     */
    public void scheduleBreathReminder(
            long milliseconds) {

        String notificationTitle =
                getString(R.string.notification_title_breath);
        String contentText =
                getChallengeLabel() +
                    " " +
                    getString(
                        R.string.notification_challenge_test);
        String category = "BreathActivity";
        long millisBeforeForgotten =
                getNotificationGapMinutes() * 60000L - 60000L;
        ScheduledNotification notification =
                NotificationFactory.createWithMessage(
                        NotificationType.BREATH,
                        contentText,
                        notificationTitle,
                        category,
                        millisBeforeForgotten,
                        System.currentTimeMillis() + milliseconds
                );
        notification.setTrigger(new NextChallengeBreathTest());
        notification.setExit(new Delete());
        int notificationId = notification.schedule(this);
        saveNextNotificationTime(System.currentTimeMillis() + milliseconds);
        saveNotificationId(notificationId);
        Log.d("FM", "Test reminder should appear in " +
                getTestIntervalLabel() + "!");
    }

    /**
     * Schedules one evening notification about the finished challenge, but only while a plan is
     * active and that time is still ahead.
     */
    private void scheduleStagesNotification() {
        boolean planActive =
                PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getBoolean("Plan active", false);
        ChallengeResultStore store =
                new ChallengeResultStore(this, getUserId());
        // 72,000,000 ms is 20 hours after the start of the current day.
        long nextDay = AppUtils.startOfDay(System.currentTimeMillis()) +
                72000000L;
        if (planActive && nextDay > System.currentTimeMillis()) {
            ScheduledNotification notification =
                    NotificationFactory
                            .createWithMessage(
                                    NotificationType.STAGES,
                                    getString(R.string.six_wdp_stages_heading),
                                    getString(R.string.six_wdp_stages_evening_after,
                                            store.getLatestLabel(), "well"),
                                    "DigestiveProfile", // category
                                    TimeUnit.MINUTES.toMillis(30),
                                    nextDay
                            );
            notification.setTrigger(new AlwaysTrigger());
            notification.setExit(new Delete());
            notification.schedule(this);
        }
    }

    /**
     * Shows up to three consecutive fact cards starting from the stored index. A card is skipped
     * when either of its texts is 200 characters or longer. The stored index moves on by one per
     * showing and by one more for each forward page swipe.
     */
    private void showFactCards() {
        String[] facts =
                getResources().getStringArray(R.array.facts);
        String[] factsExtra =
                getResources().getStringArray(R.array.facts_extra);
        int firstFact =
                Integer.parseInt(
                        AppUtils.getStoredValue(this, 3));
        int factsLength = facts.length;
        // A stored -1 disables the cards. The index also needs at least three more facts after it:
        // with 10 facts, index 6 is the last that shows cards.
        if (firstFact == -1) {
            return;
        }

        if (!(factsLength > firstFact + 3)) {
            return;
        }

        List<Fact> factList = new ArrayList<>();
        if (facts[firstFact].length() < 200 &&
            factsExtra[firstFact].length() < 200) {
            factList.add(
                    new Fact(facts[firstFact],
                            factsExtra[firstFact]));
        }

        int secondFact = firstFact + 1;
        if (facts[secondFact].length() < 200 &&
            factsExtra[secondFact].length() < 200) {
            factList.add(
                    new Fact(facts[secondFact],
                            factsExtra[secondFact]));
        }

        int thirdFact = firstFact + 2;
        if (facts[thirdFact].length() < 200 &&
                factsExtra[thirdFact].length() < 200) {
            factList.add(
                    new Fact(facts[thirdFact],
                    factsExtra[thirdFact]));
        }

        // Stores the second fact's index, so the next warm-up starts one fact further on. Stored 4
        // becomes 5.
        AppUtils.setStoredValue(
                this,
                3,
                String.valueOf(
                        secondFact));

        FactPagerAdapter pagerAdapter =
                new FactPagerAdapter(factList, this);
        ViewPager viewPager =
                (ViewPager) findViewById(
                        R.id.fact_card_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPadding(50, 0, 50, 0);
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
            private int lastPage = 0;

            @Override
            public void onPageScrolled(
                    int index,
                    float alpha,
                    int pixelDiff) {
                // Each move to a higher page adds one to the stored index, and lastPage keeps
                // repeated scroll callbacks from counting the same page twice.
                if (index > lastPage) {
                    String factIdx =
                        String.valueOf(Integer.parseInt(
                                AppUtils.getStoredValue(BreathActivity.this, 3)) + 1);
                    AppUtils.setStoredValue(BreathActivity.this,
                                3,
                                factIdx);
                    lastPage = index;
                }
            }

            @Override
            public void onPageScrollStateChanged(int stateFlag) {
            }

            @Override
            public void onPageSelected(int index) {
            }
        });
        viewPager.startAnimation(
                AnimationUtils.loadAnimation(
                        this, R.anim.bottom_up));
    }
}
