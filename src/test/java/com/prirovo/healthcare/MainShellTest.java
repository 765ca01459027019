/*
 * Robolectric tests of MainActivity's shell for a logged-in user: bottom navigation tabs, settings
 * rows, the device protection guide across recreation, logout, a reminder deep link and the
 * trends' blog stress tip. setUp starts a BackendServer and signs up an account. It then stores
 * login preferences, points both the server and blog address preferences at the server, and
 * launches from the launcher intent. The helpers tap a view, idle the main looper and return
 * whatever fragment content_frame holds, so each check sees committed transactions.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialogs.DigestiveAssistantDialog;
import app.ui2.ChallengesFragment;
import app.ui2.FoodTabsFragment;
import app.ui2.HomeFragment;
import app.ui2.LogoutFragment;
import app.ui2.MyDeviceFragment;
import app.ui2.PersonalSettingsFragment;
import app.ui2.ProtectionGuidelinesFragment;
import app.ui2.SettingsFragment;
import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    private BackendServer server;
    private SharedPreferences prefs;
    /**
     * The activity under test. Some tests replace it with a rebuilt or relaunched instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        // Android creates the manifest's content providers (Picasso's among them) as the app starts
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "fay@example.com",
                "user_password", "pw", "user_alias", "Fay"));
        // Saved login preferences make the launch open the home screen. The blog address points at
        // the same server, so the trends' blog content comes from it.
        prefs.edit().putInt("uid", 1).putString("alias", "Fay").putString("email", "fay@example.com")
                .putString("pwd", "pw").putString("intercom_hmac", "h")
                .putString(MainActivity.BLOG_ADDRESS_PREF, server.address()).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = (MainActivity) StartApp.launch(MainActivity.class, launch);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idling first lets a pending replace into content_frame commit before the lookup.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Positions are child indexes in bottom_navigation: 0 is home, 1 challenges, 3 food and 4
     * settings. Tapping 2 is expected to leave the shown fragment in place.
     */
    private Fragment tapTab(int position) {
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(position).performClick();
        return shown();
    }

    private Fragment tapInSettings(int id) {
        // The settings tab is opened first, so the row is looked up in the current settings view
        // each time.
        tapTab(4).getView().findViewById(id).performClick();
        return shown();
    }

    @Test
    public void eachTabOpensItsScreen() {
        // The home fragment is shown at launch without any tap.
        assertEquals("HomeFragment", shown().getTag());
        assertEquals("ChallengeTabFragment", tapTab(1).getTag());
        assertTrue(shown() instanceof ChallengesFragment);
        assertEquals("FoodTabFragment", tapTab(3).getTag());
        assertTrue(shown() instanceof FoodTabsFragment);
        assertEquals("oldSettingsFragment", tapTab(4).getTag());
        assertTrue(shown() instanceof SettingsFragment);
        // After settings, tab 2 keeps oldSettingsFragment on screen.
        assertEquals("oldSettingsFragment", tapTab(2).getTag());
        assertEquals("HomeFragment", tapTab(0).getTag());
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        assertTrue(tapInSettings(R.id.rlPersonalSettings) instanceof PersonalSettingsFragment);
        assertTrue(tapInSettings(R.id.flMy_Devices) instanceof MyDeviceFragment);
        assertEquals("ReminderTabFragment", tapInSettings(R.id.flReminders).getTag());
    }

    @Test
    public void theDeviceScreensProtectionGuideOutlivesTurningThePhoneAndOkStepsBack() {
        // recreate() needs an ActivityController, so the shell is rebuilt here from the launched
        // activity's intent instead of reusing main.
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        main = shell.get();
        tapInSettings(R.id.flMy_Devices).getView().findViewById(R.id.flCleaningAndCare).performClick();
        assertTrue(shown() instanceof ProtectionGuidelinesFragment);

        // recreate() destroys and rebuilds the activity, as a rotation would, so main must be
        // fetched again from the controller.
        shell.recreate();
        main = shell.get();

        // OK on the restored guide must go back to MyDeviceFragment, the screen it was opened
        // from.
        shown().getView().findViewById(R.id.protection_guide_ok_button).performClick();
        assertTrue(shown() instanceof MyDeviceFragment);
    }

    @Test
    public void confirmedLogoutClearsTheAccountAndReturnsToLogin() {
        Fragment logout = tapInSettings(R.id.btn_logout);
        assertTrue(logout instanceof LogoutFragment);
        // Cancel returns to settings and leaves the stored email untouched.
        logout.getView().findViewById(R.id.logout_cancel_button).performClick();
        assertTrue(shown() instanceof SettingsFragment);
        assertTrue(prefs.contains("email"));

        // Logout is opened again from settings, since the first LogoutFragment was left by
        // cancelling.
        tapInSettings(R.id.btn_logout).getView().findViewById(R.id.logout_confirm_button).performClick();
        assertTrue(main.isFinishing());
        assertEquals(AuthenticateActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("email"));
        assertFalse(prefs.contains("uid"));
        // The application's own credential check must also report nothing after logout.
        assertFalse(((CustomApplication) RuntimeEnvironment.getApplication()).hasSavedCredentials());
    }

    @Test
    public void theStressReminderLinkShowsItsLogOverTheTrends() {
        // as ReminderAdapter names the stress reminder's screen for its notification
        MainActivity linked = (MainActivity) StartApp.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("frag to load", "StressLogMenu"));
        // Idling lets the deep-link extra's fragment and sheet transactions commit.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = linked.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(home instanceof HomeFragment);
        // trendsFragment is a field of HomeFragment; the link must leave it visible.
        assertTrue(((HomeFragment) home).trendsFragment.isVisible());
        // The sheet is found by its "LogMenuSheet" tag and must be added on top of the trends.
        assertTrue(linked.getSupportFragmentManager().findFragmentByTag("LogMenuSheet").isAdded());
    }

    @Test
    public void theTrendsStressTipOpensTheServedBlogPost() throws Exception {
        // First run, with the default backend data.
        assertEquals("Why you should track your stress levels", stressTipTitle(main));

        // a blog whose first post has no description tag: the other posts are still read and the stress tip opens
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/backend-data.json"))).getAsJsonObject();
        // Only the sleep post loses its description; the stress post stays whole.
        data.getAsJsonObject("blog").getAsJsonObject("/sleep-your-microbiome/").remove("description");
        // The backend.data property is set only around this server's start and cleared right
        // after, so only this instance uses the edited file.
        System.setProperty("backend.data", Files.writeString(Files.createTempFile("backend-data", ".json"), data.toString()).toString());
        BackendServer blog = new BackendServer().start(0);
        System.clearProperty("backend.data");
        try {
            // Only the blog address moves to the new server; account requests still go to the one
            // from setUp.
            prefs.edit().putString(MainActivity.BLOG_ADDRESS_PREF, blog.address()).commit();
            MainActivity again = (MainActivity) StartApp.launch(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertEquals("Why you should track your stress levels", stressTipTitle(again));
        } finally {
            // The finally block stops the blog server even when an assertion fails.
            blog.stop();
        }
    }

    /** Opens the trends' stress tip once the blog's stress post is read, and gives the tip's title. */
    private static String stressTipTitle(MainActivity main) throws InterruptedException {
        // The readiness check polls until getBlogImageUrl(2) is non-null, for up to 100 rounds of
        // 50 ms. If it never becomes non-null, the steps below run anyway and the assertions
        // decide.
        for (int i = 0; i < 100 && main.getBlogImageUrl(2) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The trends button must lead to a visible stress_info_iv, which is tapped next.
        main.findViewById(R.id.home_trends_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View stressInfo = main.findViewById(R.id.stress_info_iv);
        assertEquals(View.VISIBLE, stressInfo.getVisibility());
        stressInfo.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The tip is a DialogFragment shown under the "dialog" tag.
        DialogFragment tip = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(tip instanceof DigestiveAssistantDialog);
        // The title is read from the dialog window's own view hierarchy.
        return ((TextView) tip.getDialog().findViewById(R.id.tv_blog_title)).getText().toString();
    }
}
