/*
 * Sets up process-wide services at start: it keeps the application context in a static field,
 * turns on Crashlytics, identifies the Intercom user, starts analytics and foreground tracking,
 * fetches remote config, and uploads an app-open record. All user data comes from default
 * SharedPreferences keys (uid, email, pwd, alias, intercom_hmac, fw_version) written elsewhere.
 * Other classes reach preferences through getAppContext, which is null until onCreate assigns it,
 * so the steps in onCreate depend on their order.
 */
package com.prirovo.healthcare;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.prirovo.healthcare.DataTypes.AppOpen;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import androidx.multidex.MultiDex;
import com.google.gson.Gson;

import net.AppOpenUploadTask;

import app.chart.AnalyticsLogger;
import app.chart.ForegroundTracker;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CustomApplication extends Application implements ForegroundTracker.ForegroundListener {

    static {
        // Runs once when the class loads, before any activity inflates vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Assigned in onCreate and read statically by activities such as BreathGuidanceActivity.
     */
    private static Context appContext;

    public static Context getAppContext() { return appContext; }


    private String getAlias() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Returns "Undefined" when no alias is stored; getEmail below follows the same pattern.
        return prefs.getString("alias", "Undefined");
    }

    private String getEmail() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return prefs.getString("email", "Undefined");
    }

    private String getIntercomHmac() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return prefs.getString("intercom_hmac", "");
    }

    private int getUid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return prefs.getInt("uid", -1);
    }

    public String getFirmwareVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return prefs.getString("fw_version", "not set");
    }

    /**
     * Crashlytics functions
     */
    public void setCrashlyticsUser(Integer uid) {
        // The user id is sent as its decimal string.
        FirebaseCrashlytics.getInstance().setUserId(uid.toString());
    }

    private void setupCrashlytics() {
        // Enable Crashlytics collection
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Reads through appContext, so this must run after onCreate assigns it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String storedEmail = sharedPref.getString("email", "");
        String storedPassword = sharedPref.getString("pwd", "");
        Integer uid = sharedPref.getInt("uid", -1);

        // Tags crash reports with the user only when email, password and a real uid (not -1) are
        // all stored.
        if (!storedEmail.equals("") && !storedPassword.equals("") && uid != -1) {
            setCrashlyticsUser(uid);
        }
    }


    /**
     * Setup Intercom user as Identified user
     */
    public void registerIntercomUser(int uid, String alias, String email, String hash) {

        // The hash is applied only when it is non-empty, and it is set before the user is
        // registered.
        if (hash != null && !hash.equals("")) {
            Intercom.client().setUserHash(hash);
        }

        Registration registration = Registration.create().withUserId(uid + "");
        UserAttributes userAttributes = new UserAttributes.Builder()
                .withName(alias)
                .withEmail(email).build();

        // The name and email are sent before the identified registration is made with the uid.
        Intercom.client().updateUser(userAttributes);
        Intercom.client().registerIdentifiedUser(registration);
    }


    public boolean hasSavedCredentials() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Checks only that the keys exist, so a stored empty value still counts as saved.
        return sharedPref.contains("uid")
                && sharedPref.contains("email")
                && sharedPref.contains("pwd")
                && sharedPref.contains("intercom_hmac");
    }


    private void initTrackingUser() {
        AnalyticsLogger.init(appContext);
        AnalyticsLogger.init(appContext);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int uid = sharedPref.getInt("uid", -1);

        // A uid of -1 means no user is stored, so no id event is logged.
        if (-1 != uid) {
            AnalyticsLogger.logIdEvent(uid);
            AnalyticsLogger.logIdEvent(uid);
        }
    }

    private void initRemoteConfig() {
        com.google.firebase.FirebaseApp.initializeApp(this);
        // Get Remote Config instance.
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Settings with a minimum fetch interval of 12 hours.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(12))
                .build();
        // The minimum interval is 12 hours, which is 43200 seconds.
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Set in-app defaults
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Passes the same 12 hours in seconds. The listener activates whatever has been fetched
        // without checking task.isSuccessful(), so it runs on both success and failure.
        remoteConfig.fetch(43200)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        remoteConfig.activate();
                    }
                });
    }



    @Override
    public void onCreate() {
        super.onCreate();



        // Must come first, because setupCrashlytics, sendAppOpenEvent and other classes read
        // preferences through appContext.
        appContext = getApplicationContext();

        setupCrashlytics();

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        // Users with all four credential keys are registered as identified; everyone else is
        // registered as unidentified.
        if(hasSavedCredentials()){
            registerIntercomUser(getUid(), getAlias(), getEmail(), getIntercomHmac());
        } else {
            Intercom.client().registerUnidentifiedUser();
        }


        // Tracking is registered before this object is added as a listener for onForeground and
        // onBackground.
        ForegroundTracker.register(this);
        initTrackingUser();
        initRemoteConfig();
        ForegroundTracker.addListener(this);

        //send app open event
        sendAppOpenEvent();
    }

    /**
     * Logs an app open event when the app comes to the foreground.
     */
    @Override
    public void onForeground() {
        // Each time the app comes to the foreground, two events with different names are logged.
        AnalyticsLogger.logEvent("app_opened");

        AnalyticsLogger.logEvent("App Opened");
    }


    @Override
    public void onBackground() {
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in the secondary dex files can be loaded by the time
        // onCreate executes.
        MultiDex.install(base);
    }


    private void sendAppOpenEvent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        String email = prefs.getString("email", "");
        String auth = prefs.getString("pwd", "");

        // Uploads only when both the email and the password are non-empty.
        if (!email.isEmpty()  && !auth.isEmpty() ) {

            final TimeZone tz = TimeZone.getDefault();
            long time = System.currentTimeMillis();
            int satisfactionResponse = prefs.getInt("app satisfaction score", 0);
            int appUsageResponse = prefs.getInt("app usage score", 0);

            // getOffset returns milliseconds, and dividing by 1000 gives seconds; for example,
            // UTC+2 gives 7200000 ms, which becomes 7200. Survey scores default to 0 when
            // unanswered.
            AppOpen event = new AppOpen(time, tz.getOffset(time) / 1000, tz.getID(),
                    Build.VERSION.SDK_INT + "", 102, getFirmwareVersion(),
                    satisfactionResponse, appUsageResponse);

            List<AppOpen> events = new ArrayList<>();
            events.add(event);

            Gson gson = new Gson();
            // The single event is wrapped in a list, so the JSON is an array with one element.
            String json = gson.toJson(events);

            // LinkedHashMap keeps the parameters in insertion order.
            Map<String,Object> uploadParams = new LinkedHashMap<>();

            uploadParams.put("script_name", "insert_app_open.php");
            uploadParams.put("user_email", email);
            uploadParams.put("user_password", auth);
            uploadParams.put("post_data", json);

            // The map is wrapped in an array to match the task's varargs execute.
            new AppOpenUploadTask().execute(new Map[]{uploadParams});
        }
    }

}
