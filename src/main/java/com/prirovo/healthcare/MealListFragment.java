/*
 * newInstance stores the day offset, and onCreate turns it into a calendar date. onCreateView
 * labels that date, fills an adapter for the current user and day, and subscribes to the app event
 * bus. The bus filter runs on the emitting thread, and only the adapter change moves to the main
 * thread. The subscription is held in a CompositeDisposable that onDestroyView clears, so updates
 * stop with the view. Logging a meal starts the logging activity through the hosting activity and
 * passes the same offset.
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


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.ui2.EventBus;

import app.data.MealLogAdapter3;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import events.MealLogEvent;



/**
 * Lists the meals logged on the day that lies dayOffset days from today. Meals deleted from the
 * meal viewer while the list is open are removed as the events arrive.
 */
public class MealListFragment extends Fragment {

    private CompositeDisposable disposables = new CompositeDisposable();
    private int dayOffset;
    /**
     * Stays null when the fragment has no arguments; newInstance always supplies them.
     */
    private Calendar date;

    public static MealListFragment newInstance(int daysOffset) {

        MealListFragment fragment = new MealListFragment();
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
            dayOffset = getArguments().getInt("days offset");
            Calendar date = GregorianCalendar.getInstance();
            // set keeps the time of day, and the default lenient calendar rolls day overflow into
            // the next month or year. Example: day 31 of a 31-day month with an offset of 1
            // becomes day 1 of the next month, and day 1 with an offset of -1 becomes the last day
            // of the previous month.
            date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + dayOffset);
            this.date = date;
        }
    }

    private static void onBackClick(MainActivity activity, View v) {

        activity.onBackPressed();
    }

    /**
     * The hosting activity starts the logging screen, so the result for request code 1 goes to the
     * activity's onActivityResult.
     */
    private void onLogFoodClick(View v) {

        AnalyticsLogger.logEvent("Pressed Log Food Button From List");
        AnalyticsLogger.logEvent("pressed_log_meal_list");
        Intent intent = new Intent(getActivity(), MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("days_offset", dayOffset);
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * Declared with throws Exception to fit the RxJava filter predicate.
     */
    private static boolean isMealLog(Object o) throws Exception {
        return (o instanceof MealLogEvent);
    }

    /**
     * Removes the event's meal log from the adapter and ignores events that carry none. The throws
     * clause fits the RxJava consumer.
     */
    private static void addLogToAdapter(MealLogAdapter3 mealLogAdapter, Object o) throws Exception {
        MealLogEvent mla = (MealLogEvent) o;
        MealLog ml = mla.getMealLog();
        if (ml != null)
            mealLogAdapter.deleteLog(ml);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires MainActivity as host, and its getUserId selects whose meals are
        // loaded.
        MainActivity activity = (MainActivity) getActivity();

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_meal_list, container, false);

        TextView dateText = v.findViewById(R.id.meal_list_date);

        // back arrow button
        ImageView button = (ImageView) v.findViewById(R.id.back_arrow);
        button.setOnClickListener(vw -> onBackClick(activity, vw));

        // set the date at the top
        if (AppUtils.isToday(date)) {
            dateText.setText(R.string.today_all_caps);
        } else if (AppUtils.isYesterday(date)) {
            dateText.setText(R.string.yesterday_all_caps);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM", Locale.US);
            dateText.setText(df.format(date.getTime()));
        }

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.meal_list_rv);

        MealLogAdapter3 mealLogAdapter = new MealLogAdapter3(activity, activity.getUserId(), date);
        // An empty day hides the list and shows the empty message instead; the adapter is then
        // never attached to the list.
        if (mealLogAdapter.getItemCount() == 0) {
            rv.setVisibility(View.GONE);
            TextView empty = (TextView) v.findViewById(R.id.meal_list_empty);
            empty.setVisibility(View.VISIBLE);
        } else {
            rv.setAdapter(mealLogAdapter);
            rv.setLayoutManager(new LinearLayoutManager(activity));
        }

        // button that opens the meal logging screen
        Button logMealButton = (Button) v.findViewById(R.id.log_meal_button);
        logMealButton.setOnClickListener(vw -> onLogFoodClick(vw));

        // remove meals deleted in the meal viewer as the events arrive
        disposables.add(
                EventBus.getInstance().getEvents()
                        .filter(evt -> isMealLog(evt))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mla -> addLogToAdapter(mealLogAdapter, mla))
        );

        return v;
    }

    @Override
    public void onDestroyView() {

        // clear() rather than dispose() keeps the container usable, so a recreated view can add
        // its new subscription.
        disposables.clear();
        super.onDestroyView();
    }

}
