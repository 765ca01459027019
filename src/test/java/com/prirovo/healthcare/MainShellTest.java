package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ui2.ChallengesFragment;
import app.ui2.FoodTabsFragment;
import app.ui2.HomeFragment;
import app.ui2.LogoutFragment;
import app.ui2.MyDeviceFragment;
import app.ui2.PersonalSettingsFragment;
import app.ui2.SettingsFragment;
import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    private BackendServer server;
    private SharedPreferences prefs;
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
        prefs.edit().putInt("uid", 1).putString("alias", "Fay").putString("email", "fay@example.com")
                .putString("pwd", "pw").putString("intercom_hmac", "h").commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = (MainActivity) StartApp.launch(MainActivity.class, launch);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Fragment tapTab(int position) {
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(position).performClick();
        return shown();
    }

    private Fragment tapInSettings(int id) {
        tapTab(4).getView().findViewById(id).performClick();
        return shown();
    }

    @Test
    public void eachTabOpensItsScreen() {
        assertEquals("HomeFragment", shown().getTag());
        assertEquals("ChallengeTabFragment", tapTab(1).getTag());
        assertTrue(shown() instanceof ChallengesFragment);
        assertEquals("FoodTabFragment", tapTab(3).getTag());
        assertTrue(shown() instanceof FoodTabsFragment);
        assertEquals("oldSettingsFragment", tapTab(4).getTag());
        assertTrue(shown() instanceof SettingsFragment);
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
    public void confirmedLogoutClearsTheAccountAndReturnsToLogin() {
        Fragment logout = tapInSettings(R.id.btn_logout);
        assertTrue(logout instanceof LogoutFragment);
        logout.getView().findViewById(R.id.logout_cancel_button).performClick();
        assertTrue(shown() instanceof SettingsFragment);
        assertTrue(prefs.contains("email"));

        tapInSettings(R.id.btn_logout).getView().findViewById(R.id.logout_confirm_button).performClick();
        assertTrue(main.isFinishing());
        assertEquals(AuthenticateActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("email"));
        assertFalse(prefs.contains("uid"));
        assertFalse(((CustomApplication) RuntimeEnvironment.getApplication()).hasSavedCredentials());
    }
}
