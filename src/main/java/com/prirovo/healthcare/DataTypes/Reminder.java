/*
 * Describes a scheduled user reminder and supplies the localized labels for its day and type
 * pickers. Two static maps are filled from string resources when the class is first loaded. That
 * step calls CustomApplication.getAppContext(), so the class must not be touched before that
 * context is available. Day codes are the NOTIFY_ constants and are kept as ints in day. An int
 * type code is converted to a NotificationType on construction.
 */
package com.prirovo.healthcare.DataTypes;

import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Reminder {

    //notify day labels
    public static final int NOTIFY_EVERY_DAY = 1;
    public static final int NOTIFY_WEEKDAYS = 2;
    public static final int NOTIFY_WEEKENDS = 3;

    public static final int NOTIFY_MONDAY = 4;
    public static final int NOTIFY_TUESDAY = 5;
    public static final int NOTIFY_WEDNESDAY = 6;
    public static final int NOTIFY_THURSDAY = 7;
    public static final int NOTIFY_FRIDAY = 8;
    public static final int NOTIFY_SATURDAY = 9;
    public static final int NOTIFY_SUNDAY = 10;

    /**
     * Integer forms of the enabled flag; the enabled field itself is a boolean.
     */
    public static final int IS_ENABLED = 1;
    public static final int IS_NOT_ENABLED = 0;

    /**
     * Keys 1 to 10 are the NOTIFY_ values, inserted in ascending order. The LinkedHashMap keeps
     * that order, so position i in the list from getDayOptions holds the label for code i + 1. For
     * example, position 3 is NOTIFY_MONDAY (4).
     */
    public static final Map <Integer, String> day_labels = new LinkedHashMap<Integer, String>();
    static{
        day_labels.put(1, CustomApplication.getAppContext().getString(R.string.reminder_spinner_everyday));
        day_labels.put(2, CustomApplication.getAppContext().getString(R.string.reminder_spinner_weekdays));
        day_labels.put(3, CustomApplication.getAppContext().getString(R.string.reminder_spinner_weekends));
        day_labels.put(4, CustomApplication.getAppContext().getString(R.string.reminder_spinner_monday));
        day_labels.put(5, CustomApplication.getAppContext().getString(R.string.reminder_spinner_tuesday));
        day_labels.put(6, CustomApplication.getAppContext().getString(R.string.reminder_spinner_wednesday));
        day_labels.put(7, CustomApplication.getAppContext().getString(R.string.reminder_spinner_thursday));
        day_labels.put(8, CustomApplication.getAppContext().getString(R.string.reminder_spinner_friday));
        day_labels.put(9, CustomApplication.getAppContext().getString(R.string.reminder_spinner_saturday));
        day_labels.put(10, CustomApplication.getAppContext().getString(R.string.reminder_spinner_sunday));
    }

    /**
     * The insertion order FOOD, BREATH, SLEEP, STRESS, BREAKFAST, LUNCH, DINNER is the order that
     * getTypeOptions returns.
     */
    public static final Map<NotificationType,String> type_labels = new LinkedHashMap<NotificationType, String>();
    static{
        type_labels.put(NotificationType.FOOD, CustomApplication.getAppContext().getString(R.string.reminder_spinner_food));
        type_labels.put(NotificationType.BREATH, CustomApplication.getAppContext().getString(R.string.reminder_spinner_breath));
        type_labels.put(NotificationType.SLEEP, CustomApplication.getAppContext().getString(R.string.reminder_spinner_sleep));
        type_labels.put(NotificationType.STRESS, CustomApplication.getAppContext().getString(R.string.reminder_spinner_stress));
        type_labels.put(NotificationType.BREAKFAST, CustomApplication.getAppContext().getString(R.string.reminder_spinner_breakfast));
        type_labels.put(NotificationType.LUNCH, CustomApplication.getAppContext().getString(R.string.reminder_spinner_lunch));
        type_labels.put(NotificationType.DINNER, CustomApplication.getAppContext().getString(R.string.reminder_spinner_dinner));
    }

    public int row_id;
    public int user_id; //user related to the reminder
    public long created_on; //timestamp of reminder row creation
    public boolean enabled; //enable or disable this reminder
    public int day; //day to trigger this reminder
    public int time; //time to trigger this reminder
    public NotificationType type; //the type of notification

    /**
     * Returns a new list on each call, so callers may modify it without touching day_labels.
     */
    public static List<String> getDayOptions() {
        return new ArrayList<String>(day_labels.values());
    }

    public static List<String> getTypeOptions() {
        return new ArrayList<String>(type_labels.values());
    }

    /**
     * Builds a reminder with a known row_id; NotificationType.get turns type_code into the type
     * field.
     */
    public Reminder(int row_id, int user_id, long created_on, boolean enabled, int day, int time, int type_code) {
        this.row_id = row_id;
        this.user_id = user_id;
        this.created_on = created_on;
        this.enabled = enabled;
        this.day = day;
        this.time = time;
        this.type = NotificationType.get(type_code);
    }

    /**
     * Same as the other constructor but without row_id, which keeps its default of 0.
     */
    public Reminder(int user_id, long created_on, boolean enabled, int day, int time, int type_code) {
        this.user_id = user_id;
        this.created_on = created_on;
        this.enabled = enabled;
        this.day = day;
        this.time = time;
        this.type = NotificationType.get(type_code);
    }
}
