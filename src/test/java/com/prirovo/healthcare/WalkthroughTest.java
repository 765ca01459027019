package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui2.LogMenuSheet;
import backend.BackendServer;
import data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/** The meal- and symptom-logging walkthroughs a new six-week-plan user gets on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putBoolean("database empty", false)
                .putLong("Last Sync Time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void mealWalkthroughPointsAtTheMenuThenAtTheMealButton() {
        // the plan's meal-logging intro: its last page's button opens the main screen
        LogMeal6WPActivity intro = (LogMeal6WPActivity) StartApp.launch(LogMeal6WPActivity.class, new Intent());
        intro.findViewById(R.id.btn_next).performClick();
        intro.findViewById(R.id.btn_next).performClick();
        Intent toMain = shadowOf(intro).getNextStartedActivity();
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, toMain);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_prompt_screen).getVisibility());
        assertEquals(main.getString(R.string.main_prompt_text),
                ((TextView) main.findViewById(R.id.main_prompt_text)).getText().toString());

        // touching the log button opens the menu and moves the walkthrough on to the meal button
        View fab = main.findViewById(R.id.fab_expand_menu_button);
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, prefs.getInt("6wp walkthrough steps", -1));
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        View prompt = find(menu.getDialog().getWindow().getDecorView(), MaterialTapTargetPrompt.PromptView.class);
        assertNotNull(prompt);

        // a tap on the highlighted meal button ends this step of the walkthrough
        int[] target = new int[2];
        int[] origin = new int[2];
        View meal = menu.getView().findViewById(R.id.meal_layout);
        meal.getLocationInWindow(target);
        prompt.getLocationInWindow(origin);
        float x = target[0] - origin[0] + meal.getWidth() / 2f;
        float y = target[1] - origin[1] + meal.getHeight() / 2f;
        prompt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs.getInt("6wp walkthrough steps", -1));
    }

    @Test
    public void applyingTheFoodFilterRightAfterItsLastWalkthroughStepLeavesTheFoodList() {
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // the plan's food intro: its last page's button opens the main screen with the food walkthrough on
        ResetWeek6WPActivity intro = (ResetWeek6WPActivity) StartApp.launch(ResetWeek6WPActivity.class, new Intent());
        for (int i = 0; i < 3; i++) {
            intro.findViewById(R.id.btn_next).performClick();
        }
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, shadowOf(intro).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the filter's walkthrough: opening it shows step 1, a food group tap step 2, the next tap step 3 800 ms later
        main.findViewById(R.id.tv_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rcv_fruit).performClick();
        main.findViewById(R.id.rcv_veg).performClick();
        assertEquals(3, prefs.getInt("6wp walkthrough steps", -1));
        main.findViewById(R.id.btn_apply_filter).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the filter has gone and the food list shows
        assertNotNull(main.findViewById(R.id.food_search_recycler_view));
        assertNull(main.findViewById(R.id.btn_apply_filter));
    }

    @Test
    public void symptomWalkthroughEndsWithAPromptOnTheLogSymptomsButton() {
        // the plan's symptom intro: its button opens the main screen with the walkthrough at step 1
        LogSymptom6WPActivity intro = (LogSymptom6WPActivity) StartApp.launch(LogSymptom6WPActivity.class, new Intent());
        intro.findViewById(R.id.next_button).performClick();
        ActivityController<MainActivity> home =
                Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // touching the log button opens the menu (step 2), a tap on the highlighted symptom button is step 3
        View fab = home.get().findViewById(R.id.fab_expand_menu_button);
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        LogMenuSheet menu = (LogMenuSheet) home.get().getSupportFragmentManager().findFragmentByTag("MenuFragment");
        tapPrompt(menu, R.id.symptom_layout);
        assertEquals(3, prefs.getInt("6wp walkthrough steps", -1));
        menu.getView().findViewById(R.id.log_menu_symptoms).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // steps 3 to 5 point at views the sheet does not hold (answer_bloating, btn_update_answer,
        // symptom_row_container), so they show no prompt to tap: the step their taps lead to is stored, with the
        // intro's mark, and the app comes back to the front, which shows the walkthrough's current step
        prefs.edit().putInt("6wp walkthrough steps", 6).putInt("User progress", 2).commit();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTapTargetPrompt.PromptView prompt = (MaterialTapTargetPrompt.PromptView)
                find(menu.getDialog().getWindow().getDecorView(), MaterialTapTargetPrompt.PromptView.class);
        assertEquals("Tap to log it ", prompt.getPromptOptions().getPrimaryText().toString());
        tapPrompt(menu, R.id.symptom_log_button);
        assertEquals(7, prefs.getInt("6wp walkthrough steps", -1));
    }

    /** A tap on the shown prompt over the sheet's view with this id. */
    private static void tapPrompt(LogMenuSheet menu, int targetId) {
        View prompt = find(menu.getDialog().getWindow().getDecorView(), MaterialTapTargetPrompt.PromptView.class);
        View target = menu.getView().findViewById(targetId);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        prompt.getLocationInWindow(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        prompt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
