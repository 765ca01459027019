/*
 * Runs a firmware update on the paired Bluetooth device through the Nordic DFU service and shows
 * its progress on one screen. onCreate starts the service, or reuses a controller kept across a
 * configuration change, then registers a progress listener and a log listener and schedules a 7 s
 * delay message. Callbacks then move the screen between the updating, error, postponed and
 * completed states, and each state method rebinds the positive button's click handler. The resumed
 * flag, kept by onResume and onPause, decides whether a completion is handled at once or later in
 * onResume. Retry on the error screen resets the stage counter and starts a new run.
 */
package com.prirovo.healthcare;

import app.chart.IntercomClient;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirovo.healthcare.DfuLibrary.dfu.DfuBaseService;

import app.chart.AnalyticsLogger;
import app.firmware.FirmwareUpdater;
import app.ui2.ReviewPrompter;

import java.io.File;
import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFUActivity extends AppCompatActivity
{
    /**
     * Registered with DfuServiceListenerHelper in onCreate and unregistered in onDestroy. Keep both calls paired for
     * each listener so neither outlives the activity.
     */
    private final DfuLogListener lowBatteryListener;
    /**
     * Receives stage, progress, error, abort and completion callbacks and changes views directly,
     * so bindViews must run before it is registered, as onCreate does.
     */
    private final DfuProgressListener dfuProgressListener;
    private TextView titleText;
    private TextView mainText;
    private TextView warningText;
    private TextView overlayMainText;
    private TextView overlayLoadingText;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private Button positiveButton;
    private TextView negativeButton;
    private ImageView imageView;

    /**
     * The service is given the path from the launching intent's extra; this file is only checked
     * and deleted once the update completes.
     */
    String firmwareFilePath = CustomApplication.getAppContext().getFilesDir() + "/update_file.hex";
    File firmwareFile = new File(firmwareFilePath);
    /**
     * Set in onCreate or by Retry, kept across a recreation by
     * onRetainCustomNonConfigurationInstance, and used by the low-battery listener to abort the
     * run.
     */
    private DfuServiceController dfuController;

    /**
     * True from onResume until onPause, so completion callbacks can tell whether the screen is in
     * front.
     */
    boolean resumed;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
    /**
     * Set when completion arrives, so onResume can finish the job when it arrived while paused and a
     * recreation shows the completed state. It is saved across recreation under "Update Complete".
     */
    boolean updateComplete;
    /**
     * Only the low-battery listener sets this, before it aborts, so the abort callback that
     * follows skips the error screen.
     */
    boolean postponed;



    /**
     * Counts stage callbacks since creation or the last retry. The delay text needs 0, loading text 2 needs a count
     * below 2, and text 3 a count below 3. For example, after onDfuProcessStarting and onDeviceConnecting the count is 2, so a
     * following onEnablingDfuMode still shows text 3.
     */
    int stage = 0;


    /**
     * Field initializers run before this body, so preferences and firmwareFile already exist when
     * the listeners are built.
     */
    public DFUActivity()
    {
        preferences.getString("BLE device address", "Bluetooth address not set");

        // Matches only the exact log message "[DFU] low_battery". The postponed flag and screen
        // are set before abort so that onDfuAborted sees the flag and returns early.
        lowBatteryListener = (mac, error, message) ->
        {
            if (message.equals("[DFU] low_battery"))
            {
                postponed = true;
                showPostponedState();
                dfuController.abort();
            }
        };

        /**
         * Listens to progress of firmware update and changes UI state accordingly
         */
        dfuProgressListener = new DfuProgressListenerAdapter()
        {
            @Override
            public void onEnablingDfuMode(String deviceAddress)
            {
                Log.d("firmware", "enabled dfu mode");
                // The count decides whether this later stage may still replace the loading text,
                // so out-of-order callbacks never step the text backwards.
                if (stage < 3)
                    overlayLoadingText.setText(R.string.firmware_update_activity_overlay_loading_text_3);

                // Counted even when the text is left unchanged, which keeps the delay message and
                // later checks in step.
                stage ++;
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message)
            {
                Log.d("firmware","error. type: " + errorType + " error: " + error + " msg: " + message);
                // A failed run lowers the review prompt score by 300 and logs a failure event; the
                // error screen offers Retry and Exit.
                showErrorState();
                ReviewPrompter.getInstance(DFUActivity.this).addScore(-300);
                AnalyticsLogger.logEvent("update_firmware_failed");
            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts)
            {
                Log.d("firmware","progress changed");
                Log.d("firmware_progress", String.valueOf(percent));

                // The first progress report hides the loading overlay so the progress bar shows
                // through.
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.INVISIBLE);

                // percent runs from 0 to 100 and goes straight to the bar.
                progressBar.setProgress(percent);
            }

            @Override
            public void onDeviceConnecting(String deviceAddress)
            {
                Log.d("firmware","device connecting to dfu service");

                // Changes no text; it only counts a stage so the 7 s delay message is skipped and
                // text 2 and 3 checks see it.
                stage ++;
            }

            @Override
            public void onDfuAborted(String deviceAddress)
            {
                Log.d("firmware","dfu aborted");
                // The notification with id 283 is cancelled 200 ms later, on the same id
                // cancelNotification uses.
                new Handler().postDelayed(this::cancelNotificationAfterAbort, 200);
                // A low-battery abort already shows the postponed screen, so no error screen,
                // score change or failure event follows.
                if (postponed)
                    return;
                showErrorState();
                ReviewPrompter.getInstance(DFUActivity.this).addScore(-300);
                AnalyticsLogger.logEvent("update_firmware_failed");
            }

            @Override
            public void onFirmwareValidating(String deviceAddress)
            {
                Log.d("firmware","firmware validating");
            }

            @Override
            public void onDeviceDisconnecting(String deviceAddress)
            {
                Log.d("firmware","device disconnecting");
            }

            @Override
            public void onDfuCompleted(String deviceAddress)
            {
                // While paused, completion is only recorded. onResume then repeats the version
                // update, flag reset, file removal and completed state, but sends no tracking
                // events. It is recorded while resumed too, so a recreation shows it completed.
                if (resumed)
                {
                    updateComplete = true;
                    Log.d("firmware", "dfu completed");

                    HashMap<String, Object> logMap = new HashMap<>();
                    Bundle bundle = new Bundle();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    // Read before it is overwritten below, so the events carry both the old and
                    // the new version.
                    String old_fw_version = prefs.getString("fw_version", "Device firmware not set");

                    logMap.put("old fw version",old_fw_version);
                    bundle.putString("old_fw_version",old_fw_version);

                    // Stored with Double.toString, so 1.5 becomes "1.5"; the same text goes into
                    // both event payloads.
                    Double new_fw_version = FirmwareUpdater.getFirmwareVersion();

                    prefs.edit().putString("fw_version", new_fw_version.toString()).apply();
                    logMap.put("new fw version", String.valueOf(new_fw_version));
                    bundle.putString("new_fw_version", String.valueOf(new_fw_version));
                    // The same old and new versions are sent as a map to Intercom and as a bundle
                    // to analytics.
                    IntercomClient.getInstance(getApplication()).logEventWithData("Firmware update completed", logMap);
                    AnalyticsLogger.logEventWithParams("updated_firmware", bundle);

                    // Clears both updater flags so the app stops offering this update.
                    FirmwareUpdater.setDownloadReady(false);
                    FirmwareUpdater.setUpdateAvailable(false);
                    // Removes the downloaded update file once it has been flashed; a missing file
                    // is skipped.
                    if (firmwareFile.exists())
                    {
                        //noinspection ResultOfMethodCallIgnored
                        firmwareFile.delete();
                    }

                    showCompletedState();
                    // Cancels notification 283 after 200 ms, as the abort path does.
                    new Handler().postDelayed(this::cancelNotificationAfterUpdate, 200);
                }
                else
                {
                    updateComplete = true;
                }
            }

            @Override
            public void onDfuProcessStarting(String deviceAddress)
            {
                Log.d("firmware","dfu process starting");
                if (stage < 2)
                    overlayLoadingText.setText(R.string.firmware_update_activity_overlay_loading_text_2);

                stage ++;
            }

            // Identical to cancelNotificationAfterUpdate and to the activity's cancelNotification;
            // each cancels id 283.
            private void cancelNotificationAfterAbort()
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(283);
            }

            private void cancelNotificationAfterUpdate()
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(283);
            }
        };
    }

    /**
     * Bind all views used in this activity
     */
    private void bindViews()
    {
        // Binds the views that the listeners and every show*State method change; it runs before
        // the listeners are registered.
        titleText = (TextView) findViewById(R.id.firmware_update_activity_title);
        mainText = (TextView) findViewById(R.id.firmware_update_activity_main_text);
        progressBar = (ProgressBar) findViewById(R.id.firmware_update_activity_progress_bar);
        loadingLayout = findViewById(R.id.dfu_activity_loading_layout);
        overlayLoadingText = findViewById(R.id.dfu_overlay_loading_text);
        overlayMainText = findViewById(R.id.dfu_overlay_main_text);
        positiveButton = (Button) findViewById(R.id.firmware_update_activity_positive_btn);
        negativeButton = (TextView) findViewById(R.id.firmware_update_activity_negative_btn);
        warningText = (TextView) findViewById(R.id.firmware_update_activity_warning_text);
        imageView = (ImageView) findViewById(R.id.firmware_update_activity_image);
    }

    /**
     * Used by onResume when a completion arrived while the screen was paused.
     */
    private void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(283);
    }

    /**
     * Launch main activity
     */
    private void onPostponedOk(View view)
    {
        launchMainActivity();
    }

    /**
     * Launch main activity
     */
    private void onCompletedClose(View view)
    {
        launchMainActivity();
    }

    /**
     * Restart firmware update
     */
    private void onRetryClick(View view)
    {
        // Starts a fresh service run and restarts the 7 s timer. stage is reset to zero,
        // and the returned controller is stored.
        stage = 0;
        // The new controller replaces the old one, so a later low-battery abort stops this run.
        dfuController = startDfuService();
        scheduleDelayMessage();
        showUpdatingState();
    }

    /**
     * Finish activity
     */
    private void onExitClick(View view)
    {
        finish();
    }

    /**
     * Launch main activity
     */
    private void launchMainActivity()
    {
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it, this
        // one included, are closed.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows specific message in overlay loading section after specified time
     */
    private void scheduleDelayMessage()
    {
        // Fires 7000 ms after the run starts. Example: with no stage callback yet, stage is 0 and
        // the delay text appears; after onDfuProcessStarting stage is 1 and nothing changes.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (stage < 1)
                    overlayMainText.setText(R.string.firmware_update_activity_overlay_delay_text);
            }
        }, 7000);
    }

    /**
     * Update UI after firmware update is postponed due to low battery
     */
    private void showPostponedState()
    {
        // Hides the progress bar, so onRetainCustomNonConfigurationInstance keeps no controller;
        // OK leads back to MainActivity.
        loadingLayout.setVisibility(View.INVISIBLE);
        imageView.setImageResource(R.drawable.ic_firmware_update_connection_failed);
        progressBar.setVisibility(View.INVISIBLE);
        titleText.setText(R.string.firmware_update_activity_title_update_postponed);
        warningText.setText(R.string.firmware_update_activity_warning_low_battery);
        mainText.setText(R.string.firmware_update_activity_warning_low_battery_message);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(R.string.firmware_update_activity_btn_ok);
        positiveButton.setOnClickListener(this::onPostponedOk);
        negativeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Update UI after firmware update is complete
     */
    private void showCompletedState()
    {
        // Hides the progress bar; onRetainCustomNonConfigurationInstance still keeps the
        // controller because updateComplete is set first.
        progressBar.setVisibility(View.INVISIBLE);
        titleText.setText(R.string.firmware_update_activity_title_update_completed);
        warningText.setVisibility(View.INVISIBLE);
        mainText.setText(getResources().getString(R.string.firmware_udpate_activity_update_completed));
        positiveButton.setText(R.string.firmware_update_activity_btn_close);
        imageView.setImageResource(R.drawable.ic_firmware_update_success);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(this::onCompletedClose);
    }

    /**
     * Update UI after there was connection failure
     */
    private void showErrorState()
    {
        // Hides the progress bar, so a recreation on this screen starts a fresh run; Retry starts
        // one too and Exit finishes the activity.
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        warningText.setVisibility(View.INVISIBLE);
        titleText.setText(R.string.firmware_update_activity_title_connection_error);
        mainText.setText(R.string.firmware_update_activity_main_text_retry);
        positiveButton.setText(R.string.firmware_update_activity_btn_retry);
        positiveButton.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.ic_firmware_update_connection_failed);
        positiveButton.setOnClickListener(this::onRetryClick);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(this::onExitClick);
    }

    /**
     * Update UI while firmware update is taking place
     */
    private void showUpdatingState()
    {
        // Resets both overlay texts to their first messages and shows the bar again, so a retried
        // run starts from the first loading text.
        loadingLayout.setVisibility(View.VISIBLE);
        overlayMainText.setText(R.string.firmware_update_activity_overlay_main_text);
        overlayLoadingText.setText(R.string.firmware_update_activity_overlay_loading_text);

        positiveButton.setVisibility(View.INVISIBLE);
        negativeButton.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.VISIBLE);

        titleText.setText(R.string.firmware_update_activity_title);
        mainText.setText(R.string.firmware_update_activity_main_text);
        warningText.setText(R.string.firmware_update_activity_warning_text);
        imageView.setImageResource(R.drawable.ic_firmware_update_main);

    }

    /**
     * Starts firmware update service
     * @return update controller
     */
    private DfuServiceController startDfuService()
    {
        // Falls back to a fixed placeholder string when no device address was saved.
        final String deviceAddress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("BLE device address", "Bluetooth address not set");

        //pass metadata about location of update file
        Intent intent = getIntent();
        // The path comes from the launching intent; a null extra is passed through as is.
        String updateFilePath = intent.getStringExtra("firmware_update_file");

        // Sends the file as an application image together with the init packet from the raw
        // resource.
        final DfuServiceInitiator firmwareDfuInitiator = new DfuServiceInitiator(deviceAddress)
                    .setBinOrHex(DfuBaseService.TYPE_APPLICATION, updateFilePath)
                .setInitFile(R.raw.firmware_init);

        // Android 8.0 and later need a notification channel before the service can post its
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DfuServiceInitiator.createDfuNotificationChannel(this);

        //launch the service
        return firmwareDfuInitiator.start(this, DfuBaseService.class);
    }

    /**
     * Prevent user from navigating backwards
     */
    @Override
    public void onBackPressed()
    {
        // super is never called, so back is blocked; the toast only explains why and centres its
        // text when the view has a child.
        Toast toast = Toast.makeText(this, getResources().getString(R.string.firmware_update_activity_back_nav_blocked_message),Toast.LENGTH_SHORT);
        LinearLayout linearLayout = (LinearLayout) toast.getView();
        if (linearLayout.getChildCount()>0)
        {
            TextView messageTextView = (TextView) linearLayout.getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hides the up arrow so the action bar offers no way out during an update.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.activity_firmware_update);
        bindViews();
        // Keeps the screen on while this window is shown so the device does not sleep mid-update.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A recreation after a configuration change keeps the controller of an update that runs or
        // has completed, the one the low-battery listener aborts. Otherwise a run starts here.
        dfuController = (DfuServiceController) getLastCustomNonConfigurationInstance();
        // True only on a fresh start or when the previous instance kept no controller; it also
        // gates the delay message below.
        boolean starts = dfuController == null;
        if (starts)
            dfuController = startDfuService();

        // Restored on a recreation; a completion recorded before recreation is applied in onResume.
        if(savedInstanceState != null)
        {
            updateComplete = savedInstanceState.getBoolean("Update Complete");
        }

        // Registered on every creation, recreation included, and unregistered in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
        DfuServiceListenerHelper.registerLogListener(this, lowBatteryListener);
        // The 7 s timer runs with the update it started, not again on a recreation.
        if (starts)
            scheduleDelayMessage();
    }

    /**
     * Example: mid-update the bar is visible and the controller is kept; after onError the bar is
     * hidden, updateComplete is false and null is returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Not kept after an error or a postponement (their screens hide the progress bar), so the
        // recreated screen starts a new run, as Retry does, instead of showing no state.
        return progressBar.getVisibility() == View.VISIBLE || updateComplete ? dfuController : null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistered after super.onDestroy so no callback reaches views of a destroyed activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        DfuServiceListenerHelper.unregisterLogListener(this, lowBatteryListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // From now on a completion is only recorded and is applied on the next onResume.
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the check so completions that arrive after this point are handled at once.
        resumed = true;
        // updateComplete is never cleared, so every later resume repeats these steps; they give
        // the same result each time.
        if (updateComplete)
        {
            Log.d("firmware", "dfu completed");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Saves the new version as in onDfuCompleted, but sends no Intercom or analytics
            // events.
            Double new_fw_version = FirmwareUpdater.getFirmwareVersion();

            prefs.edit().putString("fw_version", new_fw_version.toString()).apply();

            FirmwareUpdater.setDownloadReady(false);
            FirmwareUpdater.setUpdateAvailable(false);
            if (firmwareFile.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                firmwareFile.delete();
            }

            showCompletedState();
            // Cancels the update notification 200 ms later, as the callback path does.
            new Handler().postDelayed(this::cancelNotification, 200);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, and onResume then shows the completed screen after the
        // recreation.
        outState.putBoolean("Update Complete", updateComplete);
    }
}
