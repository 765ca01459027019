/*
 * Shows a small popup near an on-screen anchor, saying whether the user's tolerance for one
 * nutrient has been personalised from a challenge result. The anchor position, pointer offset,
 * challenge type and result are passed in the arguments Bundle and read back in onCreateView. The
 * window is then placed from the top left with a transparent background. The challenge type picks
 * the nutrient name, and the result picks one of two messages.
 */
package app.dialogs;

import app.chart.AnalyticsLogger;
import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;


import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

public class TickPopupDialog extends DialogFragment {

	private int triangleOffset, challengeType, anchorY;
	private float result;
	


	/**
	 * This empty constructor is used when the fragment is re-created; the values then come from
	 * the saved arguments rather than from parameters.
	 */
	public TickPopupDialog(){
	}

	/**
	 * The values go into the arguments Bundle instead of fields, so they survive re-creation
	 * through the no-argument constructor.
	 */
	public TickPopupDialog(int triangleOffset, int anchorY, int challengeType, float result){
		Bundle args = new Bundle();
		args.putInt("triangleOffset", triangleOffset);
		args.putInt("anchorY", anchorY);
		args.putInt("challengeType", challengeType);
		args.putFloat("result", result);
		setArguments(args);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This assumes the four-argument constructor set the arguments; with the empty constructor
		// alone, args would be null here.
		Bundle args = getArguments();
		triangleOffset = args.getInt("triangleOffset");
		anchorY = args.getInt("anchorY");
		challengeType = args.getInt("challengeType");
		result = args.getFloat("result");
	  AnalyticsLogger.logEvent("viewed_fodmap_tick_pop_up");
		View view = inflater.inflate(R.layout.dialog_fodmap_tick_pop_up, container, false);

		View triangle = view.findViewById(R.id.rl_triangle);
		TextView tv = (TextView) view.findViewById(R.id.tv_tick_pop_up);

		Window window = getDialog().getWindow();
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		WindowManager.LayoutParams wlp = window.getAttributes();
		float popupOffset = AppUtils.dpToPx(getContext(),150);
		// Because gravity is TOP|LEFT, y is measured from the top of the screen. The popup sits
		// the dpToPx value for 150 above anchorY; for example, if that value is 300, an anchor at
		// 900 gives y = 600.
		wlp.y = (int)(anchorY-popupOffset);
		window.setAttributes(wlp);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		float offset = AppUtils.dpToPx(getContext(),3);
		// The triangle's left padding is triangleOffset minus the dpToPx value for 3. For example,
		// an offset of 200 with a returned value of 6 gives 194.
		triangle.setPadding((int) (triangleOffset - offset), 0, 0, 0);

		// A type other than -7, -8, -9 or -10 leaves the name empty, so the message shows a blank
		// nutrient.
		String nutrient_type = "";
		switch (challengeType){
			case -7:
				nutrient_type = getContext().getResources().getString(R.string.inulin);
				break;
			case -8:
				nutrient_type = getContext().getResources().getString(R.string.sorbitol);
				break;
			case -9:
				nutrient_type = getContext().getResources().getString(R.string.lactose);
				break;
			case -10:
				nutrient_type = getContext().getResources().getString(R.string.fructose);
				break;
		}

		// A result of -1 means no challenge has been done, which selects the invitation text
		// instead of the result text.
		if (result== -1) {
			tv.setText(String.format("You haven't done a %s Challenge yet. Consider doing one to personalise your threshold.", nutrient_type.toLowerCase()));
		}
		else{
			// The result is divided by 10 and shown with one decimal place, so a stored 45 appears
			// as 4.5.
			tv.setText(String.format("Based on your %s Challenge result of %.1f, your tolerance has been personalised.", nutrient_type.toLowerCase(), result/10));
		}

		return view;
	}




}
