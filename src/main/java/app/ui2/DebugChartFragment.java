/*
 * Plots sensor readings on a line chart that scrolls sideways, inside a BreathActivity.
 * onCreateView builds the chart and its axes, resetChart seeds the single data set, and addReading
 * appends to that set and shifts the x-axis window so the newest point stays near the right edge.
 * The activity's reading fields are kept in front of the chart, and clearReadings can blank them.
 */
package app.ui2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.R;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;



import app.dialogs.TestSessionDialog;

public class DebugChartFragment extends Fragment {
    private LineData chartData;
    private LineDataSet sensorDataSet;

    private XAxis xAxis;
    private BreathActivity activity;


    private LineChart chart;

    /**
     * Number of x positions shown at once. With scrollThreshold 3, scrollOffset is 11 − 3 = 8, and
     * the view starts sliding once the set holds 8 entries.
     */
    private int visibleCount = 11;

    private int scrollThreshold = 3;
    private int scrollOffset = visibleCount - scrollThreshold;  // scroll a new one in on each addition once this number crossed

    /**
     * Fixed range of the left y-axis, so the scale stays at 0 to 500 whatever the readings are.
     */
    private int axisMin = 0, axisMax = 500;

    public DebugChartFragment() {
        // Required empty public constructor
    }

    /**
     * Each reading goes at x = current entry count + 1, so after resetChart's placeholder at x = 0
     * the first reading lands at x = 2. Once lastIndex reaches 8, the window becomes lastIndex − 7
     * to lastIndex + 3. For example, with lastIndex 12 the window is 5 to 15, and the new point at
     * 13 leaves two empty slots on the right.
     */
    public void addReading(float val) {
        int lastIndex = sensorDataSet.getEntryCount();

        int nextIndex = lastIndex + 1;
        // Only an empty set takes this branch, which also turns on the value labels that
        // resetChart leaves off.
        if(lastIndex == 0) {
            sensorDataSet.addEntry(new Entry(nextIndex, val));
            chartData.setDrawValues(true);
        }

        sensorDataSet.addEntry(new Entry(nextIndex, val));
        chart.setVisibleXRangeMinimum(0f);
        chart.setVisibleXRangeMaximum(visibleCount - 1);

        // Both the data and the chart must be notified, so that the new entry is counted in the
        // chart's ranges before the view moves.
        chartData.notifyDataChanged();

        chart.notifyDataSetChanged();

        if(lastIndex >= visibleCount - scrollThreshold) {
            int firstVisibleIndex = lastIndex - scrollOffset + 1;
            xAxis.setAxisMinimum((float) firstVisibleIndex);
            xAxis.setAxisMaximum((float) firstVisibleIndex + visibleCount - 1);
            chart.moveViewToX((float) firstVisibleIndex);

        }
        else {
            // Before the threshold, the axis keeps the 1 to 11 range set in onCreateView, so a
            // redraw is enough.
            chart.invalidate();
        }

    }

    /**
     * Looks the fields up through the activity, not this fragment's view, and only clears their
     * text; the chart data is left as it is.
     */
    public void clearReadings() {
        activity = (BreathActivity) getActivity();
        TextView valueField = activity.findViewById(R.id.h2_reading);
        TextView ch4ValueField = activity.findViewById(R.id.ch4_reading);
        TextView temperatureValueField = activity.findViewById(R.id.temperature_reading);
        TextView humidityValueField = activity.findViewById(R.id.humidity_reading);

        valueField.setText("");
        ch4ValueField.setText("");
        temperatureValueField.setText("");
        humidityValueField.setText("");
    }

    /**
     * Clears the chart and gives it a fresh LineData holding sensorDataSet, seeded with one
     * placeholder at (0, 20) and with value labels off. Chart and sensorDataSet must already be
     * assigned, which is why onCreateView creates them before calling this.
     */
    public void resetChart() {
        chart.clear();
        sensorDataSet.clear();

        sensorDataSet.addEntry(new Entry(0f, 20f));

        List<ILineDataSet> chartDataSets = new ArrayList<>();
        chartDataSets.add(sensorDataSet);

        chartData = new LineData(chartDataSets);
        chartData.setDrawValues(false);
        chart.setData(chartData);

        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_debug_chart, container, false);
        // The activity's data display is switched off until chart, sensorDataSet, chartData and
        // xAxis, which addReading uses, are all set up below, and it is switched back on at the
        // end.
        activity = (BreathActivity) getActivity();
        activity.setDisplayData(false);

        chart = rootView.findViewById(R.id.chart);

        Description desc = new Description();
        desc.setText("");
        chart.setDescription(desc);

        sensorDataSet = new LineDataSet(new ArrayList<Entry>(), "Sensor Values");
        sensorDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        sensorDataSet.setColor(Color.parseColor("#003B7D"));
        sensorDataSet.setCircleColor(Color.parseColor("#003B7D"));
        sensorDataSet.setCircleRadius(4f);
        sensorDataSet.setLineWidth(2f);

        resetChart();  // initializes the chart data

        chart.getLegend().setEnabled(false);

        // The x-axis starts at 1 to visibleCount, with one label per integer step; addReading
        // moves these bounds later.
        xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGridColor(Color.rgb(210, 210, 210));
        xAxis.setAxisMinimum(1f);
        xAxis.setAxisMaximum((float) visibleCount);
        xAxis.setGranularity(1f);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum((float) axisMin);
        leftAxis.setAxisMaximum((float) axisMax);
        leftAxis.setGridColor(Color.rgb(210, 210, 210));
        leftAxis.setTextSize(Utils.convertDpToPixel(8f));

        AxisBase rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        // Bring the readings and their labels to the top of the view
        TextView valueField = rootView.findViewById(R.id.h2_reading);
        TextView valueLabel = rootView.findViewById(R.id.h2_text);
        TextView ch4ValueField = rootView.findViewById(R.id.ch4_reading);
        TextView ch4ValueLabel = rootView.findViewById(R.id.ch4_text);
        TextView temperatureValueField = rootView.findViewById(R.id.temperature_reading);
        TextView temperatureValueLabel = rootView.findViewById(R.id.temperature_units);
        TextView humidityValueField = rootView.findViewById(R.id.humidity_reading);
        TextView humidityValueLabel = rootView.findViewById(R.id.humidity_units);

        if(valueField != null) {
            valueField.bringToFront();
        }
        if(valueLabel != null) {
            valueLabel.bringToFront();
        }
        if(ch4ValueField != null) {
            ch4ValueField.bringToFront();
        }
        if(ch4ValueLabel != null) {
            ch4ValueLabel.bringToFront();
        }
        if(temperatureValueField != null) {
            temperatureValueField.bringToFront();
        }
        if(temperatureValueLabel != null) {
            temperatureValueLabel.bringToFront();
        }
        if(humidityValueField != null) {
            humidityValueField.bringToFront();
        }
        if(humidityValueLabel != null) {
            humidityValueLabel.bringToFront();
        }

        // The test label dialog appears only outside a challenge (challenge tests keep no label) and when labels are on.
        if(!activity.duringChallenge) {
            if(activity.isPromptForLabel()) {
                AppUtils.showFragmentDialog(activity, new TestSessionDialog());
            }
        }

        activity.setDisplayData(true);
        // Keeps the screen on for as long as this view is shown.
        rootView.setKeepScreenOn(true);

        Button doneButton = rootView.findViewById(R.id.debug_chart_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBreathEnd();
            }
        });

        return rootView;
    }
}
