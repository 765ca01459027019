package com.prirovo.healthcare;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.UserPref;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

import app.chart.AnalyticsLogger;
import app.data.AnswerRepository;
import app.data.NotificationAdapter;
import app.data.SymptomLogAdapter2;
import app.data.SymptomDao;
import app.data.UserPrefAdapter;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;
import app.ui2.HostActivity;
import app.ui2.LogMenuSheet;
import app.ui2.SymptomLogFragment;
import data.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtils {

    /** Pref holding the server's address; by default the server on this machine. */
    public static final String SERVER_ADDRESS_PREF = "server address";
    public static final String DEFAULT_SERVER_ADDRESS = "http://127.0.0.1:8642/";

    public static String getServerAddress() {
        Context context = CustomApplication.getAppContext();
        if (context == null) {
            return DEFAULT_SERVER_ADDRESS;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(SERVER_ADDRESS_PREF, DEFAULT_SERVER_ADDRESS);
    }

    /**
     * Posts the map as a form to the server and returns the reply's body.
     * A failed connection or an error status throws IOException.
     */
    public static String postData(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(getServerAddress()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from server");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static String httpPost(Map<String, String> params) throws IOException { return postData(params); }

    public static String postToServer(Map<String, String> params) throws IOException { return postData(params); }

    public static String postRequest(Map<String, String> params) throws IOException { return postData(params); }

    public static String post(Map<String, String> params) throws IOException { return postData(params); }

    // ---------------------------------------------------------------------------------------
    // Day arithmetic. Days follow the device's time zone, so a day is not always 24 hours long.
    // ---------------------------------------------------------------------------------------

    private static final long MINUTE_MS = 60000L;

    /** A copy of the calendar set to midnight of its day. */
    public static Calendar startOfDay(Calendar calendar) {
        Calendar midnight = (Calendar) calendar.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    /** Midnight of the day that holds the time. */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return startOfDay(calendar).getTimeInMillis();
    }

    public static long getStartOfDay(long time) { return startOfDay(time); }

    public static long getStartOfDay(Calendar calendar) { return startOfDayMillis(calendar); }

    public static long startOfDayMillis(Calendar calendar) {
        return startOfDay(calendar.getTimeInMillis());
    }

    public static long getDayStartMs(Calendar calendar) { return startOfDayMillis(calendar); }

    public static long toEpochMillis(long time) { return startOfDay(time); }

    public static long calendarToMillis(Calendar calendar) {
        return calendar.getTimeInMillis();
    }

    /** Midnight of the day offset days from today (-1 is yesterday). */
    public static long dayStart(int offset) {
        return addDays(startOfDay(System.currentTimeMillis()), offset);
    }

    public static long getDayMillis(int offset) { return dayStart(offset); }

    /** The same time of day, days from now. */
    public static long timeOffsetFromNow(int days) {
        return addDays(System.currentTimeMillis(), days);
    }

    /** The last millisecond of the day that holds the time. */
    public static long getDayEnd(long time) {
        return addDays(startOfDay(time), 1) - 1;
    }

    public static long getDayEnd(Calendar calendar) {
        return getDayEnd(calendar.getTimeInMillis());
    }

    public static long endOfDayMillis(Calendar calendar) { return getDayEnd(calendar); }

    /** Midnight that ends the calendar's day. */
    public static long getNextDayStartMs(Calendar calendar) {
        return addDays(startOfDayMillis(calendar), 1);
    }

    /**
     * Today's bed time, from the user's answer to question 22 (minutes after midnight, 1350 when
     * unanswered as in the personal settings).
     */
    public static long getDayEndTime(HostActivity host) {
        int bedTime = 1350;
        Answer answer = new AnswerRepository(host).getAnswerByQuestion(host.getUserId(), 22);
        if (answer != null && isValidNumber(answer.answer)) {
            bedTime = (int) Float.parseFloat(answer.answer);
        }
        return todayAtMinutes(bedTime).getTimeInMillis();
    }

    public static long addDays(long time, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static Date shiftDate(Date date, int days) {
        return new Date(addDays(date.getTime(), days));
    }

    public static long addMinutes(long time, int minutes) {
        return time + minutes * MINUTE_MS;
    }

    /** Milliseconds since today's midnight. */
    public static long getElapsedMsToday() {
        long now = System.currentTimeMillis();
        return now - startOfDay(now);
    }

    public static long getMillisSinceMidnight() { return getElapsedMsToday(); }

    /** The clock time in minutes after midnight: 07:30 gives 450. */
    public static long toMinutesOfDay(long time) {
        Calendar calendar = calendarAt(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** Today at a clock time given in minutes after midnight. */
    private static Calendar todayAtMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static long getMinutesOfDay(long time) { return toMinutesOfDay(time); }

    /** Minutes after midnight as a chart key: 08:00 gives 480.0. */
    public static float minuteOfDay(long time) {
        return (float) toMinutesOfDay(time);
    }

    /**
     * For a weekly alarm (modes 1-7 are Calendar.SUNDAY..SATURDAY): milliseconds from now to the
     * next such weekday at seedTime after its midnight.
     */
    public static long getRepeatOffset(int mode, long seedTime) {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(now));
        int days = ((mode - calendar.get(Calendar.DAY_OF_WEEK)) % 7 + 7) % 7;
        long next = addDays(calendar.getTimeInMillis(), days) + seedTime;
        if (next <= now) {
            next = addDays(next, 7);
        }
        return next - now;
    }

    public static boolean isToday(Calendar calendar) {
        return startOfDayMillis(calendar) == startOfDay(System.currentTimeMillis());
    }

    public static boolean isYesterday(Calendar calendar) {
        return startOfDayMillis(calendar) == dayStart(-1);
    }

    // ---------------------------------------------------------------------------------------
    // Formats
    // ---------------------------------------------------------------------------------------

    private static boolean uses24HourClock(Context context) {
        return context != null && android.text.format.DateFormat.is24HourFormat(context);
    }

    private static Calendar calendarAt(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /** The date in the user's locale, e.g. "Jun 4, 2024". */
    public static String formatDate(Calendar calendar) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(calendar.getTime());
    }

    public static String formatDate(long time) {
        return formatDate(calendarAt(time));
    }

    /** The time as the device's 12/24 hour setting has it. */
    public static String formatTime(Calendar calendar) {
        return uses24HourClock(CustomApplication.getAppContext()) ? formatTime24(calendar) : formatTime12(calendar);
    }

    public static String formatTime(long time) {
        return formatTime(calendarAt(time));
    }

    /** "8:05 PM" */
    public static String formatTime12(Calendar calendar) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(calendar.getTime());
    }

    public static String formatTime12(long time) {
        return formatTime12(calendarAt(time));
    }

    /** "20:05" */
    public static String formatTime24(Calendar calendar) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    public static String formatTime24(long time) {
        return formatTime24(calendarAt(time));
    }

    /** Date and time, the time as the context's 12/24 hour setting has it. */
    public static String formatDateTime(Calendar calendar, Context context) {
        String time = uses24HourClock(context) ? formatTime24(calendar) : formatTime12(calendar);
        return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(calendar.getTime()) + ", " + time;
    }

    public static String formatDateTime(Calendar calendar) {
        return formatDateTime(calendar, CustomApplication.getAppContext());
    }

    /** A picked challenge date: "Tuesday, June 4". */
    public static String formatCalendarDate(Calendar calendar) {
        return new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(calendar.getTime());
    }

    /** The date a challenge is scheduled for (its time in ms), as formatCalendarDate. */
    public static String formatChallengeDate(long scheduledOn) {
        return formatCalendarDate(calendarAt(scheduledOn));
    }

    /** "Tuesday" */
    public static String formatDayOfWeek(Calendar calendar) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
    }

    /** Minutes after midnight as a time of day: 450 gives "7:30 AM" or "07:30". */
    public static String formatMinutes(int minutes) {
        return formatTime(todayAtMinutes(minutes));
    }

    public static String formatMinutesOfDay(int minutes) { return formatMinutes(minutes); }

    /** Joins answer items the way the answers are stored: "a,b,c". */
    public static String joinWithCommas(List<String> items) {
        return TextUtils.join(",", items);
    }

    // ---------------------------------------------------------------------------------------
    // The signed-in user, read from the prefs the login writes.
    // ---------------------------------------------------------------------------------------

    public static Context getAppContext() {
        return CustomApplication.getAppContext();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static SharedPreferences prefs() {
        return prefs(getAppContext());
    }

    public static int getUserId(Context context) {
        return prefs(context).getInt("uid", -1);
    }

    public static int getUserId() {
        return getUserId(getAppContext());
    }

    public static int getUid(Context context) { return getUserId(context); }

    public static int getCurrentUserId(Context context) { return getUserId(context); }

    public static String getUserEmail(Context context) {
        return prefs(context).getString("email", "");
    }

    public static String getUserEmail() {
        return getUserEmail(getAppContext());
    }

    public static String getUserPassword() {
        return prefs().getString("pwd", "");
    }

    /** The user's own database, named "user" plus the user id as the screens open it. */
    public static DatabaseHelper getDatabaseHelper(Context context) {
        return DatabaseHelper.getInstance(context, "user" + getUserId(context));
    }

    // ---------------------------------------------------------------------------------------
    // The account's organisation and modes. The login stores the partner organisation (clinic,
    // study or sponsor) of an account under ORGANIZATION_PREF and its clinician under
    // CLINICIAN_PREF; an account without a partner has none.
    // ---------------------------------------------------------------------------------------

    public static final String ORGANIZATION_PREF = "institution";
    public static final String CLINICIAN_PREF = "clinician";

    public static String getOrganizationName() {
        return prefs().getString(ORGANIZATION_PREF, "");
    }

    public static String getStudyName() { return getOrganizationName(); }

    public static String getOrganization() { return getOrganizationName(); }

    public static String getSponsorName() { return getOrganizationName(); }

    public static String getPartnerName() { return getOrganizationName(); }

    public static String getProviderName() { return getOrganizationName(); }

    public static String getClinicianName() {
        return prefs().getString(CLINICIAN_PREF, "");
    }

    /** An account that belongs to a partner organisation. */
    public static boolean isStudyUser() {
        return !getOrganizationName().isEmpty();
    }

    public static boolean isCustomBuild() { return isStudyUser(); }

    public static boolean isSymptomTracking() { return isStudyUser(); }

    public static boolean shouldHideNavigation() { return isStudyUser(); }

    /** A patient account of a clinic (pref "is_patient", written at login). */
    public static boolean isPatientMode() {
        return prefs().getBoolean("is_patient", false);
    }

    public static boolean isClinicalMode() { return isPatientMode(); }

    public static boolean isAlternateVersion() { return isPatientMode(); }

    public static boolean supportsExtendedChallenges() { return isPatientMode(); }

    public static boolean shouldSkipGoals() { return isPatientMode(); }

    public static boolean isAdminMode() {
        return prefs().getBoolean("is_admin", false);
    }

    /** A debuggable build of the app. */
    public static boolean isDebugMode() {
        Context context = getAppContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** No signed-in account. */
    public static boolean isGuestMode() {
        return getUserId(getAppContext()) == -1 || getUserEmail().isEmpty();
    }

    /** The six-week plan is running. */
    public static boolean isProgramActive() {
        return prefs().getBoolean("Plan active", false);
    }

    /** A practice breath is asked for until the user has taken a first breath test. */
    public static boolean shouldPracticeBreath() {
        return prefs().getLong("Last breath timestamp", -1L) == -1L;
    }

    /** The user's setup is done: the questionnaire has been answered. */
    public static boolean isSetupComplete(Context context) {
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM q_answers WHERE uid = ?",
                new String[]{String.valueOf(getUserId(context))});
        boolean answered = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return answered;
    }

    /** Study symptom tracking, once set up, runs the symptom log full screen. */
    public static boolean isSymptomLogActive(Context context) {
        return isSymptomTracking() && isSetupComplete(context);
    }

    /** The breath guidance screens are shown until the user has seen them once. */
    public static boolean shouldShowBreathGuidance(Context context) {
        return !prefs(context).getBoolean(BREATH_GUIDANCE_SEEN_PREF, false);
    }

    public static final String BREATH_GUIDANCE_SEEN_PREF = "breath guidance seen";

    /** The user turned the hourly breath reminders after meals off: "Never" in BreathReminderDialog, or three rejections. */
    public static boolean shouldSkipBreathReminders(Context context) {
        return prefs(context).getInt("hourly breath reminders rejection count", 0) >= 3;
    }

    /** True until the first test download that found no tests on the server has been recorded. */
    public static boolean isTestDownloadEmpty() {
        return !prefs().getBoolean(TEST_DOWNLOAD_EMPTY_PREF, false);
    }

    public static void markTestDownloadEmpty() {
        prefs().edit().putBoolean(TEST_DOWNLOAD_EMPTY_PREF, true).apply();
    }

    private static final String TEST_DOWNLOAD_EMPTY_PREF = "test download empty";

    /** Period tracking starts on for users whose answer to question 1 (sex) is "Female". */
    public static boolean defaultTrackPeriod(HostActivity host) {
        return "Female".equals(new AnswerRepository(host).getLatestAnswerQuestion1(host.getUserId()));
    }

    /** US-style units (oz, lbs, feet) for users whose country (question 3) uses them. */
    public static boolean usesImperialUnits(HostActivity host) {
        String country = new AnswerRepository(host).getLatestAnswerQuestion3(host.getUserId());
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.equals("US") || country.equals("LR") || country.equals("MM");
    }

    public static boolean isMetric(HostActivity host) { return !usesImperialUnits(host); }

    /** The arguments of reminder message patterns: {0} is the user's alias. */
    public static Object[] getMessageArgs(HostActivity host) {
        return new Object[]{prefs(host.getApplicationContext()).getString("alias", "")};
    }

    // ---------------------------------------------------------------------------------------
    // User prefs (table user_pref_ans, one value per question id: 1 symptom log prompt "t"/"f",
    // 2 app language, 3 fact card index, reminder groups above that).
    // ---------------------------------------------------------------------------------------

    /** The latest value of a user pref, or its default when never set. */
    public static String getStoredValue(Context context, int upqid) {
        String value = null;
        SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT val FROM user_pref_ans WHERE uid = ? AND upqid = ? ORDER BY answered_on_ms DESC LIMIT 1",
                new String[]{String.valueOf(getUserId(context)), String.valueOf(upqid)});
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        if (value != null) {
            return value;
        }
        switch (upqid) {
            case 1:
                return "t";
            case 2:
                return Locale.getDefault().getLanguage();
            default:
                return "0";
        }
    }

    /** Sets a user pref and sends it to the server: a new row, or an update of the last one. */
    public static void saveUserPref(HostActivity host, int upqid, String value) {
        UserPrefAdapter store = new UserPrefAdapter(host);
        UserPref last = store.findPref(host.getUserId(), upqid);
        UserPref pref = new UserPref(upqid, host.getUserId(), System.currentTimeMillis(), value);
        if (last == null) {
            store.insertPref(pref, false);
            store.uploadPrefs(null);
        } else {
            // the row keeps its answered_on, the key the server knows it by
            store.recordUpdate(host.getUserId(), last.answered_on, new UserPref(upqid, host.getUserId(), last.answered_on, value));
            store.uploadUpdatedPrefs();
        }
    }

    public static void setStoredValue(HostActivity host, int upqid, String value) { saveUserPref(host, upqid, value); }

    public static void setFactIndex(HostActivity host, int upqid, String value) { saveUserPref(host, upqid, value); }

    public static void saveReminderSetting(HostActivity host, int upqid, String value) { saveUserPref(host, upqid, value); }

    /** Applies the app language of user pref 2 to the context's resources. */
    public static void applyLocale(Context context) {
        Locale locale = new Locale(getStoredValue(context, 2));
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // ---------------------------------------------------------------------------------------
    // The paired breath sensor, as DeviceScanActivity stores it.
    // ---------------------------------------------------------------------------------------

    public static int getDefaultDeviceId() {
        return prefs().getInt("BLE device ID", -1);
    }

    public static String getBluetoothAddress() {
        return prefs().getString("BLE device address", "Bluetooth address not set");
    }

    public static String getFirmwareVersion() {
        return prefs().getString("fw_version", "not set");
    }

    public static boolean areNotificationsEnabled(Context context) {
        return prefs(context).getBoolean("notifications enabled", true)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // ---------------------------------------------------------------------------------------
    // Permissions
    // ---------------------------------------------------------------------------------------

    private static boolean isMissing(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationPermissionMissing(Context context) {
        return isMissing(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isBluetoothScanPermissionMissing(Context context) {
        return Build.VERSION.SDK_INT >= 31 && isMissing(context, "android.permission.BLUETOOTH_SCAN");
    }

    public static boolean isBluetoothConnectPermissionMissing(Context context) {
        return Build.VERSION.SDK_INT >= 31 && isMissing(context, "android.permission.BLUETOOTH_CONNECT");
    }

    /** A scan for the sensor still needs a permission the user has to grant. */
    public static boolean needsPermissions(Context context) {
        return isLocationPermissionMissing(context) || isBluetoothScanPermissionMissing(context)
                || isBluetoothConnectPermissionMissing(context);
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs and screens
    // ---------------------------------------------------------------------------------------

    /** Shows the dialog unless the activity has already saved its state. */
    public static void showDialog(FragmentActivity activity, DialogFragment dialog, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) {
            Log.w("FM", "Dialog " + tag + " not shown: state already saved");
            return;
        }
        dialog.show(fm, tag);
    }

    public static void showDialog(FragmentActivity activity, DialogFragment dialog) {
        showDialog(activity, dialog, "dialog");
    }

    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialog) { showDialog(activity, dialog); }

    public static void showFragment(FragmentActivity activity, DialogFragment dialog) { showDialog(activity, dialog); }

    public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialog) { showDialog(activity, dialog); }

    /** Opens the log menu at a log screen (3 sleep, 4 stress, 6 poop, 7 note, 8 symptoms) for a day. */
    public static void openLogScreen(FragmentActivity activity, int tab, int daysOffset) {
        showDialog(activity, LogMenuSheet.newInstance(tab, daysOffset), "LogMenuSheet");
    }

    public static void openLogTab(FragmentActivity activity, int tab, int daysOffset) { openLogScreen(activity, tab, daysOffset); }

    /** The log menu at the poop score for a day; the listener hears when the logged poop is uploaded. */
    public static void openLogPoop(FragmentActivity activity, int daysOffset, SymptomDao.Listener listener) {
        showDialog(activity, LogMenuSheet.newInstance(daysOffset, listener), "LogMenuSheet");
    }

    /**
     * The floating "+" opens the log menu (tagged "MenuFragment", as the walkthrough looks it up)
     * for today, in place of the expanded button stack.
     */
    public static void updateFabMenu(FragmentActivity activity, FloatingActionsMenu fabMenu) {
        fabMenu.collapse();
        showDialog(activity, LogMenuSheet.newInstance(-1, 0), "MenuFragment");
    }

    /**
     * Opens the symptom log for a day. Outside MainActivity, MainActivity is started with it as
     * the fragment to load.
     */
    public static void openSymptomLog(Activity activity, int daysOffset, String previousDestination) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).displayFragment(
                    SymptomLogFragment.newInstance(daysOffset, previousDestination, false), "SymptomLogFragment", true);
        } else {
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .putExtra("frag to load", "SymptomLogFragment")
                    .putExtra("frag day offset", daysOffset)
                    .putExtra("Previous destination", previousDestination));
        }
    }

    /** The symptom log for a day of the symptom list, in the log menu sheet; the listener hears when it is done. */
    public static void openSymptomLogger(MainActivity activity, int daysOffset,
                                         SymptomLogAdapter2.SymptomDeleteListener listener) {
        showDialog(activity, LogMenuSheet.newInstance(SymptomLogFragment.newInstanceFromCard(daysOffset, listener)), "LogMenuSheet");
    }

    /** The symptom log, in the log menu sheet, editing the symptoms logged at loggedOn. */
    public static void showEditSymptomDialog(MainActivity activity, long loggedOn,
                                             SymptomLogAdapter2.SymptomDeleteListener listener) {
        showDialog(activity, LogMenuSheet.newInstance(SymptomLogFragment.newInstanceForLogged(loggedOn, listener)), "LogMenuSheet");
    }

    /** After a log from a daily card: the shown screen is reloaded so it has the new entry. */
    public static void notifyLogged(MainActivity activity, String logScreen) {
        Log.d("FM", "Logged from " + logScreen);
        activity.refreshCurrentFragment();
    }

    public static void openBreathTest(Context context) {
        Intent intent = new Intent(context, BreathActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startBreathTest(Context context) { openBreathTest(context); }

    /** The sensor's scan and pairing screen; it goes on to nextDestination once paired. */
    public static void openDeviceScan(Context context, String nextDestination) {
        Intent intent = new Intent(context, DeviceScanActivity.class);
        intent.putExtra("Next destination", nextDestination);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** From the device introduction on to pairing the sensor (onboarding: an empty next destination). */
    public static void continueDeviceIntroduction(Activity activity) {
        if (activity != null) {
            openDeviceScan(activity, "");
        }
    }

    /** The device introduction screen hands over to pairing and closes. */
    public static void startTutorial(Activity activity) {
        continueDeviceIntroduction(activity);
        activity.finish();
    }

    /**
     * After pairing: the breath test, a MainActivity fragment named as next destination, or in
     * onboarding the linking screen that ends it.
     */
    public static void navigateToNextScreen(Activity activity) {
        String next = activity.getIntent().getStringExtra("Next destination");
        Intent intent;
        if (next == null || next.isEmpty()) {
            intent = new Intent(activity, LinkingScreenActivity.class);
            intent.putExtra("linking screen to load", "great job");
        } else if (next.equals("BreathActivity")) {
            intent = new Intent(activity, BreathActivity.class);
        } else {
            intent = new Intent(activity, MainActivity.class);
            intent.putExtra("frag to load", next);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /** The end of the breath guidance: it is marked seen and the home screen opens. */
    public static void goToMainScreen(Activity activity) {
        prefs(activity).edit().putBoolean(BREATH_GUIDANCE_SEEN_PREF, true).apply();
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    /** Asks to connect the sensor; yes opens the scan, going on to the breath test. */
    public static void showConnectDevicePrompt(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.apputils_connect_device_title)
                .setMessage(R.string.apputils_connect_device_message)
                .setPositiveButton(R.string.apputils_connect_device_ok,
                        (dialog, which) -> openDeviceScan(activity, "BreathActivity"))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static WeakReference<AlertDialog> countdownPrompt = new WeakReference<>(null);

    /** The sensor is warming up for a test while another screen is open: offer the breath test. */
    public static void showSensorCountdownPrompt(Activity activity) {
        AlertDialog shown = countdownPrompt.get();
        if (activity.isFinishing() || (shown != null && shown.isShowing())) {
            return;
        }
        AlertDialog prompt = new AlertDialog.Builder(activity)
                .setTitle(R.string.apputils_sensor_countdown_title)
                .setMessage(R.string.apputils_sensor_countdown_message)
                .setPositiveButton(R.string.apputils_sensor_countdown_ok, (dialog, which) -> openBreathTest(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        countdownPrompt = new WeakReference<>(prompt);
    }

    /** The analytics event of a screen being shown. */
    public static void trackScreen(Context context, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        AnalyticsLogger.logEventWithParams("screen_view", params);
    }

    public static String buildDebugInfo(Context context, String email, String deviceName) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FM", "No package info: " + e);
        }
        return "User ID: " + getUserId(context) + "\nEmail: " + email + "\nDevice: " + deviceName
                + " (ID " + getDefaultDeviceId() + ", firmware " + getFirmwareVersion() + ")"
                + "\nApp version: " + version + "\nAndroid " + Build.VERSION.RELEASE;
    }

    // ---------------------------------------------------------------------------------------
    // Challenges, kept in the prefs MainActivity.saveChallengePrefs writes
    // ---------------------------------------------------------------------------------------

    /** Ends the running challenge: it is no longer active and its breath reminder id is dropped. */
    public static void endChallenge(Context context) {
        prefs(context).edit()
                .putBoolean("is challenge", false)
                .remove("active challenge")
                .remove("next notification id")
                .apply();
    }

    public static void endActiveChallenge(HostActivity host) { endChallenge(host.getApplicationContext()); }

    /** Before a new challenge starts: the previous session's times, breath reminder and test count go. */
    public static void clearChallengeState(Context context) {
        prefs(context).edit()
                .remove("ctid")
                .remove("session_start_time_ms")
                .remove("session_end_time_ms")
                .remove("next notification id")
                .apply();
    }

    /** The created-on key of the running challenge, -1 without one. */
    public static long getActiveChallengeId(Context context) {
        SharedPreferences sp = prefs(context);
        return sp.getBoolean("is challenge", false) ? sp.getLong("active challenge", -1L) : -1L;
    }

    public static long getChallengeEndTime(Context context) {
        return prefs(context).getLong("session_end_time_ms", -1L);
    }

    /** The id of the running challenge's next breath test reminder. */
    public static int getChallengeNotificationId(Context context) {
        return prefs(context).getInt("next notification id", -1);
    }

    /** The pref a meal log screen keeps its unsaved meal under. */
    public static final String MEAL_DRAFT_PREF = "meal log draft";

    /** A new meal log starts empty. */
    public static void clearMealDraft() {
        prefs().edit().remove(MEAL_DRAFT_PREF).apply();
    }

    /**
     * The reminders of a scheduled food challenge: the start of the 12 hour fast before it, unless
     * the preparation notice (firstId) already comes after that. Returns the new notification ids.
     */
    public static List<Integer> scheduleChallengeReminders(Context context, long challengeTime,
                                                           SharedPreferences sharedPreferences,
                                                           Challenge challenge, int firstId) {
        List<Integer> ids = new ArrayList<>();
        long fastStart = challengeTime - 12 * 60 * MINUTE_MS;
        ScheduledNotification preparation = new NotificationAdapter(context).getNotification(firstId);
        if (fastStart <= System.currentTimeMillis()
                || (preparation != null && preparation.triggerTime >= fastStart)) {
            return ids;
        }
        String label = sharedPreferences.getString("name_of_current_challenge", challenge.label);
        ScheduledNotification fast = NotificationFactory.createWithMessage(NotificationType.FODMAP_TEST,
                "Time to start fasting", "Eat and drink nothing but water until your " + label + " challenge",
                "PrepChecklistFragment", 30 * MINUTE_MS, fastStart);
        fast.setTrigger(new AlwaysTrigger());
        fast.setExit(new Delete());
        ids.add(fast.schedule(context));
        return ids;
    }

    // ---------------------------------------------------------------------------------------
    // Numbers
    // ---------------------------------------------------------------------------------------

    public static float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static float dpToPx(Context context, float dp) {
        return dpToPx(dp, context.getResources());
    }

    public static float dpToPixels(Context context, float dp) { return dpToPx(context, dp); }

    /** The largest value, 0 for none. */
    public static float maxOf(List<Float> values) {
        float max = 0f;
        for (Float value : values) {
            if (value != null && value > max) {
                max = value;
            }
        }
        return max;
    }

    public static boolean isValidNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            float value = Float.parseFloat(text.trim());
            return !Float.isNaN(value) && !Float.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Pearson's and Spearman's correlation of paired values. Fewer than three pairs or lists of
     * different sizes throw AssertionError.
     */
    public static float[] computeCorrelation(List<Float> x, List<Float> y) {
        if (x == null || y == null || x.size() != y.size() || x.size() < 3) {
            throw new AssertionError("Correlation needs at least three pairs of values");
        }
        double[] a = new double[x.size()];
        double[] b = new double[y.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = x.get(i);
            b[i] = y.get(i);
        }
        return new float[]{(float) new PearsonsCorrelation().correlation(a, b),
                (float) new SpearmansCorrelation().correlation(a, b)};
    }

    public static float[] correlate(List<Float> x, List<Float> y) { return computeCorrelation(x, y); }

    // ---------------------------------------------------------------------------------------
    // Meal photos, kept in S3 under the user's folder and cached in the app's files folder.
    // ---------------------------------------------------------------------------------------

    public static class PhotoStorage {

        /** The S3 key of a user's photo file. */
        public static String getPhotoKey(int userId, String fileName) {
            return "meal_photos/user" + userId + "/" + fileName;
        }

        /** The bucket the meal photos are kept in. */
        public static final String BUCKET = "meal-photos";

        /**
         * Downloads the photo of the key given to execute() into the file; the listener hears how
         * it goes, on the main thread.
         */
        public static class DownloadTask extends AsyncTask<String, Void, TransferObserver> {

            private final Context context;
            private final File file;
            private final TransferListener listener;

            public DownloadTask(Context context, File file, TransferListener listener) {
                this.context = context.getApplicationContext();
                this.file = file;
                this.listener = listener;
            }

            @Override
            protected TransferObserver doInBackground(String... keys) {
                TransferUtility transferUtility = TransferUtility.builder().context(context).defaultBucket(BUCKET).build();
                return transferUtility.download(keys[0], file);
            }

            @Override
            protected void onPostExecute(TransferObserver observer) {
                observer.setTransferListener(listener);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Clinical screens
    // ---------------------------------------------------------------------------------------

    /** The paired sensor has a methane calibration (the CH4 multispline was stored for it). */
    public static boolean hasMethaneSensor(Context context) {
        int deviceId = getDefaultDeviceId();
        return deviceId != -1 && prefs(context).getInt("multispline_ch4_did", -1) == deviceId;
    }

    /**
     * The debug menu's "Toggle Mode": switches between patient and clinical mode; the other mode
     * syncs everything again on its next start.
     */
    public static void resetSyncState() {
        prefs().edit()
                .putBoolean("is_patient", !isPatientMode())
                .remove("Last Sync Time")
                .apply();
    }
}
