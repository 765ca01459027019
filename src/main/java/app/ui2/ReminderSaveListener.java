/*
 * Dialog click listener that captures four reminder slots, each an enabled flag with its EditText,
 * along with the preferences and the owning Reminders6WPActivity. On any button click it forwards
 * all of these, plus the dialog and the button id, to the static
 * Reminders6WPActivity.onReminderDialogClick. The flags are final values fixed at construction,
 * while the EditTexts are held by reference, so their text is whatever they contain when the
 * handler reads them.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.prirovo.healthcare.Reminders6WPActivity;

public final class ReminderSaveListener implements DialogInterface.OnClickListener {
    public final boolean firstEnabled;
    public final SharedPreferences preferences;
    public final EditText firstEditText;
    public final boolean secondEnabled;
    public final EditText secondEditText;
    public final boolean thirdEnabled;
    public final EditText thirdEditText;
    public final boolean fourthEnabled;
    public final EditText fourthEditText;
    public final Reminders6WPActivity reminderActivity;

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Reminders6WPActivity.onReminderDialogClick(
                reminderActivity,
                firstEnabled,
                preferences,
                firstEditText,
                secondEnabled,
                secondEditText,
                thirdEnabled,
                thirdEditText,
                fourthEnabled,
                fourthEditText,
                dialogInterface,
                which);
    }

    public ReminderSaveListener(Reminders6WPActivity reminderActivity, boolean firstEnabled, SharedPreferences preferences, EditText firstEditText, boolean secondEnabled, EditText secondEditText, boolean thirdEnabled, EditText thirdEditText, boolean fourthEnabled, EditText fourthEditText) {
        this.reminderActivity = reminderActivity;
        this.firstEnabled = firstEnabled;
        this.preferences = preferences;
        this.firstEditText = firstEditText;
        this.secondEnabled = secondEnabled;
        this.secondEditText = secondEditText;
        this.thirdEnabled = thirdEnabled;
        this.thirdEditText = thirdEditText;
        this.fourthEnabled = fourthEnabled;
        this.fourthEditText = fourthEditText;
    }
}
