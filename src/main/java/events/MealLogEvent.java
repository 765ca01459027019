package events;

import com.prirovo.healthcare.DataTypes.MealLog;

/**
 * Posted on app.ui2.EventBus when a logged meal is deleted; the day lists drop the carried log.
 */
public class MealLogEvent {
    private MealLog mealLog;

    public MealLog getMealLog() {
        return mealLog;
    }

    public void setMealLog(MealLog mealLog) {
        this.mealLog = mealLog;
    }
}
