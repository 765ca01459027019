/*
 * Scans for Bluetooth Low Energy devices whose name starts with "AIRE", lists them strongest
 * signal first, and hands the chosen one on to local pairing or a server lookup. onResume builds a
 * fresh DeviceListAdapter and calls setScanning(true), which runs scanPoller at once and starts
 * the BleScanner that suits the API level. Scan callbacks post to the UI thread and feed
 * addDevice. scanPoller re-checks every 2.5 seconds: one match connects automatically, several
 * show the selection overlay, and repeated empty polls end the scan as failed. connectDevice saves
 * the device name and address to default SharedPreferences, then either navigates onward when the
 * address maps to a stored, calibrated device, or starts DeviceDownloadTask with the saved
 * credentials. The scanner, poller, buttons and lifecycle callbacks all share the scanning flag,
 * scanAttempts and the adapter.
 */
package com.prirovo.healthcare;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui2.HostActivity;

import app.data.DeviceDownloadTask;
import data.DatabaseHelper;
import app.data.DeviceStore;
import app.chart.AnalyticsLogger;
import androidx.core.content.ContextCompat;

public class DeviceScanActivity extends AppCompatActivity implements HostActivity
{
    /**
     * Pairs a scanned device with the RSSI from the result that first added it. The RSSI is never
     * refreshed, because the adapter drops later results for the same address.
     */
    public class DeviceEntry
    {
        private BluetoothDevice device;
        private int rssi;

        DeviceEntry(BluetoothDevice b, int r)
        {
            this.device = b;
            this.rssi = r;
        }

        public String getAddress()
        {
            return device.getAddress();
        }

        public String getName()
        {
            // Android may return null here when the device has no name available, so callers check
            // for null before using the name.
            return device.getName();
        }

        public int getRssi()
        {
            return rssi;
        }
    }

    /**
     * Backs the selection overlay's ListView. It keeps one entry per device address, ordered from
     * the strongest signal to the weakest.
     */
    private class DeviceListAdapter extends BaseAdapter
    {
        private ArrayList<DeviceEntry> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter()
        {
            super();
            devices = new ArrayList<>();
            inflater = DeviceScanActivity.this.getLayoutInflater();
        }

        /**
         * Orders entries by ascending RSSI. addDevice reverses the list after sorting, so the
         * result runs from strongest to weakest.
         */
        private int compareRssi(DeviceEntry a, DeviceEntry b)
        {
            return Integer.compare(a.getRssi(), b.getRssi());
        }

        /**
         * Ignores any address already present, so the first RSSI seen for a device sticks. For
         * example, inserting -80, then -50, then -65 sorts to -80, -65, -50 and reverses to -50,
         * -65, -80.
         */
        public void addDevice(DeviceEntry newDevice)
        {
            String newAddress = newDevice.getAddress();
            boolean unique = true;

            for (DeviceEntry device : devices)
            {
                if (device.getAddress().equals(newAddress))
                {
                    unique = false;
                }
            }

            if (unique)
            {
                devices.add(newDevice);
                Collections.sort(devices, (lhs, rhs) -> compareRssi(lhs, rhs));
                Collections.reverse(devices);
            }
        }

        public void clear()
        {
            devices.clear();
        }

        public DeviceEntry getDevice(int i)
        {
            return devices.get(i);
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The ID is just the position, so a device's ID changes whenever a new insert re-sorts
            // the list.
            return position;
        }

