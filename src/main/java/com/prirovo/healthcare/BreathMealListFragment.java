/*
 * Shows one day's timeline of meal and breath entries, with buttons to log a meal or take a breath
 * test. The day is given as an offset from today, stored in the arguments by newInstance and
 * turned into a Calendar in onCreate; onCreateView then relies on that date for the header label
 * and the list adapter. While the view exists it listens on the shared event bus for meal-log
 * events and removes the matching entry from the list; onDestroyView ends that subscription. The
 * hosting activity must be a MainActivity, since it is cast to one.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.MealLog;



import app.data.TimelineAdapter;

import app.ui2.EventBus;

import events.MealLogEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import io.reactivex.disposables.CompositeDisposable;

public class BreathMealListFragment extends Fragment {

    /**
     * Whole days relative to today (0 is today, -1 is yesterday), kept so it can be handed on to
     * the meal-log screen.
     */
    private int daysOffset;

    /**
     * Set only in onCreate when arguments exist, so the fragment is expected to be built through
     * newInstance.
     */
    private Calendar date;

    private CompositeDisposable disposables = new CompositeDisposable();

    public BreathMealListFragment() {
    }

    /**
     * The offset goes into the arguments Bundle rather than a field so the framework can restore
     * it when it recreates the fragment.
     */
    public static BreathMealListFragment newInstance(int daysOffset) {
        BreathMealListFragment fragment = new BreathMealListFragment();
        Bundle args = new Bundle();
        args.putInt("days offset", daysOffset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Log.d("FM", "arguments not null");
            daysOffset = getArguments().getInt("days offset");
            Calendar date = GregorianCalendar.getInstance();
            // Only the day changes and the time of day stays as it is; the default lenient
            // Calendar rolls overflow into the next month, so Jan 31 with offset 1 becomes day 32,
            // which is Feb 1.
            date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + daysOffset);
            this.date = date;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_breath_meal_list, container, false);
        TextView date = root.findViewById(R.id.breath_meal_list_date);
        ImageView backButton = root.findViewById(R.id.back_arrow);
        backButton.setOnClickListener((view) -> goBack(activity, view));

        // The header reads "today" or "yesterday" for those days and otherwise uses a fixed
        // US-locale format such as "Tue, 4 Mar".
        if (AppUtils.isToday(this.date)) {
            date.setText(R.string.today_all_caps);
        } else if (AppUtils.isYesterday(this.date)) {
            date.setText(R.string.yesterday_all_caps);
        } else {
            date.setText(new SimpleDateFormat("EEE, d MMM", Locale.US).format(this.date.getTime()));
        }

        RecyclerView rv = root.findViewById(R.id.breath_meal_list_rv);
        TimelineAdapter adapter = new TimelineAdapter(activity, activity.getUserId(), this.date);

        // The item count is checked once here: an empty day hides the list and shows the
        // empty-state text, and the adapter is never attached to the RecyclerView.
        if (adapter.getItemCount() == 0) {
            rv.setVisibility(View.GONE);
            TextView empty = root.findViewById(R.id.breath_meal_list_empty);
            empty.setVisibility(View.VISIBLE);
        } else {
            rv.setAdapter(adapter);
            rv.setLayoutManager(new LinearLayoutManager(activity));
        }

        Button logM = root.findViewById(R.id.log_meal_button);
        logM.setOnClickListener((view) -> onLogFoodClicked(view));
        Button measureAcetone = root.findViewById(R.id.log_breath_button);
        measureAcetone.setOnClickListener((view) -> onTakeBreathClicked(activity, view));

       // Bus events are observed on the main thread because removing an entry changes the adapter
       // behind the visible list; the subscription is kept in disposables so it ends with the
       // view.
       this.disposables.add(EventBus.getInstance().getEvents()
                .filter(event -> event instanceof MealLogEvent)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    MealLog mealLog = ((MealLogEvent) event).getMealLog();
                    if (mealLog != null) {
                        adapter.removeMealLog(mealLog);
                    }
                }));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Clearing here rather than in onDestroy stops a detached view's adapter from receiving
        // further events, while still allowing new subscriptions when the view is recreated.
        disposables.clear();
        super.onDestroyView();
    }

    private static void goBack(MainActivity activity, View view) {
        activity.onBackPressed();
    }

    private void onLogFoodClicked(View view) {
        AnalyticsLogger.log("Pressed Log Food Button From List");
        AnalyticsLogger.logEvent("pressed_log_meal_list");

        Intent logMealIntent = new Intent(getActivity(), MealLogActivity.class);
        logMealIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The extra key uses an underscore, unlike the argument key used by newInstance.
        logMealIntent.putExtra("days_offset", daysOffset);
        // Started through the activity, so the result with request code 1 goes to the activity,
        // not this fragment.
        getActivity().startActivityForResult(logMealIntent, 1);
    }

    private static void onTakeBreathClicked(MainActivity activity, View view) {
        AnalyticsLogger.log("Pressed Take Breath Button From List");
        AnalyticsLogger.logEvent("pressed_log_breath_list");
        // The breath test opens only while the Bluetooth device is connected; otherwise the user
        // is asked to connect it first.
        if (!activity.isBleDisconnected()) {
            AppUtils.openBreathTest(activity);
        } else {
            AppUtils.showConnectDevicePrompt(activity);
        }
    }
}
