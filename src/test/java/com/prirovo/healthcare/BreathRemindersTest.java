/*
 * Runs the home screen against a local backend with a logged-in user and checks how the breath
 * reminder setting changes the reminders set after a meal. setUp waits until the food list can be
 * searched. choose picks a reminder option through its dialog. logAppleAndCountBreathReminders
 * logs one apple through the log menu and the meal log screens, then reads back how many breath
 * notifications are stored. The single test calls choose before each meal, so the option in force
 * is the one just picked.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.prirovo.healthcare.DataTypes.NotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.data.FoodSearchAdapter;
import app.data.NotificationAdapter;
import app.dialogs.BreathReminderDialog;
import app.ui2.LogMenuSheet;

@RunWith(RobolectricTestRunner.class)
public class BreathRemindersTest {
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 100 times, each round idling the looper and sleeping 50 ms, so about 5 s at
        // most, until the food list holds at least one food; the meal search below needs it.
        for (int i = 0; i < 100 && new FoodSearchAdapter(main, false).countFoods() == 0; i++) {
            idle();
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // the database helper is one per process: the meals logged here go with the test
        main.getSession().clearAllTables();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The real sleep gives background threads time to post their results, which the next idle
        // call then runs.
        Thread.sleep(50);
    }

    /** Picks an option of the breath reminder settings, shown over the home screen as the notification list shows it. */
    private void choose(int option) throws InterruptedException {
        AppUtils.showDialog(main, new BreathReminderDialog());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        // OK is tapped after the option, so that option is the selected one when the dialog
        // closes.
        dialog.findViewById(R.id.btn_OK).performClick();
        idle();
    }

    /** Logs an apple eaten now from the log menu and taps Done; returns how many breath reminders are then set. */
    private int logAppleAndCountBreathReminders() throws InterruptedException {
        main.fabMenu.expand();
        idle();
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        menu.getView().findViewById(R.id.meal_layout).performClick();
        MealLogActivity mealLog = (MealLogActivity) StartApp.launch(MealLogActivity.class,
                shadowOf(main).getNextStartedActivity());
        ((EditText) mealLog.findViewById(R.id.et_meal_search)).setText("Apple");
        RecyclerView suggestions = mealLog.findViewById(R.id.rv_meal_suggestions);
        View apple = null;
        // Search results arrive asynchronously, so up to 100 idle rounds scan the visible rows for
        // one labelled exactly Apple; if none shows, apple stays null and the click below fails
        // the test with a NullPointerException.
        for (int i = 0; i < 100 && apple == null; i++) {
            idle();
            for (int row = 0; row < suggestions.getChildCount(); row++) {
                TextView name = suggestions.getChildAt(row).findViewById(R.id.tvFoodLabel);
                if (name != null && "Apple".contentEquals(name.getText())) {
                    apple = suggestions.getChildAt(row);
                }
            }
        }
        apple.findViewById(R.id.rlViewWrapper).performClick();
        idle();
        mealLog.findViewById(R.id.btn_log_meal).performClick();
        idle();
        mealLog.getSupportFragmentManager().findFragmentByTag("MealLogConfirmFragment").getView()
                .findViewById(R.id.btnDone).performClick();
        idle();
        // Counts the stored notification ids of the breath type, including any left from an
        // earlier meal in the same test.
        return new NotificationAdapter(main).getIdsByType(NotificationType.BREATH).size();
    }

    @Test
    public void alwaysAskKeepsTheHourlyRemindersAfterAMealWhileNeverStopsThem() throws Exception {
        choose(R.id.always_ask_hitbox);
        // one, two and three hours after the meal
        assertEquals(3, logAppleAndCountBreathReminders());

        choose(R.id.never_set_hitbox);
        // Under the never option a second meal still leaves three breath reminders, the same count
        // as after the first meal.
        assertEquals(3, logAppleAndCountBreathReminders());
    }
}