        /**
         * Uses the view-holder pattern: a newly inflated row stores its child views in its tag, so
         * recycled rows skip the findViewById lookups.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder viewHolder;

            if (view == null)
            {
                view = inflater.inflate(R.layout.item_device, null);
                viewHolder = new ViewHolder();

                viewHolder.addressText = (TextView) view.findViewById(R.id.device_address);
                viewHolder.nameText = (TextView) view.findViewById(R.id.device_name);
                viewHolder.signalIcon = (ImageView) view.findViewById(R.id.signal_strength_icon);
                viewHolder.rssiText = (TextView) view.findViewById(R.id.signal_strength_text);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            DeviceEntry device = devices.get(position);

            String deviceName = device.getName();
            String macAddress = device.getAddress();
            int signalStrength = device.getRssi();

            // A null or empty name shows the unknown_device string instead of a blank row.
            if (deviceName != null && deviceName.length() > 0)
            {
                viewHolder.nameText.setText(deviceName);
            }
            else
            {
                viewHolder.nameText.setText(R.string.unknown_device);
            }

            viewHolder.addressText.setText(macAddress);

            // getSignalIcon buckets the stored RSSI into one of five drawables; the raw number is
            // shown next to the icon.
            viewHolder.signalIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), getSignalIcon(signalStrength)));
            viewHolder.rssiText.setText(String.format(Locale.ENGLISH, "%s", signalStrength));

            Log.d("FM", "New device found, " + deviceName + ", UUID = " + macAddress);

            return view;
        }
    }

    /**
     * Lets the activity start and stop scanning without knowing which platform API is in use. Both
     * implementations set the activity's shared scanning flag.
     */
    public abstract class BleScanner
    {
        public abstract void startScan();

        public abstract void stopScan();
    }

    /**
     * Scans through BluetoothLeScanner on API 21 and above. The constructor stores its callback in
     * the activity field so that stopScan can pass the same instance back.
     */
    @TargetApi(21)
    public class ModernBleScanner extends BleScanner
    {
        ModernBleScanner()
        {
            scanCallback = new ScanCallback()
            {
                @Override
                public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);

                    // Cases 1 to 5 match the framework's ScanCallback SCAN_FAILED_* codes, as the
                    // log texts indicate. Any other code is not logged.
                    switch (errorCode)
                    {
                        case 1:
                            Log.e("FM", "♦ BLE scan failed, already started.");
                        break;
                        case 2:
                            Log.e("FM", "♦ BLE scan failed, application registration failed.");
                        break;
                        case 3:
                            Log.e("FM", "♦ BLE scan failed, internal error.");
                        break;
                        case 4:
                            Log.e("FM", "♦ BLE scan failed, power-optimized scan unsupported.");
                        break;
                        case 5:
                            Log.e("FM", "♦ BLE scan failed, out of hardware resources.");
                        break;
                    }
                }

