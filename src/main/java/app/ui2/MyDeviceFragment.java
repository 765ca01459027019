/*
 * Shows the paired Bluetooth device's name, firmware version, battery level and a firmware-update
 * notice, and lets the user pair or unpair it. onCreateView fills the views from the hosting
 * MainActivity and FirmwareUpdater, branching on isDevicePaired. The toggle button checks
 * isDevicePaired again on each click. Unpairing clears the activity's device state and the
 * updater's flags and resets the texts. Pairing opens the device scan with the marker
 * "oldSettingsFragment".
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

import app.firmware.FirmwareUpdater;


import java.util.Date;
import java.util.Locale;

public class MyDeviceFragment extends Fragment {
    private MainActivity activity;
    RelativeLayout cleaningCareLayout;
    TextView firmwareText, firmwareNoticeText, deviceNameText, batteryText;
    Button toggleButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be hosted by MainActivity; any other host makes this cast throw.
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_my_device, container, false);

        // The host activity's "frag to load" launch extra decides whether the battery line shows
        // as not found; a missing extra leaves the flag false.
        String fragmentToDisplay = getActivity().getIntent().getStringExtra("frag to load");
        boolean oldSettingsFragment = false;
        if(fragmentToDisplay != null){
            oldSettingsFragment = fragmentToDisplay.equals("oldSettingsFragment");
        }

        deviceNameText = rootView.findViewById(R.id.inputName);
        batteryText = rootView.findViewById(R.id.inputBattery);
        cleaningCareLayout = rootView.findViewById(R.id.flCleaningAndCare);
        firmwareText = rootView.findViewById(R.id.inputFirmware);
        toggleButton = rootView.findViewById(R.id.btnToggleDevice);
        firmwareNoticeText = rootView.findViewById(R.id.tv_firmware_notification);

        // The notice text is set whether or not it ends up visible, so it is ready if visibility
        // changes.
        String firmwareNoticeString = getResources().getString(R.string.device_fragment_firmware_update);
        firmwareNoticeText.setText(firmwareNoticeString);

        if (isDevicePaired()){
            deviceNameText.setText(activity.getBleDeviceName());
            toggleButton.setText(R.string.settings_unpair_text);
            String firmwareReading = activity.getFirmwareVersion();
            // "not set" is the activity's sentinel for no reading; in that case the layout's
            // default firmware text is left in place.
            if (!firmwareReading.equals("not set")){
                firmwareText.setText(firmwareReading);
            }
            // The notice only becomes visible and clickable once a firmware download is ready.
            if (FirmwareUpdater.isDownloadReady()){
                firmwareNoticeText.setVisibility(View.VISIBLE);
                firmwareNoticeText.setOnClickListener(this::onFirmwareNoticeClicked);
            } else {
                // INVISIBLE keeps the notice's space in the layout, unlike the GONE used when
                // unpairing.
                firmwareNoticeText.setVisibility(View.INVISIBLE);
            }
            float batteryReading = activity.getDeviceBatteryPercentage();
            // A timestamp of -1 means no battery reading was taken, and the battery text then
            // keeps its layout default.
            long timestamp = activity.getBatteryReadingTime();
            if (oldSettingsFragment){
                batteryText.setText(R.string.settings_battery_not_found);
            } else if (timestamp != -1){
                Date date = new Date(timestamp);
                // batteryReading is a fraction scaled to a rounded percent. For example, 0.874
                // read at 14:05 on 3 March gives "87% (as of 14:05 Mar 3)": %tR is 24-hour HH:MM,
                // %tb the short month name and %te the unpadded day.
                String batteryString = String.format(Locale.ENGLISH, "%.0f%% (as of %tR %tb %te)",
                        batteryReading * 100, date, date, date);
                batteryText.setText(batteryString);
            }

        } else{
            toggleButton.setText(R.string.settings_pair_text);
            firmwareNoticeText.setVisibility(View.INVISIBLE);
        }
        toggleButton.setOnClickListener(this::onToggleClicked);
        cleaningCareLayout.setOnClickListener(this::onProtectionClicked);
        return rootView;
    }

    /**
     * All three must hold: a real device name, a default device id other than -1, and a stored
     * Bluetooth address. If any one is missing, the device counts as unpaired.
     */
    private boolean isDevicePaired(){
        return !activity.getBleDeviceName().equals("Device name not set") &&
                AppUtils.getDefaultDeviceId() != -1 &&
                !AppUtils.getBluetoothAddress()
                        .equals("Bluetooth address not set");
    }

    private void onFirmwareNoticeClicked(View v) {
        AnalyticsLogger.logEvent("pressed_settings_update_device_button");
        // The update is flagged as available first, so the following showUpdateDialogIfAvailable
        // call finds it set.
        FirmwareUpdater.setUpdateAvailable(true);
        FirmwareUpdater.showUpdateDialogIfAvailable(activity);
    }

    private void onToggleClicked(View v) {
        toggleDevicePairing();
    }
    private void onProtectionClicked(View v) {
        activity.displayFragment(new ProtectionGuidelinesFragment(false), "ProtectionGuidelinesFragment", true);
    }
    private void toggleDevicePairing(){
        // The pairing state is read again at click time rather than reused from onCreateView, so
        // repeated taps alternate correctly.
        if (isDevicePaired()){
            activity.resetBleDevice();
            deviceNameText.setText(getString(R.string.device_name_not_set));
            firmwareText.setText(R.string.firmware_version_number_not_set);
            // GONE, unlike the INVISIBLE used in onCreateView, also removes the notice's space.
            firmwareNoticeText.setVisibility(View.GONE);
            activity.setDevicePaired(false);
            FirmwareUpdater.setDownloadReady(false);
            FirmwareUpdater.setUpdateAvailable(false);
            batteryText.setText(R.string.battery_not_set);

            toggleButton.setText(R.string.settings_pair_text);
            AnalyticsLogger.logEvent("Pressed Pair/Unpair Device In Settings UNPAIR DEVICE");
            AnalyticsLogger.logEvent("pressed_pair_unpair_button_unpair");
        } else {
            AppUtils.openDeviceScan(activity,"oldSettingsFragment");
            // The label switches to unpair as soon as the scan opens, before any device has
            // actually been paired.
            toggleButton.setText(R.string.settings_unpair_text);
            AnalyticsLogger.logEvent("Pressed Pair/Unpair Device In Settings PAIR DEVICE");
            AnalyticsLogger.logEvent("pressed_pair_unpair_button_pair");
        }
    }
}
