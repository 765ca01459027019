/*
 * Lists the tutorials unlocked by the given progress and opens the matching tutorial activity when
 * a row's start button is tapped. The constructor copies into its own list, in input order, the
 * entries whose appear_on is no greater than currentProgress. Each row shows only the tutorial
 * name. The click handler identifies a tutorial by comparing the row's displayed title with
 * localized string resources, so a title must equal one of those strings exactly to open anything.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.TutorialSummary;
import com.prirovo.healthcare.LogBreath6WPActivity;
import com.prirovo.healthcare.LogMeal6WPActivity;
import com.prirovo.healthcare.LogPoop6WPActivity;
import com.prirovo.healthcare.LogSleep6WPPart1Activity;
import com.prirovo.healthcare.LogStress6WPActivity;
import com.prirovo.healthcare.LogSymptom6WPActivity;
import com.prirovo.healthcare.PhotoLogging6WPActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.Reminders6WPActivity;
import com.prirovo.healthcare.ResetWeek6WPActivity;

import app.chart.AnalyticsLogger;

import java.util.ArrayList;
import java.util.List;

public class TutorialHistoryAdapter extends RecyclerView.Adapter<TutorialHistoryAdapter.TutorialViewHolder> {
    /**
     * Filled once in the constructor; later changes to the caller's list do not reach this
     * adapter.
     */
    private final List<TutorialSummary> tutorials = new ArrayList<>();

    /**
     * For example, with currentProgress 2, entries with appear_on 1 and 2 are kept and one with 3
     * is dropped. A progress of 0 keeps nothing whose appear_on is 1 or more.
     */
    public TutorialHistoryAdapter(List<TutorialSummary> rawData, int currentProgress) {
        for (TutorialSummary tutorial : rawData) {
            if (tutorial.appear_on <= currentProgress) {
                tutorials.add(tutorial);
            }
        }
    }

    public static class TutorialViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public RelativeLayout startButton;

        public TutorialViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tutorial_title);
            description = v.findViewById(R.id.tutorial_description);
            startButton = v.findViewById(R.id.tutorial_start_button);
        }
    }

    /**
     * Tests the title against each tutorial string in a fixed order, and the first match wins. A
     * title that matches none does nothing. Each branch builds its intent with the application
     * context and starts it from the view's context. The reminders branch logs no analytics event.
     * The food branch neither logs a reset of the preference nor writes "tutorial flow boolean";
     * every other branch sets it to false before starting the activity.
     */
    private static void onTutorialClicked(TutorialViewHolder holder, View v){
        Context context= v.getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String tutorialName = holder.title.getText().toString();

        if(v.getResources().getString(R.string.meal_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_meal_logging_tutorial_badge");
            Intent mealLoggingTutorialIntent = new Intent(v.getContext().getApplicationContext(), LogMeal6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(mealLoggingTutorialIntent);
        } else if (v.getResources().getString(R.string.reminders_tutorial).equals(tutorialName)) {
            Intent reminderTutorialIntent = new Intent(v.getContext().getApplicationContext(), Reminders6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(reminderTutorialIntent);
        } else if (v.getResources().getString(R.string.breath_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_breath_logging_tutorial_badge");
            Intent breathTutorialIntent = new Intent(v.getContext().getApplicationContext(), LogBreath6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(breathTutorialIntent);
        } else if (v.getResources().getString(R.string.symptom_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_symptom_logging_tutorial_badge");
            Intent symptomTutorialIntent = new Intent(v.getContext().getApplicationContext(), LogSymptom6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(symptomTutorialIntent);
        } else if (v.getResources().getString(R.string.sleep_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_sleep_logging_tutorial_badge");
            Intent sessionTutorialIntent = new Intent(v.getContext().getApplicationContext(), LogSleep6WPPart1Activity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(sessionTutorialIntent);
        } else if (v.getResources().getString(R.string.photo_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_photo_logging_tutorial_badge");
            Intent photoLoggingTutorialIntent = new Intent(v.getContext().getApplicationContext(), PhotoLogging6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(photoLoggingTutorialIntent);
        } else if (v.getResources().getString(R.string.stress_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_stress_logging_tutorial_badge");
            Intent stressTutorialIntent = new Intent(v.getContext().getApplicationContext(), LogStress6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(stressTutorialIntent);
        } else if (v.getResources().getString(R.string.poop_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_poop_logging_tutorial_badge");
            Intent poopTutorialIntent = new Intent(v.getContext().getApplicationContext(), LogPoop6WPActivity.class);
            pref.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(poopTutorialIntent);
        } else if (v.getResources().getString(R.string.food_tutorial).equals(tutorialName)) {
            AnalyticsLogger.logEvent("pressed_food_logging_tutorial_badge");
            Intent foodTutorialIntent = new Intent(v.getContext().getApplicationContext(), ResetWeek6WPActivity.class);
            v.getContext().startActivity(foodTutorialIntent);
        }

    }

    @Override
    public int getItemCount() {
        return tutorials.size();
    }

    @Override
    public void onBindViewHolder(TutorialViewHolder vh, int position) {
        TutorialSummary currentItem = tutorials.get(position);
        vh.title.setText(currentItem.name);
        // The title is read when the row is clicked, not when it is bound, so a recycled holder
        // opens whatever tutorial it currently shows.
        vh.startButton.setOnClickListener((View v) -> onTutorialClicked(vh, v));
        // The description is hidden on every row, so only the title is visible.
        vh.description.setVisibility(View.GONE);
    }

    @Override
    public TutorialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater= LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView= inflater.inflate(R.layout.item_in_tutorial_history, parent, false);
        TutorialViewHolder vh= new TutorialViewHolder(itemView);
        return vh;
    }
}
