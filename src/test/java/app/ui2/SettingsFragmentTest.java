/*
 * Exercises two entries on the settings tab: the feedback dialog and the FAQ list. Each test
 * starts from an empty database, an account signed up on a local BackendServer, and MainActivity
 * showing its fifth bottom tab. The feedback test then polls the review row that the server
 * received, and the FAQ test forces the list to lay out so that its rows can be read.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.FeedbackDialog;
import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private BackendServer server;
    private SharedPreferences prefs;
    /**
     * The main activity is built in setUp and left on tab 4, whose entries the tests click.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles so that pending fragment transactions commit, then returns whatever fragment fills
     * content_frame.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void feedbackIsSentWithItsRating() throws Exception {
        main.findViewById(R.id.flFeedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its tag "dialog", and its send button stays disabled until a
        // rating is chosen.
        FeedbackDialog dialog = (FeedbackDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        View v = dialog.getView();
        View send = v.findViewById(R.id.btn_send_feedback);
        assertFalse(send.isEnabled());
        CheckBox fourth = v.findViewById(R.id.cb_rating_4);
        // The fourth box is pressed and clicked; afterwards boxes 1 through 4 count as checked,
        // box 5 does not, and send is enabled.
        fourth.setPressed(true);
        fourth.performClick();
        assertTrue(((CheckBox) v.findViewById(R.id.cb_rating_1)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.cb_rating_5)).isChecked());
        assertTrue(send.isEnabled());
        ((EditText) v.findViewById(R.id.et_feedback)).setText("Works well");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Sending closes the dialog, shows the thank-you toast and leaves the ask-for-review count
        // at 3.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(main.getString(R.string.feedback_thank_user), ShadowToast.getTextOfLatestToast());
        assertEquals(3, prefs.getInt("ask for review count", 0));
        List<JsonObject> reviews = server.rows("ann@example.com", "reviews");
        // The server row arrives off the main thread, so it is polled up to 100 times at 50 ms; it
        // must hold rating 4 and the typed text.
        for (int i = 0; i < 100 && reviews.isEmpty(); i++) {
            Thread.sleep(50);
            reviews = server.rows("ann@example.com", "reviews");
        }
        assertEquals(1, reviews.size());
        assertEquals(4, reviews.get(0).get("rating").getAsInt());
        assertEquals("Works well", reviews.get(0).get("text").getAsString());
    }

    /**
     * An exact 4000 px height leaves room for many rows. Starting at position 0, child i is then
     * adapter row i for the indexes read below.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void faqListsItsQuestionsAndATapShowsTheAnswer() {
        main.findViewById(R.id.flFAQs).performClick();
        Fragment faq = shown();
        assertTrue(faq instanceof ChallengeFragment3);
        RecyclerView list = faq.getView().findViewById(R.id.rv);
        layOut(list);
        // There are 19 question rows, and row 1 holds DQ_2. Tapping it inserts its answer right
        // after it, so the count becomes 20 and child 2 shows DA_2.
        assertEquals(19, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.DQ_2),
                ((TextView) list.getChildAt(1).findViewById(R.id.tvCard_title)).getText().toString());
        list.getChildAt(1).performClick();
        layOut(list);
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.DA_2),
                ((TextView) list.getChildAt(2).findViewById(R.id.tvAnswer)).getText().toString());
    }
}
