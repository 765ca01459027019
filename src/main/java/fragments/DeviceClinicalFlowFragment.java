/*
 * Shows the sensor data held by the clinical settings activity and lets the user pair or unpair
 * with one button. onCreateView caches the views, hides the firmware notice and the cleaning
 * section, and fills the fields through showDevice. The button either clears the stored device and
 * redraws, or opens the device scan. Device state is read from the activity each time, so the
 * fragment keeps none of its own.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.ClinicalSettingsActivity;
import com.prirovo.healthcare.R;

import java.util.Date;
import java.util.Locale;

import app.chart.AnalyticsLogger;

/**
 * "My devices" of the clinical settings: the paired sensor's name, firmware and last battery
 * reading, and a button that pairs a sensor or forgets the paired one.
 */
public class DeviceClinicalFlowFragment extends Fragment {
    private ClinicalSettingsActivity activity;
    private TextView deviceNameText, firmwareText, batteryText;
    private Button toggleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is a ClinicalSettingsActivity; any other host throws
        // ClassCastException here.
        activity = (ClinicalSettingsActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_my_device, container, false);
        deviceNameText = rootView.findViewById(R.id.inputName);
        batteryText = rootView.findViewById(R.id.inputBattery);
        firmwareText = rootView.findViewById(R.id.inputFirmware);
        toggleButton = rootView.findViewById(R.id.btnToggleDevice);
        rootView.findViewById(R.id.tv_firmware_notification).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.flCleaningAndCare).setVisibility(View.GONE);
        showDevice();
        toggleButton.setOnClickListener(this::onToggleClicked);
        return rootView;
    }

    private void showDevice() {
        if (activity.isDeviceSet()) {
            deviceNameText.setText(activity.getDeviceName());
            // The text "not set" marks a missing firmware version, and then the field is left
            // unchanged.
            if (!activity.getFirmwareVersion().equals("not set")) {
                firmwareText.setText(activity.getFirmwareVersion());
            }
            long timestamp = activity.getBatteryTime();
            // -1 means no battery reading time, so the text is left as it is. Otherwise a stored
            // 0.85 prints as 85%, followed by the 24-hour time, the abbreviated English month and
            // the day without a leading zero.
            if (timestamp != -1) {
                Date date = new Date(timestamp);
                batteryText.setText(String.format(Locale.ENGLISH, "%.0f%% (as of %tR %tb %te)",
                        activity.getBatteryPercentage() * 100, date, date, date));
            }
            toggleButton.setText(R.string.settings_unpair_text);
        } else {
            deviceNameText.setText(R.string.device_name_not_set);
            firmwareText.setText(R.string.firmware_version_number_not_set);
            batteryText.setText(R.string.battery_not_set);
            toggleButton.setText(R.string.settings_pair_text);
        }
    }

    /**
     * Unpairing redraws at once from the cleared data. Pairing only opens the device scan, so
     * nothing is redrawn here.
     */
    private void onToggleClicked(View v) {
        if (activity.isDeviceSet()) {
            AnalyticsLogger.logEvent("pressed_pair_unpair_button_unpair");
            activity.clearDeviceData();
            showDevice();
        } else {
            AnalyticsLogger.logEvent("pressed_pair_unpair_button_pair");
            AppUtils.openDeviceScan(activity, "oldSettingsFragment");
        }
    }
}
