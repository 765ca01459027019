/*
 * Exercises the personal settings screen and the editors it opens, checking what each edit stores
 * through AnswerRepository and what reaches a local BackendServer. setUp empties the local tables,
 * signs an account up, and posts three questionnaire answers straight to the server. It then
 * builds MainActivity and waits until those answers have synced into the local repository. Tests
 * navigate by clicks and call shown() to idle the main looper and read the fragment in
 * content_frame. Because uploads reply on other threads, the server is polled with serverAnswer or
 * serverPref. Answers are keyed by question id: 12 for problem foods, 10 for common symptoms and 1
 * for sex.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.AnswerRepository;
import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsFragmentTest {
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Empties the stored tables so that no answers from an earlier test remain.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        // AppUtils.postData reads the server address from the pref set just above, so that pref
        // has to be written first.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        // the questionnaire's answers, given on another phone: problem foods, common symptoms and sex
        AppUtils.postData(Map.of("script_name", "insert_answers.php", "user_email", "ann@example.com",
                "user_password", "secret", "post_data",
                "[{\"qid\":12,\"uid\":1,\"answered_on\":1700000000000,\"answer\":\"Dairy, Beans,Coffee\"},"
                        + "{\"qid\":10,\"uid\":1,\"answered_on\":1700000000001,\"answer\":\"Bloating,Gas\"},"
                        + "{\"qid\":1,\"uid\":1,\"answered_on\":1700000000002,\"answer\":\"Female\"}]"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 200 rounds of 50 ms for all three posted answers to reach the local
        // repository. getAnswersForUser returns a map keyed by question id, so its size counts
        // distinct questions. If the answers never arrive, this loop does not fail; the tests fail
        // later.
        for (int i = 0; i < 200 && new AnswerRepository(main).getAnswersForUser(1).size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        // Idles first so that a pending fragment transaction from the last click is committed
        // before content_frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The server's answer to a question once it reads as expected (uploads reply on other threads). */
    private JsonObject serverAnswer(int qid, String value) throws InterruptedException {
        // Each round keeps the last server row with this qid, so a later row for the same question
        // wins. After 100 rounds without a match it returns the last row seen, or null, for the
        // caller's assertion to fail on.
        JsonObject found = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JsonObject row : server.rows("ann@example.com", "answers")) {
                if (row.get("qid").getAsInt() == qid) {
                    found = row;
                }
            }
            if (found != null && found.get("answer").getAsString().equals(value)) {
                return found;
            }
            Thread.sleep(50);
        }
        return found;
    }

    /** Settings tab, then its personal settings row. */
    private Fragment openPersonalSettings() {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        // The idle lets the settings tab show before its personal settings row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rlPersonalSettings).performClick();
        Fragment settings = shown();
        assertTrue(settings instanceof PersonalSettingsFragment);
        return settings;
    }

    @Test
    public void removingAFoodChipStoresAndUploadsTheRest() throws Exception {
        Fragment settings = openPersonalSettings();
        ChipGroup foods = settings.getView().findViewById(R.id.food_chip_group);
        // One chip per food in the synced answer, with Beans at index 1 once the spaces are
        // trimmed.
        assertEquals(3, foods.getChildCount());
        Chip beans = (Chip) foods.getChildAt(1);
        assertEquals("Beans", beans.getText().toString());
        // Closing a chip saves at once: the local answer and the server row change without any
        // save button.
        beans.performCloseIconClick();
        assertEquals(2, foods.getChildCount());
        assertEquals("Dairy,Coffee", new AnswerRepository(main).getAnswersForUser(1).get(12).answer);
        JsonObject row = serverAnswer(12, "Dairy,Coffee");
        assertEquals("Dairy,Coffee", row.get("answer").getAsString());
        // The edit keeps the answer's original answered_on rather than taking a new time.
        assertEquals(1700000000000L, row.get("answered_on").getAsLong());
    }

    @Test
    public void aHeightWhoseInchesRoundUpToTwelveShowsAsTheNextFoot() throws Exception {
        // 182 cm, stored on another phone, is 71.65 in: 5 feet and 11.65 inches, rounded up
        new AnswerRepository(main).saveAnswer(new Answer(5, 1, 1700000000003L, "182"), true);
        Fragment settings = openPersonalSettings();
        assertEquals("6' 0''", ((TextView) settings.getView().findViewById(R.id.userHeight)).getText().toString());
    }

    @Test
    public void editedAboutMeAnswersAreStoredAndUploaded() throws Exception {
        Fragment settings = openPersonalSettings();
        // a stored answer is edited in place
        settings.getView().findViewById(R.id.tvAddSymptoms).performClick();
        Fragment editor = shown();
        assertTrue(editor instanceof AboutMeUpdateFragment);
        View v = editor.getView();
        ChipGroup chips = v.findViewById(R.id.symptom_chip_group);
        // Two chips come from the synced answer, and Bloating's checked option shows that symptoms
        // already in the answer start selected.
        assertEquals(2, chips.getChildCount());
        assertTrue(((CheckedTextView) v.findViewById(R.id.answer_bloating)).isChecked());
        v.findViewById(R.id.answer_nausea).performClick();
        AutoCompleteTextView typed = v.findViewById(R.id.question_common_symptoms);
        typed.setText("Headache");
        // The Done action turns the typed text into a chip, so adding Nausea and Headache gives
        // four chips.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, chips.getChildCount());
        ((Chip) chips.findViewWithTag("Gas")).performCloseIconClick();
        // Removing Gas and saving leaves three symptoms in the order they were added, still under
        // the original answered_on.
        v.findViewById(R.id.btn_update_answer).performClick();

        settings = shown();
        assertTrue(settings instanceof PersonalSettingsFragment);
        assertEquals(3, ((ChipGroup) settings.getView().findViewById(R.id.symptom_chip_group)).getChildCount());
        assertEquals("Bloating,Nausea,Headache", new AnswerRepository(main).getAnswersForUser(1).get(10).answer);
        JsonObject symptoms = serverAnswer(10, "Bloating,Nausea,Headache");
        assertEquals("Bloating,Nausea,Headache", symptoms.get("answer").getAsString());
        assertEquals(1700000000001L, symptoms.get("answered_on").getAsLong());

        // an answer not given yet is stored as a new one
        settings.getView().findViewById(R.id.userYearOfBirth).performClick();
        editor = shown();
        ((NumberPicker) editor.getView().findViewById(R.id.year_picker)).setValue(1985);
        editor.getView().findViewById(R.id.btn_update_answer).performClick();
        settings = shown();
        assertEquals("1985", ((TextView) settings.getView().findViewById(R.id.userYearOfBirth)).getText().toString());
        assertEquals("1985", serverAnswer(2, "1985").get("answer").getAsString());
    }

    /** The server's value of a user pref once it reads as expected. */
    private String serverPref(int upqid, String value) throws InterruptedException {
        String found = null;
        // The loop stops once the server's val for upqid matches, after that round's 50 ms sleep.
        // It returns the last value seen, or null.
        for (int i = 0; i < 100 && !value.equals(found); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JsonObject row : server.rows("ann@example.com", "user_prefs")) {
                if (row.get("upqid").getAsInt() == upqid) {
                    found = row.get("val").getAsString();
                }
            }
            Thread.sleep(50);
        }
        return found;
    }

    @Test
    public void theSwitchesStoreTheirValues() throws Exception {
        Fragment settings = openPersonalSettings();
        // the symptom prompt after a breath test is on until turned off; period tracking is on for women
        Switch symptomPrompt = settings.getView().findViewById(R.id.switchSymptomAfterBreath);
        Switch period = settings.getView().findViewById(R.id.switchCycleTracking);
        assertTrue(symptomPrompt.isChecked());
        assertTrue(period.isChecked());
        // The on state reaches the server as "t" under upqid 1 before any click.
        assertEquals("t", serverPref(1, "t"));

        symptomPrompt.performClick();
        period.performClick();
        // The symptom prompt is stored as user pref 1, while the period switch writes the shared
        // pref track period and hides the last-cycle row.
        assertEquals("f", AppUtils.getStoredValue(main, 1));
        assertEquals("f", serverPref(1, "f"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("track period", true));
        assertEquals(View.GONE, settings.getView().findViewById(R.id.rlLastCycle).getVisibility());

        // Reopening after going back checks that both off states are read from storage rather than
        // kept in the old view.
        main.onBackPressed();
        settings = openPersonalSettings();
        symptomPrompt = settings.getView().findViewById(R.id.switchSymptomAfterBreath);
        assertFalse(symptomPrompt.isChecked());
        assertFalse(((Switch) settings.getView().findViewById(R.id.switchCycleTracking)).isChecked());
        // Turning the prompt back on stores and uploads "t" again.
        symptomPrompt.performClick();
        assertEquals("t", AppUtils.getStoredValue(main, 1));
        assertEquals("t", serverPref(1, "t"));
    }

    @Test
    public void savedGoalsAreStoredAsOneSubmissionAndShownAgain() throws Exception {
        openPersonalSettings().getView().findViewById(R.id.rlDailyGoals).performClick();
        Fragment goals = shown();
        assertTrue(goals instanceof GoalsFragment);
        ((EditText) goals.getView().findViewById(R.id.et_meals_quantity)).setText("4");
        goals.getView().findViewById(R.id.cb_sleep).performClick();
        // Only the meals count and the sleep box are changed; saving then returns to HomeFragment.
        goals.getView().findViewById(R.id.btn_goal).performClick();

        assertEquals("HomeFragment", shown().getTag());
        Map<Integer, Answer> stored = new AnswerRepository(main).getAnswersForUser(1);
        assertEquals("4", stored.get(15).answer);
        // Goal fields left untouched are stored as well, such as "3" for qid 16.
        assertEquals("3", stored.get(16).answer);
        assertEquals("false", stored.get(17).answer);
        assertEquals("true", stored.get(18).answer);
        // Goals saved together share one answered_on, shown here by qids 15 and 19.
        assertEquals(stored.get(15).answered_on, stored.get(19).answered_on);
        assertEquals("true", serverAnswer(18, "true").get("answer").getAsString());

        openPersonalSettings().getView().findViewById(R.id.rlDailyGoals).performClick();
        goals = shown();
        // Reopening the goals screen shows the stored meals value and checkbox states.
        assertEquals("4", ((EditText) goals.getView().findViewById(R.id.et_meals_quantity)).getText().toString());
        assertTrue(((CheckBox) goals.getView().findViewById(R.id.cb_sleep)).isChecked());
        assertFalse(((CheckBox) goals.getView().findViewById(R.id.cb_stress)).isChecked());
    }
}
