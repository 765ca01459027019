/*
 * Posts a request through AppUtils.httpPost on a background thread, then on the main thread parses
 * the reply as a JSON array of Device and stores it in DeviceStore. When the host is a
 * DeviceScanActivity, exactly one device counts as a successful pairing: it is saved, its id is
 * recorded on the activity and in Crashlytics, and navigation follows the source string. Zero or
 * several devices leave the store untouched and show a not-found toast. From any other host the
 * store is cleared and the whole list inserted. An empty reply, which is what a failed post
 * returns, or JSON that does not parse shows a connection toast.
 */
package app.data;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.ui2.HostActivity;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Device;
import com.prirovo.healthcare.DeviceScanActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DeviceDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    /**
     * Held weakly so that the running task does not keep the screen from being garbage collected.
     */
    private WeakReference<HostActivity> hostRef;
    private String source = ""; // identifies the screen that started the download

    public DeviceDownloadTask(HostActivity hostActivity, String source) {
        super();
        hostRef = new WeakReference<>(hostActivity);
        this.source = source;
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        // Only the first map passed to execute is posted.
        Map<String, String> map = maps[0];
        // Stays empty when the post throws, and onPostExecute reads an empty string as a failed
        // connection.
        String jsonStr = "";

        try {
            jsonStr = AppUtils.httpPost(map);
        }
        catch(IOException io) {
            Log.e("FM", " !!! HTTP POST to download devices failed !!!");
        }

        return jsonStr;
    }

    @Override
    protected void onPostExecute(String response) {
        if (response.length() > 0) {
            Device[] array;
            Gson gson = new Gson();
            try {
                array = gson.fromJson(response, Device[].class);
            }
            catch (JsonParseException e) {
                Toast.makeText(CustomApplication.getAppContext(), R.string.toast_check_connection, Toast.LENGTH_LONG).show();
                Log.e("FM", "\u263B Invalid JSON from server when downloading devices, indicates server-side error!");
                return;
            }
            List<Device> deviceData = Arrays.asList(array);

            DeviceStore db = new DeviceStore(hostRef.get());
            // The store is wiped for every host except the scanner, and on the scanner only when
            // exactly one device came back, so a scan that finds nothing keeps the devices already
            // stored.
            if (!(hostRef.get() instanceof DeviceScanActivity) || deviceData.size() == 1)
                db.clear();

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            if (hostRef.get() instanceof DeviceScanActivity) {
                DeviceScanActivity scanActivity = (DeviceScanActivity) hostRef.get();

                if (deviceData.size() == 1) {
                    Device valid = deviceData.get(0);
                    Log.d("download_devices", valid.toString());

                    // If the insert fails, the device id is not saved, the user is not navigated
                    // anywhere, and an invalid-data toast is shown instead.
                    final boolean saveSuccessful = db.insert(valid);
                    if (saveSuccessful) {
                        // show toast indicating connection to device

                        Toast.makeText(CustomApplication.getAppContext(), R.string.toast_device_paired, Toast.LENGTH_SHORT).show();

                        int deviceIdInt = valid.device_id;
                        scanActivity.saveDeviceId(deviceIdInt);
                        crashlytics.setCustomKey("device ID", deviceIdInt);

                        // A switch on a null String throws NullPointerException, so null is turned
                        // into "" and falls through to the default branch.
                        if (this.source == null)
                            this.source = "";

                        // The two named sources reopen MainActivity with an extra naming the
                        // fragment to load; any other source, "" included, advances the scan flow.
                        switch (this.source) {
                            case "oldSettingsFragment":
                                scanActivity.startActivity(new Intent(scanActivity, MainActivity.class)
                                .putExtra("frag to load", "oldSettingsFragment"));
                                break;
                            case "ProtectionGuidelinesFragment":
                                scanActivity.startActivity(new Intent(scanActivity, MainActivity.class)
                                .putExtra("frag to load", "ProtectionGuidelinesFragment"));
                                break;
                            default: // proceed to the next step in the flow
                                scanActivity.goToNextScreen();
                                break;
                        }
                    }
                    else {
                        Toast.makeText(scanActivity,
                                R.string.toast_download_devices_invalid_data, Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    Toast.makeText(scanActivity,
                            R.string.toast_download_devices_not_found, Toast.LENGTH_LONG).show();
                }
            }
            else // not started from the scanner
                db.insertAll(deviceData);

            // Logged for every reply that parsed, including scanner runs that stored nothing.
            Log.e("FM", "\u2665 Downloaded devices inserted");
        }
        else {
            Toast.makeText(CustomApplication.getAppContext(), R.string.toast_check_connection, Toast.LENGTH_LONG).show();
            Log.e("FM", "\u263B Blank response or Invalid JSON from server when downloading devices, indicates server-side error!");
        }
    }

}
