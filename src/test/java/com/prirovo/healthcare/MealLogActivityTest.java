package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.Map;

import app.data.FoodSearchAdapter;
import app.ui2.LogMenuSheet;
import data.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MealLogActivityTest {
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown row of the suggestion list whose label is the given one. */
    private static View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvFoodLabel);
            if (name != null && label.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void mealPickedFromTheDownloadedCatalogueIsSavedAndUploaded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && new FoodSearchAdapter(main, false).countFoods() == 0; i++) {
            idle();
        }

        main.fabMenu.expand();
        idle();
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        menu.getView().findViewById(R.id.meal_layout).performClick();
        Intent toMealLog = shadowOf(main).getNextStartedActivity();
        assertEquals(MealLogActivity.class.getName(), toMealLog.getComponent().getClassName());
        MealLogActivity mealLog = (MealLogActivity) StartApp.launch(MealLogActivity.class, toMealLog);

        ((EditText) mealLog.findViewById(R.id.et_meal_search)).setText("Apple");
        RecyclerView suggestions = mealLog.findViewById(R.id.rv_meal_suggestions);
        View apple = null;
        for (int i = 0; i < 100 && apple == null; i++) {
            idle();
            apple = row(suggestions, "Apple");
        }
        assertNotNull(apple);
        apple.findViewById(R.id.rlViewWrapper).performClick();
        idle();
        mealLog.findViewById(R.id.btn_log_meal).performClick();
        idle();
        mealLog.getSupportFragmentManager().findFragmentByTag("MealLogConfirmFragment").getView()
                .findViewById(R.id.btnDone).performClick();

        List<JsonObject> logs = server.rows(EMAIL, "meal_logs");
        for (int i = 0; i < 100 && logs.isEmpty(); i++) {
            idle();
            logs = server.rows(EMAIL, "meal_logs");
        }
        assertEquals(1, logs.size());
        assertEquals("Apple", server.rows(EMAIL, "meals").get(0).get("label").getAsString());
        assertEquals(1, server.rows(EMAIL, "meal_contents").size());
        assertTrue(mealLog.isFinishing());
        // the reply marks the local rows uploaded
        int pending = 1;
        for (int i = 0; i < 100 && pending > 0; i++) {
            idle();
            try (Cursor c = main.getSession().getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM meal_logs WHERE uploaded = 0", null)) {
                c.moveToFirst();
                pending = c.getInt(0);
            }
        }
        assertEquals(0, pending);
    }

    @Test
    public void cameraItemTakesAPhotoAndOpensTheMealLogWithIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a device, the public folders (Pictures) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.fabMenu.expand();
        idle();
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        menu.getView().findViewById(R.id.photo_logging).performClick();

        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent toMealLog = shadowOf(main).getNextStartedActivity();
        assertEquals(MealLogActivity.class.getName(), toMealLog.getComponent().getClassName());
        assertTrue(toMealLog.getBooleanExtra("is_quick_log", false));
        // the photo the meal log logs is the file the camera was told to write
        assertEquals(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(),
                Uri.parse(toMealLog.getStringExtra("photo")).getLastPathSegment());
    }
}
