/*
 * Settings screen for the clinician flow. onCreate fills the alias and email texts from default
 * shared preferences, wires each row and button to a private click handler, and creates the
 * clinician repository. My Devices and Log out swap a fragment into the clinical frame through
 * displayFragment and hide the log-out button, and onBackPressed shows it again. Five quick taps
 * on the version label, or the debug button in debug mode, open a dialog that can reset the sync
 * state or clear stored tests. clearDeviceData writes placeholder values to the device preference
 * keys, and isDeviceSet compares values against placeholder text.
 */
package com.prirovo.healthcare;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.prirovo.healthcare.DataTypes.ClinicianPref;

import data.ClinicianRepository;
import data.DataStore;
import data.TestStore;

import fragments.DeviceClinicalFlowFragment;
import app.ui2.LogoutFragment;

import java.io.File;
import java.util.List;
import java.util.Locale;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

/**
 * Activity for the Settings Section with the following:
 * Profile section, My Devices, Help, Privacy Policy, Log out
 */
public class ClinicalSettingsActivity extends AppCompatActivity {
    private AHBottomNavigation bottomNavigation;
    private RelativeLayout myDevicesLayout;
    private RelativeLayout privacyPolicyLayout;
    public Button logOutButton;
    public Button debugButton;

    private TextView aliasText;
    private TextView emailText;
    private ImageView helpButton;

    /**
     * Number of version-label taps in the current run. countVersionTap resets it to 0 when taps
     * are more than a second apart.
     */
    private int tapCount = 0;
    /**
     * Time of the previous version-label tap in milliseconds. The starting value of -1 makes the
     * first tap's gap far larger than 1000 ms, so the first tap starts a new run.
     */
    private long lastTapTime = -1;

    private ClinicianRepository clinicianRepo;
    private TextView versionText;

