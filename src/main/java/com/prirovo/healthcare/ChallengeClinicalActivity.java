/*
 * Shows the clinical challenge in progress: its label, start and end times, the next reading time,
 * the readings left, and a chart of readings taken since the challenge was created. onCreate does
 * all of the setup once. It reads the current challenge from ClinicalManager and the tests from
 * DataStore, and it redirects to ClinicalFlowActivity when there is no challenge. The main
 * button's text and action depend on whether a baseline retake is needed and on the next test
 * time, with a one-second countdown until then. Paths that end the challenge go through
 * openClinicalFlow. The tests list and the mixingGuideShown flag are read again in onResume to
 * decide whether the mixing guide button appears.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;


import com.prirovo.healthcare.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.Test;
import com.github.mikephil.charting.charts.CombinedChart;

import app.ui2.MixingGuideFragment;

import kotlin.Unit;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import common.AppConfig;
import data.DataStore;
import app.data.RoundedBarChartRenderer;


import screens.ChallengeOptionsFragment;

import clinical.ClinicalManager;

public class ChallengeClinicalActivity extends AppCompatActivity {

    private TextView titleView;

    private TextView startTimeView;

    private TextView endTimeView;

    private TextView remainingTestsView;

    private TextView testTakenView;

    private TextView nextTestTimeView;

    private TextView stopChallengeView;

    private CombinedChart chart;

    private Button breathTestButton;

    /**
     * Set once the mixing guide has been opened on this screen, so onResume keeps its button
     * hidden afterwards.
     */
    private boolean mixingGuideShown = false;
    /**
     * Tests loaded in onCreate; they feed the subtitle and the chart's x-axis, and onResume reads
     * them too, where null keeps the mixing guide button hidden.
     */
    private List<Test> tests;

    private long maxDurationMillis = 3600000;

    /**
     * Counts down to the next reading; onDestroy cancels it so its callbacks stop touching this
     * activity's views.
     */
    private CountDownTimer nextTestCountdown;

    /**
     * Keeps at most one legend checked: checking hydrogen unchecks methane, and tapping a checked
     * legend only unchecks it, so both can end up off.
     */
    private static void toggleHydrogenLegend(CheckedTextView hydrogenLegend, CheckedTextView methaneLegend, View v) {
        if (hydrogenLegend.isChecked()) {
            hydrogenLegend.setChecked(false);
        } else {
            hydrogenLegend.setChecked(true);
            methaneLegend.setChecked(false);
        }
    }

    /**
     * Same rule as toggleHydrogenLegend with the two legends swapped.
     */
    private static void toggleMethaneLegend(CheckedTextView methaneLegend, CheckedTextView hydrogenLegend, View v) {
        if (methaneLegend.isChecked()) {
            methaneLegend.setChecked(false);
        } else {
            methaneLegend.setChecked(true);
            hydrogenLegend.setChecked(false);
        }
    }

    private static Unit handleBluetoothEvent(Boolean fn) {
        return null;
    }

    /**
     * Callback for ClinicalManager.stopChallenge; only a successful stop moves on to the clinical
     * flow with the normal completion type, otherwise the user stays on this screen.
     */
    private Unit handleChallengeEnd(Boolean success, Challenge fn) {
        if (success)
            openClinicalFlow("clinical flow test complete normal");

        return null;
    }

    /**
     * Applies a hex color such as "#1F9DE5" and hides value labels; returns the same data set so
     * the call can be used inline.
     */
    public static BarDataSet applyColor(BarDataSet dataSet, String color) {
        dataSet.setColor(Color.parseColor(color));
        dataSet.setDrawValues(false);
        return dataSet;
    }

    /**
     * Plots one gas as bars, one bar at x = test time per reading. Both lists are read by the
     * index of testTimes, so gasValues needs at least as many entries.
     */
    public static void setupSingleGasChart(CombinedChart chart, List<Float> gasValues, List<Float> testTimes) {
        List<BarEntry> dataPoints = new ArrayList<>();
        for (int i = 0; i < testTimes.size(); i++) {
            // Each reading is plotted at its value; for example, 1.50 is drawn at 1.50.
            dataPoints.add(new BarEntry(testTimes.get(i), gasValues.get(i)));
        }
        // Only the second color is used, for the bars.
        String[] lineColors = new String[]{"#4AD0F4", "#1F9DE5"};
        BarDataSet lineData = new BarDataSet(dataPoints, "Breath Readings");
        applyColor(lineData, lineColors[1]);

        ArrayList<IBarDataSet> dataPointsList = new ArrayList<>();
        dataPointsList.add(lineData);
        BarData data = new BarData(dataPointsList);
        // Bar width is in x-axis units, so each bar spans 5 units centred on its test time.
        data.setBarWidth(5.0F);
        data.setDrawValues(false);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(data);

        chart.setData(combinedData);
        RoundedBarChartRenderer renderer = new RoundedBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler());
        // Bar corner radius is 5 dp converted to pixels for this chart's context.
        renderer.setCornerRadius((int) AppUtils.dpToPx(chart.getContext(), 5.0F));
        chart.setRenderer(renderer);

        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        chart.invalidate();
    }

    /**
     * Draws the two gas series as filled lines over shared test times. Both value lists are read
     * by the index of testTimes, so each must be at least that long. methaneSum, added up in the
     * same loop, decides whether the methane line is drawn at all.
     */
    public static void setupDualGasChart(CombinedChart chart, List<Float> hydrogenValues, List<Float> methaneValues, List<Float> testTimes) {
        float methaneSum = 0;
        ArrayList<Entry> hydrogenDataPoints = new ArrayList<>();
        ArrayList<Entry> methaneDataPoints = new ArrayList<>();
        for (int i = 0; i < testTimes.size(); i++) {
            hydrogenDataPoints.add(new Entry(testTimes.get(i), hydrogenValues.get(i)));
            methaneDataPoints.add(new Entry(testTimes.get(i), methaneValues.get(i)));
            methaneSum += methaneValues.get(i);
        }
        ArrayList<ILineDataSet> linesList = new ArrayList<>();
        LineDataSet hydrogenSet = new LineDataSet(hydrogenDataPoints, "Hydrogen");
        hydrogenSet.setDrawCircleHole(false);
        hydrogenSet.setDrawCircles(true);
        hydrogenSet.setCircleColor(CustomApplication.getAppContext().getResources().getColor(R.color.gas_hydrogen));
        hydrogenSet.setDrawFilled(true);
        hydrogenSet.setFillColor(CustomApplication.getAppContext().getResources().getColor(R.color.gas_hydrogen));
        hydrogenSet.setColor(CustomApplication.getAppContext().getResources().getColor(R.color.gas_hydrogen));
        hydrogenSet.setFillAlpha(40);
        hydrogenSet.setLineWidth(2.0F);
        hydrogenSet.setDrawValues(false);
        hydrogenSet.setHighlightEnabled(false);

        LineDataSet methaneSet = new LineDataSet(methaneDataPoints, "Methane");
        methaneSet.setDrawValues(false);
        methaneSet.setDrawFilled(true);
        methaneSet.setDrawCircleHole(false);
        methaneSet.setDrawCircles(true);
        methaneSet.setCircleColor(CustomApplication.getAppContext().getResources().getColor(R.color.gas_methane));
        methaneSet.setFillColor(CustomApplication.getAppContext().getResources().getColor(R.color.gas_methane));
        methaneSet.setColor(CustomApplication.getAppContext().getResources().getColor(R.color.gas_methane));
        methaneSet.setFillAlpha(40);
        methaneSet.setLineWidth(2.0F);
        methaneSet.setHighlightEnabled(false);
        // A single point gives no visible line, so circles mark it; from two points on, only the
        // lines are drawn.
        if (hydrogenDataPoints.size() > 1) {
            hydrogenSet.setDrawCircles(false);
            methaneSet.setDrawCircles(false);
        }

        linesList.add(hydrogenSet);
        // The methane line is added only when its readings sum above zero; e.g. values 0, 0, 0
        // leave just the hydrogen line.
        if (methaneSum > 0)
            linesList.add(methaneSet);
        CombinedData data = new CombinedData();
        data.setData(new LineData(linesList));

        chart.setData(data);
        // Tells the chart its data changed, so it recalculates ranges before the redraw below.
        chart.notifyDataSetChanged();
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);

        chart.setDoubleTapToZoomEnabled(false);

        chart.invalidate();
    }

    /**
     * Opens the breath test and finishes this screen so it is no longer on the back stack.
     */
    private void leaveChallenge() {
        AppUtils.openBreathTest(this);
        finish();
    }

    private void openSettings(View v) {
        Intent intent = new Intent(this, ClinicalSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Splits the time left into whole minutes and seconds; e.g. 125000 ms gives 125 s, shown as
     * "2m 5s", and any part below one second is dropped.
     */
    private String formatRemaining(long timeLeftMillis) {
        int duration = (int) timeLeftMillis / 1000;
        int minutes = duration / 60;
        int seconds = duration % 60;
        return String.format(Locale.ENGLISH, "%dm %ds", minutes, seconds);
    }

    private void onRetakeClicked(View v) {
        startBreathTest();
    }

    private void onTakeReadingClicked(View v) {
        startBreathTest();
    }

    private void openHelp(View v) {
        AppUtils.showFragment(this, ChallengeOptionsFragment.newInstance());
    }

    /**
     * @param sharedTestResultsName completion type passed on to the clinical flow
     */
    void openClinicalFlow(String sharedTestResultsName) {
        // Ends the challenge and resets the sensor state before logging and moving on; the
        // finish() at the end keeps this screen off the back stack.
        AppUtils.endChallenge(this);
        BluetoothConnectionHandler.INSTANCE.resetSensorState((fn) -> handleBluetoothEvent(fn));
        AnalyticsLogger.logEvent("exited_challenge");

        Intent intent = new Intent(this, ClinicalFlowActivity.class);
        // ClinicalFlowActivity gets the completion type, normal or early, under this extra key.
        intent.putExtra("clinical flow test complete type", sharedTestResultsName);
        startActivity(intent);
        finish();
    }

    public void promptStopChallenge() {
        // Stopping is left to ClinicalManager; handleChallengeEnd decides what happens once it
        // reports a result.
        ClinicalManager.INSTANCE.stopChallenge(this, (success, challenge) -> handleChallengeEnd(success, challenge));
    }

    void checkChallengeState() {
        // If complete or has overrun, then stop
        ClinicalManager clinical = ClinicalManager.INSTANCE;
        Long end = clinical.getChallengeEndTime();
        // With no end time set, only the finished-early branch can apply.
        if (end != null && System.currentTimeMillis() > end) {
            promptStopChallenge();
        } else if(clinical.isFinishedEarly()) {
            clinical.markFinished();
            openClinicalFlow("clinical flow test complete early");
        }

    }

    void startBreathTest() {
        // If times up then we have to stop
        ClinicalManager clinical = ClinicalManager.INSTANCE;
        // A scheduled challenge with no next test time has no more readings planned, so the button
        // stops the challenge; every other case opens the breath test.
        if (clinical.isScheduled() && clinical.getNextTestTime() == null)
            promptStopChallenge();
        else
            leaveChallenge();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hide mixing guide if consumed sugar
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean consumedSugar = appPrefs.getBoolean("clinical_consumed_sugar", false);
        View mixingGuide = findViewById(R.id.btn_mixing_guide);
        // The button shows only when exactly one test exists, the guide has not been opened on
        // this screen and no sugar intake is recorded; e.g. right after the baseline with the flag
        // still false it is visible.
        mixingGuide.setVisibility(tests == null || tests.size() != 1 || mixingGuideShown || consumedSugar ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (nextTestCountdown != null) {
            nextTestCountdown.cancel();
            nextTestCountdown = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_clinical_activity);

        ClinicalManager clinical = ClinicalManager.INSTANCE;
        Challenge challenge = clinical.getCurrentChallenge();
        // If this isn't a valid challenge, then abort
        if (challenge == null) {
            startActivity(new Intent(this, ClinicalFlowActivity.class));
            finish();
            return;
        }
        int user_id = AppUtils.getUserId();
        DataStore db = new DataStore();
        Long startChallengeMillis = challenge.challenge_created_on;

        // Tests are looked up by user and by the challenge's creation time; the same list feeds
        // the subtitle, the x-axis and onResume.
        tests = db.getTests(user_id, startChallengeMillis, false);
        titleView = findViewById(R.id.challenge_title);
        titleView.setText(challenge.label);

        startTimeView = findViewById(R.id.challenge_start_time);
        endTimeView = findViewById(R.id.challenge_end_time);
        breathTestButton = findViewById(R.id.btn_breath_test);
        nextTestTimeView = findViewById(R.id.next_test_time);
        remainingTestsView = findViewById(R.id.remaining_tests);
        testTakenView = findViewById(R.id.test_taken_text);
        stopChallengeView = findViewById(R.id.stop_challenge);
        chart = findViewById(R.id.chart);
        RelativeLayout chartContainer = findViewById(R.id.chart_container);
        boolean chartHidden = new AppConfig().isChartHidden();
        chartContainer.setVisibility(chartHidden ? View.GONE : View.VISIBLE);
        ImageView userSettings = findViewById(R.id.user_settings);
        userSettings.setOnClickListener(v -> openSettings(v));

        // Open the symptom log or the mixing guide if requested
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The symptom log opens only if the stored flag is nonzero and the intent asks for
        // SymptomLogFragment; the mixing guide needs only its intent extra.
        boolean returnedFromSymptomLog = appPrefs.getInt("Returned from Symptom Log so do not reload.", 0) != 0;
        if (returnedFromSymptomLog && Objects.equals(getIntent().getStringExtra("frag to load"), "SymptomLogFragment")) {
            Log.d("CCA", "Showing log symptom");
            AppUtils.openSymptomLog(this, 0, "BreathActivity");
        } else if(Objects.equals(getIntent().getStringExtra("frag to load"), "MixingGuideFragment")) {
            showMixingGuide();
        }
        findViewById(R.id.btn_mixing_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMixingGuide();
            }
        });

        // See if we need to show baseline re-take button instead
        boolean baselineTestNeeded = clinical.isBaselineRetakeNeeded();
        // Runs before the button is set up and may already prompt a stop or open the clinical
        // flow; the rest of onCreate still runs after it.
        checkChallengeState();

        Long testTime = clinical.getNextTestTime();
        // A needed baseline retake takes priority over any scheduled reading time.
        if (baselineTestNeeded) {
            breathTestButton.setBackground(getResources().getDrawable(R.drawable.primary_default_button));
            breathTestButton.setText("Retake baseline");
            breathTestButton.setOnClickListener(v -> onRetakeClicked(v));
        } else if (testTime != null) {
            long timeUntilTest = testTime - System.currentTimeMillis();
            // The next reading time has already passed, so the button invites a reading at once.
            if (timeUntilTest < 0) {
                breathTestButton.setBackground(getResources().getDrawable(R.drawable.primary_default_button));
                breathTestButton.setText("Take a breath reading");
            } else {
                // Shows the wait right away; e.g. a test 90 s away reads "Next reading in 1m 30s".
                breathTestButton.setText("Next reading in " + formatRemaining(testTime - System.currentTimeMillis()));
            }

            // Ticks once a second with the milliseconds left; when it ends, the button switches to
            // taking a reading, gets its click handler and a short toast appears.
            nextTestCountdown = new CountDownTimer(timeUntilTest, 1000) {
                @Override
                public void onTick(long timeUntilNext) {
                    breathTestButton.setText("Next reading in " + formatRemaining(timeUntilNext));
                }

                // Helper on the timer object, used as the button's click handler once the
                // countdown has ended.
                public void onNextReadingClicked(View v) {
                    startBreathTest();
                }

                @Override
                public void onFinish() {
                    breathTestButton.setBackground(getResources().getDrawable(R.drawable.primary_default_button));
                    breathTestButton.setText("Take a breath reading");
                    breathTestButton.setOnClickListener(v -> onNextReadingClicked(v));
                    Context context = getApplicationContext();
                    String message = getString(R.string.challenge_in_progress_time_for_next_test);
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            };
            nextTestCountdown.start();
        } else {
            breathTestButton.setBackground(getResources().getDrawable(R.drawable.primary_default_button));
            breathTestButton.setText("Take a breath reading");
            breathTestButton.setOnClickListener(v -> onTakeReadingClicked(v));
        }

        boolean is24Hours = DateFormat.is24HourFormat(getApplicationContext());

        long challengeStart, challengeEnd;
        // Scheduled challenges use the manager's stored times; otherwise the end is the creation
        // time plus the planned duration, e.g. 90 minutes adds 90*60*1000 = 5,400,000 ms.
        if (clinical.isScheduled()) {
            challengeStart = clinical.getChallengeStartTime();
            challengeEnd = clinical.getChallengeEndTime();
        } else {
            challengeStart = challenge.challenge_created_on;
            challengeEnd = challengeStart + clinical.getDurationMinutes() * 60 * 1000L;
        }
        // Times follow the device's 12- or 24-hour setting, and a dash stands in when there is no
        // next test time.
        if (is24Hours) {
            startTimeView.setText(AppUtils.formatTime24(challengeStart));
            endTimeView.setText(AppUtils.formatTime24(challengeEnd));

            if (testTime != null) {
                nextTestTimeView.setText(AppUtils.formatTime24(testTime));
            } else {
                nextTestTimeView.setText("-");
            }
        } else {
            startTimeView.setText(AppUtils.formatTime12(challengeStart));
            endTimeView.setText(AppUtils.formatTime12(challengeEnd));

            if (testTime != null) {
                nextTestTimeView.setText(AppUtils.formatTime12(testTime));
            } else {
                nextTestTimeView.setText("-");
            }
        }

        remainingTestsView.setText(clinical.getRemainingReadings() + " readings");

        // Display newest results
        if (baselineTestNeeded) {
            // While a baseline retake is needed, the retake message replaces the reading count.
            testTakenView.setText(getString(R.string.linking_high_baseline_retry_first));
        } else {
            if(tests.size() == 1) { //when the baseline was just completed
                testTakenView.setText(getString(R.string.clinical_challenge_subtitle_baseline));
            } else {
                // E.g. three tests put "3 readings" into the subtitle string.
                testTakenView.setText(getString(R.string.clinical_challenge_subtitle, tests.size() + (tests.size() <= 1 ? " reading" : " readings")));
            }
        }

        Description description = new Description();
        description.setText("");
        Description description2 = new Description();
        description2.setText("");
        chart.setDescription(description);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);

        chart.getLegend().setTextSize(Utils.convertDpToPixel(5f));

        // These times are compared directly with the planned duration in minutes when the x-axis
        // is sized below.
        List<Float> testTimes = db.getTestTimes(tests);

        // Set the x-axis to the max of the test times or the planned duration in minutes
        int maxTestTimes = Math.max((int) Math.ceil(AppUtils.maxOf(testTimes)), clinical.getDurationMinutes());

        // Set the x-axis
        XAxis xAxis = chart.getXAxis();
        // E.g. a latest test at 62.3 and a 60-minute plan give ceil(62.3) = 63, so the axis runs
        // from 0 to 63 + 4 = 67.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGridColor(Color.rgb(220, 220, 220));
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(maxTestTimes + 4); // Leave padding
        xAxis.setDrawGridLines(false);
        AxisBase leftAxis = chart.getAxisLeft();
        leftAxis.setGridColor(Color.rgb(220, 220, 220));
        leftAxis.setAxisMinimum(0f);
        // The y-axis range is fixed at 0 to 10.5 whatever the readings are.
        leftAxis.setAxisMaximum(10.5F);
        leftAxis.setDrawGridLines(false);

        // Disable right axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setEnabled(false);

        CheckedTextView hydrogenLegend = findViewById(R.id.tv_hydrogen_legend_challenge);
        CheckedTextView methaneLegend = findViewById(R.id.tv_methane_legend_challenge);
        ImageView methaneLegendView = findViewById(R.id.iv_methane_legend_challenge);

        // With a methane sensor, both gases are charted as lines and the two legend entries toggle
        // each other; otherwise only the first series is drawn as bars and the methane legend is
        // hidden.
        if (AppUtils.hasMethaneSensor(getApplicationContext())) {
            List<Float> hydrogenValues = db.getGasValues(user_id, challenge.challenge_created_on, 2);
            List<Float> methaneValues = db.getGasValues(user_id, challenge.challenge_created_on, 4);
            setupDualGasChart(chart, hydrogenValues, methaneValues, testTimes);

            hydrogenLegend.setOnClickListener((v) -> toggleHydrogenLegend(hydrogenLegend, methaneLegend, v));
            methaneLegend.setOnClickListener((v) -> toggleMethaneLegend(methaneLegend, hydrogenLegend, v));
        } else {
            List<Float> hydrogenValues = db.getGasValues(user_id, challenge.challenge_created_on, 2);
            setupSingleGasChart(chart, hydrogenValues, testTimes);

            methaneLegendView.setVisibility(View.GONE);
            methaneLegend.setVisibility(View.GONE);
        }

        // The stop-challenge text opens the challenge options fragment instead of stopping at
        // once.
        stopChallengeView.setOnClickListener(v -> openHelp(v));
    }

    private void showMixingGuide() {
        // Hide the open mixing guide click
        Log.d("CCA", "Showing mixing guide");
        Challenge challenge = ClinicalManager.INSTANCE.getCurrentChallenge();
        boolean useAlternative = AppUtils.isAlternateVersion();
        // Set before the null check, so onResume hides the button even when no challenge is found.
        mixingGuideShown = true;
        if (challenge == null)
            return;
        findViewById(R.id.btn_mixing_guide).setVisibility(View.GONE);
        MixingGuideFragment fragment = MixingGuideFragment.newInstance(challenge.food_id, useAlternative);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added over clinical_frame under the tag "MixingGuideFragment", the same name the intent
        // extra uses to ask for it.
        transaction.add(R.id.clinical_frame, fragment, "MixingGuideFragment");
        transaction.commit();
    }
}
