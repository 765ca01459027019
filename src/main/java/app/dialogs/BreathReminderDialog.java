/*
 * Lets the user choose one of three policies for hourly breath reminders after meals and stores
 * that choice in the default shared preferences. onCreateView reads two preference keys to
 * preselect an option. It then wires three hit areas to one click handler through integer tags and
 * draws the check icons. Each click updates selectedOption and redraws the icons, and OK writes
 * both keys and dismisses. The "never" choice is stored as a rejection count of 3, which is the
 * threshold the start-up read treats as never.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

public class BreathReminderDialog extends DialogFragment {

    /**
     * The three policies map onto two stored values: a show flag and a rejection count.
     */
    enum ReminderOption {
        AlwaysSet,
        NeverSet,
        AlwaysAsk
    }

    /**
     * Overwritten from preferences in onCreateView before anything is drawn, so this default
     * matters only until the view is created.
     */
    ReminderOption selectedOption = ReminderOption.AlwaysAsk;
    View alwaysSetHitbox, neverSetHitbox, alwaysAskHitbox;
    ImageView alwaysSetCheckbox, neverSetCheckbox, alwaysAskCheckbox;

    private void onOptionClicked(View view) {
        // The tags 1, 2 and 3 are set in onCreateView. Any other tag leaves the selection
        // unchanged but still redraws the icons.
        int optionIndex = (int)view.getTag();
        switch (optionIndex) {
            case 1: selectedOption = ReminderOption.AlwaysSet; break;
            case 2: selectedOption = ReminderOption.NeverSet; break;
            case 3: selectedOption = ReminderOption.AlwaysAsk; break;
        }
        refreshChecks();
    }

    private void onConfirm(SharedPreferences sp, View view) {
        SharedPreferences.Editor editor = sp.edit();

        // Every branch writes both keys so that no value from an earlier choice survives. For
        // example, going from NeverSet to AlwaysSet resets the count from 3 to 0; otherwise the
        // count of 3 or more would still force NeverSet on the next open.
        switch (selectedOption) {
            case AlwaysSet:
                editor.putBoolean("show hourly breath reminders after meals", true)
                      .putInt("hourly breath reminders rejection count", 0);
                break;

            case AlwaysAsk:
                editor.putBoolean("show hourly breath reminders after meals", false)
                      .putInt("hourly breath reminders rejection count", 0);
                break;

            case NeverSet:
                editor.putBoolean("show hourly breath reminders after meals", false)
                      .putInt("hourly breath reminders rejection count", 3);
                break;
        }

        // apply() commits the edits in the background, so the dialog can close at once without
        // waiting for the write.
        editor.apply();
        dismiss();
    }

    /**
     * Exactly one icon ends up checked because selectedOption holds a single value. This needs the
     * checkbox fields, so it may run only after the findViewById calls in onCreateView.
     */
    void refreshChecks() {
        Drawable checkedImage = getActivity().getResources().getDrawable(R.drawable.ic_check_checked);
        Drawable uncheckedImage = getActivity().getResources().getDrawable(R.drawable.ic_check);

        alwaysSetCheckbox.setImageDrawable(
                (selectedOption == ReminderOption.AlwaysSet) ? checkedImage : uncheckedImage
        );

        neverSetCheckbox.setImageDrawable(
                (selectedOption == ReminderOption.NeverSet) ? checkedImage : uncheckedImage
        );

        alwaysAskCheckbox.setImageDrawable(
                (selectedOption == ReminderOption.AlwaysAsk) ? checkedImage : uncheckedImage
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        // The title feature must be requested before the dialog window receives its content view.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.dialog_manage_breath_reminder, container, false);

        this.alwaysSetHitbox = view.findViewById(R.id.always_set_hitbox);
        this.alwaysSetCheckbox = view.findViewById(R.id.always_set_checkbox);
        this.neverSetHitbox = view.findViewById(R.id.never_set_hitbox);
        this.neverSetCheckbox = view.findViewById(R.id.never_set_checkbox);
        this.alwaysAskHitbox = view.findViewById(R.id.always_ask_hitbox);
        this.alwaysAskCheckbox = view.findViewById(R.id.always_ask_checkbox);

        // The rejection count is tested before the show flag, so a count of 3 or more wins. For
        // example, a count of 3 with the flag true still preselects NeverSet. A fresh install with
        // both keys missing falls through to AlwaysAsk.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        /* Init state from preferences */
        if (sp.getInt("hourly breath reminders rejection count", 0) >= 3)
            selectedOption = ReminderOption.NeverSet;
        else if (sp.getBoolean("show hourly breath reminders after meals", false))
            selectedOption = ReminderOption.AlwaysSet;
        else
            selectedOption = ReminderOption.AlwaysAsk;

        // Draws the icons for the state just read from preferences, before any click can change
        // it.
        refreshChecks();

        /* Init views */
        View.OnClickListener lOptionClickedListener = view2 -> onOptionClicked(view2);
        // Each hitbox's tag must match a case in onOptionClicked's switch: 1 is AlwaysSet, 2 is
        // NeverSet and 3 is AlwaysAsk.
        this.alwaysSetHitbox.setOnClickListener(lOptionClickedListener);
        this.alwaysSetHitbox.setTag(1);
        this.neverSetHitbox.setOnClickListener(lOptionClickedListener);
        this.neverSetHitbox.setTag(2);
        this.alwaysAskHitbox.setOnClickListener(lOptionClickedListener);
        this.alwaysAskHitbox.setTag(3);

        // The preferences instance read above is captured by the lambda so that onConfirm writes
        // to the same store.
        view.findViewById(R.id.btn_OK).setOnClickListener(view1 -> onConfirm(sp, view1));

        return view;
    }
}
