/*
 * Builds the alert shown when an exhalation ends, choosing its message and single button from two
 * shared preference values and the patient mode. A 'chosen FODMAP challenge' below -6 counts as a
 * FODMAP baseline: patients then continue to the symptom log, and others go to the mixing guide
 * for that challenge. Any other value, including the -1 default, is a custom food baseline. There,
 * patients also continue to the symptom log, and others see a message naming the challenge label
 * and return to the main screen.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.ui2.FragmentHost2;
import app.ui2.MixingGuideFragment;

public class ExhalationEndDialog extends DialogFragment {

    /**
     * Sets a flag in default preferences saying the user is returning from the symptom log. It
     * then starts MainActivity, asking it to load SymptomLogFragment for today (day offset 0),
     * with BreathActivity as the previous destination.
     */
    private void continueToSymptomLogFromChallenge(SharedPreferences samplePrefs, final Activity activity, DialogInterface dialog, int id){
        dialog.dismiss();
        samplePrefs.edit().putInt("Returned from Symptom Log so do not reload.",1).apply();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("frag to load","SymptomLogFragment");
        intent.putExtra("Previous destination", "BreathActivity");
        intent.putExtra("frag day offset", 0);
        startActivity(intent);
    }
    /**
     * The host activity must implement FragmentHost2, or this cast throws a ClassCastException;
     * the guide is built for the stored challenge value.
     */
    private static void openMixingGuide(int chosenFodmapChallenge, final Activity activity, DialogInterface dialog, int id){
        dialog.dismiss();
        MixingGuideFragment mixingGuideFragment = MixingGuideFragment.newInstance(chosenFodmapChallenge);
        ((FragmentHost2) activity).displayFragment(mixingGuideFragment, "MixingGuideFragment", true);
    }
    /**
     * Performs exactly the same steps as continueToSymptomLogFromChallenge, here for the custom
     * food branch.
     */
    private void continueToSymptomLogFromDefault(SharedPreferences samplePrefs, final Activity activity, DialogInterface dialog, int id){
        dialog.dismiss();
        samplePrefs.edit().putInt("Returned from Symptom Log so do not reload.",1).apply();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("frag to load","SymptomLogFragment");
        intent.putExtra("Previous destination", "BreathActivity");
        intent.putExtra("frag day offset", 0);
        startActivity(intent);
    }
    /**
     * Starts MainActivity without any extras after dismissing, unlike the symptom log paths.
     */
    private void openMainScreen(final Activity activity, DialogInterface dialog, int id){
        dialog.dismiss();
        startActivity(new Intent(activity, MainActivity.class));
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final Activity activity = getActivity();
        SharedPreferences sample_prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final int chosenFodmapChallenge = sample_prefs.getInt("chosen FODMAP challenge", -1);
        final String labelToShow = sample_prefs.getString("challenge label", "not set");
        // Example: a stored -7 gives true and the FODMAP flow, while the default -1, or -6, gives
        // false and the custom food flow.
        boolean isFodmapChallenge = chosenFodmapChallenge < -6;

        if(isFodmapChallenge){ //fodmap baseline
            if(AppUtils.isPatientMode()) { //patient
                builder.setMessage(R.string.exhalation_end_dialog_patient)
                        .setPositiveButton(R.string.exhalationEndContinue, (dialog, id) ->
                                continueToSymptomLogFromChallenge(sample_prefs, activity, dialog, id));
            }
            else {
                builder.setMessage(R.string.exhalationEndFodmapBaseline)
                    .setPositiveButton(R.string.exhalationEndContinue, (dialog, id) ->
                            openMixingGuide(chosenFodmapChallenge, activity, dialog, id));
            }
        }
        else { //custom food baseline
            if (AppUtils.isPatientMode()) { //patient
                builder.setMessage(R.string.exhalation_end_dialog_patient)
                        .setPositiveButton(R.string.exhalationEndContinue, (dialog, id) ->
                                continueToSymptomLogFromDefault(sample_prefs, activity, dialog, id));
            } else {
                // The label read from 'challenge label' is substituted into the string resource
                // with String.format, falling back to 'not set' when the preference is absent.
                builder.setMessage(String.format(getResources().getString(R.string.exhalationEndCustomFoodBaseline), labelToShow))
                        .setPositiveButton(R.string.exhalationEndDone, (dialog, id) ->
                                openMainScreen(activity, dialog, id));
            }
        }
        return builder.create();
    }
}
