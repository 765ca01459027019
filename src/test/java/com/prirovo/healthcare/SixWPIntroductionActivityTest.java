package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SixWPIntroductionActivityTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl6WDP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_start_plan).performClick();
        Intent q = shadowOf(main).getNextStartedActivity();
        System.out.println("next " + q);
        prefs.edit().putInt("current page", 14).commit();
        Activity qa = StartApp.launch(com.prirovo.healthcare.QuestionnaireActivity.class, q);
        shadowOf(Looper.getMainLooper()).idle();
        qa.findViewById(R.id.question_6WP_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        qa.findViewById(R.id.onboarding_6WP_btn).performClick();
        Intent intro = shadowOf(qa).getNextStartedActivity();
        System.out.println("next " + intro);
        Activity ia = StartApp.launch(com.prirovo.healthcare.SixWPIntroductionActivity.class, intro);
        for (int i = 0; i < 6; i++) {
            ia.findViewById(R.id.btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent meal = shadowOf(ia).getNextStartedActivity();
        System.out.println("next " + meal);
        for (int i = 0; i < 40 && server.rows("ann@example.com", "plan_progress").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("server " + server.rows("ann@example.com", "plan_progress") + server.rows("ann@example.com", "plan_state"));
    }
}
