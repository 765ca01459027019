/*
 * Shows the user's food challenge results as a variable-radius pie chart, plus a detail panel for
 * a tapped category. onCreateView loads the results per category and the scheduled challenge
 * times, then hands both to the chart with one slice listener. Tapping a slice whose value is -1
 * (untested) builds a new challenge for that category and opens the scheduling screen. Tapping a
 * tested slice recolors and fills the detail panel. Two buttons swap in random or all-untested
 * data, reusing the same scheduled times and listener.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.Units;
import app.ui2.ChallengeScheduleFragment2;
import app.ui2.ChallengesFragment;
import app.data.ChallengeResultStore;
import app.data.ScheduledChallengeStore;

import java.util.LinkedHashMap;
import java.util.Random;

public class DigestiveProfileFragment extends Fragment implements VariableRadiusPieChartView.OnSliceSelectedListener {
	
	private VariableRadiusPieChartView pieChart;
	/**
	 * Kept as a field so the randomise and empty buttons can pass the same scheduled times back to
	 * the chart.
	 */
	private LinkedHashMap<Integer, Long> challengeIds;

	@Override
	public void onSliceSelected(VariableRadiusPieChartView.PieSlice slice) {
	}
	
	// Category ids: -10 fructose, -7 inulin, -8 sorbitol, -9 lactose
	private LinkedHashMap<Integer, Float> emptyPieValues() {
		// Every category gets -1, the value the slice listener treats as untested, so any tap
		// starts scheduling. LinkedHashMap keeps the insertion order.
		LinkedHashMap<Integer, Float> data = new LinkedHashMap<>();
		Random r = new Random();
		data.put(-10, -1f);
		data.put(-7, -1f);
		data.put(-8, -1f);
		data.put(-9, -1f);
		return data;
	}
	
	private LinkedHashMap<Integer, Float> randomPieValues() {
		LinkedHashMap<Integer, Float> data = new LinkedHashMap<>();
		Random r = new Random();
		// Each category gets a whole number from 0 to 99, which exercises the LOW, MED and HIGH
		// labels.
		data.put(-10, (float) r.nextInt(100));
		data.put(-7, (float) r.nextInt(100));
		data.put(-8, (float) r.nextInt(100));
		data.put(-9, (float) r.nextInt(100));
		return data;
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity) getActivity();
        AnalyticsLogger.logEvent("viewed_digestive_profile_screen");
		View vi = inflater.inflate(R.layout.fragment_digestive_profile, container, false);
		pieChart = vi.findViewById(R.id.variable_radius_pie_chart);
		
		TextView mainHeading = ((TextView)vi.findViewById(R.id.tvMainHeading));
		TextView mainText = ((TextView)vi.findViewById(R.id.tvMainText));
		Button randomiseButton = ((Button)vi.findViewById(R.id.randomise_button));
		Button emptyButton = ((Button)vi.findViewById(R.id.empty_button));
		
		final RelativeLayout detailLayout = (RelativeLayout)vi.findViewById(R.id.rl_fodmap_detail);
		final TextView fodmapTitle = ((TextView)vi.findViewById(R.id.fodmap_title));
		final TextView fodmapText = ((TextView)vi.findViewById(R.id.fodmap_text));
		final TextView fodmapInfo = ((TextView)vi.findViewById(R.id.fodmap_info));
		
		ChallengeResultStore challengeResultStore = new ChallengeResultStore(activity);
		ScheduledChallengeStore challengeStore = new ScheduledChallengeStore(activity, activity.getUserId());
		
		// An empty result map switches the main text to the no-challenges message below.
		LinkedHashMap<Integer, Float> data = challengeResultStore.getFoodResults();
		this.challengeIds = challengeStore.getScheduledTimes(activity.getUserId());
		
		mainHeading.setText(getString(R.string.digestive_profile_main_heading, ((MainActivity)getActivity()).getUserAlias()));
		
		VariableRadiusPieChartView.OnSliceSelectedListener listener = new VariableRadiusPieChartView.OnSliceSelectedListener() {
			private void openChallengeTab(final MainActivity activity, View clickedView) {
				Fragment fragment = new ChallengesFragment(1);
				activity.displayFragment(fragment, "ChallengeTabFragment", true);
			}

			@Override
			public void onSliceSelected(VariableRadiusPieChartView.PieSlice slice) {
				// An untested category starts scheduling a new challenge for it
				if(slice.value == -1f) {
					// Sets the new challenge on the activity before showing the scheduling
					// fragment, then returns without opening the detail panel.
					activity.setChallenge(new Challenge(activity.getUserId(), System.currentTimeMillis(), slice.category, Challenge.getFodmapTitle(slice.category), 15f, Units.LABEL.get(2)), null);
					Fragment fragment = new ChallengeScheduleFragment2();
					activity.displayFragment(fragment, "RescheduleFragment", true);
					return;
				}
				
				// Reuses the panel's layered background and restrokes its item layer 2 dp wide in
				// the category color. A category outside -10..-7 leaves the color 0.
				LayerDrawable ld = (LayerDrawable)detailLayout.getBackground();
				GradientDrawable div = (GradientDrawable)ld.findDrawableByLayerId(R.id.itemId);
				
				int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
				int strokeColor = 0;
				switch(slice.category) {
				case -10: strokeColor = getResources().getColor(R.color.fructose_full_alpha); break;
				case -9: strokeColor = getResources().getColor(R.color.lactose_full_alpha); break;
				case -8: strokeColor = getResources().getColor(R.color.sorbitol_full_alpha); break;
				case -7: strokeColor = getResources().getColor(R.color.inulin_full_alpha); break;
				}
				div.setStroke(strokeWidth, strokeColor);
				
				fodmapTitle.setText(Challenge.getFodmapTitle(slice.category));
				fodmapTitle.setTextColor(strokeColor);
				
				// The value is shown divided by ten with its level; for example, 35 gives "3.5
				// (MED)".
				fodmapText.setText(getString(R.string.digestive_profile_fodmap_text, (slice.value / 10) + " (" + getLevelLabel(slice.value) + ")"));
				
				detailLayout.setBackground(ld);
				detailLayout.setVisibility(View.VISIBLE);
				
				// Replaces the info link's listener on every selection.
				fodmapInfo.setOnClickListener((clickedView) -> openChallengeTab(activity, clickedView));
			}
		};
		
		pieChart.setData(data, challengeIds, listener);
		
		if(data.size() == 0) {
            mainText.setText(getString(R.string.digestive_profile_main_text_no_challenges));
        } else {
            mainText.setText(getString(R.string.digestive_profile_main_text_some_challenge));
        }
		
		randomiseButton.setOnClickListener((clickedView) -> onRandomiseClicked(listener, clickedView));
		emptyButton.setOnClickListener((clickedView) -> onEmptyClicked(listener, clickedView));
		
		return vi;
	}

	/**
	 * Above 40 is HIGH and above 30 is MED; everything else is LOW. The bounds are exclusive, so
	 * 40 gives MED and 30 gives LOW.
	 */
	private String getLevelLabel(float value) {
		String label = "LOW";
		if(value > 40) label = "HIGH"; else
		if(value > 30) label = "MED";
		return label;
	}

	private void onRandomiseClicked(VariableRadiusPieChartView.OnSliceSelectedListener listener, View clickedView) {
		this.pieChart.setData(randomPieValues(), this.challengeIds, listener);
	}
	
	private void onEmptyClicked(VariableRadiusPieChartView.OnSliceSelectedListener listener, View clickedView) {
		this.pieChart.setData(emptyPieValues(), this.challengeIds, listener);
	}
}
