/*
 * Shows one breath-test challenge as a bar chart of readings over time, with date and time labels
 * and either mid-challenge controls or a finished result. newInstance stores the arguments,
 * onCreate reads them, and onCreateView loads tests and values through BreathTestRepository, looks
 * up the Challenge by its start time, and fills the layout. In mid-challenge mode the button
 * continues the breath flow, and the exit link opens a confirmation dialog that ends the
 * challenge. Otherwise the result score picks the description, tint and info link, and OK
 * navigates onward. A static instance set by newInstance is handed to the assistant adapter.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.notification.ScheduledNotification;

import org.joda.time.DateTime;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.DiscoveryDayEndActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.github.mikephil.charting.charts.BarChart;

import app.chart.AnalyticsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

import app.data.ChallengeAssistantAdapter;
import app.data.ChallengeStore;
import app.data.RoundedBarChartRenderer;
import app.data.BreathTestRepository;

import org.joda.time.Days;


import app.dialogs.FodmapInfoDialog;

public class SugarChartFragment extends Fragment {

	/**
	 * The host activity is captured in onCreate and later cast to HostActivity or BreathActivity
	 * or used as a Context, so the host must match each path that uses it.
	 */
	private AppCompatActivity activity;

	private String foodId;
	private TextView descriptionText;
	/**
	 * The challenge start in epoch milliseconds. It is both the key for loading tests, values and
	 * the Challenge, and the origin for the date labels and elapsed minutes.
	 */
	private long startEpochMs;
	private int totalTime;
	private TextView headingView;
	/**
	 * Selects between the mid-challenge layout and the finished-result layout in onCreateView.
	 */
	private boolean midChallenge;
	private TextView numeratorView;
	private LinearLayout resultLayout;
	private Drawable resultBackground;
	private Button actionButton;
	private TextView exitEarlyView;
	/**
	 * The last fragment built by newInstance, shared by every instance of this class and passed to
	 * ChallengeAssistantAdapter.
	 */
	private static SugarChartFragment instance;
	private List<Test> tests;
	/**
	 * Set from elapsed minutes by getAssistantLevel when the assistant block runs; its range is 0
	 * to 3.
	 */
	private int assistantLevel;
	/**
	 * Uses the device default locale. Id 1 gives the weekday name, 2 gives day, full month and
	 * year, 3 gives 12-hour time with an AM/PM marker, and 4 gives an abbreviated month. Any other
	 * id gives weekday, month, day and 24-hour time.
	 */
	public static String formatDate(long itime, int id) {
		Date date = new Date(itime);
		SimpleDateFormat sdf;
		switch(id) {
			case 1:
				sdf = new SimpleDateFormat("EEEE");
				break;

			case 2:
				sdf = new SimpleDateFormat("dd MMMM yyyy");
				break;

			case 3:
				sdf = new SimpleDateFormat("hh:mm aa");
				break;

			case 4:
				sdf = new SimpleDateFormat("dd MMM yyyy");
				break;
			default:
				sdf = new SimpleDateFormat("EEEE, MMMM d, 'at' HH:mm");
				break;
		}
		String formattedDate = sdf.format(date);
		return formattedDate;
	}

	/**
	 * Counts calendar days from today back to the start as a negative number: a start yesterday
	 * gives -1, a start earlier today gives 0. Comparing LocalDates ignores time of day, so 23:50
	 * yesterday still counts as one day back from 00:10 today.
	 */
	private int dayOffsetFromToday() {
		DateTime today = DateTime.now();
		int datesBetween = Days.daysBetween(new DateTime(startEpochMs).toLocalDate(), today.toLocalDate()).getDays();
		return -datesBetween;
	}

	/**
	 * True only when foodId equals none of the four component strings from resources. The
	 * comparison is exact and case-sensitive, and a null foodId throws.
	 */
	private boolean isNotHighFodmap(String foodId) {
		return !foodId.equals(getString(R.string.food_search_component_lactose)) && !foodId.equals(getString(R.string.food_search_component_fructose)) && !foodId.equals(getString(R.string.food_search_component_sorbitol)) && !foodId.equals(getString(R.string.food_search_component_inulin));
	}

	private void openChallengeInfo(Challenge challenge, View view) {
		FodmapInfoDialog dialog;
		dialog = FodmapInfoDialog.newInstance(challenge.food_id);
		AppUtils.showDialog(activity,dialog);
	}

	/**
	 * An active plan (default false) together with a foodId that is one of the four components
	 * leads to DiscoveryDayEndActivity. Every other case opens MainActivity on
	 * ChallengeTabFragment, page 1. Both paths finish the current activity.
	 */
	private void onContinueClicked(SharedPreferences prefs, View v) {
		boolean isPlanActive = prefs.getBoolean("Plan active", false);
		if (isPlanActive && !isNotHighFodmap(foodId)) {
			Intent intent = new Intent(requireActivity(), DiscoveryDayEndActivity.class);
			requireActivity().startActivity(intent);
			requireActivity().finish();
		} else {
			Intent intent = new Intent(requireActivity(), MainActivity.class);
			intent.putExtra("frag to load", "ChallengeTabFragment");
			intent.putExtra("page_to_load", 1);
			requireActivity().startActivity(intent);
			requireActivity().finish();
		}
	}
	/**
	 * In clinical mode this sets a preference flag to 1 and opens MainActivity on the symptom log,
	 * passing the day offset of the challenge start. Otherwise it opens MainActivity with no
	 * extras. The current activity is not finished here.
	 */
	private void onBreathContinue(SharedPreferences prefs, BreathActivity activity, View v) {
		if (AppUtils.isClinicalMode()) {
			prefs.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("frag to load", "SymptomLogFragment");
			intent.putExtra("Previous destination", BreathActivity.class.getSimpleName());
			intent.putExtra("frag day offset", dayOffsetFromToday());
			startActivity(intent);
		} else {
			Intent mainIntent = new Intent(activity, MainActivity.class);
			startActivity(mainIntent);
		}
	}

	private void onExitClicked(View v) {
		showExitDialog(activity);
	}

	/**
	 * The context must be a BreathActivity. The steps run in order: cancel the scheduled
	 * notification, end the challenge, log, then try to power off the sensor. A failed power-off
	 * is only logged, and the user is still returned to main.
	 */
	private static void onExitConfirmed(Context context, DialogInterface dialog, int which) {
		BreathActivity activity = (BreathActivity) context;
		ScheduledNotification.cancel(activity, activity.getNotificationId());
		AppUtils.endChallenge(activity);
		AnalyticsLogger.logEvent("Exited Challenge");
		AnalyticsLogger.logEvent("exited_challenge");
		if (!activity.powerOffSensor(4)) {
			Log.e("FM", "☻☻☻ Attempt to turn off device after breath test failed!");
		}
		activity.returnToMain();
		Log.d("FM", "Exited challenge");
	}

	private static void onExitCancelled(DialogInterface dialog, int which) {
		Log.d("FM", "Abort cancellation of challenge");
	}

	/**
	 * totalTime is in minutes, used for the x-axis extent. This also replaces the static instance.
	 */
	public static SugarChartFragment newInstance(String foodId, long challengeStartMs, int totalTime, boolean midChallenge) {
		SugarChartFragment fragment;
		fragment = new SugarChartFragment();
		Bundle args;
		args = new Bundle();
		args.putString("food_id", foodId);
		args.putLong("s_epoch_ms", challengeStartMs);
		args.putInt("total_time", totalTime);
		args.putBoolean("mid_challenge", midChallenge);
		fragment.setArguments(args);
		instance = fragment;
		return fragment;
	}

	public static BarDataSet styleChartDataSet(BarDataSet dataSet, String color) {
		dataSet.setColor(Color.parseColor(color)); // Set normal color
		dataSet.setBarBorderColor(Color.parseColor(color));
		dataSet.setBarBorderWidth(10f);
		dataSet.setDrawValues(false); // Turn off individual bar value labels
		return dataSet;
	}

	/**
	 * values and timePoints are paired by index. values needs at least as many items as
	 * timePoints. Each bar is drawn at its reading, so 3.0 plots as 3.0.
	 */
	public static void setupBarChart(BarChart chart, List<Float> values, List<Float> timePoints) {
		List<BarEntry> entries = new ArrayList<>();
		// The loop runs over timePoints, so any values beyond its size are ignored.
		for (int i = 0; i < timePoints.size(); i++) {
			entries.add(new BarEntry(timePoints.get(i), values.get(i))); // Add entries
		}
		String[] chartColors = new String[] {"#4AD0F4", "#8ad2ed"};
		BarDataSet dataSet = new BarDataSet(entries, "Breath Readings");
		// Only index 1 of the palette is applied to the data set.
		dataSet = styleChartDataSet(dataSet, chartColors[1]); // Style the dataset
		List<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(dataSet);
		BarData data = new BarData(dataSets);
		data.setHighlightEnabled(false); // Turn off group bar labels
		chart.setData(data); // Set the data to the chart
		// The rounded renderer replaces the default one after the data is set, with corner radius
		// 1, and the invalidate below redraws with it.
		RoundedBarChartRenderer renderer = new RoundedBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler());
		renderer.setCornerRadius(1);
		chart.setRenderer(renderer);
		chart.getLegend().setEnabled(false); // Hide legend
		chart.invalidate(); // Refresh chart
	}


	/**
	 * Both buttons route to static handlers; the confirm path casts context to BreathActivity, so
	 * this needs a BreathActivity to end the challenge.
	 */
	private void showExitDialog(Context context) {
		AlertDialog.Builder exitAlertBuilder;
		exitAlertBuilder = new AlertDialog.Builder(context);

		exitAlertBuilder
				.setTitle(R.string.food_challenge_exit)
				.setMessage(R.string.food_challenge_exit_confirm)
				.setPositiveButton(
						R.string.food_challenge_exit_yes,
						(dialog, which) -> onExitConfirmed(context, dialog, which)
				)
				.setNegativeButton(
						R.string.food_challenge_exit_no,
						(dialog, which) -> onExitCancelled(dialog, which)
				)
				.show();
	}


	/**
	 * Returns -1 when no uid is stored, and that value passes unchanged into the repository and
	 * result lookups.
	 */
	public int getUid(Activity activity) {
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		return sp.getInt("uid", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (AppCompatActivity) getActivity();
		// Without arguments the fields keep their defaults: null foodId, start 0, totalTime 0 and
		// midChallenge false.
		if(getArguments() != null) {
			this.foodId = getArguments().getString("food_id");
			this.startEpochMs = getArguments().getLong("s_epoch_ms");
			this.totalTime = getArguments().getInt("total_time");
			this.midChallenge = getArguments().getBoolean("mid_challenge");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sugar_chart, container, false);
		// The cast requires the host to be a HostActivity.
		BreathTestRepository readingTable = new BreathTestRepository((HostActivity) activity);
		int uid = getUid(activity);
		this.tests = readingTable.getTestsByChallenge(uid, startEpochMs);
		// Fetch data
		List<Float> x = readingTable.minutesSinceFirst(tests);
		List<Float> y = readingTable.getMetaValues(uid, startEpochMs, 2);
		long lastTestTime = readingTable.lastTestTime(tests);
		Challenge challenge = new ChallengeStore((HostActivity) activity).findChallenge(startEpochMs);
		Description challengeDescription = new Description();
		challengeDescription.setText("");
		Description chartDesc = new Description();
		chartDesc.setText("");
		BarChart chart = (BarChart) view.findViewById(R.id.chart);
		chart.setDescription(challengeDescription);
		TextView title = (TextView) view.findViewById(R.id.sugar_chart_title);
		title.setText(foodId);
		RecyclerView rv_da = (RecyclerView) view.findViewById(R.id.rv_da);
		rv_da.setLayoutManager(new LinearLayoutManager(activity));
		Context context = getContext();
		SharedPreferences settings =PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key counts as true. When the flag is false the assistant is skipped this once
		// and the flag is set back to true, so the next view creation considers it again.
		boolean isDismissed = settings.getBoolean("challenge assistant dismiss", true);
		if (isDismissed) {
			// Whole minutes since the start, using integer division: 7,260,000 ms elapsed gives
			// 121.
			int assistantTime = (int) ((System.currentTimeMillis() - startEpochMs)/(1000*60));
			boolean assistantLevelCheck = isAssistantWindow(assistantTime);
			boolean isHighFodmap = isNotHighFodmap(foodId);
			assistantLevel = getAssistantLevel(assistantTime);
			int baseTests = tests.size();
			int totalTests = 9;
			// Example: 4 tests at 121 minutes gives level 2 and remainingTests 2, which is below
			// 9.
			int remainingTests = baseTests - assistantLevel;
			// The local isHighFodmap holds isNotHighFodmap's result, so the adapter is set only in
			// mid-challenge mode when foodId is one of the four components.
			if (activity != null && midChallenge && !isHighFodmap && remainingTests < totalTests) {
				ChallengeAssistantAdapter adapter = new ChallengeAssistantAdapter(context, foodId, remainingTests, instance, uid, activity, assistantLevelCheck);
				rv_da.setAdapter(adapter);
			}
		} else {
			settings.edit().putBoolean("challenge assistant dismiss", true).apply();
		}
		TextView weekday = (TextView) view.findViewById(R.id.sugar_chart_day);
		weekday.setText(formatDate(this.startEpochMs,1).toUpperCase());
		TextView date = (TextView) view.findViewById(R.id.sugar_chart_date);
		TextView day = (TextView) view.findViewById(R.id.et_date);
		date.setText(formatDate(this.startEpochMs, 2));
		day.setText(formatDate(this.startEpochMs, 2));
		TextView time = (TextView) view.findViewById(R.id.sugar_chart_time);
		TextView startTime = (TextView) view.findViewById(R.id.et_start_time);
		TextView completionTime = (TextView) view.findViewById(R.id.et_completion_time);
		time.setText(formatDate(startEpochMs, 3));
		startTime.setText(formatDate(startEpochMs, 3));
		// The completion label uses the last test's time, not the current time.
		completionTime.setText(formatDate(lastTestTime, 3));
		actionButton = (Button) view.findViewById(R.id.sugar_chart_button);
		exitEarlyView = (TextView) view.findViewById(R.id.exit_early);
		RelativeLayout ll_mid_challenge_details = (RelativeLayout) view.findViewById(R.id.rl_challenge_details);
		TextView fodmap_info_link = (TextView) view.findViewById(R.id.sugar_chart_high_fodmap_info_link);
		Button btnMoreInfo = (Button) view.findViewById(R.id.btn_sugar_chart_more_info);
		chart.getLegend().setTextSize(Utils.convertDpToPixel(5f));
		XAxis xa = chart.getXAxis();
		// The extent is the larger of the rounded-up largest x and totalTime. With largest x 62.3
		// and totalTime 180 it is 180; with largest x 190.2 it is 191.
		int totalXDisplayMinutes = Math.max(Math.max((int)Math.ceil(AppUtils.maxOf(x)), this.totalTime), this.totalTime);
		// --------------Set the positions of x labels----------------------//
		xa.setPosition(XAxis.XAxisPosition.BOTTOM); //Position of x axis labels
		xa.setGridColor(Color.rgb(220, 220, 220)); // Color of the axis line
		xa.setTextSize(Utils.convertDpToPixel(4f)); // Text size of x axis labels
		xa.setTextColor(Color.rgb(155, 155, 155)); // Color of x axis labels
		// The axis extends 4 units beyond both ends, so an extent of 180 spans -4 to 184 and the
		// first and last bars sit inside the plot.
		xa.setAxisMinimum(-4f); // The label at the very beginning of the x axis
		xa.setAxisMaximum(totalXDisplayMinutes+4);
		// ------------Setup the y axis labels ---------------------------//
		YAxis ay = chart.getAxisLeft();
		ay.setGridColor(Color.rgb(220, 220, 220)); // Color of axis line
		ay.setTextSize(Utils.convertDpToPixel(4f)); // Text size of y labels
		ay.setTextColor(Color.rgb(155, 155, 155)); // Color of y labels
		ay.setAxisMinimum(0f);
		// The y range is fixed, whatever the loaded values are.
		ay.setAxisMaximum(10.5f);

		AxisBase right_axis = chart.getAxisRight();
		right_axis.setDrawGridLines(false); // Turn off right axis grid lines
		right_axis.setDrawLabels(false); // Turn off right axis
		descriptionText = (TextView) view.findViewById(R.id.chart_description);
		headingView = (TextView) view.findViewById(R.id.sugar_chart_heading);
		numeratorView = (TextView) view.findViewById(R.id.test_results_numerator);
		resultLayout = (LinearLayout) view.findViewById(R.id.ll_result);
		resultBackground = resultLayout.getBackground();
		Resources resources = getResources();
		if (midChallenge) {
			headingView.setText(getContext().getResources().getString(R.string.sugar_chart_successful_breath));
			descriptionText.setVisibility(View.GONE);
			resultLayout.setVisibility(View.GONE);
			// Mid-challenge mode needs a BreathActivity host. The cast runs here, before Continue
			// is ever clicked.
			BreathActivity breathActivity = (BreathActivity) activity;
			ll_mid_challenge_details.setVisibility(View.GONE);
			actionButton.setText(R.string.button_continue);
			actionButton.setOnClickListener((v) -> onBreathContinue(settings, breathActivity, v));
			exitEarlyView.setOnClickListener((v) -> onExitClicked(v));
			fodmap_info_link.setVisibility(View.GONE);
			btnMoreInfo.setVisibility(View.GONE);
		} else {
			ChallengeResult result = new ChallengeResult(uid, startEpochMs, tests);
			// A score above 40 counts as high: 41 is high, 40 is not. This local is separate from
			// the one in the assistant block.
			boolean isHighFodmap = result.result > 40;
			// Clinical mode hides the result box and shows the clinical description; the heading
			// and score are left as the layout has them.
			if (AppUtils.isClinicalMode()) {
				resultLayout.setVisibility(View.GONE);
				Spanned description = Html.fromHtml(resources.getString(R.string.sugar_chart_description_clinical, foodId.toLowerCase()));
				descriptionText.setText(description);
			} else {
				int descId;
				if (isHighFodmap) {
					descId = R.string.sugar_chart_description_high_fermentation;
					// SRC_IN paints the whole background in the given colour while keeping its
					// shape.
					resultBackground.setColorFilter(getContext().getResources().getColor(R.color.high_result), PorterDuff.Mode.SRC_IN);
				} else {
					descId = R.string.sugar_chart_description_low_fermentation;
					resultBackground.setColorFilter(getContext().getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
				}
				resultBackground.invalidateSelf();
				Spanned description = Html.fromHtml(resources.getString(descId, foodId.toLowerCase()));
				descriptionText.setText(description);
				descriptionText.setVisibility(View.VISIBLE);
				headingView.setText(getContext().getResources().getString(R.string.sugar_chart_chalenge_finished));
				// The score is divided by 10 and shown with one decimal in English formatting, so
				// 57 displays as 5.7 in any device locale.
				numeratorView.setText(String.format(Locale.ENGLISH,"%.1f", result.result/10f));
			}

			// The link and the More Info button appear only for a high score on a food that
			// Challenge.isFodmap accepts. challenge must have been found, because its food_id is
			// read here.
			if (isHighFodmap && Challenge.isFodmap(challenge.food_id)) {
				Spanned fodmap_info_link_text = Html.fromHtml(resources.getString(R.string.sugar_chart_high_fodmap_info_link, foodId.toLowerCase()));
				fodmap_info_link.setText(fodmap_info_link_text);
				btnMoreInfo.setOnClickListener((v) -> openChallengeInfo(challenge, v));
			} else {
				fodmap_info_link.setVisibility(View.GONE);
				btnMoreInfo.setVisibility(View.GONE);
			}
			actionButton.setText(R.string.button_OK);
			actionButton.setOnClickListener((v) -> onContinueClicked(settings, v));
			exitEarlyView.setVisibility(View.GONE);
		}
		// The chart is filled last, after both axes are configured, with x as bar positions and y
		// as heights.
		setupBarChart(chart, y, x);

		return view;
	}

	/**
	 * Maps elapsed minutes to a level: under 55 gives 0, 55 to 114 gives 1, 115 to 169 gives 2,
	 * and 170 or more gives 3. For example, 121 gives 2.
	 */
	private int getAssistantLevel(int time) {
		int level = 0;
		if (time >= 170) {
			level = 3;
		} else if (time >= 115) {
			level = 2;
		}else if (time >= 55) {
			level = 1;
		}
		return level;
	}

	/**
	 * True for 15 minutes after the 55 and 115 thresholds, and always from 170 on: 60 is true, 80
	 * is false, 200 is true.
	 */
	private boolean isAssistantWindow(int time) {
		return time >= 55 && time < 70 || time >= 115 && time < 130 || time >= 170;
	}
}
