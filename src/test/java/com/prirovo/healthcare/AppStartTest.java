/*
 * Checks when the app records an "app open". The application's onCreate sends an app_open row to
 * the server only when a full stored account is present. Returning to the UI after it was hidden
 * logs an "app_opened " analytics line. setUp points the app at a fresh local BackendServer. The
 * helper then re-runs onCreate and polls the server for the rows that onCreate sent.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private BackendServer server;
    private CustomApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * onCreate is called again on purpose: the application was created before setUp stored the
     * server address, so only this second call sends to the test server. The loop polls for up to
     * 50 × 100 ms = 5 s and returns an empty list if nothing arrives, so the negative test always
     * takes the full wait.
     */
    private List<JsonObject> appOpensAfterStart(String email) throws InterruptedException {
        app.onCreate();
        List<JsonObject> rows = server.rows(email, "app_open");
        for (int i = 0; i < 50 && rows.isEmpty(); i++) {
            Thread.sleep(100);
            rows = server.rows(email, "app_open");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    @Test
    public void startWithStoredAccountSendsAnAppOpenRow() throws Exception {
        // The signup response's code field is checked before the account's prefs are stored.
        assertTrue(AppUtils.postData(java.util.Map.of("script_name", "signup.php",
                "user_email", "ann@example.com", "user_password", "secret")).startsWith("{\"code\":\"E\""));
        // uid, email, password and hmac together make a stored account, and the fw_version pref is
        // what the row reports as fw_version.
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").putString("fw_version", "2.1").commit();

        List<JsonObject> rows = appOpensAfterStart("ann@example.com");

        // Exactly one row shows that one start sends one app open.
        assertEquals(1, rows.size());
        assertEquals("Android", rows.get(0).get("phone_os").getAsString());
        assertEquals(102, rows.get(0).get("app_version_code").getAsInt());
        assertEquals("2.1", rows.get(0).get("fw_version").getAsString());
    }

    @Test
    public void startWithoutAccountSendsNothing() throws Exception {
        AppUtils.postData(java.util.Map.of("script_name", "signup.php",
                "user_email", "bob@example.com", "user_password", "pw"));
        // Only the email is stored, with no uid or password, so the start must send no row.
        prefs.edit().putString("email", "bob@example.com").commit();

        assertTrue(appOpensAfterStart("bob@example.com").isEmpty());
    }

    @Test
    public void returningAfterTheUiWasHiddenLogsAnotherAppOpen() throws Exception {
        NotifyTests.logIn(server);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // the user presses home: the screen stops and the system tells the app its UI is hidden
        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Clearing the log first means that only lines written after the return can satisfy the
        // assertion.
        ShadowLog.clear();

        main.restart().resume();

        // Any "Analytics" log line whose message starts with "app_opened " counts.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("app_opened ")));
    }
}
