/*
 * Factories put the starting tab and day offset into the arguments, and onCreateView reads them
 * back after wiring every button. showScreen and showSymptomLogging switch between three areas
 * (the item menu, the score or note panel, and the child frame for the symptom log) and record the
 * choice in screen. save reads screen to pick the store: it computes the target day from
 * daysOffset, writes the score or note through the matching adapter or DAO, and starts its upload.
 * A successful save tells MainActivity that something was logged and then closes the sheet.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;

import java.util.Locale;

import app.chart.AnalyticsLogger;
import app.data.NotesAdapter;
import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.SymptomDao;

/**
 * The log menu (AppUtils.openLogScreen): sleep (3), stress (4), poop (6), note (7) and symptoms
 * (8) for a day relative to today. Sleep, stress and poop are a 0 to 10 slider, a note is text,
 * and symptoms open SymptomLogFragment inside the sheet; the meal and breath items open the meal
 * log and the breath test, the camera item the meal log with a photo taken first (MainActivity).
 * The host must be a HostActivity.
 */
public class LogMenuSheet extends BottomSheetDialogFragment {

    public static final int SLEEP = 3, STRESS = 4, POOP = 6, NOTE = 7, SYMPTOMS = 8;
    /**
     * Passed unchanged as the label of every poop SymptomLogEntry that save writes.
     */
    private static final long POOP_LABEL = 946684800005L;

    private int daysOffset;
    /**
     * -1 means the item menu is showing; save does nothing while screen holds -1 or SYMPTOMS.
     */
    private int screen = -1;
    private View menuView, scorePanel, childFrame;
    private TextView scoreTitle, scoreValue;
    private SeekBar seekBar;
    private EditText noteText;
    private SymptomLogFragment symptomLog;
    /**
     * Set only by the poop factory; when it is null, the upload runs without a callback.
     */
    private SymptomDao.Listener poopListener;

    /**
     * Stores tab and offset under the keys "tab" and "days offset", which onCreateView reads; a
     * tab that is not a known screen opens the plain menu.
     */
    public static LogMenuSheet newInstance(int tab, int daysOffset) {
        LogMenuSheet sheet = new LogMenuSheet();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        args.putInt("days offset", daysOffset);
        sheet.setArguments(args);
        return sheet;
    }

    /** The sheet at the poop score; the listener hears when the logged poop is uploaded. */
    public static LogMenuSheet newInstance(int daysOffset, SymptomDao.Listener poopListener) {
        LogMenuSheet sheet = newInstance(POOP, daysOffset);
        sheet.poopListener = poopListener;
        return sheet;
    }

    /** The sheet showing a symptom log made by its caller (a new log or an edit from the symptom list). */
    public static LogMenuSheet newInstance(SymptomLogFragment symptomLog) {
        // The offset is 0 because the caller's SymptomLogFragment already carries its own day.
        LogMenuSheet sheet = newInstance(SYMPTOMS, 0);
        sheet.symptomLog = symptomLog;
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_menu_sheet, container, false);
        menuView = view.findViewById(R.id.log_menu_buttons);
        scorePanel = view.findViewById(R.id.log_menu_panel);
        childFrame = view.findViewById(R.id.log_menu_child_frame);
        scoreTitle = view.findViewById(R.id.log_menu_title);
        scoreValue = view.findViewById(R.id.log_menu_value);
        seekBar = view.findViewById(R.id.log_menu_seekbar);
        noteText = view.findViewById(R.id.log_menu_note);
        Button saveButton = view.findViewById(R.id.log_menu_save);

