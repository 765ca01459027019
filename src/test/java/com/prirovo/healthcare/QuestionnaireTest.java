package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.data.AnswerRepository;
import backend.BackendServer;
import data.DatabaseHelper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "eve@example.com",
                "user_password", "pw", "user_alias", "Eve"));
        // uid 1 matches the rows read later through getAnswersForUser(1) and the query on
        // user_pref_ans.
        prefs.edit().putInt("uid", 1).putString("alias", "Eve").putString("email", "eve@example.com")
                .putString("pwd", "pw").putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Finds a page's fragment by the tag "android:switcher:<pager id>:<position>", the form
     * FragmentPagerAdapter uses for its pages. The page must already have been created by the
     * pager.
     */
    private static View page(QuestionnaireActivity questionnaire, int page) {
        return questionnaire.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page).getView();
    }

    /** Runs the main looper until the answers the questionnaire saved are marked uploaded. */
    private static void waitForUpload(QuestionnaireActivity questionnaire) throws InterruptedException {
        // Tries at most 100 rounds, idling the looper and sleeping 50 ms each, so about five
        // seconds in all. It returns without failing if answers are still waiting, and the asserts
        // that follow show it.
        for (int i = 0; i < 100 && DatabaseUtils.longForQuery(questionnaire.getSession().getReadableDatabase(),
                "SELECT COUNT(*) FROM q_answers WHERE uploaded = 0", null) > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void answeredPagesAreStoredUploadedAndLeadToTheNextSection() throws Exception {
        QuestionnaireActivity questionnaire = (QuestionnaireActivity) StartApp.launch(QuestionnaireActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuestionnaireActivity.class).putExtra("just logged in", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, questionnaire.questionPager.getCurrentItem());
        // On page 0 the device question is shown and the motivation question is hidden.
        assertEquals(View.VISIBLE, page(questionnaire, 0).findViewById(R.id.question_device).getVisibility());
        assertEquals(View.GONE, page(questionnaire, 0).findViewById(R.id.question_motivation).getVisibility());

        // page 0 (has a device) answers on its own tap
        page(questionnaire, 0).findViewById(R.id.question_device_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping "yes" both answers page 0 and moves the pager on, and the reached page is stored
        // as 1.
        assertEquals(1, questionnaire.questionPager.getCurrentItem());
        assertEquals(1, prefs.getInt("current page", -1));
        // Waiting here lets the device answer upload before page 1 is answered; the order of the
        // uploaded rows is checked at the end.
        waitForUpload(questionnaire);

        // page 1 (motivation) answers with the Next button
        page(questionnaire, 1).findViewById(R.id.cb_manage_ibs).performClick();
        questionnaire.findViewById(R.id.btn_answer).performClick();
        // Next on page 1 opens a linking screen instead of the next page, and "current page" has
        // already moved to 2.
        Intent linking = LoginTest.nextStarted(questionnaire);
        assertEquals(LinkingScreenActivity.class.getName(), linking.getComponent().getClassName());
        assertEquals("lets start with some basics", linking.getStringExtra("linking screen to load"));
        assertEquals(2, prefs.getInt("current page", -1));

        Map<Integer, com.prirovo.healthcare.DataTypes.Answer> saved = new AnswerRepository(questionnaire).getAnswersForUser(1);
        // Answers are keyed by question id: 13 holds the device answer and 27 the motivation
        // answer given by the ticked box.
        assertEquals("true", saved.get(13).answer);
        assertEquals("3", saved.get(27).answer);

        waitForUpload(questionnaire);
        List<JsonObject> uploaded = server.rows("eve@example.com", "answers");
        // Exactly two rows reached the server, in answer order: 13, then 27.
        assertEquals(2, uploaded.size());
        assertEquals(13, uploaded.get(0).get("qid").getAsInt());
        assertEquals("true", uploaded.get(0).get("answer").getAsString());
        assertEquals(27, uploaded.get(1).get("qid").getAsInt());
        assertEquals("3", uploaded.get(1).get("answer").getAsString());
    }

    /**
     * Stores page 9 as the current page so the new activity opens there, optionally ticks dairy,
     * presses Next, waits for the upload and returns the intent that was started. Each call
     * launches a new activity.
     */
    private Intent answerFoodPage(boolean pickDairy) throws InterruptedException {
        prefs.edit().putInt("current page", 9).commit();
        QuestionnaireActivity questionnaire = (QuestionnaireActivity) StartApp.launch(QuestionnaireActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuestionnaireActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, questionnaire.questionPager.getCurrentItem());
        if (pickDairy) {
            page(questionnaire, 9).findViewById(R.id.answer_dairy).performClick();
        }
        questionnaire.findViewById(R.id.btn_answer).performClick();
        waitForUpload(questionnaire);
        return LoginTest.nextStarted(questionnaire);
    }

    @Test
    public void problemFoodsLeadToTheReactiveScreenAndNoneSkipsItsQuestion() throws Exception {
        Intent reactive = answerFoodPage(true);
        assertEquals("reactive screen", reactive.getStringExtra("linking screen to load"));
        // The picked food is passed to the reactive screen under the extra "12", and the stored
        // page moves to 10.
        assertEquals("Dairy", reactive.getStringExtra("12"));
        assertEquals(10, prefs.getInt("current page", -1));

        Intent symptoms = answerFoodPage(false);
        assertEquals("talking about your symptoms", symptoms.getStringExtra("linking screen to load"));
        // With no food picked, the stored page moves from 9 to 11, skipping page 10. The last
        // uploaded row is question 12 with an empty answer.
        assertEquals(11, prefs.getInt("current page", -1));
        List<JsonObject> uploaded = server.rows("eve@example.com", "answers");
        // Read with getAsString, so the check passes whether qid was sent as a number or as text.
        assertEquals("12", uploaded.get(uploaded.size() - 1).get("qid").getAsString());
        assertEquals("", uploaded.get(uploaded.size() - 1).get("answer").getAsString());
    }

    @Test
    public void theShownBedAndWakeTimesAreSavedWhenNoneIsPicked() throws Exception {
        prefs.edit().putInt("current page", 7).commit();
        QuestionnaireActivity questionnaire = (QuestionnaireActivity) StartApp.launch(QuestionnaireActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuestionnaireActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, questionnaire.questionPager.getCurrentItem());
        // Next is pressed without changing either time, so the times shown by default are saved.
        questionnaire.findViewById(R.id.btn_answer).performClick();

        // wake time 07:30 and bed time 23:00, in minutes after midnight
        Map<Integer, com.prirovo.healthcare.DataTypes.Answer> saved = new AnswerRepository(questionnaire).getAnswersForUser(1);
        // 07:30 is 7 × 60 + 30 = 450 and 23:00 is 23 × 60 = 1380; trim ignores any whitespace
        // around the stored text.
        assertEquals("450", saved.get(21).answer.trim());
        assertEquals("1380", saved.get(22).answer.trim());
    }

    /** A new user on the questionnaire's plan question, as its "setup complete" screen opens it after signing up. */
    private static QuestionnaireActivity planQuestionAfterSigningUp() throws Exception {
        // Nulls DatabaseHelper's static instance field by reflection, as NotifyTests.logIn does,
        // so this test does not reuse a helper kept from an earlier test.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the questionnaire's last page opens "setup complete" for a new user as QuestionnaireActivity does
        LinkingScreenActivity setupComplete = (LinkingScreenActivity) StartApp.launch(LinkingScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LinkingScreenActivity.class)
                        .putExtra("linking screen to load", "setup complete").putExtra("just signed up", true)
                        .putExtra("just logged in", true));
        // Moves the looper's clock four seconds ahead, running the delayed tasks posted in that
        // time. The intent the screen then started is read on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        QuestionnaireActivity questionnaire = (QuestionnaireActivity) StartApp.launch(QuestionnaireActivity.class,
                shadowOf(setupComplete).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return questionnaire;
    }

    private static void assertDefaultUserPrefs(MainActivity main) {
        // Whichever plan answer was given, the user ends with three distinct user-preference
        // questions answered.
        assertEquals(3, DatabaseUtils.longForQuery(main.getSession().getReadableDatabase(),
                "SELECT COUNT(DISTINCT upqid) FROM user_pref_ans WHERE uid = 1", null));
    }

    @Test
    public void finishingTheQuestionnaireAfterSigningUpMakesTheDefaultUserPrefs() throws Exception {
        QuestionnaireActivity questionnaire = planQuestionAfterSigningUp();
        // Page 14 is the plan question; answering "no" leads through the second button straight to
        // the main screen.
        page(questionnaire, 14).findViewById(R.id.question_6WP_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        questionnaire.findViewById(R.id.onboarding_6WP_btn2).performClick();

        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, shadowOf(questionnaire).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertDefaultUserPrefs(main);
    }

    @Test
    public void takingThePlanAfterSigningUpMakesTheDefaultUserPrefs() throws Exception {
        QuestionnaireActivity questionnaire = planQuestionAfterSigningUp();
        // Answering "yes" leads through the first button to the plan introduction.
        page(questionnaire, 14).findViewById(R.id.question_6WP_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        questionnaire.findViewById(R.id.onboarding_6WP_btn).performClick();
        // the plan's introduction to its start, then its meal log pages
        Activity intro = StartApp.launch(SixWPIntroductionActivity.class, shadowOf(questionnaire).getNextStartedActivity());
        // Presses Next six times, idling after each press, to get through the introduction to the
        // activity it starts.
        for (int page = 0; page < 6; page++) {
            intro.findViewById(R.id.btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity logMeal = StartApp.launch(LogMeal6WPActivity.class, shadowOf(intro).getNextStartedActivity());
        // One Next on the meal log page starts the main screen.
        logMeal.findViewById(R.id.btn_next).performClick();

        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, shadowOf(logMeal).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertDefaultUserPrefs(main);
    }
}
