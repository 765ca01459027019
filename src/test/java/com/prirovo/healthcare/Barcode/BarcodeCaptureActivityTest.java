package com.prirovo.healthcare.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import backend.BackendServer;

import data.DatabaseHelper;

import com.google.android.material.chip.Chip;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com",
                "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static boolean scannerItemShown(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_foodscanner).isVisible();
    }

    @Test
    public void adminMenuOpensTheScannerWhichAsksForABarcode() throws Exception {
        assertFalse(scannerItemShown(startApp()));

        prefs.edit().putBoolean("is_admin", true).commit();
        MainActivity main = startApp();
        assertTrue(scannerItemShown(main));
        shadowOf(main).clickMenuItem(R.id.action_foodscanner);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(216, started.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Chip prompt = scanner.findViewById(R.id.bottom_prompt_chip);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("Point your camera at a barcode", prompt.getText().toString());

        scanner.findViewById(R.id.close_button).performClick();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannerAsksForTheCameraAndLeavesWhenItIsRefused() {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(1343, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        scanner.onRequestPermissionsResult(1343, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }
}
