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

import k2.a_2;
import k2.c_2;
import k2.i_2;
import k2.j_2;

import l2.m_2;
import l2.n_2;
import l2.o_2;

import u2.h_2;

import app.dialogs.TestSessionDialog;

/**
 * Casts its activity to BreathActivity, so it must be hosted by one.
 */
public class DebugChartFragment extends Fragment {
    private n_2 chartData;
    private o_2 sensorDataSet;

    private i_2 xAxis;
    private BreathActivity activity;


    private LineChart chart;

    private int visibleCount = 11;

    private int scrollThreshold = 3;
    /**
     * With the values shown this is 11 − 3 = 8.
     */
    private int scrollOffset = visibleCount - scrollThreshold;  // scroll a new one in on each addition once this number crossed

    private int axisMin = 0, axisMax = 500;

    public DebugChartFragment() {
        // Required empty public constructor
    }

    /**
     * Once lastIndex reaches 8 (11 − 3), the window starts at lastIndex − 7. For example, 8 gives
     * 1..11 and 9 gives 2..12, so the newest point sits ninth of eleven. Below that the chart is
     * only redrawn.
     */
    public void addReading(float val) {
        int lastIndex = sensorDataSet.e0();

        int nextIndex = lastIndex + 1;
        if(lastIndex == 0) {
            sensorDataSet.v0(new m_2(nextIndex, val));
            chartData.t(true);
        }

        sensorDataSet.v0(new m_2(nextIndex, val));
        chart.setVisibleXRangeMinimum(0f);
        chart.setVisibleXRangeMaximum(visibleCount - 1);

        chartData.s();

        chart.A();

        if(lastIndex >= visibleCount - scrollThreshold) {
            int firstVisibleIndex = lastIndex - scrollOffset + 1;
            xAxis.H((float) firstVisibleIndex);
            xAxis.G((float) firstVisibleIndex + visibleCount - 1);
            chart.X((float) firstVisibleIndex);

        }
        else {
            chart.invalidate();
        }

    }

    /**
     * The fields are looked up in the activity's view tree on each call, not in this fragment's
     * root.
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
     * Restarts from a single point at x 0, y 20 wrapped in a new data object.
     */
    public void resetChart() {
        chart.j();
        sensorDataSet.z0();

        sensorDataSet.v0(new m_2(0f, 20f));

        List<p2.e_2> chartDataSets = new ArrayList<>();
        chartDataSets.add(sensorDataSet);

        chartData = new n_2(chartDataSets);
        chartData.t(false);
        chart.setData(chartData);

        chart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_debug_chart, container, false);
        // The ready flag stays false for all of setup and becomes true only after the chart, axes
        // and dialog are in place.
        activity = (BreathActivity) getActivity();
        activity.setDebugChartReady(false);

        chart = rootView.findViewById(R.id.chart);

        c_2 desc = new c_2();
        desc.m("");
        chart.setDescription(desc);

        sensorDataSet = new o_2(new ArrayList<m_2>(), "Sensor Values");
        sensorDataSet.r0(j_2.a_2.LEFT);
        sensorDataSet.s0(Color.parseColor("#003B7D"));
        sensorDataSet.K0(Color.parseColor("#003B7D"));
        sensorDataSet.N0(4f);
        sensorDataSet.H0(2f);

        // Must run after sensorDataSet exists, since it adds to it.
        resetChart();  // initializes the chart data

        chart.getLegend().g(false);

        xAxis = chart.getXAxis();
        xAxis.V(i_2.a_2.BOTTOM);
        xAxis.M(Color.rgb(210, 210, 210));
        xAxis.H(1f);
        // addReading later passes firstVisibleIndex and firstVisibleIndex + 10 to these same two
        // calls.
        xAxis.G((float) visibleCount);
        xAxis.L(1f);

        j_2 leftAxis = chart.getAxisLeft();
        leftAxis.H((float) axisMin);
        leftAxis.G((float) axisMax);
        leftAxis.M(Color.rgb(210, 210, 210));
        leftAxis.i(h_2.e(8f));

        a_2 rightAxis = chart.getAxisRight();
        rightAxis.K(false);
        rightAxis.J(false);

        // Bring the readings and their labels to the top of the view
        TextView valueField = rootView.findViewById(R.id.h2_reading);
        TextView valueLabel = rootView.findViewById(R.id.h2_text);
        TextView ch4ValueField = rootView.findViewById(R.id.ch4_reading);
        TextView ch4ValueLabel = rootView.findViewById(R.id.ch4_text);
        TextView temperatureValueField = rootView.findViewById(R.id.temperature_reading);
        TextView temperatureValueLabel = rootView.findViewById(R.id.temperature_units);
        TextView humidityValueField = rootView.findViewById(R.id.humidity_reading);
        TextView humidityValueLabel = rootView.findViewById(R.id.humidity_units);

        // Each view is null-checked, so the layout may omit any of them.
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

        // The session dialog appears only when not suppressed and a session is active.
        if(!activity.testDialogSuppressed) {
            if(activity.isTestSessionActive()) {
                AppUtils.showFragmentDialog(activity, new TestSessionDialog());
            }
        }

        activity.setDebugChartReady(true);
        // Holds the screen on while this view is attached.
        rootView.setKeepScreenOn(true);

        Button doneButton = rootView.findViewById(R.id.debug_chart_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onDebugChartDone();
            }
        });

        return rootView;
    }
}
