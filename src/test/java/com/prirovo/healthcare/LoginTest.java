/*
 * Robolectric tests that drive the sign-in path against a local BackendServer. Each test signs an
 * account up by posting signup.php through AppUtils.postData, fills in the login screen, and then
 * checks which activity starts next and what the default shared preferences hold. setUp writes the
 * server's address into the server-address preference before any post, so every request in a test
 * reaches that instance. nextStarted turns the reply-driven hand-off into a bounded wait. The
 * cases cover a returning user, a rejected password, an admin's toolbar extras and a patient's
 * clinical flow.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.data.BreathTestRepository;
import app.dialogs.NewFeatureDialog;
import clinical.ClinicalManager;
import data.ClinicianRequestSource;
import data.DataStore;
import data.DatabaseHelper;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * One server per test: started in setUp, stopped in tearDown.
     */
    private BackendServer server;
    /**
     * The app's default preferences, where the tests read login results such as uid, alias and the
     * role flags.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // start(0) returns the server itself, so it can be assigned directly; its address() is
        // what the app is pointed at below.
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the address is in place before a test's first postData
        // call.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the activity starts another one (server replies arrive on other threads). */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // The wait is at most 100 rounds of 50 ms. After that, null is returned rather than
        // failing, so the caller decides; wrongPasswordKeepsTheUserOnTheLoginScreen expects
        // exactly that null.
        for (int i = 0; i < 100; i++) {
            // Idling runs whatever reply handlers have posted to the main looper before the
            // started-activity queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the shadow's queue, so a later call will
            // not return it again.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Fills in the login screen (started by the intent) and taps its button. */
    static AuthenticateActivity logIn(Intent toLogin, String email, String password) {
        // setup() takes the activity through its lifecycle to resumed, so its views are inflated
        // before the fields are filled in.
        AuthenticateActivity login = Robolectric.buildActivity(AuthenticateActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click only sends the request; callers observe the outcome afterwards with
        // nextStarted.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void returningUserIsSentToLoginAndLandsOnTheHomeTabWithoutTheQuestionnaire() throws Exception {
        // The account must exist on the server before the app can log in with it. The alias is
        // included so the test can check that login stores it in the alias preference.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com",
                "user_password", "secret", "user_alias", "Ann"));

        // The launcher intent starts MainActivity as a cold start would. The next started intent
        // is read at once, without idling, and must be AuthenticateActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = StartApp.launch(MainActivity.class, launch);
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), toLogin.getComponent().getClassName());

        AuthenticateActivity login = logIn(toLogin, "ann@example.com", "secret");

        // nextStarted waits for the activity that login starts once the server has replied.
        Intent afterLogin = nextStarted(login);
        assertNotNull(afterLogin);
        assertEquals(MainActivity.class.getName(), afterLogin.getComponent().getClassName());
        // The "just logged in" extra marks the hand-off from login; the home checks below run with
        // it set.
        assertTrue(afterLogin.getBooleanExtra("just logged in", false));
        // The -1 default makes an unset uid fail the check rather than match by accident.
        assertEquals(1, prefs.getInt("uid", -1));
        assertEquals("Ann", prefs.getString("alias", ""));

        // MainActivity is built from the exact intent that login produced.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, afterLogin).setup().get();
        // Idling lets pending fragment transactions commit before the manager is queried by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("HomeFragment"));
        // isAdded shows the fragment is attached, not merely found.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("HomeFragment").isAdded());
    }

    @Test
    public void wrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        // No alias is sent; only the email and password matter for this check.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "bob@example.com", "user_password", "pw"));
        // With a null intent, the login screen is opened directly instead of through
        // MainActivity's redirect.
        AuthenticateActivity login = logIn(null, "bob@example.com", "wrong");

        // A rejected password must start no activity within nextStarted's wait, so the result is
        // null.
        assertEquals(null, nextStarted(login));
        // uid keeps the -1 default because nothing was stored.
        assertEquals(-1, prefs.getInt("uid", -1));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the toolbar holds the filter and the features button
    public void anAdminAccountOpensTheDatabaseBrowserAndTheSixWpFeatures() throws Exception {
        // The is_admin assertion below depends on logging in with this address.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "admin@example.com", "user_password", "pw"));
        // The intent started by login is passed straight to StartApp.launch, which chains the
        // login and home screens.
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class,
                nextStarted(logIn(null, "admin@example.com", "pw")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("is_admin", false));

        // The menu is read from the Toolbar view itself, since its items are looked up there.
        android.view.Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_browse_local_database).isVisible());
        // performIdentifierAction runs the item's handler as a tap would; 0 passes no flags.
        menu.performIdentifierAction(R.id.action_browse_local_database, 0);
        assertEquals(AndroidDatabaseManager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The features entry is an action view, a TextView inside the toolbar, so it is clicked as
        // a view rather than as a menu item.
        TextView features = (TextView) menu.findItem(R.id.action_new_feature).getActionView();
        assertTrue(features.isShown());
        assertEquals("6WP Features", features.getText().toString());
        features.performClick();
        // The dialog arrives through a fragment transaction, so the looper must run before the
        // "dialog" tag is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NewFeatureDialog);
    }

    @Test
    public void aPatientAccountIsOfferedItsAssignedTestInTheClinicalFlow() throws Exception {
        // The local tables of the user1 database are emptied so rows left by earlier tests do not
        // change what the clinical flow shows.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "patient@example.com", "user_password", "pw"));
        // the clinician assigns a lactulose test
        AppUtils.postData(Map.of("script_name", "insert_clinician_prefs.php", "user_email", "patient@example.com",
                "user_password", "pw", "post_data", "[{\"cr_id\":7,\"created_on\":1700000000000,\"cr_type\":1,"
                        + "\"cr_extra\":\"Lactulose\",\"stfid\":3,\"status\":0,\"cl_pref_vals\":[]}]"));
        // The result is ignored; the call only waits until login has stored the patient's
        // preferences.
        nextStarted(logIn(null, "patient@example.com", "pw"));
        assertTrue(prefs.getBoolean("is_patient", false));
        // the patient took a practice reading; the flow's sync has fetched the request
        new BreathTestRepository(new DataStore().host).insertTest(new com.prirovo.healthcare.DataTypes.Test(1, 0,
                System.currentTimeMillis(), 10, -1, 1, "Android", "1", "14.2", "", "", 10, 1, 0, 0, 0));
        // The get_clinician_prefs reply is stored through ClinicianRequestSource, so the request
        // posted earlier with insert_clinician_prefs.php is held locally.
        new ClinicianRequestSource().save(AppUtils.postData(Map.of("script_name", "get_clinician_prefs.php",
                "user_email", "patient@example.com", "user_password", "pw")));
        // The clinical sync time is stamped with now, next to the request just saved.
        prefs.edit().putLong("Clinical Last Sync Time", System.currentTimeMillis()).commit();

        Activity flow = StartApp.launch(ClinicalFlowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClinicalFlowActivity.class));
        // With the request pending, the primary button is expected to read the set-date string.
        assertEquals(flow.getString(R.string.clinical_btn_set_date),
                ((TextView) flow.findViewById(R.id.btn_primary)).getText().toString());
        // The secondary button opens an AlertDialog. Confirming it with the positive button is
        // what precedes the challenge check and the start of BreathActivity.
        flow.findViewById(R.id.btn_secondary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The challenge label matches the request's cr_extra value.
        assertEquals("Lactulose", ClinicalManager.INSTANCE.getCurrentChallenge().label);
        assertEquals(BreathActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
    }
}
