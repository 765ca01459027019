/*
 * Asks a yes/no question about the food challenge mixture: yes dismisses the dialog and opens
 * MainActivity, and no only closes it.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

public class FoodChallengeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.food_challenge_mixture_question)
                .setPositiveButton(R.string.food_challenge_mixture_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Dismisses through the fragment so the DialogFragment is removed before
                        // MainActivity starts.
                        dismiss();

                        startActivity(new Intent(getActivity(), MainActivity.class));


                    }
                })
                .setNegativeButton(R.string.food_challenge_mixture_no, new DialogInterface.OnClickListener() {
                    // The empty handler still closes the dialog, since AlertDialog buttons dismiss
                    // it after their listener runs.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });


        // Create the AlertDialog object and return it
        return builder.create();
    }
}
