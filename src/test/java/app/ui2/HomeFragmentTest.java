/*
 * Exercises the home tab's daily cards and the screens reached from them, under Robolectric
 * against a local BackendServer. These cover the breath and meal chart and its detail panel, the
 * day's symptom and poop lists, trends, the period dialog, a running challenge's card, pop-ups
 * across a rotation and the notifications list. setUp discards the DatabaseHelper singleton and
 * starts a new server. It stores a signed-in user who has just synced, so no restore reloads the
 * cards mid-test. It then opens MainActivity and waits for the start-up look-ups that reload the
 * cards. Tests write logs straight through the app's repositories with logDay, reload the home tab
 * and lay out the card list by hand. tapShown and tap then send real touch events, so a view that
 * is hidden, has no size or lies outside the laid-out area fails the test.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.AnswerRepository;
import app.data.BreathTestRepository;
import app.dialogs.PeriodTrackingDialog;
import app.data.MealDatabase;
import app.data.NotificationAdapter;
import app.data.PeriodLogAdapter;
import app.data.SymptomDao;
import app.data.SymptomGroupAdapter;
import app.data.SymptomLogAdapter2;
import backend.BackendServer;
import com.google.gson.JsonObject;
import data.DatabaseHelper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Transformer;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.ViewMealLogActivity;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Every server lookup reads rows filed under this account.
     */
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private MainActivity main;
    /**
     * today is the start of the current day in ms and span the ms since then; logs placed at today
     * + a fraction of span fall between midnight and now. For example, at noon span is 43,200,000,
     * so span / 4 is 03:00.
     */
    private long today;
    private long span;

    @Before
    public void setUp() throws Exception {
        // Nulling the static instance field makes the next getInstance build a new helper rather
        // than reuse one kept from an earlier test.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        // a returning user: restored and synced today, so no reload comes in while the cards are used
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putBoolean("database empty", false)
                .putLong("Last Sync Time", System.currentTimeMillis()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the food catalogue and the blog look-ups started with the screen reload the cards when
        // they end: wait for both
        for (int i = 0; i < 200 && (!prefs.contains("food_db_version")
                || ShadowLog.getLogsForTag("Blog AysncTask finished").isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // today's logs fall between midnight and now
        today = AppUtils.dayStart(0);
        span = System.currentTimeMillis() - today;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A breath test, a meal and a symptom stored as the app's screens store them. */
    private void logDay(long breathAt, float score, long mealAt, String meal, long symptomAt) {
        // Breath scores are stored as whole numbers and charted in tenths, so 52 shows as 5.2.
        new BreathTestRepository(main).insertTest(new Test(1, 0, breathAt, 10, 0, 0, "Android", "1", "1",
                "Breath test", "", score, 0, 0, 0, 0));
        // A null meal skips the meal and its log, and a symptom time of 0 or less skips the
        // symptom, so one helper serves days with only some logs.
        if (meal != null) {
            MealDatabase meals = new MealDatabase(main);
            // The meal and its meal log share mealAt, which is how the log points at the meal.
            meals.insertMeal(new Meal(1, mealAt, meal, ""), false);
            meals.insertMealLog(new MealLog(1, mealAt, mealAt, mealAt, "", ""), false);
        }
        if (symptomAt > 0) {
            // The symptom is stored with score 6, which the symptom list later shows as 6.0.
            new SymptomDao(main).insertEntry(new SymptomLogEntry(1, symptomAt, symptomAt, 946684800000L, 6f), false);
        }
    }

    private RecyclerView layOutCards() {
        return layOutCards(800);
    }

    /**
     * Idles first so a pending reload has bound the cards; height 800 shows the top cards, and
     * 2000 keeps lower detail views inside the list so tapShown can reach them.
     */
    private RecyclerView layOutCards(int height) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = main.findViewById(R.id.rv_daily_cards);
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, height);
        return cards;
    }

    /**
     * Only attached rows are searched, so this returns null for a card scrolled out of view as
     * well as for a missing one.
     */
    private static DailyCardViewHolder card(RecyclerView cards, String title) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = cards.getChildViewHolder(cards.getChildAt(i));
            if (holder instanceof DailyCardViewHolder
                    && title.contentEquals(((DailyCardViewHolder) holder).titleView.getText())) {
                return (DailyCardViewHolder) holder;
            }
        }
        return null;
    }

    @org.junit.Test
    public void loggedBreathMealAndSymptomShowOnTodaysCardAndYesterdayOnTheNext() throws Exception {
        // Today gets breath 52 at a quarter of the elapsed day, the meal at half and the symptom
        // at three quarters, all before now.
        logDay(today + span / 4, 52f, today + span / 2, "Porridge", today + span * 3 / 4);
        long yesterday = AppUtils.dayStart(-1);
        // Yesterday gets only a breath test of 80 at noon, with no meal or symptom.
        logDay(yesterday + 12 * 3600000L, 80f, 0, null, 0);
        // after a log the app reloads the home tab's cards
        main.refreshCurrentFragment();
        RecyclerView cards = layOutCards();

        DailyCardViewHolder todayCard = card(cards, "Today");
        assertNotNull(todayCard);
        assertEquals(View.VISIBLE, todayCard.contentBox.getVisibility());
        CombinedData data = todayCard.breathMealChart.getData();
        // One line entry for the breath test and one bar for the meal.
        assertEquals(1, data.getLineData().getEntryCount());
        assertEquals(5.2f, data.getLineData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01f);
        assertEquals(1, data.getBarData().getEntryCount());

        // a tap on the breath point shows its detail; the arrow steps on to the meal
        tap(todayCard.breathMealChart, data.getLineData().getDataSetByIndex(0).getEntryForIndex(0));
        assertEquals(View.VISIBLE, todayCard.detailsView.getVisibility());
        assertEquals("Breath Test", todayCard.detailLabel.getText().toString());
        // A score of 5.2 is shown with the medium indicator text.
        assertEquals("5.2 " + main.getString(R.string.indicator_text_medium), todayCard.breathScoreText.getText().toString());
        todayCard.onLeftClick.performClick();
        assertEquals("Porridge", todayCard.detailLabel.getText().toString());

        // the meal's title bar opens the meal; the close icon hides the detail
        cards = layOutCards(2000);
        tapShown(cards, todayCard.detailTitleBar);
        assertEquals(ViewMealLogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapShown(cards, todayCard.closeButton);
        assertEquals(View.GONE, todayCard.detailsView.getVisibility());

        // the symptom timeline opens the day's symptoms
        todayCard.symptomsTimeline.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View symptoms = main.getSupportFragmentManager().findFragmentByTag("SymptomsListFragment").getView();
        // The symptom logged through logDay appears by name in the opened list.
        assertTrue(hasText(symptoms, "Bloating"));

        // back on the home tab, the card below today's is yesterday's
        main.onBackPressed();
        cards = layOutCards();
        // The card below today's is at today's adapter position + 1; the list is scrolled there
        // and laid out again so that holder is attached.
        int below = cards.getChildAdapterPosition(card(cards, "Today").itemView) + 1;
        cards.scrollToPosition(below);
        cards = layOutCards();
        DailyCardViewHolder yesterdayCard = (DailyCardViewHolder) cards.findViewHolderForAdapterPosition(below);
        assertEquals("Yesterday", yesterdayCard.titleView.getText().toString());
        data = yesterdayCard.breathMealChart.getData();
        // 80 charts as 8.0, and yesterday has no meal, so its bar data is empty.
        assertEquals(8.0f, data.getLineData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01f);
        assertEquals(0, data.getBarData().getEntryCount());
    }

    @org.junit.Test
    public void trendsShowTheWeeksBreathScoresAndTheLoggedSymptomInTheDropDown() throws Exception {
        // Today has tests of 20 and 60 and a symptom; yesterday has one test of 40.
        logDay(today + span / 3, 20f, 0, null, today + span / 2);
        logDay(today + span * 2 / 3, 60f, 0, null, 0);
        logDay(AppUtils.dayStart(-1) + 12 * 3600000L, 40f, 0, null, 0);
        // The trends button opens TrendsFragment inside the home fragment.
        main.homeFragment.getView().findViewById(R.id.home_trends_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrendsFragment trends = main.homeFragment.trendsFragment;
        assertTrue(trends.isVisible());

        // today is the week's last slot (6): min, max and average of its two tests; yesterday is slot 5
        BarData breath = ((BarChart) trends.getView().findViewById(R.id.breath_bar_chart)).getBarData();
        // Sets 0, 1 and 2 sit at slot −0.25, slot and slot +0.25: today's min is 20 → 2.0, max 60
        // → 6.0, and average (20 + 60) / 2 = 40 → 4.0, while yesterday's single 40 reads 4.0 at x
        // = 5.
        assertEquals(2.0f, yAt(breath.getDataSetByIndex(0), 5.75f), 0.01f);
        assertEquals(6.0f, yAt(breath.getDataSetByIndex(1), 6f), 0.01f);
        assertEquals(4.0f, yAt(breath.getDataSetByIndex(2), 6.25f), 0.01f);
        assertEquals(4.0f, yAt(breath.getDataSetByIndex(1), 5f), 0.01f);

        // the symptom drop-down offers the week's symptom; picking it charts that symptom
        TextView symptoms = trends.getView().findViewById(R.id.dd_symptom_trends);
        symptoms.performClick();
        // The drop-down opens as a popup window whose content is a list; the logged symptom is at
        // position 1.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Bloating", options.getAdapter().getItem(1));
        shadowOf(options).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bloating", symptoms.getText().toString());
        BarData symptomBars = ((BarChart) trends.getView().findViewById(R.id.symptom_bar_chart)).getBarData();
        // Choosing it charts the symptom's score of 6.0 in today's slot.
        assertEquals(6.0f, yAt(symptomBars.getDataSetByIndex(0), 6f), 0.01f);
    }

    @org.junit.Test
    public void symptomEditedFromTheDaysListIsSavedAndListedAndBackReturnsHome() throws Exception {
        View days = layOut(openTodaysSymptoms().getView());
        // the day's symptom row shows its logs once tapped
        assertEquals(View.GONE, days.findViewById(R.id.symptom_details_container).getVisibility());
        // Details stay hidden until the row is tapped; the view is laid out again so the revealed
        // edit icon gets a size.
        tapShown(days, days.findViewById(R.id.symptom_row_container));
        layOut(days);
        tapShown(days, days.findViewById(R.id.iv_edit_symptom));

        // the symptom log opens in the log menu sheet with the logged 6.0; it is moved down to 3.0
        LogMenuSheet sheet = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
        RecyclerView symptoms = sheet.getView().findViewById(R.id.rv);
        SeekBar score = symptoms.getChildAt(0).findViewById(R.id.seekbar);
        // Six left key presses take the logged 6.0 down to 3.0, so each press moves the score by
        // 0.5 here.
        for (int i = 0; i < 6; i++) {
            score.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        sheet.getView().findViewById(R.id.symptom_log_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the sheet closes and the list shows the new score
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LogMenuSheet"));
        View list = layOut(main.getSupportFragmentManager().findFragmentByTag("SymptomsListFragment").getView());
        tapShown(list, list.findViewById(R.id.symptom_row_container));
        layOut(list);
        // The list shows the new score and no longer the old one, so the edit replaced the log
        // rather than adding one.
        assertTrue(hasText(list, "3.0"));
        assertFalse(hasText(list, "6.0"));
        // The back arrow returns to the home tab, where today's card is found again.
        tapShown(list, list.findViewById(R.id.back_arrow));
        assertNotNull(card(layOutCards(), "Today"));
    }

    @org.junit.Test
    public void theDaysSymptomsAreSortedByTimeAndBackBySymptom() throws Exception {
        SymptomListFragment list = openTodaysSymptoms();
        // The list starts grouped by symptom; the sort buttons swap the adapter between per-log
        // time order and grouping.
        assertTrue(((RecyclerView) list.getView().findViewById(R.id.symptom_list_rv)).getAdapter() instanceof SymptomGroupAdapter);
        list.getView().findViewById(R.id.sort_time).performClick();
        assertTrue(((RecyclerView) list.getView().findViewById(R.id.symptom_list_rv)).getAdapter() instanceof SymptomLogAdapter2);
        list.getView().findViewById(R.id.sort_symptoms).performClick();
        assertTrue(((RecyclerView) list.getView().findViewById(R.id.symptom_list_rv)).getAdapter() instanceof SymptomGroupAdapter);
    }

    @org.junit.Test
    public void poopLoggedFromTheDaysPoopListIsListedOnceUploadedAndDeletedFromItsRow() throws Exception {
        main.refreshCurrentFragment();
        RecyclerView cards = layOutCards(2000);
        // Tapping the poop arc opens a popup window; its see-logs entry opens the day's breath,
        // meal and poop list.
        tapShown(cards, card(cards, "Today").itemView.findViewById(R.id.poop_daily_arc_container));
        View balloon = layOut(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        tapShown(balloon, balloon.findViewById(R.id.poop_pop_up_see_logs));
        View list = main.getSupportFragmentManager().findFragmentByTag("BreathMealListFragment").getView();
        RecyclerView poops = list.findViewById(R.id.poop_list_rv);
        // No poop is logged yet, so the list starts empty.
        assertEquals(0, poops.getAdapter().getItemCount());

        list.findViewById(R.id.log_poop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LogMenuSheet sheet = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
        ((SeekBar) sheet.getView().findViewById(R.id.log_menu_seekbar)).setProgress(9);
        sheet.getView().findViewById(R.id.log_menu_save).performClick();
        // the list reloads when the upload's reply comes in
        for (int i = 0; i < 100 && poops.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, poops.getVisibility());
        layOut(list);
        assertEquals(1, poops.getChildCount());
        assertTrue(hasText(list, Symptom.stoolFormScoreToText(4.5f)));

        // the row opens to show its Delete; once confirmed, the poop leaves the list and the server
        assertEquals(1, server.rows(EMAIL, "symptom_entries").size());
        // Tapping the row opens it to show its delete button; the list is laid out again so that
        // button gets a size.
        tapShown(list, poops.getChildAt(0).findViewById(R.id.poop_row_container));
        layOut(list);
        tapShown(list, poops.getChildAt(0).findViewById(R.id.poop_delete_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, poops.getAdapter().getItemCount());
        // The server delete runs in the background; this wait polls only the server and does not
        // idle the looper.
        for (int i = 0; i < 200 && !server.rows(EMAIL, "symptom_entries").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.rows(EMAIL, "symptom_entries").isEmpty());
    }

    @org.junit.Test
    public void periodLoggedOnTheDayCardIsEditedFromItsOptions() throws Exception {
        // Period tracking must be on for the day card to offer a period button.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("track period", true).commit();
        main.refreshCurrentFragment();
        card(layOutCards(), "Today").periodButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        savePeriod("5");
        // today's period button now opens the period's options: Edit opens the period dialog
        card(layOutCards(), "Today").periodButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        savePeriod("3");

        List<JsonObject> periods = server.rows(EMAIL, "period_logs");
        // Waits until the single server row carries duration 3; a size of 1 afterwards shows the
        // edit updated the row rather than adding one.
        for (int i = 0; i < 100 && (periods.isEmpty() || periods.get(0).get("duration").getAsInt() != 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            periods = server.rows(EMAIL, "period_logs");
        }
        assertEquals(1, periods.size());
        assertEquals(3, periods.get(0).get("duration").getAsInt());
    }

    @org.junit.Test
    public void aRunningChallengesCardFoldsAwayItsDetailsWhenTapped() throws Exception {
        long now = System.currentTimeMillis();
        // A running Inulin challenge that started an hour (3,600,000 ms) ago and ends in 30
        // minutes (1,800,000 ms).
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("is challenge", true)
                .putString("challenge label", "Inulin").putLong("session_start_time_ms", now - 3600000L)
                .putLong("session_end_time_ms", now + 1800000L).commit();
        // A new activity is built so the card list is created with these preferences.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View challenge = layOutCards().getChildAt(0);
        View card = challenge.findViewById(R.id.food_challenge_in_progress_layout);
        assertTrue(hasText(card, "Inulin"));
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.ll_stop_test).getVisibility());

        card.performClick();
        layOutCards();
        // Folding hides the stop controls while the card itself keeps a height.
        assertEquals(View.GONE, challenge.findViewById(R.id.ll_stop_test).getVisibility());
        assertTrue(card.getHeight() > 0);
    }

    @org.junit.Test
    public void aPeriodRefusedAsOverlappingIsSavedOnTheShownDayOnceItsDurationFits() throws Exception {
        // a stored period six days ago, three days long
        new PeriodLogAdapter(main, 1, System.currentTimeMillis(), AppUtils.dayStart(-6), 3);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("track period", true).commit();
        main.refreshCurrentFragment();
        card(layOutCards(), "Today").periodButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // five days ago it is still running, however long the new period lasts: refused
        pickPeriodDay(-5);
        // The stored period covers days −6, −5 and −4, so a start on day −5 overlaps whatever the
        // duration.
        savePeriod("10");
        assertEquals(main.getString(R.string.toast_period_overlapping), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new PeriodLogAdapter(main).getPeriodsInRange(1, 0, Long.MAX_VALUE).size());
        // Clearing the toast makes the next check see only a toast raised by the next save.
        ShadowToast.reset();

        // ten days ago for five days runs into it and is refused; for three days it fits
        pickPeriodDay(-10);
        // From day −10, five days cover −10 to −6 and meet the stored period on day −6; three days
        // cover −10 to −8 and fit.
        savePeriod("5");
        assertEquals(main.getString(R.string.toast_period_overlapping), ShadowToast.getTextOfLatestToast());
        savePeriod("3");
        // The range ends at day −7, which leaves out the stored period on day −6, so the one
        // period found is the new one.
        List<Period> periods = new PeriodLogAdapter(main).getPeriodsInRange(1, 0, AppUtils.dayStart(-7));
        assertEquals(1, periods.size());
        assertEquals(AppUtils.dayStart(-10), periods.get(0).pertains_to);
    }

    /** Picks the day offset days from today in the open period dialog's date picker. */
    private void pickPeriodDay(int offset) {
        // The period dialog is shown under the tag "dialog".
        PeriodTrackingDialog period = (PeriodTrackingDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        period.getView().findViewById(R.id.last_period_et).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar day = Calendar.getInstance();
        // The picker gets the calendar fields of that day's start, so it lands on the same day
        // dayStart(offset) gives.
        day.setTimeInMillis(AppUtils.dayStart(offset));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @org.junit.Test
    public void theMealGoalPopUpKeepsItsGoalAndCountWhenThePhoneTurns() throws Exception {
        // a meal goal of 3 (answer 15) and one meal today
        new AnswerRepository(main).saveAnswer(new Answer(15, 1, System.currentTimeMillis(), "3"), true);
        logDay(today + span / 4, 52f, today + span / 2, "Porridge", 0);
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        // Tapping the meal arc opens the goal pop-up for today's one meal.
        card(layOutCards(), "Today").itemView.findViewById(R.id.meal_daily_arc_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate tears the activity down and builds it again, so the pop-up below is the one the
        // fragment manager restored.
        home.recreate();

        View popUp = home.get().getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // The restored pop-up must still show the goal of 3 and a count of 1 meal.
        assertEquals(main.getString(R.string.daily_card_pop_up_goal, 3),
                ((TextView) popUp.findViewById(R.id.tv_pop_up_goal)).getText().toString());
        assertEquals("1 " + main.getString(R.string.daily_card_pop_up_goal_meal),
                ((TextView) popUp.findViewById(R.id.tv_pop_up_progress)).getText().toString());
    }

    @org.junit.Test
    public void theFodmapTickPopUpKeepsItsTextWhenThePhoneTurns() throws Exception {
        logDay(today + span / 4, 52f, today + span / 2, "Porridge", 0);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        DailyCardViewHolder todayCard = card(layOutCards(), "Today");
        // the breath point's detail, stepped on to the meal, shows the meal's FODMAP ticks
        tap(todayCard.breathMealChart, todayCard.breathMealChart.getData().getLineData().getDataSetByIndex(0).getEntryForIndex(0));
        todayCard.onLeftClick.performClick();
        // The fructose tick is tapped inside a 2000-tall layout so it lies within the list's
        // bounds.
        tapShown(layOutCards(2000), todayCard.fructoseCheck);
        // The pop-up's text before the rotation, to compare with the restored one.
        String text = ((TextView) main.getSupportFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(R.id.tv_tick_pop_up)).getText().toString();

        home.recreate();

        View popUp = home.get().getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals(text, ((TextView) popUp.findViewById(R.id.tv_tick_pop_up)).getText().toString());
    }

    private void savePeriod(String days) {
        PeriodTrackingDialog period = (PeriodTrackingDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) period.getView().findViewById(R.id.period_duration_et)).setText(days);
        period.getView().findViewById(R.id.period_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @org.junit.Test
    public void notificationListShowsEachRecentMealWithItsBreathRemindersAndDeletesOne() throws Exception {
        // two meals logged in the last hour, each with the three hourly breath reminders the meal log sets
        long now = System.currentTimeMillis();
        // Two meals, 30 and 15 minutes ago, each with a breath test of 20.
        for (long mealAt : new long[]{now - 1800000L, now - 900000L}) {
            logDay(mealAt, 20f, mealAt, "Porridge", 0);
            // Each meal gets the three hourly breath reminders, giving six reminders in all.
            new NotificationAdapter(main).createBreathAlarms(mealAt, 0);
        }
        main.displayFragment(new NotificationFragment(), "NotificationFragment", true);
        shadowOf(Looper.getMainLooper()).idle();
        View list = layOut(main.getSupportFragmentManager().findFragmentByTag("NotificationFragment").getView());
        RecyclerView rows = list.findViewById(R.id.rv_notification);
        // Two meals plus six reminders make 8 rows; each meal leads its three reminders, so row 4
        // is the second meal and row 7 its third reminder.
        assertEquals(8, rows.getChildCount());
        assertEquals("Porridge", ((TextView) rows.getChildAt(4).findViewById(R.id.recent_meal_title)).getText().toString());
        assertEquals(main.getString(R.string.text_breath_notification, 3),
                ((TextView) rows.getChildAt(7).findViewById(R.id.tv_notification_title)).getText().toString());

        // a reminder's delete icon, confirmed, takes it off the list and cancels it
        tapShown(list, rows.getChildAt(5).findViewById(R.id.iv_notification_delete));
        ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(R.id.btn_delete_breath_reminder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(list);
        assertEquals(7, rows.getChildCount());
        // Six reminders less the deleted one leaves 5 pending breath ids.
        assertEquals(5, new NotificationAdapter(main).getNonRepeatingIdsByType(NotificationType.BREATH).size());
    }

    /** Today's symptom list, opened from the day card's symptom timeline, with one logged symptom. */
    private SymptomListFragment openTodaysSymptoms() {
        // Logs a breath test and a symptom but no meal, then reloads the cards and opens the list
        // from today's symptom timeline.
        logDay(today + span / 4, 52f, 0, null, today + span / 2);
        main.refreshCurrentFragment();
        card(layOutCards(), "Today").symptomsTimeline.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SymptomListFragment) main.getSupportFragmentManager().findFragmentByTag("SymptomsListFragment");
    }

    /**
     * Gives any view the same 480 × 800 size, which tapShown then checks its targets against.
     */
    private static View layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /**
     * Looks for an entry whose x equals x exactly and returns its y, or -1 when none matches,
     * which then fails the assertion.
     */
    private static float yAt(IBarDataSet set, float x) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == x) {
                return set.getEntryForIndex(i).getY();
            }
        }
        return -1f;
    }

    /** A finger tap on a chart point, as the chart's own touch handling sees it. */
    private static void tap(CombinedChart chart, Entry entry) {
        // Drawing once makes the chart set up its transforms, so entry values convert to the
        // pixels a finger would touch.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        Transformer transformer = chart.getTransformer(YAxis.AxisDependency.LEFT);
        float x = transformer.xToPixel(entry.getX());
        float y = transformer.yToPixel(entry.getY());
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down then an up 10 ms later at the same point counts as a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a view as a finger does: it shows, laid out, with an image or a text where it is one, and the touch
     * goes through root (laid out), which hands it to whatever lies there.
     */
    public static void tapShown(View root, View target) {
        // The target must be visible with a size; an ImageView must have a drawable and a TextView
        // some text, so a blank or hidden control fails.
        assertTrue(target.isShown() && target.getWidth() > 0 && target.getHeight() > 0);
        if (target instanceof ImageView) {
            assertNotNull(((ImageView) target).getDrawable());
        }
        if (target instanceof TextView) {
            assertTrue(((TextView) target).getText().length() > 0);
        }
        // Starts at the target's centre and climbs to root, adding each view's position less its
        // parent's scroll; a 40-wide target at x 100 in an unscrolled parent gives x = 20 + 100 =
        // 120. target must lie inside root.
        float x = target.getWidth() / 2f;
        float y = target.getHeight() / 2f;
        for (View v = target; v != root; v = (View) v.getParent()) {
            x += v.getX() - ((View) v.getParent()).getScrollX();
            y += v.getY() - ((View) v.getParent()).getScrollY();
        }
        // The point must fall inside root, so a target beyond a too-short layout fails here.
        assertTrue(x < root.getWidth() && y < root.getHeight());
        // The touch enters at root, so whichever view really lies at that point receives it.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean hasText(View view, String text) {
        // Matches only a TextView's whole text, searching the view tree depth first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
