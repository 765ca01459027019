/*
 * Packs the wake-time arguments into a click listener so a row needs no lambda, and on each click
 * passes them unchanged to the fragment's static picker.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import com.prirovo.healthcare.DataTypes.Answer;

/**
 * Keeps the wake-time values PersonalSettingsFragment had when the row was built and forwards
 * them, with the clicked view, to PersonalSettingsFragment.openWakeTimePicker.
 */
public final class WakeTimeClickListener implements View.OnClickListener {
    /**
     * All fields are fixed at construction, so a change in the fragment after the row is built is
     * not seen by this listener.
     */
    public final PersonalSettingsFragment fragment;
    public final boolean giveWakeTime;
    public final Answer userWakeupAnswer;
    public final EditText wakeupTime;
    public final boolean is24HourFormat;

    public WakeTimeClickListener(PersonalSettingsFragment fragment, boolean giveWakeTime, Answer userWakeupAnswer,
                                 EditText wakeupTime, boolean is24HourFormat) {
        this.fragment = fragment;
        this.giveWakeTime = giveWakeTime;
        this.userWakeupAnswer = userWakeupAnswer;
        this.wakeupTime = wakeupTime;
        this.is24HourFormat = is24HourFormat;
    }

    @Override
    public void onClick(View view) {
        // The picker is a static method, so the fragment is passed explicitly, and the clicked
        // view is passed last.
        PersonalSettingsFragment.openWakeTimePicker(fragment, giveWakeTime, userWakeupAnswer, wakeupTime, is24HourFormat, view);
    }
}
