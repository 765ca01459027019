/*
 * Robolectric tests of meal logging end to end. Meals are opened from the log menu or the camera,
 * filled with catalogue and custom foods and their amounts, confirmed, and then checked in the
 * local tables and in the rows the BackendServer received; viewing, editing, deleting, undoing a
 * delete and restoring from the server are covered too. setUp resets the DatabaseHelper singleton,
 * empties the user1 tables, starts a server, signs the account up and stores login preferences.
 * The helpers form a chain: startMain, then openMealLog, then pick and enterAmount, then
 * logAndFinish, which hands the result to MainActivity, then openTodaysMeal, which reaches the
 * viewer through today's card chart. Asynchronous work is awaited with polling loops around idle.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Transformer;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.NotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.data.MealDatabase;
import app.data.NotificationAdapter;
import app.ui2.DailyCardViewHolder;
import app.ui2.HomeFragmentTest;
import app.ui2.LogMenuSheet;
import data.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MealLogActivityTest {
    /**
     * One address for the signup, the stored preferences and every server row lookup.
     */
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes the getInstance call below open a new helper.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the database outlives a test: start from an empty one
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        // These are stored after signup, so every launch starts as this logged-in account.
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idle, short sleep, idle again: the first pass runs what is queued, the sleep gives
     * background replies time to post, and the second pass runs those posts.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown row of the suggestion list whose label is the given one. */
    private static View row(RecyclerView list, String label) {
        // Only laid-out children are searched. A row that is not yet bound gives null, and callers
        // keep polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvFoodLabel);
            if (name != null && label.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The app started from the launcher, once the server tasks it sends at start (one after the other: the food
     * catalogue first, then the user's data) have finished and reported, so no late reply reloads the day cards.
     */
    private static MainActivity startMain() throws InterruptedException {
        // A buildActivity call without an intent starts the activity as the launcher would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // A ten-second bound turns a stuck startup task into a failure instead of a hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
        return main;
    }

    /** The meal screen as the log menu's meal button opens it. */
    private static MealLogActivity openMealLog(MainActivity main) throws InterruptedException {
        // expand() shows the log menu, which is found under the "MenuFragment" tag once the looper
        // has idled.
        main.fabMenu.expand();
        idle();
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        menu.getView().findViewById(R.id.meal_layout).performClick();
        // The meal button only starts an intent; the test launches MealLogActivity with that
        // intent itself.
        Intent toMealLog = shadowOf(main).getNextStartedActivity();
        assertEquals(MealLogActivity.class.getName(), toMealLog.getComponent().getClassName());
        return (MealLogActivity) StartApp.launch(MealLogActivity.class, toMealLog);
    }

    /** Searches for the food and taps its row. */
    private static void pick(MealLogActivity mealLog, String food) throws InterruptedException {
        ((EditText) mealLog.findViewById(R.id.et_meal_search)).setText(food);
        // Suggestions appear some time after the text changes, so the row is polled for, up to 100
        // rounds.
        RecyclerView suggestions = mealLog.findViewById(R.id.rv_meal_suggestions);
        View row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            idle();
            row = row(suggestions, food);
        }
        assertNotNull(row);
        // The click goes to the row's rlViewWrapper child, not to the row root.
        row.findViewById(R.id.rlViewWrapper).performClick();
        idle();
    }

    @Test
    public void mealPickedFromTheDownloadedCatalogueIsSavedAndUploaded() throws Exception {
        MainActivity main = startMain();
        MealLogActivity mealLog = openMealLog(main);
        pick(mealLog, "Apple");
        // The log button shows the confirmation fragment, and its btnDone completes the logging.
        mealLog.findViewById(R.id.btn_log_meal).performClick();
        idle();
        mealLog.getSupportFragmentManager().findFragmentByTag("MealLogConfirmFragment").getView()
                .findViewById(R.id.btnDone).performClick();

        // Uploads finish asynchronously, so the meal_logs rows are polled for.
        List<JsonObject> logs = server.rows(EMAIL, "meal_logs");
        for (int i = 0; i < 100 && logs.isEmpty(); i++) {
            idle();
            logs = server.rows(EMAIL, "meal_logs");
        }
        assertEquals(1, logs.size());
        // A single-food meal gives one row in each of the meals, meal_contents and meal_logs
        // families.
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
    public void comboLoggedAtAnEarlierTimeKeepsThatTimeAsItsConsumedTime() throws Exception {
        MainActivity main = startMain();
        // a catalogue whose garlic rice is served by one and a half bowls
        main.getSession().getWritableDatabase().execSQL("UPDATE combos SET serving_size_nu = 1.5");
        MealLogActivity mealLog = openMealLog(main);
        // eaten at midnight, not now
        mealLog.findViewById(R.id.tv_meal_time).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        // updateTime(0, 0) sets 00:00, so the meal time differs from the current time.
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pick(mealLog, "Garlic rice");
        mealLog.findViewById(R.id.btn_log_meal).performClick();
        idle();
        mealLog.getSupportFragmentManager().findFragmentByTag("MealLogConfirmFragment").getView()
                .findViewById(R.id.btnDone).performClick();
        idle();

        try (Cursor meal = main.getSession().getReadableDatabase().rawQuery("SELECT m_consumed_ms FROM meal_logs", null);
             Cursor combo = main.getSession().getReadableDatabase().rawQuery("SELECT m_consumed_ms FROM combo_logs", null)) {
            assertTrue(meal.moveToFirst());
            assertTrue(combo.moveToFirst());
            // A time before startOfDay + 60,000 ms shows the picked midnight was kept rather than
            // replaced by now.
            assertTrue(meal.getLong(0) < AppUtils.startOfDay(System.currentTimeMillis()) + 60_000L);
            // The combo log has the same consumed time as the meal it belongs to.
            assertEquals(meal.getLong(0), combo.getLong(0));
        }
        // the server gets the logged amount: one serving, 1.5 bowls
        assertEquals(1.5, awaitRows("combo_logs", 1).get(0).get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void cameraItemTakesAPhotoAndOpensTheMealLogWithIt() throws Exception {
        // Both permissions are granted before the photo item is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering a ResolveInfo for ACTION_IMAGE_CAPTURE lets the capture intent resolve to an
        // activity in the test's package manager.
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

        // The capture is started for a result, and its intent carries the output URI in
        // EXTRA_OUTPUT.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // RESULT_OK with null data: the photo is identified only by the EXTRA_OUTPUT file the app
        // chose.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent toMealLog = shadowOf(main).getNextStartedActivity();
        assertEquals(MealLogActivity.class.getName(), toMealLog.getComponent().getClassName());
        // is_quick_log is true on this camera path.
        assertTrue(toMealLog.getBooleanExtra("is_quick_log", false));
        // the photo the meal log logs is the file the camera was told to write
        assertEquals(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(),
                Uri.parse(toMealLog.getStringExtra("photo")).getLastPathSegment());
    }

    /** Sets the amount (and a unit picked from the drop-down, or -1 for as is) in the open amount dialog and saves. */
    private static void enterAmount(MealLogActivity mealLog, String amount, int unit) throws InterruptedException {
        // Idling first lets the amount dialog's fragment transaction commit before the "dialog"
        // lookup.
        idle();
        View dialog = mealLog.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((EditText) dialog.findViewById(R.id.et_quantity)).setText(amount);
        // A unit of -1 skips the drop-down and keeps the unit shown.
        if (unit >= 0) {
            dialog.findViewById(R.id.dropdown_units).performClick();
            // The drop-down opens as a popup window whose content is a ListView; unit is the item
            // index.
            ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // For example, enterAmount(mealLog, "2", 3) picks item 3, which the custom-food test
            // expects to read as ounces: "Apple (2 oz)".
            shadowOf(options).performItemClick(unit);
        }
        dialog.findViewById(R.id.button_submit).performClick();
        idle();
    }

    /** Logs the picked items and closes the "Meal logged" screen; the app gets the screen's result. */
    private static void logAndFinish(MainActivity main, MealLogActivity mealLog) throws InterruptedException {
        mealLog.findViewById(R.id.btn_log_meal).performClick();
        idle();
        mealLog.getSupportFragmentManager().findFragmentByTag("MealLogConfirmFragment").getView()
                .findViewById(R.id.btnDone).performClick();
        idle();
        // Robolectric does not pass results between separately built activities, so MainActivity
        // is given the meal screen's result code and data here.
        shadowOf(main).receiveResult(mealLog.getIntent(), shadowOf(mealLog).getResultCode(), shadowOf(mealLog).getResultIntent());
        idle();
    }

    /** Today's home card, its meal bar tapped and the detail's title tapped: the meal viewer it opens. */
    private static ViewMealLogActivity openTodaysMeal(MainActivity main) throws InterruptedException {
        // Refreshing reloads the current fragment so today's card includes the new meal.
        main.refreshCurrentFragment();
        idle();
        RecyclerView cards = main.findViewById(R.id.rv_daily_cards);
        // The list is measured and laid out at 480 by 800 px by hand, so it has child views to
        // search.
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 800);
        DailyCardViewHolder today = null;
        for (int i = 0; i < cards.getChildCount() && today == null; i++) {
            RecyclerView.ViewHolder holder = cards.getChildViewHolder(cards.getChildAt(i));
            if (holder instanceof DailyCardViewHolder && "Today".contentEquals(((DailyCardViewHolder) holder).titleView.getText())) {
                today = (DailyCardViewHolder) holder;
            }
        }
        // The first entry of the first bar data set is taken as the meal to tap.
        Entry meal = today.breathMealChart.getData().getBarData().getDataSetByIndex(0).getEntryForIndex(0);
        // The chart is drawn once onto an off-screen bitmap before its transformer converts the
        // entry's x and y into pixel coordinates.
        today.breathMealChart.draw(new Canvas(Bitmap.createBitmap(today.breathMealChart.getWidth(),
                today.breathMealChart.getHeight(), Bitmap.Config.ARGB_8888)));
        Transformer transformer = today.breathMealChart.getTransformer(YAxis.AxisDependency.LEFT);
        float x = transformer.xToPixel(meal.getX());
        float y = transformer.yToPixel(meal.getY());
        // A down and then an up at the same point, 10 ms apart, make a tap on that bar.
        today.breathMealChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        today.breathMealChart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The detail title bar then starts the viewer, whose intent is launched by hand.
        today.itemView.findViewById(R.id.daily_detail_title_bar).performClick();
        Intent toViewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewMealLogActivity.class.getName(), toViewer.getComponent().getClassName());
        ViewMealLogActivity viewer = (ViewMealLogActivity) StartApp.launch(ViewMealLogActivity.class, toViewer);
        idle();
        return viewer;
    }

    private List<JsonObject> awaitRows(String family, int count) throws InterruptedException {
        List<JsonObject> rows = server.rows(EMAIL, family);
        // This waits for an exact count, for up to 150 rounds, so it also covers rows
        // disappearing, as in awaitRows("meal_logs", 0) after a delete.
        for (int i = 0; i < 150 && rows.size() != count; i++) {
            idle();
            rows = server.rows(EMAIL, family);
        }
        // If the count never matches, the assertion fails with the last size seen.
        assertEquals(count, rows.size());
        return rows;
    }

    @Test
    public void mealWithACustomFoodIsViewedEditedAndDeletedWithTheServerFollowing() throws Exception {
        MainActivity main = startMain();
        MealLogActivity mealLog = openMealLog(main);
        // two ounces of apple, and a soup that is not in the catalogue
        pick(mealLog, "Apple");
        RecyclerView selected = mealLog.findViewById(R.id.rv_meal_selected);
        selected.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        // The apple's amount is 2 of drop-down item 3.
        enterAmount(mealLog, "2", 3);
        ((EditText) mealLog.findViewById(R.id.et_meal_search)).setText("Lentil soup");
        RecyclerView suggestions = mealLog.findViewById(R.id.rv_meal_suggestions);
        View add = null;
        for (int i = 0; i < 100 && add == null; i++) {
            idle();
            // With no catalogue match, the list offers tvAddIngredients, which is polled for.
            add = suggestions.findViewById(R.id.tvAddIngredients);
        }
        assertEquals(mealLog.getString(R.string.add_custom_food), ((TextView) add).getText().toString());
        add.performClick();
        // An amount of 1 with the unit unchanged yields "(1 units)" in the viewer.
        enterAmount(mealLog, "1", -1);
        // Two selected rows: the apple and the soup.
        assertEquals(2, selected.getChildCount());
        logAndFinish(main, mealLog);

        List<JsonObject> logs = awaitRows("meal_logs", 1);
        List<JsonObject> contents = awaitRows("meal_contents", 2);
        // A content row with custom_food_created_on above 0 marks the custom soup.
        assertTrue(contents.stream().anyMatch(c -> c.get("custom_food_created_on").getAsLong() > 0));

        // the viewer shows both lines
        ViewMealLogActivity viewer = openTodaysMeal(main);
        View shown = viewer.getWindow().getDecorView();
        // HomeFragmentTest.hasText searches the viewer's whole window for the label.
        assertTrue(HomeFragmentTest.hasText(shown, "Apple (2 oz)"));
        assertTrue(HomeFragmentTest.hasText(shown, "Lentil soup (1 units)"));
        // the meal's total, in ounces for a user in the US
        String total = ((TextView) viewer.findViewById(R.id.food_detail_serving_size)).getText().toString();
        // The total string doubles as the failure message.
        assertTrue(total, total.endsWith(" oz"));

        // an edit logs the meal anew and the server drops the log it replaces
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        // action_edit starts a MealLogActivity for the same meal, launched here from the viewer's
        // next started intent.
        MealLogActivity edit = (MealLogActivity) StartApp.launch(MealLogActivity.class, shadowOf(viewer).getNextStartedActivity());
        logAndFinish(main, edit);
        // The loop waits until the server holds exactly one meal log whose logged_on differs from
        // the original, so the new log has replaced the old one.
        long first = logs.get(0).get("logged_on").getAsLong();
        for (int i = 0; i < 150 && (logs.size() != 1 || logs.get(0).get("logged_on").getAsLong() == first); i++) {
            idle();
            logs = server.rows(EMAIL, "meal_logs");
        }
        assertEquals(1, logs.size());
        assertNotEquals(first, logs.get(0).get("logged_on").getAsLong());

        // a delete removes it on the server too
        viewer = openTodaysMeal(main);
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the confirmed delete run before the viewer's state is checked.
        idle();
        // the viewer of the deleted meal closes, handing its result back
        assertTrue(viewer.isFinishing());
        // The viewer's result is passed to MainActivity before the wait for the server to hold no
        // meal_logs row.
        shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        awaitRows("meal_logs", 0);
    }

    @Test
    public void undoAfterDeletingAMealFromTheDayCardsBringsBackItsBreathReminders() throws Exception {
        MainActivity main = startMain();
        MealLogActivity mealLog = openMealLog(main);
        pick(mealLog, "Apple");
        logAndFinish(main, mealLog);
        // longForQuery reads the first column of the first row: here, the only meal's consumed
        // time.
        long consumed = DatabaseUtils.longForQuery(main.getSession().getReadableDatabase(), "SELECT m_consumed_ms FROM meal_logs", null);
        // Logging one meal is expected to schedule three BREATH notifications.
        assertEquals(3, new NotificationAdapter(main).getIdsByType(NotificationType.BREATH).size());

        // deleted from its viewer, then the snackbar's UNDO on the day cards
        ViewMealLogActivity viewer = openTodaysMeal(main);
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        idle();
        // The delete must remove all of the BREATH entries.
        assertTrue(new NotificationAdapter(main).getIdsByType(NotificationType.BREATH).isEmpty());
        // The snackbar's action button is found on MainActivity through Material's snackbar_action
        // id.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();

        // the three reminders are back, and the first, when due, shows
        assertEquals(3, new NotificationAdapter(main).getIdsByType(NotificationType.BREATH).size());
        for (ScheduledAlarm alarm : shadowOf(NotifyTests.alarmManager()).getScheduledAlarms()) {
            // The alarm due one hour (3,600,000 ms) after the consumed time is fired directly
            // through the shadow alarm manager.
            if (alarm.getTriggerAtMs() == consumed + 3600000L) {
                shadowOf(NotifyTests.alarmManager()).fireAlarm(alarm);
            }
        }
        idle();
        NotificationManager shown = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Time to take a breath test", shadowOf(shown).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void anAmountWithDecimalsSavesUnchangedWhereTheLocaleWritesADecimalComma() throws Exception {
        // The default locale is JVM-wide, so it is saved and restored in finally to keep it from
        // leaking into later tests.
        Locale before = Locale.getDefault();
        // Locale.GERMANY writes decimals with a comma; the amount has to survive two saves under
        // it.
        Locale.setDefault(Locale.GERMANY);
        try {
            MealLogActivity mealLog = openMealLog(startMain());
            pick(mealLog, "Apple");
            RecyclerView selected = mealLog.findViewById(R.id.rv_meal_selected);
            selected.getChildAt(0).findViewById(R.id.iv_edit).performClick();
            // The amount is typed with a decimal point.
            enterAmount(mealLog, "2.5", -1);
            // opened again and saved as it shows
            selected.getChildAt(0).findViewById(R.id.iv_edit).performClick();
            idle();
            // The dialog is reopened and submitted as shown, without any edit.
            mealLog.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.button_submit).performClick();
            idle();
            selected.getChildAt(0).findViewById(R.id.iv_edit).performClick();
            idle();
            View dialog = mealLog.getSupportFragmentManager().findFragmentByTag("dialog").getView();
            // After both saves, the field shows "2.50": two decimals, with the point kept.
            assertEquals("2.50", ((EditText) dialog.findViewById(R.id.et_quantity)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void photoOfAMealRestoredFromTheServerComesFromThePhotoStore() throws Exception {
        // a meal logged on another phone a minute ago: its rows are on the server, its photo in the photo store
        long at = System.currentTimeMillis() - 60000;
        // The photo name joins uid 1 and the log time, and getPhotoKey(1, photo) gives the store
        // key it is uploaded under.
        String photo = "meal_1_" + at + ".jpg";
        File shot = File.createTempFile("meal", ".jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // An 8 by 8 JPEG, just so there is a real image file to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TransferUtility.builder().defaultBucket(AppUtils.PhotoStorage.BUCKET).build()
                .upload(AppUtils.PhotoStorage.getPhotoKey(1, photo), shot);
        Gson gson = new Gson();
        // The meal, its content and its log are posted as JSON arrays; the log's photo field names
        // the uploaded file.
        AppUtils.postData(Map.of("script_name", "insert_all_meal_data.php", "user_email", EMAIL, "user_password", "secret",
                "meals", gson.toJson(List.of(new Meal(1, at, "Apple", ""))),
                "meal_contents", gson.toJson(List.of(new MealContent(1, at, 1, 2f, 7))),
                "meal_logs", gson.toJson(List.of(new MealLog(1, at, at, at, photo, "")))));

        MainActivity main = startMain();
        // The loop waits until the meal downloaded at startup is in the local MealDatabase.
        for (int i = 0; i < 100 && new MealDatabase(main).getMealLog(at, 1) == null; i++) {
            idle();
        }
        // No local copy of the photo exists, so the image the viewer shows has to come from the
        // photo store.
        assertFalse(new File(main.getFilesDir(), photo).exists());
        ViewMealLogActivity viewer = openTodaysMeal(main);
        ImageView viewed = viewer.findViewById(R.id.ivMealPicImage);
        // The image loads asynchronously, so the drawable is polled for.
        for (int i = 0; i < 100 && viewed.getDrawable() == null; i++) {
            idle();
        }
        assertNotNull(viewed.getDrawable());

        // edited, the meal keeps its photo: the "Meal logged" screen shows it
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        MealLogActivity edit = (MealLogActivity) StartApp.launch(MealLogActivity.class, shadowOf(viewer).getNextStartedActivity());
        // The log button is pressed with the edit's items left as opened.
        edit.findViewById(R.id.btn_log_meal).performClick();
        idle();
        ImageView confirmed = edit.getSupportFragmentManager().findFragmentByTag("MealLogConfirmFragment").getView()
                .findViewById(R.id.iv_meal_image);
        // The loop waits for a BitmapDrawable, not just any drawable, before the assertion.
        for (int i = 0; i < 100 && !(confirmed.getDrawable() instanceof BitmapDrawable); i++) {
            idle();
        }
        assertTrue(confirmed.getDrawable() instanceof BitmapDrawable);
    }
}