        // 20 steps move the score in halves from 0 to 10, as on the day cards.
        seekBar.setMax(20);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The progress is halved, so a progress of 7 reads "3.5".
                scoreValue.setText(String.format(Locale.US, "%.1f", progress / 2f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        view.findViewById(R.id.meal_layout).setOnClickListener(v -> openMealLog());
        view.findViewById(R.id.photo_logging).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).takeMealPhoto();
            dismiss();
        });
        view.findViewById(R.id.breath_layout).setOnClickListener(v -> {
            AppUtils.openBreathTest(requireActivity());
            dismiss();
        });
        view.findViewById(R.id.log_menu_sleep).setOnClickListener(v -> showScreen(SLEEP));
        view.findViewById(R.id.stress_layout).setOnClickListener(v -> showScreen(STRESS));
        view.findViewById(R.id.log_menu_poop).setOnClickListener(v -> showScreen(POOP));
        view.findViewById(R.id.log_menu_note_button).setOnClickListener(v -> showScreen(NOTE));
        view.findViewById(R.id.log_menu_symptoms).setOnClickListener(v -> showSymptomLogging());
        saveButton.setOnClickListener(v -> save());

        Bundle args = getArguments();
        // Without arguments, tab is -1 and daysOffset is 0, so the sheet opens on the menu for
        // today.
        daysOffset = args != null ? args.getInt("days offset", 0) : 0;
        int tab = args != null ? args.getInt("tab", -1) : -1;
        if (tab == SYMPTOMS) {
            showSymptomLogging();
        } else {
            showScreen(tab);
        }
        return view;
    }

    private void showScreen(int tab) {
        screen = tab;
        // Any tab other than these four, including -1, hides the panel and shows the menu.
        boolean known = tab == SLEEP || tab == STRESS || tab == POOP || tab == NOTE;
        menuView.setVisibility(known ? View.GONE : View.VISIBLE);
        scorePanel.setVisibility(known ? View.VISIBLE : View.GONE);
        childFrame.setVisibility(View.GONE);
        if (!known) {
            return;
        }
        seekBar.setVisibility(tab == NOTE ? View.GONE : View.VISIBLE);
        scoreValue.setVisibility(tab == NOTE ? View.GONE : View.VISIBLE);
        noteText.setVisibility(tab == NOTE ? View.VISIBLE : View.GONE);
        int title = tab == SLEEP ? R.string.log_menu_sleep_title : tab == STRESS ? R.string.log_menu_stress_title
                : tab == POOP ? R.string.log_menu_poop_title : R.string.log_menu_note_title;
        scoreTitle.setText(title);
        // Each time a panel opens it starts over, with the slider at 10 (shown as "5.0") and the
        // note cleared, so values from an earlier panel do not carry over.
        seekBar.setProgress(10);
        scoreValue.setText(String.format(Locale.US, "%.1f", seekBar.getProgress() / 2f));
        noteText.setText("");
    }

    /** The meal item (the walkthrough points at it): the meal log for the sheet's day. */
    private void openMealLog() {
        // The extra key is "days_offset", not the argument key. Request code 1 goes to the
        // activity's onActivityResult, not to this sheet.
        requireActivity().startActivityForResult(new Intent(requireActivity(), MealLogActivity.class).putExtra("days_offset", daysOffset), 1);
        dismiss();
    }

    /** Shows the symptom log inside the sheet; SymptomLogFragment calls it too. */
    public void showSymptomLogging() {
        screen = SYMPTOMS;
        menuView.setVisibility(View.GONE);
        scorePanel.setVisibility(View.GONE);
        childFrame.setVisibility(View.VISIBLE);
        // The tag check stops a second log from being added when this runs again, for example when
        // SymptomLogFragment calls it while it is already showing.
        if (getChildFragmentManager().findFragmentByTag("SymptomLogFragment") == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.log_menu_child_frame,
                            symptomLog != null ? symptomLog : SymptomLogFragment.newInstance(daysOffset, "", false), "SymptomLogFragment")
                    .commit();
        }
    }

    /** Back to the menu, the symptom log removed; SymptomLogFragment calls it once it saved. */
    public void resetMenu() {
        Fragment child = getChildFragmentManager().findFragmentByTag("SymptomLogFragment");
        if (child != null) {
            // Allowing state loss lets the removal go through even when it is committed after the
            // activity has saved its state.
            getChildFragmentManager().beginTransaction().remove(child).commitAllowingStateLoss();
        }
        showScreen(-1);
    }

    private void save() {
        FragmentActivity activity = requireActivity();
        // Throws ClassCastException if the host is not a HostActivity.
        HostActivity host = (HostActivity) activity;
        int uid = host.getUserId();
        long now = System.currentTimeMillis();
        // The target day is midnight today moved by daysOffset. For example, an offset of -2 gives
        // midnight two days ago.
        long day = AppUtils.addDays(AppUtils.startOfDay(now), daysOffset);
        // The slider value in halves, from 0.0 to 10.0. The note screen ignores it.
        float score = seekBar.getProgress() / 2f;
        switch (screen) {
            case SLEEP:
                // Sleep is stored against the day before, the night it belongs to.
                AnalyticsLogger.logEvent("logged_sleep");
                // With an offset of 0, the sleep score is stored against yesterday's midnight.
                new SleepScoreAdapter(host, uid, now, AppUtils.addDays(day, -1), score).uploadAll();
                break;
            case STRESS:
                AnalyticsLogger.logEvent("logged_stress");
                new StressScoreAdapter(host, uid, now, day, score).uploadPending();
                break;
            case POOP: {
                AnalyticsLogger.logEvent("logged_poop");
                SymptomDao symptoms = new SymptomDao(host);
                // The entry time keeps the current time of day but moves it to the target day. At
                // 14:30 with an offset of -1, the entry is dated 14:30 yesterday.
                symptoms.insertEntry(new SymptomLogEntry(uid, now, now + (day - AppUtils.startOfDay(now)), POOP_LABEL, score), false);
                // The success flag is dropped, so the listener hears about the upload whether it
                // succeeded or failed.
                symptoms.uploadPendingWithCallback(poopListener == null ? null : success -> poopListener.onUpdate());
                break;
            }
            case NOTE: {
                String text = noteText.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(activity, R.string.log_menu_note_empty, Toast.LENGTH_LONG).show();
                    // An empty or blank note shows a message and leaves the sheet open, and
                    // nothing is stored.
                    return;
                }
                AnalyticsLogger.logEvent("logged_note");
                NotesAdapter notes = new NotesAdapter(host);
                notes.addNote(uid, now, now + (day - AppUtils.startOfDay(now)), text);
                notes.uploadPendingNotes();
                break;
            }
            default:
                // Nothing is logged on the menu or the symptom screen, so the sheet stays open and
                // MainActivity is not told.
                return;
        }
        if (activity instanceof MainActivity) {
            // This is reached only after a write, and only a MainActivity host is told about it.
            AppUtils.notifyLogged((MainActivity) activity, "LogMenuSheet");
        }
        dismiss();
    }
}