    /**
     * Shows the debug menu
     */
    private void showDebugDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Debug");
        // The positive button resets the sync state and the negative button clears stored tests.
        // Pressing either one closes the dialog.
        builder.setPositiveButton("Toggle Mode", this::onToggleModeClicked);
        builder.setNegativeButton("Clear tests", (dialog, which) -> onClearTestsClicked(dialog, which));
        builder.show();
    }

    /**
     * Count the number of times the version text is pressed in a row, and if it is
     * 5 times (each within 1 s of the previous push), then open developer menu
     */
    private void countVersionTap() {
        // A gap of more than 1000 ms ends the run. For example, taps at 0, 400, 900, 1500 and 1900
        // ms count 1 to 5 and open the dialog, and a tap at 3000 ms after that starts again at 1.
        if (System.currentTimeMillis() - lastTapTime > 1000) {
            tapCount = 0;
        }

        lastTapTime = System.currentTimeMillis();

        tapCount++;
        // The check is for exactly 5, so a sixth quick tap does not open a second dialog. The
        // count keeps rising until a pause resets it.
        if (tapCount == 5) {
            showDebugDialog();
        }
    }

    /**
     * Called when user clicks "Toggle Mode" on debug menu
     */
    private void onToggleModeClicked(DialogInterface dialog, int which) {
        // Resets the sync state and stores the current time as the clinical last sync time. The
        // toast then asks the user to restart the app.
        AppUtils.resetSyncState();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .edit()
            .putLong("Clinical Last Sync Time", System.currentTimeMillis())
            .apply();

        Toast.makeText(this, "Please restart app", Toast.LENGTH_LONG).show();
    }

    private void onHelpClicked(View v) {
        Intent myIntent = new Intent(this, ClinicalHelpActivity.class);
        startActivity(myIntent);
    }

    private void onMyDevicesClicked(View v) {
        Fragment logoutFragment = new DeviceClinicalFlowFragment();
        displayFragment(logoutFragment, "DeviceClinicalFlowFragment", true);
        // The log-out button is hidden while the device fragment covers the screen; onBackPressed
        // makes it visible again.
        logOutButton.setVisibility(View.GONE);
    }
    /**
     * Opens up the full privacy policy url
     */
    private void onPrivacyPolicyClicked(View v) {
        // Patient mode takes priority over the locale. Locale.equals compares both language and
        // country, so only an exact Italian-Italy default picks the Italian URL; Italian with a
        // Swiss country, for example, falls through to the general URL.
        if (AppUtils.isPatientMode()) {
            openUrl(getResources().getString(R.string.privacy_policy_url_patient));

        } else if (Locale.ITALY.equals(Locale.getDefault())) {
            openUrl(getResources().getString(R.string.privacy_policy_url_it));

        } else {
            openUrl(getResources().getString(R.string.privacy_policy_url));

        }
    }

    /**
     * Replaces the clinical frame's content with no animation, passing 0 for both the enter and
     * exit animations.
     */
    public void displayFragment(Fragment frag, String tag, boolean addToBackStack) {
        replaceFragment(frag, tag, addToBackStack, 0, 0);
    }

    public void replaceFragment(Fragment frag, String tag, boolean addToBackStack, int enter, int exit) {
        FragmentManager fm = getSupportFragmentManager();
        // A commit after the state is saved would throw, so in that case the request is dropped
        // without any message.
        if (fm.isStateSaved()) {
            return;
        }
        // Queues a pop back to the most recent entry named "root fragment", and flag 0 keeps that
        // entry. It runs before the replace below because queued transactions run in order.
        fm.popBackStack("root fragment", 0);

        FragmentTransaction tx = fm.beginTransaction()
            .setCustomAnimations(enter, exit)
            .replace(R.id.clinical_frame, frag, tag);

        // Every entry this method adds uses the same name "root fragment", which is the name the
        // pop above looks for.
        if (addToBackStack) {
            tx.addToBackStack("root fragment");
        }
        tx.commit();

        // A fragment tagged "dialog" that is already added is removed, so it does not stay above
        // the new screen.
        Fragment dialog = fm.findFragmentByTag("dialog");
        if (dialog != null) {
            FragmentTransaction txx = fm.beginTransaction();
            txx.remove(dialog);
            txx.commit();
        }
    }

    private void onLogoutClicked(View v) {
        Fragment logoutFragment = new LogoutFragment();
        displayFragment(logoutFragment, "Pressed Logout", true);
        logOutButton.setVisibility(View.GONE);
    }

    /**
     * Clear the cached sync details, the zipped test files and the
     * device details stored in the shared preferences
     */
    public void clearDeviceData() {
        // The preference reset below writes placeholder strings and -1 times instead of removing
        // the keys. "Bluetooth address not set" is the same text that isDeviceSet compares
        // AppUtils.getBluetoothAddress() against.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        /* Clear any cached details about the last collected data sync from the server */
        DataStore store = new DataStore();

        // Drops the cached sync data for the device id that AppUtils.getDefaultDeviceId returns.
        store.clearSyncCache(AppUtils.getDefaultDeviceId());

        // Deletes only files directly in the app's files directory whose names end in ".json.gz".
        // isGzipFile ignores its directory argument.
        File[] zipped = getFilesDir().listFiles((dir, name) -> isGzipFile(dir, name));
        for (File f : zipped) {
            f.delete();
        }

        /* Clear shared preferences */
        prefs.edit()
            .putString("BLE device address", "Bluetooth address not set")
            .putInt("BLE device ID", -1)
            .putString("fw_version", "Device firmware not set")

            // Gen 1.0 Model selections
            .putString("h2_gas_sensing_selected_model", "Model h2 not set")
            .putLong("h2_gas_sensing_selected_model_time", -1)

            // Gen 2.0 Model selections
            .putString("ch4_gas_sensing_selected_model_gen2", "Model gen2 ch4 not set")
            .putString("h2_gas_sensing_selected_model_gen2", "Model gen2 h2 not set")
            .putLong("h2_gas_sensing_selected_model_time_gen2", -1)
            .putLong("ch4_gas_sensing_selected_model_time_gen2", -1)

            .apply();
    }

    /**
     * Returns -1 when no battery reading has been stored; getBatteryTime uses -1 the same way for
     * the time of the reading.
     */
    public float getBatteryPercentage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getFloat("Device Battery Percentage", -1);
    }

    public long getBatteryTime() {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getLong("Time Device Battery was taken at ", -1);
    }

    /**
     * Returns an empty string when no device name has been stored.
     */
    public String getDeviceName() {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getString("BLE device name", "");
    }

    public String getFirmwareVersion() {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getString("fw_version", "not set");
    }
    /**
     * Gets user's alias
     */
    public String getAlias() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String alias = prefs.getString("alias", "not set");
        return alias;
    }

    /**
     * Gets user's email
     */
    public String getEmail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String email = prefs.getString("email", "not set");
        return email;
    }

    public void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void setNotificationBadge(boolean hasNotification) {
        if (!clinicianRepo.isSynced()) {
            AHNotification badgeItem = new AHNotification.Builder().setText("!")
                .setBackgroundColor(Color.parseColor("#e24a6f"))
                .build();
            if (hasNotification) {
                bottomNavigation.setNotification(badgeItem, 4);
            }
            else {
                bottomNavigation.setNotification("", 4);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super pops a fragment off the back stack if there is one, and otherwise finishes the
        // activity. Either way, the log-out button hidden by the My Devices or Log out handlers is
        // shown again.
        super.onBackPressed();
        logOutButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_clinical_flow_activity);

        myDevicesLayout = (RelativeLayout) findViewById(R.id.flMy_Devices);
        privacyPolicyLayout = (RelativeLayout) findViewById(R.id.flPrivacyPolicy);
        logOutButton = (Button) findViewById(R.id.log_out_btn);
        logOutButton.setVisibility(View.VISIBLE);

        aliasText = (TextView) findViewById(R.id.user_alias);
        // getAlias and getEmail fall back to "not set", so a user with no stored profile sees that
        // text.
        aliasText.setText(getAlias());
        helpButton = (ImageView) findViewById(R.id.btn_help);
        emailText = (TextView) findViewById(R.id.user_email);
        emailText.setText(getEmail());

        versionText =  (TextView) findViewById(R.id.tvAppVersion);
        versionText.setText("App Version:v1.6.7");


        versionText.setOnClickListener(this::onVersionClicked);
        debugButton = (Button) findViewById(R.id.debug_btn);
        debugButton.setOnClickListener(this::onDebugClicked);
        // The debug button shows only in debug mode. Otherwise the five-tap sequence on the
        // version label is the way into the same dialog.
        debugButton.setVisibility(AppUtils.isDebugMode() ? View.VISIBLE : View.GONE);

        clinicianRepo = new ClinicianRepository();

        helpButton.setOnClickListener(this::onHelpClicked);
        myDevicesLayout.setOnClickListener(this::onMyDevicesClicked);
        privacyPolicyLayout.setOnClickListener(this::onPrivacyPolicyClicked);
        logOutButton.setOnClickListener(this::onLogoutClicked);
        // Logs the set-on time and the boolean value of each preference whose id is 4; nothing
        // else is done with the list.
        List<ClinicianPref> thing = clinicianRepo.getPrefs();
        for (ClinicianPref tt : thing) {
            if (tt.getCp_id() == 4) {
                Log.d("debuggg", tt.getSet_on() + "" + " - " + tt.getValTypeBool());
            }
        }
    }

    private void onVersionClicked(View view) {
        countVersionTap();
    }

    private void onDebugClicked(View view) {
        showDebugDialog();
    }

    /**
     * Needs no activity state, so it is static; it ignores the dialog arguments and clears tests
     * through a new TestStore.
     */
    private static void onClearTestsClicked(DialogInterface dialog, int which) {
        TestStore st = new TestStore();
        st.clearTests();
    }

    private static boolean isGzipFile(File file, String name) {
        return name.endsWith(".json.gz");
    }

    /**
     * Check if any values are missing from the shared prefs
     *
     * @return true if device name, id and address have all been set
     */
    public boolean isDeviceSet() {
        // The device counts as set only when the name, id and address all differ from their
        // placeholder values. A single placeholder, such as an id of -1, makes the result false.
        boolean deviceNameIsDefault = getDeviceName().equals("Device name not set");
        boolean deviceIdIsDefault = AppUtils.getDefaultDeviceId() == -1;
        boolean deviceAddressIsDefault = AppUtils.getBluetoothAddress().equals("Bluetooth address not set");

        // If none of them are invalid, then the device is correctly set
        boolean isSet = !deviceNameIsDefault && !deviceIdIsDefault && !deviceAddressIsDefault;
        return isSet;
    }
}
