/*
 * Walks the device steps after signup. The practice breath linking screen leads to the device
 * introduction, which either goes on to the scan or skips to the great job screen. The great job
 * screen then moves on to the home screen after a delay. setUp stores a logged-in user, and next
 * reads started activities from the application, so starts made by any of the screens are seen in
 * order.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceIntroductionTutorialActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("uid", 1).putString("alias", "Ida").putString("email", "ida@example.com")
                .putString("pwd", "pw").putString("intercom_hmac", "h").commit();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theIntroductionGoesOnToPairingOrSkipsToTheGreatJobScreenAndHome() {
        Activity practice = StartApp.launch(LinkingScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LinkingScreenActivity.class)
                        .putExtra("linking screen to load", "practice breath").putExtra("just signed up", true));
        practice.findViewById(R.id.linking_screen_btn).performClick();
        Intent toIntro = next();
        assertEquals(DeviceIntroductionTutorialActivity.class.getName(), toIntro.getComponent().getClassName());
        // Leaving the practice screen sets the device intro tutorial flag in the preferences.
        assertTrue(prefs.getBoolean("device intro tutorial", false));
        assertTrue(practice.isFinishing());

        Activity intro = StartApp.launch(DeviceIntroductionTutorialActivity.class, toIntro);
        intro.findViewById(R.id.device_introduction_btn).performClick();
        assertEquals(DeviceScanActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // The same intent is reused to open the introduction again, this time to take the skip
        // button.
        intro = StartApp.launch(DeviceIntroductionTutorialActivity.class, toIntro);
        intro.findViewById(R.id.device_introduction_btn_skip).performClick();
        Intent greatJob = next();
        assertEquals("great job", greatJob.getStringExtra("linking screen to load"));
        assertTrue(intro.isFinishing());

        Activity done = StartApp.launch(LinkingScreenActivity.class, greatJob);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Nothing starts within 3 s, but one more second starts MainActivity, so the great job
        // screen waits between 3 and 4 s of looper time.
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(done.isFinishing());
    }
}
