/*
 * Shows an alert about incorrect calibration on top of a BreathActivity, offering two choices.
 * Both choices dismiss the dialog and start MainActivity. The contact choice also opens an
 * Intercom message composer prefilled with an error description. The host activity is captured in
 * onAttach and serves as the context for the MainActivity intent.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import io.intercom.android.sdk.Intercom;

/**
 * A dialog to display the error for incorrect calibration
 */
public class IncorrectCalibrationDialog extends DialogFragment
{
	private BreathActivity activity;
	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);

		// The cast requires the host to be a BreathActivity. Storing it here lets both button
		// handlers build their intents later.
		this.activity = (BreathActivity) getActivity();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_incorrect_calibration_text)
				.setPositiveButton(R.string.dialog_incorrect_calibration_contact, (dialogInterface, i) ->
				{
					dismiss();
					startActivity(new Intent(activity, MainActivity.class));
					// The composer opens after MainActivity is started, with text already filled
					// in so the user need not describe the error.
					Intercom.client().displayMessageComposer("My device data is incomplete. (Error A)");
				});

		builder.setNegativeButton(R.string.dialog_incorrect_calibration_later, (dialogInterface, i) ->
		{
			dismiss();
			startActivity(new Intent(activity, MainActivity.class));
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
