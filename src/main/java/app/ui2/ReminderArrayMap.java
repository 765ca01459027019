/*
 * Maps numeric reminder ids to string-array resources, filled once by the static initializer when
 * the class is first loaded. Ids 5 to 18 hold the six-week plan messages, and 19 to 21 hold the
 * breakfast, lunch and dinner messages.
 */
package app.ui2;

import com.prirovo.healthcare.R;

import java.util.HashMap;
import java.util.Map;

public class ReminderArrayMap {

    /**
     * Holds the 13 ids 5 through 17; ids 18 to 21 have map entries but are not in this array.
     */
    public static final int[] reminderIds = { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Calling get on an id with no entry returns null, which throws NullPointerException if it is
     * unboxed into an int.
     */
    public static Map<Integer, Integer> arrayResourceById  = new HashMap<>();
    static {
        // 6WP reminders/notifications
        arrayResourceById.put(5, R.array.six_wdp_baseline_missed_day_group_1_array);
        arrayResourceById.put(6, R.array.six_wdp_baseline_missed_day_group_2_array);
        arrayResourceById.put(7, R.array.six_wdp_reset_0days_nothing_logged_array);
        arrayResourceById.put(8, R.array.six_wdp_reset_0days_nothing_logged_2plus_days_array);
        arrayResourceById.put(9, R.array.six_wdp_reset_1plus_nothing_logged_array);
        arrayResourceById.put(10, R.array.six_wdp_reset_1day_1orZeromeals_2orFewerBreathsOrSymptoms_array);
        arrayResourceById.put(11, R.array.six_wdp_reset_1day_1meal_fewer_than_required_array);
        arrayResourceById.put(12, R.array.six_wdp_reset_1plus_days_nothing_logged_1plus_array);
        arrayResourceById.put(13, R.array.six_wdp_discovery_no_dd_array);
        arrayResourceById.put(14, R.array.six_wdp_discovery_some_dd_not_scheduled_array);
        arrayResourceById.put(15, R.array.six_wdp_discovery_complete_1dd_but_not_all_array);
        arrayResourceById.put(16, R.array.six_wdp_discovery_complete_2dd_but_not_all_array);
        arrayResourceById.put(17, R.array.six_wdp_discovery_complete_3dd_but_not_all_array);
        arrayResourceById.put(18, R.array.six_wdp_discovery_missed_dd_yesterday_array);

        //meal notification messages
        arrayResourceById.put(19, R.array.meal_notifications_breakfast);
        arrayResourceById.put(20, R.array.meal_notifications_lunch);
        arrayResourceById.put(21, R.array.meal_notifications_dinner);
    }
}
