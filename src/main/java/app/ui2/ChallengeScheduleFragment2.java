/*
 * Lets the user pick a date and then a time for a food challenge, then schedules it. Scheduling
 * removes any earlier schedule for the same challenge, posts a preparation notification 18 hours
 * ahead, reminders and the challenge notification, and stores the result. It then offers to add a
 * three-hour event to the device calendar. onCreateView wires the date field, the time field and
 * the submit button. The picker callbacks rebuild the shared calendar field and set the
 * dateSelected and timeSelected flags that scheduleChallenge requires. Calendar writes depend on
 * WRITE_CALENDAR, which is checked when the view is created, requested through an explanatory
 * dialog, and tracked in calendarPermissionGranted.
 */
package app.ui2;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.chart.AnalyticsLogger;
import app.data.DiscoveryNotificationStore;
import app.data.ScheduledChallengeStore;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.healthcare.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ChallengeScheduleFragment2 extends Fragment {
    /**
     * Holds the chosen moment, starting as the current time from onCreateView; onDateSet and
     * onTimeSet each replace it with a new instance that keeps the other's fields, so picking the
     * date after the time keeps the time.
     */
    private Calendar calendar;

    /**
     * Both flags must be true before scheduleChallenge goes on; nothing resets them, so once both
     * have been picked, later submits reuse whatever the calendar field holds.
     */
    private boolean dateSelected = false;
    private boolean timeSelected = false;

    /**
     * Maps calendar display name to calendar id as filled by loadCalendars; if two calendars share
     * a display name, the id read last wins.
     */
    private LinkedHashMap<String, Integer> calendarIds;
    private String selectedCalendarName;
    /**
     * Cached result of the WRITE_CALENDAR check; onAddToCalendarConfirmed uses it to choose
     * between starting the permission flow and writing the event.
     */
    private boolean calendarPermissionGranted = false;

    /**
     * Schedules the challenge at the selected date and time, with a preparation
     * notification 18 hours before, and offers to add it to the user's calendar.
     */
    private void scheduleChallenge(final MainActivity mainActivity, Challenge challenge, Integer scheduledId, View view, View clickedView) {

        // Without both picks the calendar would still hold the creation-time moment or only half a
        // choice, so the user gets a hint and nothing is scheduled.
        if (!dateSelected || !timeSelected) {
            Snackbar.make(mainActivity.findViewById(R.id.content_frame), R.string.snackbar_schedule_date_time, Snackbar.LENGTH_LONG).show();
            return;
        }

        // A missing challenge cannot be scheduled, so the user is told and sent back home.
        if (challenge == null) {
            Toast.makeText(mainActivity, R.string.snackbar_schedule_problem, Toast.LENGTH_LONG).show();
            mainActivity.returnToHome();
            return;
        }
        AnalyticsLogger.log("Rescheduled Challenge");

        AnalyticsLogger.logEvent("scheduled_challenge");

        // The store is opened for the current user, and both the cancel paths and the final insert
        // below go through it.
        ScheduledChallengeStore scs = new ScheduledChallengeStore(mainActivity,mainActivity.getUserId());
        boolean scheduled = false;

        // If scheduledId is not null then that's the ID of the currently scheduled challenge
        // and identifies the challenge which should be rescheduled to a different time.
        if (scheduledId != null) {
            scs.deleteChallenge(scheduledId);
            // the stored id names the challenge's group of notifications
            for (int id : new DiscoveryNotificationStore(mainActivity, mainActivity.getUserId()).getNotificationIds(scheduledId)) {
                ScheduledNotification.cancel(mainActivity, id);
            }
            // Marks this run as a reschedule so the snackbar shows the reschedule message instead
            // of the schedule message.
            scheduled = true;
        } else {
            // Otherwise we need to check whether this challenge is already scheduled.
            List<ScheduledChallenge> scheduledChallenges = scs.getChallenges(mainActivity.getUserId());
            // Every stored challenge with the same food_id is removed, not only the first, and
            // each one's notification group is cancelled before the new schedule is made.
            for (ScheduledChallenge challenge1 : scheduledChallenges) {
                if (challenge1.food_id == challenge.food_id) {
                    // We're rescheduling this challenge, so remove it from the database.
                    scs.deleteChallenge(challenge1.notification_id);
                    for (int id : new DiscoveryNotificationStore(mainActivity, mainActivity.getUserId()).getNotificationIds(challenge1.notification_id)) {
                        ScheduledNotification.cancel(mainActivity, id);
                    }
                    scheduled = true;
                }
            }
        }
        String scheduledMsg;
        if (scheduled)
            scheduledMsg = getString(R.string.snackbar_schedule_reschedule);
        else
            scheduledMsg = getString(R.string.snackbar_schedule_schedule);

        long challengeTime = calendar.getTimeInMillis();
        // The preparation notification fires 18 hours before the challenge; for example, a
        // challenge at 10:00 on the 5th gives a preparation time of 16:00 on the 4th.
        long preparationTime = calendar.getTimeInMillis() - 18 * DateUtils.HOUR_IN_MILLIS;

        // Reset the digestive assistant preparation flag and store the current challenge name.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        sharedPref.edit().putBoolean("digestive assistant challenge preparation", false).apply();
        // The challenge name is stored just before scheduleNotifications and blanked straight
        // after, so the preference holds it only while the notifications and reminders are being
        // built.
        sharedPref.edit().putString("name_of_current_challenge", challenge.label).apply();

        // The returned value is the id of the saved notification group, not of one notification;
        // the cancel loops above turn such an id back into the individual notification ids.
        int triggerId = scheduleNotifications(challengeTime, preparationTime, sharedPref, challenge);

        sharedPref.edit().putString("name_of_current_challenge", "").apply();

        // Stored with the group id as its notification id, so a later reschedule can find and
        // cancel every notification posted here.
        scs.insertChallenge(challenge.toScheduledChallenge(challengeTime, triggerId));

        final Snackbar mySnackbar = Snackbar.make(view, scheduledMsg, Snackbar.LENGTH_LONG);
        // The snackbar's action button opens the challenges tab.
        mySnackbar.setAction(R.string.snackbar_schedule_view, view1 -> openChallengeTab(mainActivity, view1));
        mySnackbar.show();

        final long finalChallengeTime = challengeTime;
        // Both buttons end by returning home, except when Yes has to start the permission flow
        // first, which leaves the user on this screen.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.challenge_google_calendar)
                .setMessage(getString(R.string.challenge_add_to_google, challenge.label))
                .setPositiveButton(R.string.action_yes, (dialog, which) -> onAddToCalendarConfirmed(challenge, finalChallengeTime, mainActivity, dialog, which))
                .setNegativeButton(R.string.action_no, (dialog, which) -> onAddToCalendarCancelled(mainActivity, dialog, which))
                .show();
    }

    /**
     * Builds a time dialog that starts at the calendar's current hour and minute; the 12/24-hour
     * device setting is read once here and passed on to onTimeSet to format the chosen time.
     */
    private TimePickerDialog createTimePickerDialog(final MainActivity mainActivity, final EditText fodmapSetupTime) {
        final boolean is24HourView = DateFormat.is24HourFormat(mainActivity);

        TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity, (view, hourOfDay, minute) -> onTimeSet(is24HourView, fodmapSetupTime, view, hourOfDay, minute), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HourView);
        timePickerDialog.setTitle(R.string.dialog_select_time);
        return timePickerDialog;
    }

    /**
     * Request code 2 is matched in onRequestPermissionsResult.
     */
    @TargetApi(23)
    private void requestWriteCalendarPermission() {
        // permission required to add the challenge to their calendar
        requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},2);
    }
    /**
     * Request code 3 is matched in onRequestPermissionsResult; this request is made only after a
     * write grant arrives there.
     */
    @TargetApi(23)
    private void requestReadCalendarPermission() {
        // Needed in order to access the list of available calendars.
        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},3);
    }

    /**
     * When write access is missing, this clears the flag and shows an explanation whose OK button
     * makes the real request. The flag becomes true here only if the permission is already held;
     * otherwise it is set by the result callback.
     */
    private void checkWriteCalendarPermission() {
        int hasWriteCalPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR);
        if (hasWriteCalPermission != PackageManager.PERMISSION_GRANTED) {
            calendarPermissionGranted = false;
            // explain why the permission is needed before requesting it

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_permission_required_title)
                    .setMessage(R.string.dialog_calendar_permission_text)
                    .setNeutralButton(android.R.string.ok,(dialog,id) -> onPermissionDialogOk(dialog, id)).show();
        } else {
            calendarPermissionGranted = true;
        }
    }

    /**
     * The preparation notification is scheduled first because its id is passed to
     * scheduleChallengeReminders. The challenge notification follows. All ids are saved as one
     * group, and that group's id is returned: reminders first, then the challenge id, then the
     * preparation id. Both notifications use an always trigger, a delete exit and the same
     * 30-minute value of 1,800,000 ms.
     */
    private int scheduleNotifications(long challengeTime, long preparationTime, SharedPreferences sharedPref, Challenge challenge) {
        ScheduledNotification preparationNotification = NotificationFactory.createWithMessage(NotificationType.FODMAP_TEST, "Time to prepare for your Food Challenge", "Press for Low FODMAP meal ideas", "MainActivity", TimeUnit.MINUTES.toMillis(30), preparationTime);
        ScheduledNotification challengeNotification = NotificationFactory.createWithMessage(NotificationType.FODMAP_TEST, getString(R.string.notification_title_challenge), getString(R.string.notification_text_challenge), "PrepChecklistFragment", TimeUnit.MINUTES.toMillis(30), challengeTime);

        preparationNotification.setTrigger(new AlwaysTrigger());
        preparationNotification.setExit(new Delete());
        int firstId = preparationNotification.schedule(requireActivity());
        // The reminder ids are copied into a new ArrayList so that the challenge and preparation
        // ids can be appended to it.
        List<Integer> idList = new ArrayList<>(AppUtils.scheduleChallengeReminders(requireActivity(), challengeTime, sharedPref, challenge, firstId));

        challengeNotification.setTrigger(new AlwaysTrigger());
        challengeNotification.setExit(new Delete());
        int triggerId = challengeNotification.schedule(requireActivity());
        idList.add(triggerId);
        idList.add(firstId);
        return new DiscoveryNotificationStore(requireContext(), AppUtils.getUserId(requireContext())).saveNotifications(idList);
    }
    /**
     * Queries the calendar provider for each calendar's id and display name and returns them in
     * query order; when the query has no rows the map is empty.
     */
    private LinkedHashMap<String, Integer> loadCalendars(Context context) {
        // Run query
        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        };

        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();

        Cursor cursor;
        ContentResolver cr = context.getContentResolver();

        cursor = cr.query(uri, projection, null, null, null);

        if (cursor.moveToFirst()) {

            // fetching calendars name
            int nameColumn = cursor.getColumnIndex(projection[1]);
            int idColumn = cursor.getColumnIndex(projection[0]);

            do {
                String calendarName = cursor.getString(nameColumn);
                // The _ID column is read as text and parsed into an int.
                int calendarId = Integer.parseInt(cursor.getString(idColumn));

                result.put(calendarName, calendarId);
            } while (cursor.moveToNext());

        }
        cursor.close();

        return result;
    }

    /**
     * Writes one event starting at the challenge time and lasting three hours: 3 × 1000 × 60 × 60
     * = 10,800,000 ms, so a 10:00 start ends at 13:00. Title and description are both the
     * challenge label followed by " test".
     */
    private void insertCalendarEvent(Challenge challenge, long challengeTime, int calendarId) {
        ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
        ContentValues values = new ContentValues();
        int eventDuration = 3 * 1000 * 60 * 60; // HOURS * MILLIS_SECONDS * SECONDS * MINS
        long event_start_time = challengeTime;
        long event_end_time = challengeTime + eventDuration;

        values.put(CalendarContract.Events.DTSTART, event_start_time);
        values.put(CalendarContract.Events.DTEND, event_end_time); // event_start_time + 3 hours
        values.put(CalendarContract.Events.TITLE, challenge.label + " test");
        values.put(CalendarContract.Events.DESCRIPTION, challenge.label + " test");
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The event uses the device's default time zone ID.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        // check if the WRITE_CALENDAR permission has been granted
        int hasWriteCalPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR);
        // The grant is checked again right before inserting; without it the method does nothing
        // and shows no message.
        if (hasWriteCalPermission == PackageManager.PERMISSION_GRANTED) {
                cr.insert(CalendarContract.Events.CONTENT_URI, values);
        }
    }

    /**
     * Reads the notification id and the challenge from MainActivity once; the button listener
     * captures both, so they stay fixed for the life of this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AnalyticsLogger.logEvent("viewed_schedule_challenge_screen");

        View view = inflater.inflate(R.layout.fragment_schedule_fodmap_test, container, false);
        final MainActivity mainActivity = (MainActivity) getActivity();
        // A non-null id makes scheduleChallenge cancel that schedule directly; null makes it look
        // for a stored challenge with the same food id.
        final Integer scheduledId = mainActivity.getNotificationId();
        final Challenge challenge = mainActivity.getChallenge();

        // check whether we may write to the user's calendar
        calendarPermissionGranted = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED);

        // Calendar used to hold the selected date / time for the notification
        calendar = GregorianCalendar.getInstance();

        // EditText fields for displaying the Date and Time selected
        final EditText fodmapSetupDate = (EditText) view.findViewById(R.id.fodmap_setup_date);
        final EditText fodmapSetupTime = (EditText) view.findViewById(R.id.fodmap_setup_time);

        // Add behavior when user presses on the Date EditText
        fodmapSetupDate.setOnClickListener(v -> showDatePicker(mainActivity, fodmapSetupDate, fodmapSetupTime, v));

        // Add behavior when user presses on the Time EditText
        fodmapSetupTime.setOnClickListener(v -> showTimePicker(mainActivity, fodmapSetupTime, v));

        // When the user clicks on the submit button then schedule notification
        Button scheduleButton = (Button) view.findViewById(R.id.fodmap_setup_submit_button);
        // The inflated layout is passed in as well as the clicked button, so the confirmation
        // snackbar is anchored to this fragment's layout.
        scheduleButton.setOnClickListener(view1 -> this.scheduleChallenge(mainActivity, challenge, scheduledId, view, view1));
        return view;
    }

    /**
     * Case 2 falls through into case 3, so a write grant also logs the read message. A write grant
     * immediately requests read access, whose result returns here as code 3. A grant sets the flag
     * but does not write an event itself; a denial leaves the flag false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("FM", "♦ Write Calendar permission granted");
                    calendarPermissionGranted = true;
                    requestReadCalendarPermission();
                }
            }
            // falls through
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("FM", "♦ Read Calendar permission granted");
                }
            }
        }
    }
    private void onPermissionDialogOk(DialogInterface dialog, int id) {
        requestWriteCalendarPermission();
    }

    /**
     * Keeps the year, month and day and replaces only hour and minute; this constructor also sets
     * seconds and milliseconds to zero.
     */
    private void onTimeSet(boolean is24HourView, EditText fodmapSetupTime, TimePicker view, int hourOfDay, int minute) {
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

        // Format the time according to the 24 hour setting
        if (is24HourView) {
            fodmapSetupTime.setText(AppUtils.formatTime24(calendar));
        } else {
            fodmapSetupTime.setText(AppUtils.formatTime12(calendar));
        }
        timeSelected = true;
    }

    /**
     * The DatePicker's zero-based month matches Calendar.MONTH, so it is passed through unchanged.
     * Hour and minute carry over from the previous value. The time dialog then opens right away,
     * but cancelling it leaves timeSelected as it was.
     */
    private void onDateSet(EditText fodmapSetupDate, MainActivity mainActivity, EditText fodmapSetupTime, DatePicker view, int year, int month, int day) {
        calendar = new GregorianCalendar(year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        // Format date using SimpleDateFormat to get string representation of calendar and
        // set it as text on EditText
        String desiredDateFormat = SimpleDateFormat.getDateInstance().format(calendar.getTime());
        fodmapSetupDate.setText(desiredDateFormat);
        dateSelected = true;

        // After selected date, select the time
        TimePickerDialog timePickerDialog = createTimePickerDialog(mainActivity, fodmapSetupTime);
        timePickerDialog.show();
    }

    private void showDatePicker(MainActivity mainActivity, EditText fodmapSetupDate, EditText fodmapSetupTime, View v) {
        final DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, (view, year, month, day) -> onDateSet(fodmapSetupDate, mainActivity, fodmapSetupTime, view, year, month, day), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle(R.string.dialog_select_date);
        // Only the day is limited, so on today's date a time earlier than now can still be chosen.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis()); // Must be after current date
        datePickerDialog.show();
    }

    private void showTimePicker(MainActivity mainActivity, EditText fodmapSetupTime, View v) {
        TimePickerDialog timePickerDialog = createTimePickerDialog(mainActivity, fodmapSetupTime);
        timePickerDialog.show();
    }

    private static void openChallengeTab(MainActivity mainActivity, View view) {
        mainActivity.displayFragment(new ChallengesFragment(), "ChallengeTabFragment", true);
    }

    private void onAddToCalendarConfirmed(Challenge challenge, long finalChallengeTime, MainActivity mainActivity, DialogInterface dialog, int which) {
        // Without the grant, this only starts the permission flow; the app stays here and no event
        // is written for this tap.
        if (!calendarPermissionGranted) {
            checkWriteCalendarPermission();
        } else {
            // The user's email is used as the calendar name to look for in the loaded map.
            selectedCalendarName = ((MainActivity) getActivity()).getUserEmail();
            calendarIds = loadCalendars(getActivity());
            // An event is written only when a calendar's display name is the user's email, as an
            // account's own calendar is named.
            // Either way the app returns home.
            if (calendarIds.containsKey(selectedCalendarName)) {
                insertCalendarEvent(challenge, finalChallengeTime, calendarIds.get(selectedCalendarName));
            }
            mainActivity.returnToHome();
        }
    }

    private static void onAddToCalendarCancelled(MainActivity mainActivity, DialogInterface dialog, int which) {
        // user has selected to not add challenge to their calendar so navigate back to home screen fragment.
        mainActivity.returnToHome();
    }
}
