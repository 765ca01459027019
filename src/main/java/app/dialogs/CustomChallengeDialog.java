/*
 * Collects a food label, a numeric quantity and a unit for a user-defined challenge, then hands a
 * new Challenge to the hosting MainActivity and opens the prep checklist. The food field
 * autocompletes from the names that FoodSearchAdapter supplies. The radio group listener stores
 * the chosen unit in fields that the Next button handler reads later. Validation runs in a fixed
 * order: the quantity must be numeric, then the label must be non-empty, then a unit must be
 * picked. Each failure shows a toast and leaves the dialog open.
 */
package app.dialogs;

import app.chart.IntercomClient;
import app.chart.AnalyticsLogger;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.data.FoodSearchAdapter;
import app.ui2.PrepChecklistFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.HashMap;
import java.util.List;

/**
 * A dialog that lets the user define a custom food challenge with a label, quantity and unit.
 */
public class CustomChallengeDialog extends DialogFragment
{
	/**
	 * Set only by the radio group listener. It stays false until the user picks a unit, and while
	 * false the Next button refuses to build a challenge.
	 */
	boolean unitSelected = false;
	/**
	 * Holds the tag string of the checked radio button and is passed on as the challenge's unit.
	 * It is null until a unit is chosen.
	 */
	private String unit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Requesting a window feature has to happen before the dialog's content is set, so it runs
		// before inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.dialog_custom_challenge, container, false);
		// The cast requires the host to be MainActivity, because getUserId, setChallenge and
		// displayFragment are called on it later.
		MainActivity activity = (MainActivity) getActivity();

		AutoCompleteTextView foodInput = (AutoCompleteTextView) view.findViewById(R.id.custom_challenge_food_drink_edittext);
		TextView quantityInput = (TextView) view.findViewById(R.id.custom_challenge_quantity_edittext);
		RadioGroup unitsRadioGroup = (RadioGroup) view.findViewById(R.id.custom_challenge_choose_units_radio_group);

		FoodSearchAdapter adp = new FoodSearchAdapter(activity, false);
		List foods = adp.getFoodNames();
		ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, foods);
		foodInput.setAdapter(adapter);

		unitsRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
		{
			int selected_unit_id = unitsRadioGroup.getCheckedRadioButtonId();
			// An id of -1 means no button is checked. In that case the previously stored unit and
			// flag are left unchanged.
			if (selected_unit_id != -1) {
				// The stored unit comes from the radio button's tag, not from its visible label,
				// so every button in the group needs a tag.
				unit = view.findViewById(selected_unit_id).getTag().toString();
				unitSelected = true;
			}
		});


		// Next button listener
		Button nextButton = (Button) view.findViewById(R.id.custom_challenge_next_button);
		nextButton.setOnClickListener(v ->
		{
			String food = foodInput.getText().toString();
			String quantity = quantityInput.getText().toString();
			Log.d("FM", "♦ Chosen label = " + food + ", quantity = " + quantity + ", units = " + unitSelected);

			// check for a valid quantity
			if (AppUtils.isValidNumber(quantity))
			{
				// Parsing runs only after isValidNumber has accepted the string. Despite its name
				// the value is a float, so "1.5" gives 1.5.
				float quantityInt = Float.parseFloat(quantity);

				// Only a completely empty label is rejected; text made only of spaces passes this
				// check.
				if (food.equals(""))
				{
					Toast.makeText(activity, R.string.toast_custom_challenge_title_missing, Toast.LENGTH_LONG).show();
				}
				else if (!unitSelected)
				{
					Toast.makeText(activity, R.string.toast_custom_challenge_unit_missing, Toast.LENGTH_LONG).show();
				}
				else
				{
					// challenge data
					HashMap<String, Object> params = new HashMap<>();
					params.put("label", food);
					params.put("type", "custom");

					// The Intercom event carries the typed label and the fixed type "custom",
					// alongside the separate analytics event below.
					IntercomClient.getInstance(getActivity().getApplication()).logEventWithData("Selected Challenge", params);
					AnalyticsLogger.logEvent("selected_custom_challenge_food");

					// The Challenge is stamped with the current time and carries type -6 together
					// with the label, parsed quantity and stored unit.
					Challenge challenge = new Challenge(activity.getUserId(),
									System.currentTimeMillis(),
									-6,	/* type for the custom challenge */
									food,
									quantityInt,
									unit);

					// start the prep screen for the custom challenge
					activity.setChallenge(challenge, null);
					// This runs after setChallenge, so the activity already holds the new
					// challenge when the prep fragment is shown.
					activity.displayFragment(PrepChecklistFragment.newInstance(false), "PrepChecklistFragment", true);
				}
			}
			else
			{
				Toast.makeText(activity, R.string.toast_custom_challenge_invalid_quantity, Toast.LENGTH_LONG).show();
			}
		});
		return view;
	}

}
