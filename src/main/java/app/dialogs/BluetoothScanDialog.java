/*
 * Offers three choices for the given device address: reconnect through
 * BreathActivity.startConnect, open the device scan screen, or close. newInstance keeps the
 * activity in a field and the address both in a field and in the arguments. When the framework
 * recreates the dialog those fields are empty, so onCreateDialog rebuilds them from the arguments
 * and from the hosting activity.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.R;

/**
 * Shown by the breath test when the saved device cannot be reached: try to connect again, look for
 * the device (DeviceScanActivity), or close.
 */
public class BluetoothScanDialog extends DialogFragment {

    private BreathActivity activity;
    private String address;

    public static BluetoothScanDialog newInstance(BreathActivity activity, String address) {
        BluetoothScanDialog dialog = new BluetoothScanDialog();
        dialog.activity = activity;
        dialog.address = address;
        Bundle args = new Bundle();
        args.putString("address", address);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the arguments survive recreation, so the address is read back from them when the
        // field is null.
        if (address == null && getArguments() != null) {
            address = getArguments().getString("address");
        }
        // If the host is not a BreathActivity, activity stays null and the retry button does
        // nothing.
        if (activity == null && getActivity() instanceof BreathActivity) {
            activity = (BreathActivity) getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_scan_title)
                .setMessage(getString(R.string.bluetooth_scan_message, address))
                .setPositiveButton(R.string.bluetooth_scan_retry, (dialog, which) -> {
                    if (activity != null) {
                        activity.startConnect();
                    }
                })
                .setNeutralButton(R.string.bluetooth_scan_find, (dialog, which) ->
                        AppUtils.openDeviceScan(requireActivity(), "BreathActivity"))
                .setNegativeButton(R.string.bluetooth_scan_close, (dialog, which) -> dismiss())
                .create();
    }
}
