/*
 * Fires when the user logged nothing of any kind over a window from a configurable number of
 * minutes before today's start up to the current time. It counts meals, sleep scores, symptom
 * days, stress scores and breath-test scores from five data sources. The description combines the
 * first plan progress count with the offset in whole days. The offset is the only state and the
 * only parcelled value.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.AppUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui2.HostActivity;

import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.PlanDataStore;
import app.data.MealDatabase;
import app.data.SymptomDao;
import app.data.BreathTestRepository;

public class MissedLog implements TriggerStrategy {
    private int minutes_offset;
    public MissedLog(int minutes_offset){
        this.minutes_offset = minutes_offset;
    }

    @Override
    public String getDescription(HostActivity h) {
        PlanDataStore pds = new PlanDataStore(h);
        List<PlanProgress> progresses = pds.getAllProgress();
        int days_complete = progresses.size() != 0 ? progresses.get(0).progress_count : 0;
        // This is integer division by 1,440 minutes per day: an offset of 2,880 reports 2 days
        // missed, while 1,000 reports 0.
        return   days_complete + " days completed, " + this.minutes_offset / (24 * 60) +" days missed";
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = System.currentTimeMillis();
        // With an offset of 1,440 the window starts one day before today's startOfDay, so it
        // covers all of the previous day plus today up to now.
        long yesterday = AppUtils.addMinutes(AppUtils.startOfDay(now), this.minutes_offset * (-1));
        MealDatabase mealDb = new MealDatabase(h);
        int mealCount = mealDb.queryMealLogs(h.getUserId(), (yesterday), (now)).size();
        SleepScoreAdapter ssa = new SleepScoreAdapter(h);
        LinkedHashMap<Date, Float> sleepLogs = ssa.getScoreHistory(h.getUserId(), (yesterday), (now));
        SymptomDao slr = new SymptomDao(h);
        int symptomCount = slr.getScoresByDay(h.getUserId(), yesterday, now).size();

        StressScoreAdapter stressScoreAdapter = new StressScoreAdapter(h);
        LinkedHashMap<Date, Float> scores = stressScoreAdapter.getScoresByRange(h.getUserId(), yesterday, now);


        BreathTestRepository tds = new BreathTestRepository(h);
        int testCount = tds.getScoreSeries(h.getUserId(), yesterday, now).size();

        // All five counts must be zero; a single log of any type inside the window stops it from
        // firing.
        return  mealCount == 0 && sleepLogs.size() == 0 && symptomCount == 0 && scores.size() == 0 && testCount == 0;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minutes_offset);
    }

    public MissedLog(Parcel in) {
        this.minutes_offset = in.readInt();
    }

    public static final Creator<MissedLog> CREATOR = new Creator<MissedLog>() {
        @Override
        public MissedLog createFromParcel(Parcel in) {
            return new MissedLog(in);
        }

        @Override
        public MissedLog[] newArray(int size) {
            return new MissedLog[size];
        }
    };

}
