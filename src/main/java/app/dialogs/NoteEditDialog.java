/*
 * Edits one note in a dialog. It fills the text, date, time and all-day views from the note, lets
 * the date and time pickers change a working calendar, and on save writes a replacement note
 * through NoteUpdater, keyed by the old created_on, and then refreshes the activity's fragment.
 * Delete asks for confirmation, removes the row through the NoteAdapter callbacks at the stored
 * position, deletes the note through NoteDeleteAdapter and shows a snackbar whose undo puts the
 * row back, cancels the delete and adds the note again. Only the four-argument constructor
 * supplies the note, activity and callbacks that the views use.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.ui.list.NoteAdapter;
import app.data.NoteDeleteAdapter;
import app.data.NoteUpdater;
import app.data.NotesAdapter;
import app.chart.ToastPresenter;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Note;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NoteEditDialog extends DialogFragment {

    private MainActivity activity;
    /**
     * The note's day as returned by AppUtils.startOfDay; it drives the date label, the all-day
     * check and the delete message.
     */
    private Calendar noteCalendar;
    /**
     * The working date and time. The pickers replace it, and save reads it.
     */
    private Calendar selectedCalendar;
    private Note note;
    private NoteAdapter callbacks;
    /**
     * The index of the note in the list behind callbacks, used both to remove the row and to
     * reinsert it on undo.
     */
    private int position;

    public NoteEditDialog() {
    }

    public NoteEditDialog(MainActivity activity, NoteAdapter callbacks, int position, Note note) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.position = position;
        this.note = note;
    }

    /**
     * Reads "uid" from the default shared preferences and falls back to -1 when it is missing.
     * Save calls it twice, once for the new note and once for the update key.
     */
    public int getUid() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        return preferences.getInt("uid", -1);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt after a rotation or process death, it has no note or list to edit: close, as a cancel would.
        if (note == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_edit_note, container, false);

        // Get references to the input views
        final EditText noteEditText = v.findViewById(R.id.edit_note_et);
        final EditText noteDate = v.findViewById(R.id.edit_note_log_date);
        final EditText noteTime = v.findViewById(R.id.edit_note_log_time);
        final CheckBox allDayCheckbox = v.findViewById(R.id.all_day_cb);
        Button deleteBtn = v.findViewById(R.id.delete_note_button);
        Button saveBtn = v.findViewById(R.id.save_note_button);

        // Captured before any edits because the saved note gets a new created_on, and the update
        // must still find the old record by this value.
        long noteCreatedOn = note.created_on; // Logged time (used as identifier)

        // Get notes text
        noteEditText.setText(note.text);

        // Format time of note
        boolean is24HourOS = DateFormat.is24HourFormat(activity.getApplicationContext());
        // The pattern follows the device's 24-hour setting. Locale.US keeps the digits and the
        // AM/PM markers fixed whatever the device language.
        SimpleDateFormat tf = is24HourOS ?
                new SimpleDateFormat("HH:mm", Locale.US) : new SimpleDateFormat("h:mm aa", Locale.US);
        String timeString = tf.format(new Date(note.pertains_to));

        // Get date for note
        noteCalendar = Calendar.getInstance();
        noteCalendar.setTimeInMillis(note.pertains_to);
        noteCalendar = AppUtils.startOfDay(noteCalendar);

        // Check if note is an all day event
        if (noteCalendar.getTimeInMillis() == note.pertains_to) {
            // Equal times mean the note sits exactly at the start of its day, which is how an
            // all-day save stores it. In that case the box is ticked, the time field is disabled
            // and greyed, and the label becomes All Day.
            allDayCheckbox.setChecked(true);
            noteTime.setEnabled(false);
            noteTime.setBackground(getResources().getDrawable(R.drawable.grey_rounded_background_disabled));
            timeString = "All Day";
        }

        // Update displayed time
        noteTime.setText(timeString);

        // Update displayed date based on current deltaDays
        String dateString;
        // The difference runs from the start of the note's day to now, and DAYS.convert drops the
        // remainder toward zero. At 10:00, a note from today gives about -10 h, which is 0 days,
        // so it shows Today. One from yesterday gives -34 h, which is -1, so it shows Yesterday.
        // One from two days ago gives -58 h, which is -2, so it shows Last plus the weekday.
        long deltaMillis = noteCalendar.getTimeInMillis() - System.currentTimeMillis();
        int deltaDays = (int) TimeUnit.DAYS.convert(deltaMillis, TimeUnit.MILLISECONDS);
        Log.d("AppLog", "delta_days = " + deltaDays);
        // Values from -2 to -6 get the weekday form. Every other value, such as -7, falls back to
        // the default locale's medium date format.
        switch (deltaDays) {
            case 0:
                dateString = getString(R.string.general_today);
                break;
            case -1:
                dateString = getString(R.string.general_yesterday);
                break;
            case -2:
            case -3:
            case -4:
            case -5:
            case -6:
                dateString = "Last " + AppUtils.formatDayOfWeek(noteCalendar);
                break;
            default:
                dateString = SimpleDateFormat.getDateInstance().format(noteCalendar.getTime());
                break;
        }
        noteDate.setText(dateString);

        // Create 'selectedCalendar' with pertains_to date
        selectedCalendar = Calendar.getInstance();
        // Unlike noteCalendar, this keeps the note's full time, so the time picker opens at the
        // note's hour and minute.
        selectedCalendar.setTimeInMillis(note.pertains_to);

        // Each tap builds a new picker that opens at selectedCalendar's current hour and minute in
        // the device's clock format.
        noteTime.setOnClickListener((View view) -> {
            // Define on time set listener
            TimePickerDialog.OnTimeSetListener onTimeSetListener = (view1, hourOfDay, minute) -> {
                // Keeps the selected date and replaces only the hour and minute. This constructor
                // sets seconds and milliseconds to zero.
                selectedCalendar = new GregorianCalendar(selectedCalendar.get(Calendar.YEAR),
                        selectedCalendar.get(Calendar.MONTH),
                        selectedCalendar.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute);

                // The new label uses the same 24-hour choice as the first time text.
                String timeString1 = is24HourOS ? AppUtils.formatTime24(selectedCalendar) : AppUtils.formatTime12(selectedCalendar);
                noteTime.setText(timeString1);

            };

            // Create time picker dialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(activity, onTimeSetListener,
                    selectedCalendar.get(Calendar.HOUR_OF_DAY),
                    selectedCalendar.get(Calendar.MINUTE),
                    is24HourOS);

            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();
        });

        noteDate.setOnClickListener((View view) -> {
            // Define a date picker dialog
            DatePickerDialog.OnDateSetListener onDateSetListener = (view1, year, month, dayOfMonth) -> {
                // Keeps the hour and minute already chosen and replaces only the date, so picking
                // the date and the time works in either order.
                selectedCalendar = new GregorianCalendar(
                        year,
                        month,
                        dayOfMonth,
                        selectedCalendar.get(Calendar.HOUR_OF_DAY),
                        selectedCalendar.get(Calendar.MINUTE));
                String dateString1 = SimpleDateFormat.getDateInstance().format(selectedCalendar.getTime());
                noteDate.setText(dateString1);
            };

            // Create date picker dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, onDateSetListener,
                    selectedCalendar.get(Calendar.YEAR),
                    selectedCalendar.get(Calendar.MONTH),
                    selectedCalendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.setTitle("Select Date");
            // Caps the picker at the current moment, so no date after today can be chosen.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();
        });

        // Only enables or disables the time field. selectedCalendar is left as it is, and the
        // all-day choice takes effect only on save.
        allDayCheckbox.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
              noteTime.setEnabled(false);
              noteTime.setBackground(getResources().getDrawable(R.drawable.grey_rounded_background_disabled));
            } else {
              noteTime.setEnabled(true);
              noteTime.setBackground(getResources().getDrawable(R.drawable.grey_rounded_background));
            }
        });

        // The confirmation and the snackbar are built on the activity rather than on this
        // fragment, because the dismiss at the end runs as soon as the confirmation is shown. The
        // edit dialog therefore closes whether the user confirms or cancels.
        deleteBtn.setOnClickListener((View view) -> {
            String dateString1 = AppUtils.formatDate(noteCalendar);
            String confirmDeleteMessage = String.format(activity.getString(R.string.dialog_delete_note), dateString1);
            new AlertDialog.Builder(activity)
                    .setMessage(confirmDeleteMessage)
                    .setPositiveButton(R.string.dialog_delete, (dialog, which) -> {
                        // Keep a reference to the note for undo
                        Note noteCopy = note;

                        // Remove note from UI
                        callbacks.removeNote(position);

                        // Delete the note
                        NoteDeleteAdapter deleteAdapter = new NoteDeleteAdapter(activity);
                        // The note is deleted by its uid and created_on, and the row was removed
                        // from the list just before this call.
                        deleteAdapter.deleteNote(note.uid, note.created_on);

                        // Show a delete snackbar with undo
                        int duration = 3500;
                        // Gets the same 3500 ms that the snackbar stays on screen, so the undo
                        // action and the deletion share one time span.
                        deleteAdapter.syncDeletedNotes(duration);

                        // Undo reinserts noteCopy at the same position, calls cancel on this same
                        // deleteAdapter, and adds the note back with its original uid, created_on,
                        // pertains_to and text.
                        Snackbar snackbar = Snackbar.make(this.activity.findViewById(android.R.id.content),
                                R.string.snackbar_delete_note, duration)
                                .setAction(R.string.snackbar_undo, undoView -> {
                                    // Restore item to view
                                    callbacks.insertNote(position, noteCopy);

                                    // Cancel the delete request
                                    deleteAdapter.cancel();

                                    // Add note to database
                                    new NotesAdapter(activity).addNote(noteCopy.uid, noteCopy.created_on,
                                                                       noteCopy.pertains_to, noteCopy.text);
                                });

                        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
                        snackbar.show();

                    }).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                // Do nothing
            }).show();

            dismiss(); // Close dialog
        });

        saveBtn.setOnClickListener((View view) -> {
            // Save edited note to the database
            String noteText = noteEditText.getText().toString();

            // Only a completely empty text is refused; a toast is shown and the dialog stays open.
            // Text made only of spaces passes this check.
            if (noteText.equals("")) {
                Toast.makeText(activity, R.string.notes_empty,
                        Toast.LENGTH_SHORT).show();
            } else {
                NoteUpdater updater = new NoteUpdater(activity);

                // The replacement note gets the save time as its created_on, while the old record
                // is still located by noteCreatedOn.
                long createdLongUnixtime = System.currentTimeMillis();

                // Check for allDay selection
                boolean allDaySelected = allDayCheckbox.isChecked();
                // Moving selectedCalendar to AppUtils.startOfDay makes pertains_to equal that
                // value, so the note reopens as all-day.
                if (allDaySelected)
                    selectedCalendar = AppUtils.startOfDay(selectedCalendar);

                // Update local variables
                long pertainsToLongUnixtime = selectedCalendar.getTimeInMillis();
                noteText = noteEditText.getText().toString();
                Note updatedNote = new Note(getUid(), createdLongUnixtime, pertainsToLongUnixtime, noteText);

                // The update is keyed by the uid from preferences, which is -1 if none is stored,
                // and by the old created_on. The commit that follows applies it.
                updater.updateNote(this.getUid(), noteCreatedOn, updatedNote);
                updater.commit();

                new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_note_updated), Toast.LENGTH_LONG).show(activity);

                if (activity != null)
                    activity.refreshCurrentFragment();

                dismiss(); // Close dialog
            }
        });

        return v;
    }
}
