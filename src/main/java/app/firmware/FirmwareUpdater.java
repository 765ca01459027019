/*
 * Checks a server for newer device firmware, downloads it to app storage and offers the user a
 * dialog that leads to the DFU screen. checkFirmwareUpdate posts the stored credentials and device
 * firmware version from a background task; if the server reports a higher version, the file is
 * saved as update_file.hex and onPostExecute raises the static downloadReady and updateAvailable
 * flags. showUpdateDialogIfAvailable later reads updateAvailable and shows the info dialog, whose
 * buttons lead to launchDfuActivity or dismissal. All state is static and shared across callers,
 * and every shown dialog is kept in one list so dismissDialogs can close them together.
 */
package app.firmware;

import app.chart.AnalyticsLogger;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DFUActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.AppUtils;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirmwareUpdater {
    /**
     * Written only by setDownloadReady and onPostExecute; onPostExecute checks it so the flags are
     * raised once per ready download.
     */
    private static boolean downloadReady = false;
    private static boolean updateAvailable = false;
    /**
     * Latest version reported by the server, as parsed from JSON; null until a response has been
     * processed.
     */
    private static Double firmwareVersion;
    private static List<AlertDialog> dialogs = new ArrayList<>();

    public static void checkFirmwareUpdate(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String email = prefs.getString("email", "");
        String password = prefs.getString("pwd", "");
        String deviceVersion = prefs.getString("fw_version", "not set");

        // The request is skipped entirely unless email, password and a device firmware version
        // were stored; the default values mark the missing cases.
        if (!email.equals("") && !password.equals("") && !deviceVersion.equals("not set")) {

            Map<String, String> map = new LinkedHashMap<>();
            map.put("script_name", "get_firmware_version.php");
            map.put("user_email", prefs.getString("email", ""));
            map.put("user_password", prefs.getString("pwd", ""));
            map.put("phone_OS", "Android");
            map.put("app_version_code", String.valueOf(102));
            //send this parameter if you want to make sure the firmware file to be downloaded
            if(AppUtils.isDebugMode()){
                map.put("force_download", "t");
            }

            FirmwareDownloadTask task = new FirmwareDownloadTask(context);
            task.execute(map);
        }
    }
    public static void dismissDialogs(){
        if(dialogs != null) {
            for (AlertDialog dialog : dialogs) {
                dialog.dismiss();
            }
            dialogs.clear();
        }
    }

    /**
     * Inflates the custom info layout and wires its buttons. Clearing updateAvailable here means
     * later calls to showUpdateDialogIfAvailable do not show the dialog again until the flag is
     * set anew.
     */
    private static AlertDialog.Builder buildInfoDialog(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_firmware_update_info, null);

        Button positiveButton = dialogView.findViewById(R.id.firmware_update_info_positive_btn);
        TextView negativeButton = dialogView.findViewById(R.id.firmware_update_info_negative_btn);
        TextView mainText = dialogView.findViewById(R.id.firmware_update_info_main_text);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(dialogView);
        positiveButton.setOnClickListener(v -> showConfirmDialog(mainText, positiveButton, activity, v));
        negativeButton.setOnClickListener(v -> dismissInfo(v));

        updateAvailable = false;
        return builder;
    }

    public static boolean isDownloadReady() {
        return downloadReady;
    }

    public static Double getFirmwareVersion() {
        return firmwareVersion;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Starts the DFU screen first and then closes every tracked dialog, including the one whose
     * button was pressed.
     */
    private static void startUpdate(Activity activity, View view){
        launchDfuActivity(activity);
        dismissDialogs();
    }

    // first click on the positive button asks for confirmation, the second one starts the update
    private static void showConfirmDialog(TextView mainText, Button positiveButton, Activity activity, View view){
        mainText.setText(R.string.firmware_update_info_main_text_2);
        positiveButton.setText(R.string.firmware_update_info_positive_btn_proceed);
        positiveButton.setOnClickListener(v-> startUpdate(activity,v));
    }
    private static void dismissInfo(View view){
        setUpdateAvailable(false);
        dismissDialogs();
    }
    /**
     * Prunes dialogs that are no longer showing before adding the new one, so the list does not
     * keep closed dialogs around.
     */
    private static void trackDialog(AlertDialog alertDialog){
        Iterator<AlertDialog> iterator = dialogs.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isShowing()) {
                iterator.remove();
            }
        }
        dialogs.add(alertDialog);
    }

    public static void setDownloadReady(boolean downloadReady) {
        FirmwareUpdater.downloadReady = downloadReady;
    }

    public static void setUpdateAvailable(boolean updateAvailable) {
        FirmwareUpdater.updateAvailable = updateAvailable;
    }
    private static void launchDfuActivity(Activity activity) {
        Intent intent = new Intent(activity, DFUActivity.class);
        // Must match the file name downloadFirmware writes under the app files directory, since
        // this path is what DFUActivity is handed here.
        String firmwareFile = CustomApplication.getAppContext().getFilesDir() + "/" + "update_file.hex";
        Log.d("firmware_path_pre", firmwareFile);
        intent.putExtra("firmware_update_file", firmwareFile);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    public static void showUpdateDialogIfAvailable(Activity activity){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String bleDeviceAddress = prefs.getString("BLE device address", "Bluetooth address not set");

        // Both an available update and a stored Bluetooth device address are required; the address
        // default marks that no device was saved.
        if(updateAvailable && !bleDeviceAddress.equals("Bluetooth address not set")){
            Log.d("firmware", "update available");
            trackDialog(buildInfoDialog(activity).show());
            AnalyticsLogger.logEvent("Firmware dialog shown");
            AnalyticsLogger.logEvent("viewed_firmware_dialog");
        }
    }

    /**
     * Runs the version check off the main thread; doInBackground decides and downloads, and
     * onPostExecute turns the outcome into the shared flags on the main thread.
     */
    public static class FirmwareDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

        File downloadFile;
        private Context context;
        FirmwareDownloadTask(Context context){
            this.context = context;
        }

        /**
         * Streams the URL body into update_file.hex in 1 KB chunks and returns whether it
         * completed. Any old file is removed first, a non-2xx status returns false, and the
         * finally block deletes a partial file on failure, so the file exists afterwards only
         * after a full successful copy.
         */
        private boolean downloadFirmware(URL url){
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            boolean success = false;
            try{
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                downloadFile = new File(CustomApplication.getAppContext().getFilesDir(), "/" + "update_file.hex");
                if(downloadFile.exists()){
                    downloadFile.delete();
                }
                int responseCode = urlConnection.getResponseCode();
                if(responseCode < 200 || responseCode >= 300){
                    return false;
                }
                fileOutputStream = new FileOutputStream(downloadFile);
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength;
                while ((bufferLength = inputStream.read(buffer)) != -1){
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
                fileOutputStream.close();
                inputStream.close();
                // Marks success before returning so the finally block keeps the file.
                success = true;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if(fileOutputStream != null){
                    try { fileOutputStream.close(); } catch (IOException ignored) { }
                }
                if(inputStream != null){
                    try { inputStream.close(); } catch (IOException ignored) { }
                }
                if(urlConnection != null){
                    urlConnection.disconnect();
                }
                if(!success && downloadFile != null && downloadFile.exists()){
                    downloadFile.delete();
                }
            }
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            // Only the first map is used; checkFirmwareUpdate passes exactly one.
            Map<String, String> postMap = maps[0];
            String response = "";
            try {
                response = AppUtils.httpPost(postMap);
            } catch (IOException e) {
                Log.e("FM", "!!! HTTP POST to download challenges failed !!!");
            }
            // An empty response, including the one left after a failed POST, skips parsing and
            // downloading.
            if(response.length() > 0){
                // Gson maps JSON numbers in an untyped HashMap to Double, which the cast below
                // relies on.
                HashMap mapResponse = new com.google.gson.GsonBuilder().setLenient().create().fromJson(response, HashMap.class);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Keeps only the part before the first space, so a stored "1.4 build7" becomes
                // "1.4" for parsing.
                String deviceFirmwareVersion = prefs.getString("fw_version", "Device firmware not set").split(" ")[0];


                firmwareVersion = ((Double) mapResponse.get("current_firmware_version")).doubleValue();

                // download only when the server has a newer firmware than the device
                if(firmwareVersion > Double.parseDouble(deviceFirmwareVersion)){
                    // For example, server 1.5 against device 1.4 downloads, while 1.4 against 1.4
                    // does nothing; the boolean result is not read, because onPostExecute checks
                    // the file instead.
                    try {
                        URL downloadURL = new URL((String) mapResponse.get("download_URL"));
                        downloadFirmware(downloadURL);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // File existence stands in for success because downloadFirmware deletes incomplete
            // files; the downloadReady check keeps a second run from raising updateAvailable
            // again.
            if(downloadFile != null && downloadFile.exists() && !downloadReady) {
                downloadReady = true;
                updateAvailable = true;
            }
        }
    }
}
