/*
 * Checks that starting MainActivity downloads the food catalogue, with its foods, combos and
 * recipes, from a local BackendServer into the database. It also checks that a later start keeps
 * the stored copy while the stored catalogue version is current. setUp starts a new server and
 * points the app at it. It then signs an account up and stores its credentials, so the app starts
 * as a signed-in user. startApp launches the activity and waits for the background tasks it queued
 * to finish before their results are read.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import data.DatabaseHelper;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoodDownloadTaskTest {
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

    /** Starts the launcher and lets the server tasks it sends (one after the other) finish and report. */
    private MainActivity startApp() throws InterruptedException {
        // The launcher's own intent starts the activity as a tap on the app icon would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every task queued before it has finished; after 10 seconds the assert fails.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper afterwards lets the finished tasks' main-thread callbacks run.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void startDownloadsTheCatalogueOnceAndKeepsItWhileItsVersionIsCurrent() throws Exception {
        MainActivity main = startApp();
        FoodSearchAdapter foods = new FoodSearchAdapter(main, false);
        // -1 is only the default for a missing key; version 3 shows the download stored the
        // catalogue's version.
        assertEquals(3, prefs.getInt("food_db_version", -1));
        assertEquals(10, foods.countFoods());
        assertEquals("Apple", foods.getFood(1).label);
        assertEquals(1, foods.loadCombos().size());
        // Combo and recipe contents are fetched by the long keys the downloaded catalogue gives
        // them.
        assertEquals(2, foods.getComboContents(1600000100000L).size());
        assertEquals("Garlic rice", foods.getRecipes().get(0).title);
        assertEquals(2, foods.getRecipeSteps(1600000200000L).size());
        assertEquals(2, foods.getRecipeCategories(foods.getRecipes()).size());

        // A later start sends the stored version: the server answers 'K' and the stored catalogue stays as it is.
        main.getSession().getWritableDatabase().delete("foods", "fid = ?", new String[]{"1"});
        // Deleting one food makes a second download visible: a re-fetch would bring the count back
        // to 10, while 9 shows the stored catalogue was kept.
        startApp();
        assertEquals(9, foods.countFoods());
        assertEquals(3, prefs.getInt("food_db_version", -1));
    }
}
