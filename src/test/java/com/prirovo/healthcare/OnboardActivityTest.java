package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnboardActivityTest {
    /**
     * A new server is started for each test in setUp and stopped in tearDown, so no server is
     * shared between tests.
     */
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The address is stored before the signup is posted, and logIn writes it again later.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "gil@example.com",
                "user_password", "pw", "user_alias", "Gil"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the signed-up account's stored login (uid 1), with is_admin true; the test then
     * expects the reset item to be visible.
     */
    private void logIn() {
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).putInt("uid", 1)
                .putString("alias", "Gil").putString("email", "gil@example.com").putString("pwd", "pw")
                .putString("intercom_hmac", "h").putBoolean("is_admin", true).commit();
    }

    /** Steps through the three pages (the text button is hidden on the middle one, so it is swiped) and finishes. */
    private Intent pageThrough(OnboardActivity onboard) {
        ViewPager pager = onboard.findViewById(R.id.container);
        Button next = onboard.findViewById(R.id.welcome_screen_button_text);
        TextView title = pager.getChildAt(0).findViewById(R.id.section_title);
        assertEquals(onboard.getString(R.string.onboarding_section_title_1), title.getText().toString());
        assertEquals(View.GONE, onboard.findViewById(R.id.welcome_indicator_0).getVisibility());

        // The first page shows the text button and hides indicator 0; a click moves the pager to
        // page 1.
        next.performClick();
        // Lets queued main-thread work run so the page change and the visibility updates are in
        // place before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, onboard.findViewById(R.id.welcome_indicator_0).getVisibility());

        // The button is hidden on page 1, so the pager is set to page 2 directly, where the button
        // shows the finish text again.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(onboard.getString(R.string.onboarding_finish_text), next.getText().toString());
        next.performClick();
        assertTrue(onboard.isFinishing());
        // The activity is finishing, so the intent it started says where onboarding leads.
        return shadowOf(onboard).getNextStartedActivity();
    }

    @Test
    public void resetStateOnboardsAgainAndFinishesToLoginOrToTheStoredAccount() throws Exception {
        logIn();
        // The package's launch intent starts MainActivity the way a launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, launch);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_reset_state).isVisible());
        // The handler is called directly with the menu item rather than through a click.
        main.onOptionsItemSelected(menu.findItem(R.id.action_reset_state));
        Intent toOnboard = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardActivity.class.getName(), toOnboard.getComponent().getClassName());
        // The reset removed the stored email, and the onboarding intent is kept for the two
        // launches below.
        assertFalse(prefs.contains("email"));

        Intent afterReset = pageThrough((OnboardActivity) StartApp.launch(OnboardActivity.class, toOnboard));
        assertEquals(AuthenticateActivity.class.getName(), afterReset.getComponent().getClassName());

        // With the login stored again, the same onboarding intent now has to lead to the main
        // screen.
        logIn();
        Intent withAccount = pageThrough((OnboardActivity) StartApp.launch(OnboardActivity.class, toOnboard));
        assertEquals(MainActivity.class.getName(), withAccount.getComponent().getClassName());
    }
}
