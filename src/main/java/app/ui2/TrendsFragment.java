/*
 * Shows one week of health trends as six charts (breath, symptoms, FODMAP, sleep, stress and stool
 * consistency), with buttons to step back to older weeks and forward again. weekOffset is the
 * shared state: each load method passes it to ChartBuilder, dayLabelFormatter turns it into dates,
 * and MultiLineXAxisRenderer uses it to decide whether to draw a second label line. onCreateView
 * finds the views, shows or hides the weekly report card, configures the charts once and wires the
 * listeners. The charts are first filled by refreshAllCharts, which setUserVisibleHint calls when
 * the page becomes visible.
 */
package app.ui2;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;

import app.chart.ChartBuilder;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.Utils.DropDown;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;


import app.data.PlanDataStore;
import app.data.RoundedBarChartRenderer;


import app.dialogs.SleepBlogDialog;
import app.dialogs.DigestiveAssistantDialog;

public class TrendsFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView, so the host must be a MainActivity or the cast
     * throws.
     */
    MainActivity activity;
    ChartBuilder trendsData;

    TextView dateText;
    BarChart breathBarChart;
    BarChart fodmapBarChart;
    BarChart symptomBarChart;
    LineChart stressLineChart;
    ImageView stressInfoIcon;
    LineChart sleepLineChart;
    ImageView sleepInfoIcon;
    LineChart poopLineChart;
    DropDown symptomDropDown;
    DropDown fodmapDropDown;
    LinearLayout nextWeekButton;

    /**
     * Cleared on the first visible call, so later visibility changes reload only while the breath
     * chart has no data.
     */
    boolean firstLoad = true;
    /**
     * Weeks before the current one: 0 is the last seven days up to today, and each previous-week
     * click adds 1. shiftWeek moves it only by 1 and refuses to go below 0, so it never turns
     * negative.
     */
    int weekOffset = 0;

    /**
     * The all-symptoms label always comes first. loadSymptomChart compares the dropdown text
     * against this same string to choose the unfiltered chart.
     */
    private void loadSymptomOptions() {
        ArrayList<String> symptoms = new ArrayList<>();
        symptoms.add(getResources().getString(R.string.trends_all_symptoms));
        // The remaining options depend on weekOffset, so they are rebuilt on each refresh.
        symptoms.addAll(trendsData.getTopNotes(weekOffset));
        symptomDropDown.setOptions(symptoms);
    }

    /**
     * The displayed option text itself is the filter key passed to ChartBuilder, so options must
     * match the note text ChartBuilder filters on.
     */
    private void loadSymptomChart() {
        String selected = getResources().getString(R.string.trends_all_symptoms);
        ChartData chartData;

        // Matching the text rather than an index means any option whose text equals the
        // all-symptoms label also selects the unfiltered chart.
        if (symptomDropDown.getText().toString().equals(selected)) {
            chartData = trendsData.getSymptomChart(weekOffset);
        } else {
            chartData =
                trendsData.getFilteredSymptomChart(
                    weekOffset, symptomDropDown.getText().toString());
        }

        symptomBarChart.setData(chartData);
        symptomBarChart.notifyDataSetChanged();
        // Same call and factors as the breath and FODMAP charts: 30 per unit of chartData.getEntryCount(),
        // with 500.
        symptomBarChart.animateXY(chartData.getEntryCount() * 30, 500);
    }

    /**
     * Sets the header date text, then reloads every chart and the info icons for the current
     * weekOffset.
     */
    private void refreshAllCharts() {
        if (this.weekOffset == 0) {
            dateText.setText(R.string.trends_last_7_days);
        } else {
            SimpleDateFormat f = new SimpleDateFormat("d MMM");
            // For weekOffset 1 this passes -7, and the next line passes -13. For 2 they are -14
            // and -20, so the two arguments always differ by 6, matching the seven day slots on
            // the x axis.
            long endOfWeekTimestamp = AppUtils.getDayMillis(-weekOffset * 7);
            long startOfWeekTimestamp = AppUtils.getDayMillis(-((weekOffset + 1) * 7) + 1);
            String timestampString =
                f.format(startOfWeekTimestamp) + " - " + f.format(endOfWeekTimestamp);
            dateText.setText(timestampString);
        }

        // Every load reads weekOffset, so it must already be updated before this runs; shiftWeek
        // changes it first.
        loadBreathChart();
        // Options are rebuilt for the new week before loadSymptomChart reads the dropdown text.
        loadSymptomOptions();
        loadSymptomChart();
        loadFodmapChart();
        loadSleepChart();
        loadStressChart();
        loadPoopChart();
        updateSleepInfoVisibility();
    }

    /**
     * Each icon is shown or hidden based on the blog its dialog needs: getBlogImageUrl(1) for
     * sleep, getBlogImageUrl(2) for stress.
     */
    private void updateSleepInfoVisibility(){
        if (activity.getBlogImageUrl(1) == null){
            sleepInfoIcon.setVisibility(View.GONE);
        } else {
            sleepInfoIcon.setVisibility(View.VISIBLE);
        }
        stressInfoIcon.setVisibility(activity.getBlogImageUrl(2) == null ? View.GONE : View.VISIBLE);
    }
    /**
     * Every chart gets the same seven-slot x axis, grey colors, a bottom day-label axis and no tap
     * or drag highlighting. Only the y range, legend, offsets and bar corner radius differ.
     */
    private void configureCharts() {
        breathBarChart.setDoubleTapToZoomEnabled(false);
        breathBarChart.getAxisRight().setEnabled(false);
        // The range -0.5 to 6.5 centers day indexes 0 to 6 with half a slot on each side. Those
        // are the indexes dayLabelFormatter turns into dates.
        breathBarChart.getXAxis().setAxisMaximum(6.5f);
        breathBarChart.getXAxis().setAxisMinimum(-0.5f);
        breathBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        breathBarChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_default));
        breathBarChart.getXAxis().setDrawAxisLine(false);
        breathBarChart.getXAxis().setGridColor(getResources().getColor(R.color.grey_light));
        // The formatter returns two lines joined by a newline. The custom renderer set next splits
        // them, since the default renderer draws a single line.
        breathBarChart.getXAxis().setValueFormatter(dayLabelFormatter);
        breathBarChart.setXAxisRenderer(
            new MultiLineXAxisRenderer(
                breathBarChart.getViewPortHandler(),
                breathBarChart.getXAxis(),
                breathBarChart.getTransformer(YAxis.AxisDependency.LEFT)));
        // With the 0 to 10 range, a forced label count of 3 puts labels at 0, 5 and 10.
        breathBarChart.getAxisLeft().setAxisMinimum(0);
        breathBarChart.getAxisLeft().setAxisMaximum(10);
        breathBarChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_default));
        breathBarChart.getAxisLeft().setGridColor(getResources().getColor(R.color.grey_light));
        // Passing true forces exactly three evenly spaced labels instead of letting the library
        // choose.
        breathBarChart.getAxisLeft().setLabelCount(3, true);
        breathBarChart.getDescription().setEnabled(false);
        breathBarChart.setExtraBottomOffset(20);
        breathBarChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        breathBarChart.getLegend().setFormSize(20);
        breathBarChart.setHighlightPerTapEnabled(false);
        breathBarChart.setHighlightPerDragEnabled(false);
        // The breath bars get a corner radius of 5, while the symptom and FODMAP bars below get
        // 10.
        RoundedBarChartRenderer renderer = new RoundedBarChartRenderer(breathBarChart, breathBarChart.getAnimator(), breathBarChart.getViewPortHandler());
        renderer.setCornerRadius(5);
        breathBarChart.setRenderer(renderer);

        symptomBarChart.setDoubleTapToZoomEnabled(false);
        symptomBarChart.getAxisRight().setEnabled(false);
        symptomBarChart.getXAxis().setAxisMaximum(6.5f);
        symptomBarChart.getXAxis().setAxisMinimum(-0.5f);
        symptomBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        symptomBarChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_default));
        symptomBarChart.getXAxis().setDrawAxisLine(false);
        symptomBarChart.getXAxis().setGridColor(getResources().getColor(R.color.grey_light));
        symptomBarChart.getXAxis().setValueFormatter(dayLabelFormatter);
        symptomBarChart.setXAxisRenderer(
            new MultiLineXAxisRenderer(
                symptomBarChart.getViewPortHandler(),
                symptomBarChart.getXAxis(),
                symptomBarChart.getTransformer(YAxis.AxisDependency.LEFT)));
        symptomBarChart.getAxisLeft().setAxisMinimum(0);
        symptomBarChart.getAxisLeft().setAxisMaximum(10);
        symptomBarChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_default));
        symptomBarChart.getAxisLeft().setGridColor(getResources().getColor(R.color.grey_light));
        symptomBarChart.getAxisLeft().setLabelCount(3, true);
        symptomBarChart.getDescription().setEnabled(false);
        // Only the symptom chart gets an extra top offset. Its legend and the FODMAP legend are
        // disabled, while the breath chart keeps a circle legend.
        symptomBarChart.setExtraTopOffset(25);
        symptomBarChart.setExtraBottomOffset(20);
        symptomBarChart.getLegend().setEnabled(false);
        symptomBarChart.setHighlightPerTapEnabled(false);
        symptomBarChart.setHighlightPerDragEnabled(false);
        RoundedBarChartRenderer renderer2 = new RoundedBarChartRenderer(symptomBarChart, symptomBarChart.getAnimator(), symptomBarChart.getViewPortHandler());
        renderer2.setCornerRadius(10);
        symptomBarChart.setRenderer(renderer2);

        fodmapBarChart.setDoubleTapToZoomEnabled(false);
        fodmapBarChart.getAxisRight().setEnabled(false);
        fodmapBarChart.getXAxis().setAxisMaximum(6.5f);
        fodmapBarChart.getXAxis().setAxisMinimum(-0.5f);
        fodmapBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        fodmapBarChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_default));
        fodmapBarChart.getXAxis().setDrawAxisLine(false);
        fodmapBarChart.getXAxis().setGridColor(getResources().getColor(R.color.grey_light));
        fodmapBarChart.getXAxis().setValueFormatter(dayLabelFormatter);
        fodmapBarChart.setXAxisRenderer(
            new MultiLineXAxisRenderer(
                fodmapBarChart.getViewPortHandler(),
                fodmapBarChart.getXAxis(),
                fodmapBarChart.getTransformer(
                    YAxis.AxisDependency.LEFT)));
        fodmapBarChart.getAxisLeft().setAxisMinimum(0);
        fodmapBarChart.getAxisLeft().setAxisMaximum(10);
        fodmapBarChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_default));
        fodmapBarChart.getAxisLeft().setGridColor(getResources().getColor(R.color.grey_light));
        fodmapBarChart.getAxisLeft().setLabelCount(3, true);
        fodmapBarChart.getDescription().setEnabled(false);
        fodmapBarChart.setExtraBottomOffset(20);
        fodmapBarChart.getLegend().setEnabled(false);
        fodmapBarChart.setHighlightPerTapEnabled(false);
        fodmapBarChart.setHighlightPerDragEnabled(false);
        RoundedBarChartRenderer renderer3 = new RoundedBarChartRenderer(fodmapBarChart, fodmapBarChart.getAnimator(), fodmapBarChart.getViewPortHandler());
        renderer3.setCornerRadius(10);
        fodmapBarChart.setRenderer(renderer3);

        // The line charts keep the library's default data renderer; only their x axis renderer is
        // replaced.
        sleepLineChart.setDoubleTapToZoomEnabled(false);
        sleepLineChart.getDescription().setEnabled(false);
        sleepLineChart.getLegend().setEnabled(false);
        sleepLineChart.getAxisRight().setEnabled(false);
        sleepLineChart.getXAxis().setAxisMaximum(6.5f);
        sleepLineChart.getXAxis().setAxisMinimum(-0.5f);
        sleepLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        sleepLineChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_default));
        sleepLineChart.getXAxis().setDrawAxisLine(false);
        sleepLineChart.getXAxis().setGridColor(getResources().getColor(R.color.grey_light));
        sleepLineChart.getXAxis().setValueFormatter(dayLabelFormatter);
        sleepLineChart.setXAxisRenderer(
            new MultiLineXAxisRenderer(
                sleepLineChart.getViewPortHandler(),
                sleepLineChart.getXAxis(),
                sleepLineChart.getTransformer(
                    YAxis.AxisDependency.LEFT)));
        sleepLineChart.getAxisLeft().setAxisMaximum(10f);
        sleepLineChart.getAxisLeft().setAxisMinimum(0f);
        sleepLineChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_default));
        sleepLineChart.getAxisLeft().setGridColor(getResources().getColor(R.color.grey_light));
        sleepLineChart.getAxisLeft().setLabelCount(3, true);
        sleepLineChart.setExtraBottomOffset(20);
        sleepLineChart.setHighlightPerTapEnabled(false);
        sleepLineChart.setHighlightPerDragEnabled(false);

        stressLineChart.setDoubleTapToZoomEnabled(false);
        stressLineChart.getDescription().setEnabled(false);
        stressLineChart.getLegend().setEnabled(false);
        stressLineChart.getAxisRight().setEnabled(false);
        stressLineChart.getXAxis().setAxisMaximum(6.5f);
        stressLineChart.getXAxis().setAxisMinimum(-0.5f);
        stressLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        stressLineChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_default));
        stressLineChart.getXAxis().setDrawAxisLine(false);
        stressLineChart.getXAxis().setGridColor(getResources().getColor(R.color.grey_light));
        stressLineChart.getXAxis().setValueFormatter(dayLabelFormatter);
        stressLineChart.setXAxisRenderer(
                new MultiLineXAxisRenderer(
                        stressLineChart.getViewPortHandler(),
                        stressLineChart.getXAxis(),
                        stressLineChart.getTransformer(
                                YAxis.AxisDependency.LEFT)));
        stressLineChart.getAxisLeft().setAxisMaximum(10f);
        stressLineChart.getAxisLeft().setAxisMinimum(0f);
        stressLineChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_default));
        stressLineChart.getAxisLeft().setGridColor(getResources().getColor(R.color.grey_light));
        stressLineChart.getAxisLeft().setLabelCount(3, true);
        stressLineChart.setExtraBottomOffset(20);
        stressLineChart.setHighlightPerTapEnabled(false);
        stressLineChart.setHighlightPerDragEnabled(false);

        poopLineChart.setDoubleTapToZoomEnabled(false);
        poopLineChart.getDescription().setEnabled(false);
        poopLineChart.getAxisRight().setEnabled(false);
        poopLineChart.getXAxis().setAxisMaximum(6.5f);
        poopLineChart.getXAxis().setAxisMinimum(-0.5f);
        poopLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        poopLineChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_default));
        poopLineChart.getXAxis().setDrawAxisLine(false);
        poopLineChart.getXAxis().setGridColor(getResources().getColor(R.color.grey_light));
        poopLineChart.getXAxis().setValueFormatter(dayLabelFormatter);
        poopLineChart.setXAxisRenderer(
            new MultiLineXAxisRenderer(
                poopLineChart.getViewPortHandler(),
                poopLineChart.getXAxis(),
                poopLineChart.getTransformer(YAxis.AxisDependency.LEFT)));
        // Consistency runs from 1 to 7, unlike the 0 to 10 scale of the other charts.
        poopLineChart.getAxisLeft().setAxisMaximum(7f);
        poopLineChart.getAxisLeft().setAxisMinimum(1f);
        // Three forced labels on 1 to 7 land on 1, 4 and 7, which consistencyFormatter turns into
        // "Hard", "Average" and "Soft".
        poopLineChart.getAxisLeft().setLabelCount(3, true);
        // The poop chart keeps its legend, drawn as a line, since it shows a daily series and a
        // thirty-day average.
        poopLineChart.getAxisLeft().setValueFormatter(consistencyFormatter);
        poopLineChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_default));
        poopLineChart.getAxisLeft().setGridColor(getResources().getColor(R.color.grey_light));
        poopLineChart.getLegend().setForm(Legend.LegendForm.LINE);
        poopLineChart.getLegend().setFormSize(20);
        poopLineChart.setExtraBottomOffset(20);
        poopLineChart.setHighlightPerTapEnabled(false);
        poopLineChart.setHighlightPerDragEnabled(false);
    }

    /**
     * Maps x index 0 to 6 onto the seven days ending weekOffset weeks before today. With
     * weekOffset 0, value 6 gives today and value 0 gives six days ago. With weekOffset 1, they
     * give 7 and 13 days ago.
     */
    ValueFormatter dayLabelFormatter =
        new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The date is computed from DateTime.now() on every call, so labels follow the
                // clock and the current weekOffset when the axis is drawn.
                AbstractDateTime day = DateTime.now().minusWeeks(weekOffset).minusDays(6 - (int) value);
                // The first line is the short weekday and the second the month and day;
                // MultiLineXAxisRenderer draws the second only for past weeks.
                return day.toString("E") + "\n" + day.toString("MMM d");
            }
        };

    /**
     * Labels only the y values 1, 4 and 7. Other whole values in 0 to 7 give an empty label.
     */
    ValueFormatter consistencyFormatter =
        new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                String[] labels = {"", "Hard", "", "", "Average", "", "", "Soft"};
                // The value is truncated to an int and must lie in 0 to 7, or the array index
                // throws. The poop chart's axis range keeps it within 1 to 7.
                return labels[(int) value];
            }
        };

    /**
     * A positive shiftBy moves to older weeks and a negative one to newer weeks.
     */
    private void shiftWeek(int shiftBy) {
        // A move to newer weeks at offset 0 is ignored, which keeps weekOffset from going
        // negative.
        if (shiftBy < 0 && this.weekOffset == 0) return;

        // The offset is updated before any view or chart reads it.
        this.weekOffset += shiftBy;
        if (this.weekOffset == 0) {
            // INVISIBLE rather than GONE keeps the button's layout space, so the header does not
            // shift when it reappears.
            nextWeekButton.setVisibility(View.INVISIBLE);
        } else {
            nextWeekButton.setVisibility(View.VISIBLE);
        }
        this.refreshAllCharts();
    }

    /**
     * Opens the weekly report fragment with the fixed argument 1 and the progress entry's
     * active_on, adding it to the back stack.
     */
    private void openWeeklyReportPrimary(PlanProgress progress, View v) {
        WeeklyReportFragment fragment = WeeklyReportFragment.newInstance(1, progress.active_on);
        activity.displayFragment(fragment, "WeeklyReportFragment", true);
    }

    /**
     * Same call as openWeeklyReportPrimary. Only the progress entry passed in differs: the 7-count
     * entry here, the 14-count entry there.
     */
    private void openWeeklyReportSecondary(PlanProgress progress, View v) {
        WeeklyReportFragment fragment = WeeklyReportFragment.newInstance(1, progress.active_on);
        activity.displayFragment(fragment, "WeeklyReportFragment", true);
    }

    /**
     * Previous means older, so the offset grows.
     */
    private void onPreviousWeekClick(View v) {
        shiftWeek(1);
    }

    /**
     * Next means newer, so the offset shrinks; shiftWeek ignores this at offset 0.
     */
    private void onNextWeekClick(View v) {
        shiftWeek(-1);
    }

    /**
     * Blog 1 is checked again at click time, and a null URL makes the click do nothing.
     */
    private void onSleepInfoClick(View v){
        if(activity.getBlogImageUrl(1) != null) {
            SleepBlogDialog dialog = new SleepBlogDialog();
            AppUtils.showDialog((AppCompatActivity) getContext(), dialog);
        }
    }

    private void onStressInfoClick(View v){
        // This dialog depends on blog 2, unlike the sleep dialog.
        if(activity.getBlogImageUrl(2) != null) {
            DigestiveAssistantDialog dialog = new DigestiveAssistantDialog();
            AppUtils.showDialog((AppCompatActivity) getContext(), dialog);
        }
    }
    /**
     * Breath data comes from ChartBuilder.getRangeChart for the shown week.
     */
    private void loadBreathChart() {
        ChartData chartData = trendsData.getRangeChart(weekOffset);

        breathBarChart.setData(chartData);
        breathBarChart.notifyDataSetChanged();
        // The x animation lasts 30 ms per entry, so 7 entries animate over 210 ms, with 500 ms on
        // y.
        breathBarChart.animateXY(chartData.getEntryCount() * 30, 500);
    }

    /**
     * Index 0 is the overall option and indexes 1 to 7 are the single FODMAP groups.
     * loadFodmapChart maps these indexes to meal types.
     */
    private void loadFodmapOptions() {
        ArrayList<String> meals = new ArrayList<>();
        meals.add(getResources().getString(R.string.trends_fodmap_overall));
        meals.add(getResources().getString(R.string.fructose));
        meals.add(getResources().getString(R.string.lactose));
        meals.add(getResources().getString(R.string.sorbitol));
        meals.add(getResources().getString(R.string.inulin));
        meals.add(getResources().getString(R.string.mannitol));
        meals.add(getResources().getString(R.string.fos));
        meals.add(getResources().getString(R.string.gos));
        fodmapDropDown.setOptions(meals);
    }

    /**
     * The selected index is read from the dropdown's tag, defaulting to 0, the overall option,
     * when no tag is set yet.
     */
    private void loadFodmapChart() {
        int selectedIndex = (fodmapDropDown.getTag() != null) ? (int) fodmapDropDown.getTag() : 0;
        // indices from 5 on are shifted by one, so type 5 is never requested
        int mealType = (selectedIndex >= 5) ? selectedIndex + 1 : selectedIndex;

        // After the shift, option indexes 0 to 7 request meal types 0 to 4, 6, 7 and 8. For
        // example, index 5 (mannitol) requests 6 and index 7 (gos) requests 8.
        ChartData chartData = trendsData.getMealChart(weekOffset, mealType);
        fodmapBarChart.setData(chartData);
        fodmapBarChart.notifyDataSetChanged();
        fodmapBarChart.animateXY(chartData.getEntryCount() * 30, 500);
    }

    /**
     * Combines the daily series and the thirty-day average line for the shown week into one
     * LineData.
     */
    private void loadPoopChart() {
        ChartData chartData = new LineData();
        DataSet pData = trendsData.getDailyChart(weekOffset);
        LineDataSet pLine = trendsData.getThirtyDayAverageChart(weekOffset);

        chartData.addDataSet(pData);
        chartData.addDataSet(pLine);
        // Set after both data sets are added, so highlighting is disabled on each of them.
        chartData.setHighlightEnabled(false);

        poopLineChart.setData(chartData);
        poopLineChart.invalidate();
        // With 7 daily entries, the following animation lasts 700 ms, 100 ms per entry.
        poopLineChart.notifyDataSetChanged();
        // Unlike the other charts, the factor here comes from the daily series (pData.getEntryCount()), not
        // from the combined data.
        poopLineChart.animateX(pData.getEntryCount() * 100);
    }

    /**
     * Sleep and stress share getSleepChart; the flag true selects sleep here and false selects
     * stress in loadStressChart.
     */
    private void loadSleepChart(){
        ChartData chartData = trendsData.getSleepChart(weekOffset, true);

        sleepLineChart.setData(chartData);
        sleepLineChart.notifyDataSetChanged();
        sleepLineChart.animateX(chartData.getEntryCount() * 100);
    }

    /**
     * Same builder as the sleep chart with the flag false, and the same 100 ms per entry
     * animation.
     */
    private void loadStressChart(){
        ChartData chartData = trendsData.getSleepChart(weekOffset, false);

        stressLineChart.setData(chartData);
        stressLineChart.notifyDataSetChanged();
        stressLineChart.animateX(chartData.getEntryCount() * 100);
    }

    /**
     * Only prepares the views here; chart data is loaded later by refreshAllCharts from
     * setUserVisibleHint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ChartBuilder and PlanDataStore are both built on this activity, so it must be set before
        // they are created.
        activity = (MainActivity) getActivity();
        trendsData = new ChartBuilder(activity);

        View view = inflater.inflate(R.layout.fragment_trends, container, false);

        dateText = view.findViewById(R.id.tv_breath_date);
        breathBarChart = view.findViewById(R.id.breath_bar_chart);
        fodmapBarChart = view.findViewById(R.id.fodmap_bar_chart);
        symptomBarChart = view.findViewById(R.id.symptom_bar_chart);
        sleepLineChart = view.findViewById(R.id.sleep_line_chart);
        sleepInfoIcon = view.findViewById(R.id.sleep_info_iv);
        stressLineChart = view.findViewById(R.id.stress_line_chart);
        stressInfoIcon = view.findViewById(R.id.stress_info_iv);
        poopLineChart = view.findViewById(R.id.poop_line_chart);
        TextView current_streak_count = view.findViewById(R.id.tv_current_streak_count);
        TextView highest_streak_count = view.findViewById(R.id.tv_highest_streak_count);
        TextView symptom_inducing_meal = view.findViewById(R.id.tv_symptom_inducing_meal);
        TextView total_meal_log = view.findViewById(R.id.tv_total_meal_log);
        TextView total_test_count = view.findViewById(R.id.tv_total_test_count);
        symptomDropDown = view.findViewById(R.id.dd_symptom_trends);
        fodmapDropDown = view.findViewById(R.id.dd_fodmap_trends);
        TextView weekly_report_link = view.findViewById(R.id.tv_weekly_report);
        CardView weekly_report_cardview = view.findViewById(R.id.weekly_report_cardview);
        PlanDataStore planDataStore = new PlanDataStore(activity);

        // Sorted ascending by progress count, so the last element has the highest count.
        List<PlanProgress> progressList = planDataStore.getAllProgress();
        // The sort is in place on the returned list; only its last element is read below.
        Collections.sort(progressList, Comparator.comparing(PlanProgress::getProgress_count));
        PlanProgress pp7 = planDataStore.getLatestProgressByCount(7);
        PlanProgress pp14 = planDataStore.getLatestProgressByCount(14);
        // The card stays hidden unless a branch below shows it. It shows the 14-count report when
        // the highest count is above 13 and a 14-count entry exists. Otherwise it shows the
        // 7-count report when the highest count is above 6 and a 7-count entry exists. For
        // example, a highest count of 10 with pp7 present links pp7.
        weekly_report_cardview.setVisibility(View.GONE);
        if (progressList.size() > 0) {
            // When the highest count is above 13 but pp14 is null, the else branch can still show
            // the 7-count report.
            if (progressList.get(progressList.size() - 1).progress_count > 13
                    && pp14 != null) {
                weekly_report_link.setText(R.string.weekly_da_title);
                weekly_report_cardview.setVisibility(View.VISIBLE);
                weekly_report_cardview.setOnClickListener(v -> openWeeklyReportPrimary(pp14, v));
            } else if (progressList.get(progressList.size() - 1).progress_count > 6
                    && pp7 != null) {
                weekly_report_link.setText(R.string.weekly_da_title);
                weekly_report_cardview.setVisibility(View.VISIBLE);
                weekly_report_cardview.setOnClickListener(v -> openWeeklyReportSecondary(pp7, v));
            }
        }

        // The options are filled before any chart load reads the dropdowns.
        loadSymptomOptions();
        loadFodmapOptions();
        // Configuration runs once per view creation, before any data is set.
        configureCharts();

        // Starts invisible because weekOffset starts at 0, where there is no newer week.
        nextWeekButton = view.findViewById(R.id.next_week_btn);
        nextWeekButton.setVisibility(View.INVISIBLE);
        // The previous-week button is never hidden, so the user can always step back one more
        // week.
        view.findViewById(R.id.previous_week_btn).setOnClickListener(e -> onPreviousWeekClick(e));
        nextWeekButton.setOnClickListener(e -> onNextWeekClick(e));
        sleepInfoIcon.setOnClickListener(e -> onSleepInfoClick(e));
        stressInfoIcon.setOnClickListener(e -> onStressInfoClick(e));

        // Selecting a symptom reloads only the symptom chart, not the other charts.
        symptomDropDown.setCallback(
            new DropDown.OptionSelectedListener() {
                @Override
                public void onOptionSelected(int index, String option) {
                    loadSymptomChart();
                }
            });

        // Selecting a FODMAP option reloads only the FODMAP chart, which reads the index from the
        // dropdown tag.
        fodmapDropDown.setCallback(
            new DropDown.OptionSelectedListener() {
                @Override
                public void onOptionSelected(int index, String option) {
                    loadFodmapChart();
                }
            });

        return view;
    }

    /**
     * Fills the charts the first time the page becomes visible, and again whenever it becomes
     * visible while the breath chart still has no data.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // firstLoad is checked first, so getBarData is only read after the first load has run.
        if(isVisibleToUser && (firstLoad || breathBarChart.getBarData() == null)){
            //first load, or the breath bar chart has no data yet

            firstLoad = false;
            this.refreshAllCharts();

        }


    }

    /**
     * An inner class, so drawLabel can read the fragment's weekOffset.
     */
    private class MultiLineXAxisRenderer extends XAxisRenderer {

        public MultiLineXAxisRenderer(
            ViewPortHandler viewPortHandler,
            XAxis xAxis,
            Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor,
            float angleDegrees) {
            // The split relies on dayLabelFormatter joining the weekday and the date with a
            // newline.
            String[] lines = formattedLabel.split("\n");
            // The weekday line is drawn for every week, at the position the library computed.
            Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
            // The second line is drawn only for past weeks, offset down by mAxisLabelPaint.getTextSize(). The
            // label must then contain "\n", or lines[1] throws.
            if (weekOffset != 0) {
                Utils.drawXAxisValue(c, lines[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }
}
