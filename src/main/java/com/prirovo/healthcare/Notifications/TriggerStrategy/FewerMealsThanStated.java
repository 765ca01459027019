/*
 * Fires when fewer meals were logged in a day-aligned window than the user stated in the answer to
 * question 15, which defaults to 3. Meals come from MealDatabase and the stated count from
 * AnswerRepository. The description reads the first plan progress entry from PlanDataStore. No
 * state is kept, so the parcel form is empty.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import app.ui2.HostActivity;

import app.data.AnswerRepository;
import app.data.MealDatabase;
import app.data.PlanDataStore;

public class FewerMealsThanStated implements TriggerStrategy {


    @Override
    public String getDescription(HostActivity h) {
        PlanDataStore pds = new PlanDataStore(h);
        List<PlanProgress> progresses = pds.getAllProgress();
        // An empty progress list yields 0 days; otherwise only the first entry's progress_count is
        // used.
        int days_complete = progresses.size() != 0 ? progresses.get(0).progress_count : 0;
        return days_complete + " days completed, fewer than stated meals";
    }
    public FewerMealsThanStated(){
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = AppUtils.startOfDay(System.currentTimeMillis());
        // 60 * 60 * 1000 is 3,600,000 ms, one hour. Since now already holds today's startOfDay
        // value, the window runs from the startOfDay of one hour earlier up to today's start, not
        // up to the current time.
        long yesterday = AppUtils.startOfDay(now - 60 * 60 * 1000);
        MealDatabase mealDb = new MealDatabase(h);
        int mealCount = mealDb.queryMealLogs(h.getUserId(), yesterday, now).size();

        String questionId = "15";
        AnswerRepository ar = new AnswerRepository(h);
        Answer a = ar.getAnswerByQuestion(h.getUserId(), Integer.parseInt(questionId));

        // 3 stays the stated count when there is no answer or its text is not an integer. A failed
        // parse is logged under the tag "FM" and reported to Crashlytics rather than rethrown.
        int stated_meals = 3;
        if(a != null){
            try {
                stated_meals = Integer.parseInt(a.answer);
            }catch(NumberFormatException e){
                Log.e("FM", "Failed to parse answer");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return mealCount < stated_meals;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public FewerMealsThanStated(Parcel in) {}

    public static final Creator<FewerMealsThanStated> CREATOR = new Creator<FewerMealsThanStated>() {
        @Override
        public FewerMealsThanStated createFromParcel(Parcel in) {
            return new FewerMealsThanStated(in);
        }

        @Override
        public FewerMealsThanStated[] newArray(int size) {
            return new FewerMealsThanStated[size];
        }
    };
}