                @Override
                public void onScanResult(int callbackType, final ScanResult result)
                {
                    super.onScanResult(callbackType, result);

                    // Results may arrive off the UI thread. Posting to the UI thread keeps every
                    // adapter change and notifyDataSetChanged call on the main thread, as ListView
                    // requires.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            BluetoothDevice device = result.getDevice();

                            if (device != null && isTargetDevice(device))
                            {
                                addDevice(new DeviceEntry(device, result.getRssi()));
                            }
                        }
                    });
                }
            };
        }

        @Override
        public void startScan()
        {
            // The flag is set before the scanner is looked up, so the Cancel, Retry and back
            // handlers treat the scan as running from this point.
            scanning = true;

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // With an empty filter list every advertisement is reported, and isTargetDevice does
            // the name filtering. Low-latency mode trades power for the quickest discovery.
            List<ScanFilter> filters = new ArrayList<>();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // getBluetoothLeScanner returns null when Bluetooth is off. In that case no scan is
            // started.
            if (bluetoothLeScanner != null)
                bluetoothLeScanner.startScan(filters, settings, scanCallback);

            Log.d("FM", "♣ Scan Started");
        }

        @Override
        public void stopScan()
        {
            scanning = false;
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            // stopScan has to receive the same callback object that startScan registered, which is
            // why that object lives in a field.
            if (bluetoothLeScanner != null)
                bluetoothLeScanner.stopScan(scanCallback);
            Log.d("FM", "♣ Scan Stopped");
        }
    }

    /**
     * Handles scanning before API 21 through BluetoothAdapter.startLeScan and stopLeScan. It
     * applies the same name filter and posts to the UI thread in the same way.
     */
    public class LegacyBleScanner extends BleScanner
    {
        LegacyBleScanner()
        {
            super();

            // The lambda is kept in leScanCallback so that stopLeScan receives the very reference
            // that was registered.
            leScanCallback = (device, rssi, scanRecord) -> deliverResult(device, rssi, scanRecord);
        }

        private void deliverResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (device != null && isTargetDevice(device))
                            {
                                addDevice(new DeviceEntry(device, rssi));
                            }
                        }
                    }
            );
        }

        @Override
        public void startScan()
        {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        }

        @Override
        public void stopScan()
        {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    static class ViewHolder
    {
        TextView nameText;
        TextView addressText;
        ImageView signalIcon;
        TextView rssiText;
    }

    /**
     * Created lazily by getScanner and reused for the rest of the activity's life.
     */
    private BleScanner scanner;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Only one of these two callbacks is ever set, depending on which scanner getScanner built.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private DeviceListAdapter deviceAdapter;
    private boolean scanning;
    private Handler handler;
    /**
     * Taken from the "Next destination" extra. It selects the route after a local match and is
     * passed on to DeviceDownloadTask.
     */
    private String nextDestination;

    /**
     * Set by any matching device. onDestroy logs an analytics event when it is still false.
     */
    private boolean deviceFound = false;

    TextView cancelButton;
    TextView backButton;
    Button retryButton;
    ImageView deviceNotFoundIcon;
    TextView statusText;
    ProgressBar progressBar;
    LinearLayout multipleDevicesOverlay;
    ListView multipleDevicesList;

    /**
     * Counts empty polls. It is reset when scanning stops or when a single device auto-connects.
     */
    int scanAttempts = 0;

    /**
     * Each run inspects the adapter and decides whether to fail, auto-connect, show the picker or
     * poll again. Worked timing: the first run happens at 0 s with 0 attempts; empty polls at 0,
     * 2.5, 5 and 7.5 s raise the count to 4, so the run at 10 s declares failure.
     */
    private Runnable scanPoller = new Runnable()
    {
        @Override
        public void run()
        {
            if (scanAttempts >= 4)
            {
                // Removing any pending posts also clears duplicate chains, for example one left
                // over from an earlier Retry.
                handler.removeCallbacks(this);
                deviceNotFoundIcon.setVisibility(View.VISIBLE);
                statusText.setText(R.string.device_scan_status_failed);
                statusText.setTextColor(getResources().getColor(R.color.colorAccentRed));
                setScanning(false);
            }
            else if (deviceAdapter.getCount() == 1)
            {
                // Exactly one match is connected without asking the user. The poller stops because
                // nothing re-posts it.
                connectDevice(deviceAdapter.getDevice(0).device);
                handler.removeCallbacks(this);
                scanAttempts = 0;
                deviceNotFoundIcon.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.INVISIBLE);
            }
            else if(deviceAdapter.getCount() >= 1)
            {
                cancelButton.setVisibility(View.INVISIBLE);
                retryButton.setEnabled(false);
                deviceNotFoundIcon.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                multipleDevicesOverlay.setVisibility(View.VISIBLE);
            }
            else
            {
                Toast.makeText(DeviceScanActivity.this, "no devices found yet", Toast.LENGTH_SHORT);
                // Counts this empty poll and schedules the next check in 2.5 seconds.
                scanAttempts++;
                handler.postDelayed(this, 2500);
            }
        }
    };

    /**
     * Called on the UI thread by both scanners. notifyDataSetChanged refreshes the overlay list
     * whether or not the entry was a duplicate.
     */
    private void addDevice(DeviceEntry device)
    {
        deviceAdapter.addDevice(device);
        deviceAdapter.notifyDataSetChanged();
        deviceFound = true;
    }

    /**
     * The implementation is chosen from SDK_INT on the first call and cached.
     */
    private BleScanner getScanner()
    {
        if (scanner == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                scanner = new ModernBleScanner();
            }
            else
            {
                scanner = new LegacyBleScanner();
            }
        }

        return scanner;
    }

    private boolean isTargetDevice(BluetoothDevice device)
    {
        String deviceName = device.getName();

        Log.d("FM", " ♦ Device name = " + deviceName + ", address = " + device.getAddress());

        // Needs at least four characters whose first four exactly equal "AIRE", case-sensitive. So
        // "AIRE-12" matches, while "Aire1" and "AIR" do not. Every device seen is logged before
        // the check.
        return deviceName != null && deviceName.length() > 3 && deviceName.substring(0, 4).equals("AIRE");
    }

    /**
     * Has an effect only during a scan. It stops scanning, shows the failed state and empties the
     * list.
     */
    private void onCancelClicked(View view)
    {
        if (scanning)
        {
            setScanning(false);
            deviceNotFoundIcon.setVisibility(View.VISIBLE);
            statusText.setText(R.string.device_scan_status_failed);
            statusText.setTextColor(getResources().getColor(R.color.colorAccentRed));
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A running scan is stopped and its list cleared first, which removes the pending poller. When
     * no scan is running, the list is left as it is before scanning starts again.
     */
    private void onRetryClicked(View view)
    {
        if (scanning)
        {
            setScanning(false);
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }

        setScanning(true);
    }

    /**
     * Leaves the screen only while idle; during a scan the back button is hidden anyway by
     * updateScanViews.
     */
    private void onBackClicked(View view)
    {
        if (!scanning)
            onBackPressed();
    }

    /**
     * Ignores null. The name and address are persisted before any lookup, and scanning is stopped
     * so the poller and scanner go quiet.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice)
    {
        String devName;
        String devAddress;

        if (bluetoothDevice == null)
            return;
        devName = bluetoothDevice.getName();
        devAddress = bluetoothDevice.getAddress();

        saveDeviceName(devName);
        saveDeviceAddress(devAddress);

        if (scanning)
            setScanning(false);

        DeviceStore deviceStore = new DeviceStore(this);
        // An ID of -1 means the address is not in the local store. A known device with complete
        // calibration takes the local route; an unknown or uncalibrated one is fetched from the
        // server.
        int deviceId = deviceStore.getDeviceIdByUuid(devAddress);

        if (deviceId != -1 && !deviceStore.isCalibrationIncomplete(deviceStore.getDevice(deviceId)))
        {
            Toast.makeText(DeviceScanActivity.this, R.string.toast_device_paired, Toast.LENGTH_SHORT).show();
            saveDeviceId(deviceId);
            // Tags later Crashlytics reports with the paired device ID.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("device ID", deviceId);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            int wp6Step = sharedPreferences.getInt("6wp walkthrough steps", -1);
            int journeyStep = sharedPreferences.getInt("User progress", 0);

            // This is the same preference pair that onCreate checks to choose the walkthrough
            // layout, so both stay in step.
            if (wp6Step == 1 && journeyStep == 3)
            {
                // 6WP WALKTHROUGH STEP 1, JOURNEY STEP 3
                Intent intentToLoadLinkingScreen = new Intent(CustomApplication.getAppContext(), LinkingScreenActivity.class);

                intentToLoadLinkingScreen.putExtra("linking screen to load", "log breath tutorial for 6wp");
                startActivity(intentToLoadLinkingScreen);
            }
            else
            {
                // NORMAL BEHAVIOUR
                switch (nextDestination)
                {
                    // Only "oldSettingsFragment" routes to MainActivity with a fragment extra.
                    // Every other value goes through AppUtils.navigateToNextScreen.
                    case "oldSettingsFragment":
                        Intent intentToStartMainActivity = new Intent(DeviceScanActivity.this, MainActivity.class);

                        intentToStartMainActivity = intentToStartMainActivity.putExtra("frag to load", "oldSettingsFragment");
                        DeviceScanActivity.this.startActivity(intentToStartMainActivity);
                        break;
                    default:
                        goToNextScreen();
                        break;
                }
            }
        }
        else
        {
            // The request carries the saved email and pwd from default preferences; missing values
            // become empty strings. LinkedHashMap keeps the parameters in insertion order.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Map<String, String> args = new LinkedHashMap<>();

            args.put("script_name", "get_devices.php");
            args.put("user_email", sharedPreferences.getString("email", ""));
            args.put("user_password", sharedPreferences.getString("pwd", ""));
            args.put("uuid", devAddress);

            Log.d("uuid", devAddress);
            Log.d("email", sharedPreferences.getString("email", ""));
            // The task receives this activity, nextDestination and the argument map.
            new DeviceDownloadTask(DeviceScanActivity.this, nextDestination).execute(args);
        }
    }

    @TargetApi(23)
    private void requestLocationPermission()
    {
        // Request code 2 is matched in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    private void setScanning(boolean enabled)
    {
        if (enabled)
        {
            // The poller runs synchronously before the scanner starts, so its first check sees the
            // current list and schedules the next check 2.5 seconds later.
            scanPoller.run();
            getScanner().startScan();
            // Retry stays disabled while scanning and is enabled again by the stop branch.
            retryButton.setEnabled(false);
            updateScanViews(false);
            deviceNotFoundIcon.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.device_scan_status_scanning);
            statusText.setTextColor(getResources().getColor(R.color.healthcare_primary));
        }
        else
        {
            progressBar.setVisibility(View.INVISIBLE);

            // The stop path removes pending polls, resets the attempt count and stops the active
            // scanner. Every caller that wants a clean restart relies on this.
            handler.removeCallbacks(scanPoller);
            retryButton.setEnabled(true);
            updateScanViews(true);
            scanAttempts = 0;
            getScanner().stopScan();
        }
    }

    /**
     * Passing true gives the idle layout, with cancel hidden and back shown; false gives the
     * scanning layout.
     */
    private void updateScanViews(boolean showCancel)
    {
        cancelButton.setVisibility(showCancel ? View.INVISIBLE : View.VISIBLE);
        backButton.setVisibility(showCancel ? View.VISIBLE : View.INVISIBLE);
    }

    public void saveDeviceAddress(String deviceAddress)
    {
        // apply writes asynchronously. This key and the two below it are the device details other
        // screens read back.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();

        ed.putString("BLE device address", deviceAddress);
        ed.apply();
    }

    public void saveDeviceId(int deviceId)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();

        ed.putInt("BLE device ID", deviceId);
        ed.apply();
    }

    public void saveDeviceName(String deviceName)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();

        ed.putString("BLE device name", deviceName);
        ed.apply();
    }

    public void goToNextScreen()
    {
        AppUtils.navigateToNextScreen(this);
    }

    @Override
    public DatabaseHelper getSession()
    {
        // Opens a per-user database named "user" plus the saved uid, for example "user42"; with no
        // uid saved the name becomes "user-1".
        return DatabaseHelper.getInstance(this, "user" + this.getUserId());
    }

    @Override
    public int getUserId()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("uid", -1);
    }

    @Override
    public void onBackPressed()
    {
        // Records in preferences that the user backed out of scanning, then leaves normally.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DeviceScanActivity.this);

        sharedPreferences.edit().putBoolean("pressed back from device scan activity", true).apply();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only sets up the views, listeners and Bluetooth checks; scanning itself starts in
        // onResume.
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        int wp6Step = sharedPreferences.getInt("6wp walkthrough steps", -1);
        int journeyStep = sharedPreferences.getInt("User progress", 0);

        if (wp6Step == 1 && journeyStep == 3)
        {
            // 6WP WALKTHROUGH STEP 1, JOURNEY STEP 3
            //noinspection deprecation
            requestWindowFeature(Window.FEATURE_ACTION_BAR);

            getSupportActionBar().hide();

            setContentView(R.layout.activity_device_scan_log_breath_6wp);
        }
        else
        {
            // NORMAL BEHAVIOUR
            setContentView(R.layout.activity_device_scan);
        }

        cancelButton = (TextView) findViewById(R.id.device_scan_activity_btn_cancel);
        backButton = (TextView) findViewById(R.id.device_scan_activity_btn_back);
        retryButton = (Button) findViewById(R.id.device_scan_activity_btn_retry);
        statusText = (TextView) findViewById(R.id.device_scan_activity_status_text);
        progressBar = (ProgressBar) findViewById(R.id.device_scan_activity_progress);
        deviceNotFoundIcon = (ImageView) findViewById(R.id.device_not_found);
        multipleDevicesOverlay = (LinearLayout) findViewById(R.id.multiple_devices_overlay);
        multipleDevicesList = (ListView) findViewById(R.id.multiple_devices_list);

        AnalyticsLogger.logEvent("viewed_device_scan_screen");

        handler = new Handler();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Intent intent = getIntent();
        nextDestination = intent.getStringExtra("Next destination");

        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        retryButton.setOnClickListener(view -> onRetryClicked(view));
        backButton.setOnClickListener(view -> onBackClicked(view));
        multipleDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The overlay list uses deviceAdapter, so the clicked position indexes it
                // directly.
                DeviceScanActivity.this.connectDevice(deviceAdapter.getDevice(i).device);
            }
        });

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        }
        else
        {
            // On API 21 and above a dialog warns when the GPS provider is off. It only informs;
            // scanning is not blocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                Log.d("location_test", String.valueOf(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this, R.style.AppCompatAlertDialogStyle);

                builder.setTitle(R.string.dialog_permission_not_given_title);
                builder.setMessage(R.string.no_location);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }

            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            // Without an adapter the activity finishes. Returning here also skips the permission
            // prompt.
            if (bluetoothAdapter == null)
            {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // On API 23 and above an explanation appears first, and dismissing it triggers the
            // system permission request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppUtils.isLocationPermissionMissing(this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

                builder.setTitle(R.string.dialog_permission_required_title)
                        .setMessage(R.string.dialog_permission_required_text)
                        .setNeutralButton(
                                android.R.string.ok,
                                null
                        ).setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        requestLocationPermission();
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Logged only if no matching device was added while the activity was alive.
        if (!deviceFound)
            AnalyticsLogger.logEvent("exited_device_scan_not_found");

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Whenever Bluetooth is on, the scan is stopped and the list emptied; onResume builds a
        // new adapter and scans again.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            setScanning(false);
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        AlertDialog.Builder builder;

        switch (requestCode)
        {
            case 2:
                // Denial only shows an explanatory dialog; the permission is not requested again
                // from here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("FM", "♦ Fine location permission granted");
                }
                else
                {
                    builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.functionality_limited);
                    builder.setMessage(R.string.location_denied_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {

                        }
                    });
                    builder.show();
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With Bluetooth off the system enable prompt opens with request code 1. Otherwise a fresh
        // adapter replaces the old one, scanning starts and the picker overlay is hidden.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        else
        {
            deviceAdapter = new DeviceListAdapter();
            multipleDevicesList.setAdapter(deviceAdapter);
            setScanning(true);
            // pop-up dialog that shows all uuids to choose from
            multipleDevicesOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Declining the enable prompt closes the screen. Accepting it leads back to onResume,
        // which then scans.
        if (requestCode == 1 && resultCode != RESULT_OK)
            finish();
    }

    // Maps the signal strength value to a signal icon
    private int getSignalIcon(int rssi)
    {
        // Worked examples: -60 fails the first three tests and passes > -77, giving ic_signal_1; 0
        // gives ic_signal_2; -90 falls through to ic_signal_cellular_0.
        if      (rssi >  76) return R.drawable.ic_signal_4;
        else if (rssi >  25) return R.drawable.ic_signal_3;
        else if (rssi > -26) return R.drawable.ic_signal_2;
        else if (rssi > -77) return R.drawable.ic_signal_1;
        else                 return R.drawable.ic_signal_cellular_0;
    }
}
