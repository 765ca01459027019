/*
 * Compares how many meals, breath-test scores and symptom entries were logged in a day-aligned
 * window against three thresholds given at construction. It reads MealDatabase,
 * BreathTestRepository and SymptomDao on every call. The description reports the first plan
 * progress count from PlanDataStore. The thresholds are the only state and are parcelled in a
 * fixed order.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.AppUtils;

import java.util.List;

import app.ui2.HostActivity;

import app.data.MealDatabase;
import app.data.PlanDataStore;
import app.data.SymptomDao;
import app.data.BreathTestRepository;

public class MealsBreathsSymptoms implements TriggerStrategy {
    private int meals;
    private int breaths;
    private int symptoms;
    public MealsBreathsSymptoms(int min_meals, int min_breaths, int min_symptoms){
        meals = min_meals;
        breaths = min_breaths;
        symptoms = min_symptoms;
    }

    @Override
    public String getDescription(HostActivity h) {
        PlanDataStore pds = new PlanDataStore(h);
        List<PlanProgress> progresses = pds.getAllProgress();
        int days_complete = progresses.size() != 0 ? progresses.get(0).progress_count : 0;
        return days_complete + " days completed, some missing logs";
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = AppUtils.startOfDay(System.currentTimeMillis());
        // The window starts at the startOfDay of one hour (3,600,000 ms) before today's startOfDay
        // and ends at today's startOfDay, so entries made after today's start are not counted.
        long yesterday = AppUtils.startOfDay(now - 60 * 60 * 1000);
        MealDatabase mealDb = new MealDatabase(h);
        int mealCount = mealDb.queryMealLogs(h.getUserId(), yesterday, now).size();

        BreathTestRepository tds = new BreathTestRepository(h);
        int testCount = tds.getScoreSeries(h.getUserId(), yesterday, now).size();
        SymptomDao slr = new SymptomDao(h);
        int symptomCount = slr.getSymptomsMap(h.getUserId(), yesterday, now, false).size();

        // Each threshold is an upper limit. It fires when meals are at most the meals threshold
        // and either breath tests are at most breaths or symptoms are at most symptoms. With (2,
        // 0, 0), two meals and no breath tests fires even if symptoms were logged.
        return this.meals >= mealCount && (
                this.breaths >= testCount || this.symptoms >= symptomCount
        );
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order meals, breaths, symptoms must match the reads in the parcel constructor,
        // or the thresholds swap on restore.
        dest.writeInt(this.meals);
        dest.writeInt(this.breaths);
        dest.writeInt(this.symptoms);
    }

    public MealsBreathsSymptoms(Parcel in) {
        this.meals = in.readInt();
        this.breaths = in.readInt();
        this.symptoms = in.readInt();
    }

    public static final Creator<MealsBreathsSymptoms> CREATOR = new Creator<MealsBreathsSymptoms>() {
        @Override
        public MealsBreathsSymptoms createFromParcel(Parcel in) {
            return new MealsBreathsSymptoms(in);
        }

        @Override
        public MealsBreathsSymptoms[] newArray(int size) {
            return new MealsBreathsSymptoms[size];
        }
    };

}
