/*
 * Runs Robolectric walk-throughs of screens reached as a user reaches them, checking that their
 * layouts, texts and the code filling them agree. Before each test the DatabaseHelper's static
 * instance is cleared by reflection and a local backend is started. An account is signed up on
 * that backend, and preferences are filled as for a logged-in user. Tests launch activities
 * through StartApp.launch, follow the intents those activities start, and pump the main looper
 * with idle or idleFor so posted work and delays run. Helpers lay views out at fixed sizes, search
 * view trees, and deliver touches through a window so that anything drawn on top can catch them.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;

import app.data.ChallengeResultStore;
import app.data.ChallengeStore;
import app.data.NotesAdapter;
import app.data.PlanDataStore;
import app.data.SymptomDao;
import app.dialogs.CustomChallengeDialog;
import app.dialogs.NoteEditDialog;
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

/** Screens whose layouts and texts must fit what their code does with them, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {
    /**
     * The same address is signed up on the server and stored in preferences, so the app's session
     * matches the server's account.
     */
    private static final String EMAIL = "ann@example.com";
    /** The stored symptom label of bloating (the database's first label). */
    private static final long BLOATING = 946684800000L;
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Nulling the static "instance" field keeps one test's database helper from being reused
        // by the next.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The server's address is stored first, ahead of the sign-up post that follows.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        // The account is made with the same email and password written to preferences below.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        // User id 1, alias, email, password and a last sync time of now are written in one commit,
        // as a logged-in session. Later tests insert rows for user 1 and expect the alias "Ann" on
        // screen.
        prefs.edit().putInt("uid", 1).putString("alias", "Ann").putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putBoolean("database empty", false)
                .putLong("Last Sync Time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs every task already due on the main looper; it does not advance the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a pending fragment transaction is committed before the content frame is read.
     */
    private static Fragment shown(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Sets the bottom navigation's selected position as a tab tap does; positions count from 0.
     */
    private static void tapTab(MainActivity main, int position) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
        idle();
    }

    /** The text from the span's start to its end, for a text that holds one bold span. */
    private static String bold(CharSequence text) {
        Spanned spanned = (Spanned) text;
        StyleSpan[] spans = spanned.getSpans(0, text.length(), StyleSpan.class);
        // Only StyleSpan objects are counted, and the test fails unless there is exactly one.
        assertEquals(1, spans.length);
        // For example, "Remind me at 8:30am" with the span over its last six characters returns
        // "8:30am".
        return text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void notNowOnThePlanQuestionLeadsIntoTheApp() {
        // Stored before launch so MainActivity reads this value when it starts.
        prefs.edit().putInt("current page", 14).commit();
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, new Intent());
        idle();
        tapTab(main, 4);
        main.findViewById(R.id.rl6WDP).performClick();
        idle();
        main.findViewById(R.id.btn_start_plan).performClick();
        // The intent MainActivity started is itself launched, so the questionnaire gets whatever
        // extras the app put on it.
        Activity questions = StartApp.launch(QuestionnaireActivity.class, shadowOf(main).getNextStartedActivity());
        idle();
        // Answering no is what brings up the second button checked below.
        questions.findViewById(R.id.question_6WP_no).performClick();
        idle();

        TextView notNow = questions.findViewById(R.id.onboarding_6WP_btn2);
        assertEquals(View.VISIBLE, notNow.getVisibility());
        assertEquals("Not now", notNow.getText().toString());
        notNow.performClick();
        // "Not now" must start MainActivity. The check reads the component of the intent the
        // questionnaire started.
        assertEquals(MainActivity.class.getName(), shadowOf(questions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void daySummariesShowTheBreakfastReminderTimeInBold() {
        // The reminder time is stored as display text; the summaries are expected to show it
        // unchanged inside their bold span.
        prefs.edit().putString("breakfast reminder time for 6wp", "8:30am").putBoolean("tutorial flow boolean", true).commit();
        // day 1: the end of the symptom tutorial leads to its summary
        Activity linking = StartApp.launch(LinkingScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LinkingScreenActivity.class).putExtra("linking screen to load", "Finished log symptom tutorial 6wp"));
        // The clock is moved seven seconds so the linking screen's delayed start of its next
        // screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Activity day1 = StartApp.launch(SummaryDay16WPActivity.class, shadowOf(linking).getNextStartedActivity());
        assertEquals("8:30am", bold(((TextView) day1.findViewById(R.id.reminder_time_txt)).getText()));

        // day 2: the stress walkthrough's last step leads to its summary
        prefs.edit().putInt("6wp walkthrough steps", 3).commit();
        // The stored step count of 3 is what makes this screen's next button lead to the day 2
        // summary.
        Activity stress = StartApp.launch(LogStress6WPActivity.class, new Intent());
        stress.findViewById(R.id.btn_next).performClick();
        Activity day2 = StartApp.launch(SummaryDay26WPActivity.class, shadowOf(stress).getNextStartedActivity());
        idle();
        assertEquals("8:30am", bold(((TextView) day2.findViewById(R.id.summary_reminder)).getText()));
    }

    /**
     * Measures at exactly 480 px wide and the given height, then lays out at the origin. A
     * RecyclerView binds rows only during layout, so a very tall height such as 20000 makes every
     * row a child view.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /** The first view under root that is of the type and, for a text, shows the text. */
    private static View find(View root, Class<?> type, String text) {
        // Checks the root first, then children depth first in index order, so the first match in
        // that order wins. When a text is given, the type must be a TextView or a subclass, since
        // the root is cast to one.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view as a finger does: the touch goes to its window, where a walkthrough's prompt may cover it. */
    private static void tap(View window, View target) {
        // the window lays out what was added to it since its last frame (the prompt), as a frame does
        for (int i = 0; i < ((ViewGroup) window).getChildCount(); i++) {
            ((ViewGroup) window).getChildAt(i).forceLayout();
        }
        // Children are marked first, then the window itself, so the measure and layout below redo
        // the whole tree, including a prompt added since the last pass.
        window.forceLayout();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        // Global layout listeners run here as after a real frame, so views that place themselves
        // on layout take their positions.
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        // 600 ms of clock lets running animations finish before the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The touch point is the target's centre in window coordinates. For example, a 80×40
        // target at (100, 700) is touched at (140, 720).
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        // Down at 0 ms and up at 10 ms at the same point make a tap. It is sent to the window, so
        // whichever view is on top there receives it.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aCustomChallengeStartsWithItsFoodQuantityAndUnit() {
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, new Intent());
        idle();
        // Tab 1 shows the challenge list.
        tapTab(main, 1);
        RecyclerView list = main.findViewById(R.id.rv);
        // Rows are laid out in a tall space, then clicked from the last to the first with a fresh
        // layout after each. Any view a click adds is then bound before the card is searched.
        layOut(list, 20000);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            list.getChildAt(i).performClick();
            layOut(list, 20000);
        }
        // The card is found by its body text, and its start button is looked up in that text's
        // parent.
        View card = find(list, TextView.class, main.getString(R.string.custom_body_test));
        ((View) card.getParent()).findViewById(R.id.btnStartTest).performClick();
        idle();
        // The dialog has no tag here, so it is picked out by type from the activity's fragments.
        CustomChallengeDialog dialog = (CustomChallengeDialog) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CustomChallengeDialog).findFirst().get();
        View view = dialog.getView();
        ((TextView) view.findViewById(R.id.custom_challenge_food_drink_edittext)).setText("Pear");
        ((TextView) view.findViewById(R.id.custom_challenge_quantity_edittext)).setText("150");
        // The radio button is found by its label. The challenge below is expected to store the
        // short unit "g" for it.
        find(view, android.widget.RadioButton.class, "Grams (g)").performClick();
        view.findViewById(R.id.custom_challenge_next_button).performClick();
        idle();

        assertEquals("Pear", main.getChallenge().label);
        // Stored as a float; the tolerance of 0.01 allows for rounding from the typed "150".
        assertEquals(150f, main.getChallenge().amount, 0.01f);
        assertEquals("g", main.getChallenge().units);
        // Going on from the dialog must add the fragment tagged "PrepChecklistFragment".
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PrepChecklistFragment"));
    }

    @Test
    // a phone's screen, tall enough for the walkthrough's prompt around the log button at its foot
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h760dp")
    public void thePoopTutorialOpensHomeWithThePoopCardAndWalksThroughTheLogMenu() {
        Activity tutorial = StartApp.launch(LogPoop6WPActivity.class, new Intent());
        tutorial.findViewById(R.id.btn_next).performClick();
        idle();
        ViewPager pager = tutorial.findViewById(R.id.container);
        // A ViewPager keeps neighbouring pages as children, so the page that is shown is found by
        // its visible second-screen layout.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.log_poop_6wp_screen_2).getVisibility() == View.VISIBLE) {
                pager.getChildAt(i).findViewById(R.id.btn_next2).performClick();
            }
        }
        // MainActivity is launched from the tutorial's own intent, which must make it show the
        // poop card's title.
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, shadowOf(tutorial).getNextStartedActivity());
        idle();
        layOut(main.findViewById(R.id.rv_daily_cards), 20000);
        assertEquals(main.getString(R.string.digestive_assistant_title_poop_average),
                ((TextView) main.findViewById(R.id.digestive_assistant_title)).getText().toString());

        // the walkthrough points at the log button, then at the menu's poop button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The walkthrough's prompt covers the screen, so the log button is tapped through the
        // decor view and not clicked directly.
        tap(main.getWindow().getDecorView(), main.findViewById(R.id.fab_expand_menu_button));
        // Each walkthrough step reached is written to "6wp walkthrough steps": 2 after the log
        // button, 3 after the poop button, 4 after the slider.
        assertEquals(2, prefs.getInt("6wp walkthrough steps", -1));
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        // The menu sheet is a dialog with its own window, so its prompt and taps live under that
        // window's decor view, not the activity's.
        View sheet = menu.getDialog().getWindow().getDecorView();
        assertNotNull(find(sheet, MaterialTapTargetPrompt.PromptView.class, null));
        tap(sheet, menu.getView().findViewById(R.id.poop_layout));
        assertEquals(3, prefs.getInt("6wp walkthrough steps", -1));

        // the poop slider is shown with the walkthrough's hint, and the prompt points at it
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.log_menu_panel).getVisibility());
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.log_poop_6wp).getVisibility());
        // Tapping the slider through the prompt must advance the step and hide the hint shown
        // above it.
        tap(sheet, menu.getView().findViewById(R.id.log_seekbar));
        assertEquals(4, prefs.getInt("6wp walkthrough steps", -1));
        assertEquals(View.GONE, menu.getView().findViewById(R.id.log_poop_6wp).getVisibility());
    }

    @Test
    public void homeAfterTheSleepWalkthroughBoldsTheSliderHint() {
        // Step 1 is stored so that finishing this screen opens home at the sleep slider hint.
        prefs.edit().putInt("6wp walkthrough steps", 1).commit();
        Activity sleep = StartApp.launch(LogSleep6WPPart2Activity.class, new Intent());
        sleep.findViewById(R.id.btn_next).performClick();
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, shadowOf(sleep).getNextStartedActivity());
        idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.log_meal_part_2).getVisibility());
        assertEquals("rate last night on the slider each day.",
                bold(((TextView) main.findViewById(R.id.log_meal_part_2_text)).getText()));
    }

    @Test
    public void tappingANoteOnItsDayCardOpensItsEditor() {
        // A controller is built here, not launched through StartApp, because the test later
        // recreates the activity.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = home.get();
        idle();
        // The note is for user 1, created now and timed 32,400,000 ms (nine hours) after
        // AppUtils.dayStart(-1).
        new NotesAdapter(main).addNote(1, System.currentTimeMillis(), AppUtils.dayStart(-1) + 9 * 3600000L, "Felt bloated");
        // The note is written after the screen loaded, so the current fragment is refreshed to
        // read it.
        main.refreshCurrentFragment();
        idle();
        layOut(main.findViewById(R.id.rv_daily_cards), 20000);
        // the cards that loaded in settle before the finger goes down
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Laid out a second time because cards that loaded during the second of idling change what
        // the first layout placed.
        layOut(main.findViewById(R.id.rv_daily_cards), 20000);

        // the touch goes to the day's note list, which hands it to the row under the finger
        View note = find(main.findViewById(R.id.rv_daily_cards), TextView.class, "Felt bloated");
        View list = note;
        // Climbs from the note's text to the enclosing list with id notes_list_rv, which the touch
        // is sent to.
        while (list.getId() != R.id.notes_list_rv) {
            list = (View) list.getParent();
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        note.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The point is the note's position relative to the list, 5 px in and half its height down.
        // For example, a note at (40, 900) with height 30 in a list at (20, 860) is touched at
        // (25, 55).
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                at[0] - origin[0] + 5, at[1] - origin[1] + note.getHeight() / 2f, 0));
        // Pending transactions are run so a dialog opened by the down event alone would already be
        // a fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        // a finger put down, as to scroll, opens nothing; lifting it there is the tap
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof NoteEditDialog));
        // Up 50 ms later at the same point completes the tap.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP,
                at[0] - origin[0] + 5, at[1] - origin[1] + note.getHeight() / 2f, 0));
        idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NoteEditDialog));

        // turning the phone rebuilds the screen without the note's list to edit it in: the editor closes
        home.recreate();
        idle();
        // After recreate the editor must be gone from the rebuilt activity's fragments.
        assertTrue(home.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof NoteEditDialog));
    }

    @Test
    public void theWeeklyReportFillsADayBarPerDay() {
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, new Intent());
        idle();
        // a plan on its eighth day, with bloating logged on its fifth and sixth days
        PlanDataStore plan = new PlanDataStore(main);
        for (int day = 1; day <= 8; day++) {
            // Rows for plan days 1 to 8, each dated dayStart(day - 8): day 1 at dayStart(-7), the
            // plan's start, and day 8 at dayStart(0).
            plan.insertProgress(new PlanProgress(1, AppUtils.dayStart(-7), AppUtils.dayStart(day - 8), day), false);
        }
        SymptomDao symptoms = new SymptomDao(main);
        long now = System.currentTimeMillis();
        // Severity 8 at noon of dayStart(-3), plan day 5; the next entry is 4 at noon of
        // dayStart(-2), plan day 6. Their created times differ by 1 ms.
        symptoms.insertEntry(new SymptomLogEntry(1, now, AppUtils.dayStart(-3) + 12 * 3600000L, BLOATING, 8f), false);
        symptoms.insertEntry(new SymptomLogEntry(1, now + 1, AppUtils.dayStart(-2) + 12 * 3600000L, BLOATING, 4f), false);

        // The report is reached through the trends button, its card, then its bottom-right option,
        // as a user goes.
        main.findViewById(R.id.home_trends_button).performClick();
        idle();
        View card = main.findViewById(R.id.weekly_report_cardview);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        idle();
        main.findViewById(R.id.weekly_report_bottom_right_option).performClick();
        idle();

        // the week ends where day 7 (yesterday) begins: its last two bars show the days' averages
        android.widget.ProgressBar day6 = main.findViewById(R.id.symptom_progress_day_6);
        android.widget.ProgressBar day7 = main.findViewById(R.id.symptom_progress_day_7);
        // A severity of 8 fills 80 and 4 fills 40, ten per point; the bar before them, with no
        // entry, stays 0.
        assertEquals(80, day6.getProgress());
        assertEquals(40, day7.getProgress());
        assertEquals(0, ((android.widget.ProgressBar) main.findViewById(R.id.symptom_progress_day_5)).getProgress());
    }

    @Test
    public void sixWeekPlanTutorialsOpenWithTheirVideoAndTheBreathExplanationShowsTheScore() {
        // the reminders and discovery tutorials play their video above their pages
        for (Class<? extends Activity> tutorial : java.util.List.of(Reminders6WPActivity.class, DiscoveryStage6WPActivity.class)) {
            FragmentActivity shown = (FragmentActivity) StartApp.launch(tutorial, new Intent());
            idle();
            // Each tutorial must add a fragment in the youtube_fragment_intro container.
            assertNotNull(shown.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment_intro));
        }

        // the breath tutorial's explanation of a score of 5.7
        prefs.edit().putFloat("latest_f_score", 57f).commit();
        Activity explanation = StartApp.launch(LogBreath6WPExplanationActivity.class, new Intent());
        assertTrue(((TextView) explanation.findViewById(R.id.fermentation_subtitle)).getText().toString().startsWith("5.7 "));
        assertEquals(View.VISIBLE, explanation.findViewById(R.id.header_wave_med).getVisibility());
        assertEquals(View.GONE, explanation.findViewById(R.id.header_wave_high).getVisibility());
    }

    @Test
    public void theFirstDiscoveryDaysEndNamesTheDayAndTheUser() {
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, new Intent());
        idle();
        // the lactose challenge of the plan's first discovery day has its result; its result screen's Continue opens the day's end
        long created = System.currentTimeMillis() - 4 * 3600000L;
        new ChallengeStore(main).insertChallenge(new Challenge(1, created, -9, "Lactose", 25, "grams"));
        new ChallengeResultStore(main).insertResult(new ChallengeResult(1, created, 60f));
        // The intent carries no extras; the day and name come from the stored challenge and from
        // preferences.
        Activity end = StartApp.launch(DiscoveryDayEndActivity.class, new Intent(main, DiscoveryDayEndActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The day is named by the ordinal "first", and the user by the alias "Ann" stored in
        // setUp.
        assertEquals(end.getString(R.string.discovery_end_screen1_txt2, "first"),
                ((TextView) end.findViewById(R.id.discovery_day_number)).getText().toString());
        assertEquals(end.getString(R.string.discovery_end_screen1_txt1, "Ann"),
                ((TextView) end.findViewById(R.id.screen1_username)).getText().toString());
    }

    @Test
    public void baselineRecapTicksTheMealsDoneAndShowsTheArcOfTheBreathsToGo() {
        // three meals logged today meet the default goal of three a day; no breath test yet
        Activity first = StartApp.launch(BaselineSummary6WPActivity.class, new Intent());
        long now = System.currentTimeMillis();
        // Three meals at 1, 2 and 3 minutes ago.
        for (int i = 1; i <= 3; i++) {
            new app.data.MealDatabase((app.ui2.HostActivity) first).insertMealLog(
                    new com.prirovo.healthcare.DataTypes.MealLog(1, now - i * 60000L, now - i * 60000L, now - i * 60000L, "", ""), false);
        }
        Activity recap = StartApp.launch(BaselineSummary6WPActivity.class, new Intent());
        idle();
        // isShown checks that the view and every ancestor are visible and attached, not only the
        // view's own visibility.
        layOut(recap.findViewById(R.id.container), 800);
        org.junit.Assert.assertFalse(recap.findViewById(R.id.meal_arc).isShown());
        // With the goal met, the meal arc gives way to the complete icon, which must have a
        // drawable; with no breath test, the breath arc stays shown.
        assertTrue(recap.findViewById(R.id.meal_icon_complete).isShown());
        assertNotNull(((android.widget.ImageView) recap.findViewById(R.id.meal_icon_complete)).getDrawable());
        org.junit.Assert.assertFalse(recap.findViewById(R.id.log_missing_meal).isShown());
        assertTrue(recap.findViewById(R.id.breath_arc).isShown());
        org.junit.Assert.assertFalse(recap.findViewById(R.id.breath_icon_complete).isShown());
    }
}
