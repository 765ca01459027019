/*
 * Drives the food tab's search, filter and detail screens against a catalogue served by a local
 * BackendServer. loginWithCatalogue resets local data and logs in a signed-up user. startFoodTab
 * and openFoodTab launch MainActivity, wait until a food database version is stored, and then tap
 * the food tab. idle lets main-looper and background work settle, and texts reads labels from the
 * rows on screen. The tests type queries, apply and dismiss a group-and-FODMAP filter, and open a
 * food's detail dialog and its help. They then check the lists, numbers, ticks and bold words
 * shown.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FoodSearchFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test; loginWithCatalogue needs it running so the sign-up can be posted.
        server = new BackendServer().start(0);
        loginWithCatalogue(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A logged-in user for an account the server holds, on a fresh install (the database helper is process-wide and
     * outlives a test); Picasso's provider installed as Android does at start.
     */
    static void loginWithCatalogue(BackendServer server) throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The server address is stored before the sign-up request is posted.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com",
                "user_password", "secret"));
        // These preferences name the account just signed up, uid 1, as the logged-in user.
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    /** Starts the launcher, waits for the catalogue download and taps the food tab of the bottom bar. */
    static MainActivity openFoodTab() throws InterruptedException {
        return startFoodTab().get();
    }

    /** As openFoodTab, keeping the activity's controller (to turn the phone). */
    static ActivityController<MainActivity> startFoodTab() throws InterruptedException {
        // With no intent given, the package's launch intent is used, the one Android starts from
        // the launcher.
        return startFoodTab(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * Same as openFoodTab(), but with a chosen launch intent, such as one carrying an action and
     * extras.
     */
    static MainActivity openFoodTab(Intent launch) throws InterruptedException {
        return startFoodTab(launch).get();
    }

    static ActivityController<MainActivity> startFoodTab(Intent launch) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A food_db_version of -1, the default, means no catalogue version is stored yet. The loop
        // idles up to 100 times, each with a 50 ms sleep, about five seconds, and then goes on
        // either way.
        for (int i = 0; i < 100 && prefs.getInt("food_db_version", -1) == -1; i++) {
            idle();
        }
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(3).performClick();
        // The child at index 3 of the bottom bar has just been clicked; idling lets the tab's
        // content show.
        idle();
        return controller;
    }

    /**
     * Idles the main looper, then sleeps 50 ms so work on other threads can finish and post back,
     * then idles again to run what was posted.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only rows attached as child views, so it lists what is laid out, not every adapter
     * item. An empty list gives an empty result.
     */
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void typedQueryListsMatchingFoodsAndTappingOneShowsItsFodmapContent() throws Exception {
        MainActivity main = openFoodTab();
        RecyclerView list = main.findViewById(R.id.food_search_recycler_view);
        EditText query = main.findViewById(R.id.et_food_search);

        // Label words first (the combo and the food, by name), then sub-label words ("ripe"), then parts ("grilled").
        query.setText("ri");
        idle();
        List<String> found = new ArrayList<>();
        // Here the adapter's items are read directly rather than the attached rows, so the whole
        // ordered result is checked, not just what is laid out.
        for (app.data.SuggestionItem item : ((app.data.FoodSearchAdapter) list.getAdapter()).items) {
            found.add(item.getSuggestionLabel());
        }
        // Garlic rice and Rice match "ri" by label, Banana by the sub-label word "ripe", and
        // Chicken breast by the part "grilled".
        assertEquals(List.of("Garlic rice", "Rice", "Banana", "Chicken breast"), found);

        query.setText("apple");
        idle();
        assertEquals(List.of("Apple"), texts(list, R.id.food_search_item_label));
        // The single "apple" row is tapped, which opens the dialog tagged FoodDetailDialog.
        list.getChildAt(0).performClick();
        idle();

        // The dialog's scroll_view is the root for every lookup that follows.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FoodDetailDialog"))
                .getDialog().findViewById(R.id.scroll_view);
        assertEquals("Apple", text(dialog, R.id.food_detail_label));
        // Per 100 g values scaled to the 182 g serving.
        assertEquals("7.6", text(dialog, R.id.food_detail_fructose_number));
        assertEquals("6.4", text(dialog, R.id.food_detail_sorbitol_number));
        // Lactose shows 0.0, with one decimal place like the other numbers.
        assertEquals("0.0", text(dialog, R.id.food_detail_lactose_number));
        assertTrue(text(dialog, R.id.fd_compability_explanation_text).contains("high FODMAP"));
        // no challenge yet: each of the four ticks is grey
        for (int tick : new int[]{R.id.iv_tick_fructose, R.id.iv_tick_lactose, R.id.iv_tick_sorbitol, R.id.iv_tick_inulin}) {
            // The tick's drawable is compared by the resource id it was created from, so the check
            // is on which image was set.
            assertEquals(R.drawable.ic_tick_grey, shadowOf(((ImageView) dialog.findViewById(tick)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void filterNarrowsTheListToAGroupSortedByTheChosenFodmapAndDismissingItRestoresTheList() throws Exception {
        MainActivity main = openFoodTab();
        RecyclerView list = main.findViewById(R.id.food_search_recycler_view);

        // The filter is opened, the Fruit group and Fructose are chosen, and the filter is
        // applied.
        main.findViewById(R.id.tv_filter).performClick();
        idle();
        main.findViewById(R.id.rcv_fruit).performClick();
        main.findViewById(R.id.rcv_fructose).performClick();
        main.findViewById(R.id.btn_apply_filter).performClick();
        idle();

        // Only fruit remain, ordered by fructose from most to least: Apple at 7.6 before Banana at
        // 0.2.
        assertEquals(List.of("Apple", "Banana"), texts(list, R.id.food_search_item_label));
        assertEquals(List.of("7.6", "0.2"), texts(list, R.id.food_search_item_fodmap_amount));
        // The filter chip names the group, then the FODMAP, joined by a comma.
        assertEquals("Fruit, Fructose", text(main.findViewById(R.id.fd_filter_container), R.id.fd_filter_text));

        main.findViewById(R.id.dismiss_button).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.fd_filter_container).getVisibility());
        // After dismissal the count is read from the adapter and must be 11, the unfiltered list,
        // rather than the fewer rows that may be laid out.
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void aFoodSearchOpenedForAFodmapListsTheFoodsOnceTheCombosAreTotalled() throws Exception {
        // The launch intent carries the action SugarChartFragment and the extra FODMAP set to 1.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("SugarChartFragment").putExtra("FODMAP", 1);
        MainActivity main = openFoodTab(launch);
        // The clock is moved on 300 ms so delayed work runs, then idle settles whatever that
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        idle();

        RecyclerView list = main.findViewById(R.id.food_search_recycler_view);
        // the ten foods, the one with the most fructose first (combos are listed only without a FODMAP)
        assertEquals(10, list.getAdapter().getItemCount());
        // Apple, shown with 7.6 fructose in the other tests, heads the list.
        assertEquals("Apple", texts(list, R.id.food_search_item_label).get(0));
    }

    @Test
    public void theFoodHelpFromAFoodsDetailBoldsItsKeyWords() throws Exception {
        MainActivity main = openFoodTab();
        ((EditText) main.findViewById(R.id.et_food_search)).setText("apple");
        idle();
        ((RecyclerView) main.findViewById(R.id.food_search_recycler_view)).getChildAt(0).performClick();
        idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FoodDetailDialog")).getDialog()
                .findViewById(R.id.food_detail_fodmap_content_title_wrapper).performClick();
        // Tapping the FODMAP content title in the detail dialog opens a help dialog tagged
        // "dialog".
        idle();

        android.app.Dialog help = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Each of the two help texts must hold a bold StyleSpan. Taking element 0 fails with an
        // exception if none is found.
        for (int id : new int[] {R.id.food_search_help_considerations1, R.id.food_search_help_considerations_2}) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) help.findViewById(id)).getText();
            android.text.style.StyleSpan bold = text.getSpans(0, text.length(), android.text.style.StyleSpan.class)[0];
            // The words under that first span must be "quantity" in the first text and "time" in
            // the second.
            assertEquals(id == R.id.food_search_help_considerations1 ? "quantity" : "time",
                    text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        }
    }
}
