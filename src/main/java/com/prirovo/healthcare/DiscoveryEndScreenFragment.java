/*
 * Builds one page of the end-of-discovery summary. onCreateView binds the views, fills two pie
 * charts from the stored challenge results and scheduled times, works out per-FODMAP thresholds,
 * and then shows only the sub-screen picked by the section number passed to newInstance. The
 * number of stored results sets the wording and styling, and four results switch the page to a
 * final white-on-colour layout. The uid and alias are read from default shared preferences on each
 * call. Both the pie setup and the threshold pass use the activity captured in onCreateView, so
 * they only work after it is assigned.
 */
package com.prirovo.healthcare;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;

import app.data.ChallengeResultStore;
import app.data.ScheduledChallengeStore;
import app.dialogs.ThresholdEditDialog;

public class DiscoveryEndScreenFragment extends Fragment {

    /**
     * Keyed by FODMAP id in the loop order -7, -8, -9, -10. Each pair holds the stored result
     * ratio, or -1 when there is none, and the threshold chosen for that id.
     */
    public LinkedHashMap<Integer, Pair<Float, Float>> thresholds;
    public TextView screen1Username, screen1Subtext, screen2Username, screen2Body, screen3Username, dayNumberView;
    public LinearLayout background;
    public ImageView completeIcon;
    /**
     * Filled by setupPieChart and null until then, so getComponentCount has nothing to count
     * before that call.
     */
    private LinkedHashMap<Integer, Float> values;
    private LinkedHashMap<Integer, Long> timestamps;
    private AppCompatActivity activity;

    /**
     * For each of the four ids a saved threshold wins. Otherwise the threshold is derived from the
     * result ratio, or from 50 when there is no result. Example: with no saved inulin threshold
     * and an inulin result of 40, the threshold is progressToRatio(40).
     */
    private void loadThresholds() {

        thresholds = new LinkedHashMap<>();
        ChallengeResultStore store = new ChallengeResultStore(activity, this.getUid());
        LinkedHashMap<Integer, Float> foodResults = store.getFoodResults();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        // Counts down, so the ids are visited as -7, -8, -9, -10.
        for (int fodmap_id = -7; fodmap_id >= -10; fodmap_id--) {

            float ratio;
            float threshold;
            switch (fodmap_id) {
                case -7:
                    // -1 is the default returned when the key was never saved, and the check below
                    // treats it as "not set".
                    threshold = settings.getFloat("threshold inulin", -1);
                    break;
                case -9:
                    threshold = settings.getFloat("threshold lactose", -1);
                    break;
                case -8:
                    threshold = settings.getFloat("threshold sorbitol", -1);
                    break;
                case -10:
                    threshold = settings.getFloat("threshold fructose", -1);
                    break;
                default:
                    threshold = -1;
            }

            // Each id with a result rewrites screen2Body, so the text left on screen belongs to
            // the last id in loop order that has a result.
            if (foodResults.containsKey(fodmap_id)) {
                ratio = foodResults.get(fodmap_id);
                showFodmapBody(ratio, fodmap_id);
            } else {
                ratio = -1;
            }
            if (threshold == -1) {
                // A saved threshold of exactly -1 cannot be told apart from no saved value and is
                // replaced here.
                if (ratio != -1) threshold = ThresholdEditDialog.progressToRatio(ratio);
                else threshold = ThresholdEditDialog.progressToRatio(50);
            }
            thresholds.put(fodmap_id, new Pair<>(ratio, threshold));
        }
    }

    /**
     * onCreateView reads the section number back through getArguments() with no null check, so
     * instances are built here with the argument set.
     */
    public static DiscoveryEndScreenFragment newInstance(int sectionNumber) {
        DiscoveryEndScreenFragment fragment = new DiscoveryEndScreenFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Number of stored food results, the same count that drives showEndScreen.
     */
    public int getComponentCount() {
        return values.size();
    }

    /**
     * Returns -1 when no uid has been stored.
     */
    public int getUid() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        return settings.getInt("uid", -1);
    }

    public String getAlias() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        return settings.getString("alias", "not set");
    }

    /**
     * The result count picks the ordinal put into the day text: 1 gives "first", 2 "second", 3
     * "third" and 4 "last". A count of 0 or above 4 changes only the username texts. With 4
     * results the page switches to white text on the alternate background, replaces the subtext,
     * hides screen2Body and uses the simpler completion icon.
     */
    public void showEndScreen(LinkedHashMap<Integer, Float> values) {

        setUsernameTexts(values.size());
        if (values.size() == 1) {
            dayNumberView.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "first"));
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.complete));
        } else if (values.size() == 2) {
            dayNumberView.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "second"));
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.complete));
        } else if (values.size() == 3) {
            dayNumberView.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "third"));
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.complete));
        } else if (values.size() == 4) {
            int white = getResources().getColor(R.color.white);
            dayNumberView.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "last"));
            dayNumberView.setTextColor(white);
            background.setBackgroundColor(getResources().getColor(R.color.button_pressed_alt));
            screen1Username.setTextColor(white);
            screen1Subtext.setTextColor(white);
            screen1Subtext.setText(getResources().getString(R.string.discovery_end_final_txt2));
            screen2Username.setTextColor(white);
            screen2Body.setVisibility(View.GONE);
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_simple));
        }
    }

    public void showFodmapBody(float ratio, int fodmapId) {

        // The ratio is divided by ten and split into three bands. Example: a ratio of 45 gives
        // 4.5, which is at least 3.4 and below 6.7, so the medium text is used with "4.5".
        // String.format uses the default locale, so the decimal separator may be a comma.
        float progress = ratio / 10;
        String position;
        if (progress < 3.4f)
            position = getResources().getString(R.string.discovery_end_screen2_body_low, String.format("%.1f", progress));
        else if (progress < 6.7f)
            position = getResources().getString(R.string.discovery_end_screen2_body_med, String.format("%.1f", progress));
        else
            position = getResources().getString(R.string.discovery_end_screen2_body_high, String.format("%.1f", progress));

        String fodmap;
        // Ids outside -7 to -10 fall back to the lactose label.
        switch (fodmapId) {
            case -7:
                fodmap = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "inulin");
                break;
            case -9:
                fodmap = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "lactose");
                break;
            case -8:
                fodmap = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "sorbitol");
                break;
            case -10:
                fodmap = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "fructose");
                break;
            default:
                fodmap = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "lactose");
        }
        // The component label and the band text are joined with a single space.
        screen2Body.setText(fodmap + " " + position);
    }

    /**
     * Reloads results and scheduled times from the stores on every call and keeps them in the
     * fields. It then passes them to the chart with a listener that ignores slice selection and
     * refreshes the end-screen texts from the same results.
     */
    public void setupPieChart(VariableRadiusPieChartView pie) {
        ChallengeResultStore store = new ChallengeResultStore(activity, this.getUid());
        ScheduledChallengeStore scheduledStore = new ScheduledChallengeStore(getContext() ,this.getUid());
        values = store.getFoodResults();
        timestamps = scheduledStore.getScheduledTimes(this.getUid());
        VariableRadiusPieChartView.OnSliceSelectedListener mListener = slice -> {
        };

        pie.setData(values, timestamps, mListener);
        showEndScreen(values);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assigned first because setupPieChart and loadThresholds build their stores with it.
        activity = (AppCompatActivity) getActivity();
        View view;

        view = inflater.inflate(R.layout.fragment_discovery_end_screen, container, false);
        // Every text and icon view must be bound before setupPieChart, because it calls
        // showEndScreen, which writes to them.
        dayNumberView = view.findViewById(R.id.discovery_day_number);
        screen2Body = view.findViewById(R.id.screen2_body);
        background = view.findViewById(R.id.fragment_background);
        screen1Subtext = view.findViewById(R.id.screen1_subtext);
        screen1Username = view.findViewById(R.id.screen1_username);
        screen2Username = view.findViewById(R.id.screen2_username);
        screen3Username = view.findViewById(R.id.screen3_username);
        completeIcon = view.findViewById(R.id.complete_icon);
        VariableRadiusPieChartView pie1 = view.findViewById(R.id.variable_radius_pie_chart1);
        // Each call reloads from the stores, so values and timestamps end up holding the data
        // loaded for the second chart.
        setupPieChart(pie1);
        VariableRadiusPieChartView pie2 = view.findViewById(R.id.variable_radius_pie_chart2);
        setupPieChart(pie2);

        // Runs after the pie setup. With four results screen2Body was already hidden there, so the
        // body text set here stays invisible.
        loadThresholds();

        LinearLayout screen1 = view.findViewById(R.id.discovery_end_screen1);
        LinearLayout screen2 = view.findViewById(R.id.discovery_end_screen2);
        LinearLayout screen3 = view.findViewById(R.id.discovery_end_screen3);
        // Sections 1, 2 and 3 show screen1, screen2 and screen3 respectively. Any other number
        // leaves each screen with the visibility set in the layout.
        int argument = getArguments().getInt("section_number");
        if (argument - 1 == 0) {
            screen1.setVisibility(View.VISIBLE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
        } else if (argument - 1 == 1) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.VISIBLE);
            screen3.setVisibility(View.GONE);
        } else if (argument - 1 == 2) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * progress is the result count. Only a count of 4 puts the completion title on screen2, and in
     * that case screen3's text is left unchanged. The alias defaults to "not set" when none is
     * stored.
     */
    public void setUsernameTexts(int progress){

        if(progress != 4){
            screen1Username.setText(getResources().getString(R.string.discovery_end_screen1_txt1, this.getAlias()));
            screen1Username.setTypeface(null, Typeface.BOLD);
            screen2Username.setText(getResources().getString(R.string.discovery_end_screen2_title, this.getAlias()));
            screen3Username.setText(getResources().getString(R.string.discovery_end_screen2_title, this.getAlias()));
        } else {
            screen2Username.setText(getResources().getString(R.string.discovery_complete_txt1));
            screen1Username.setText(getResources().getString(R.string.discovery_end_screen1_txt1, this.getAlias()));
            screen1Username.setTypeface(null, Typeface.BOLD);
        }
    }
}
