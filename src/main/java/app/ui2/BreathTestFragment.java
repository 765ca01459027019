/*
 * Runs the breath test screen inside a BreathActivity, which it caches in onCreate and drives
 * through setDisplayData, returnToMain and onBreathEnd. onCreateView either starts the test at
 * once with a working cancel button, or, during a practice walkthrough, hides the test views
 * behind a start button. That button works only after bindStartButton is called, and it runs a
 * three-second countdown that then reveals the arcs and turns data display on. toggleBreathTest
 * alternates between starting and stopping the arcs, and the animating and cancelRequested flags
 * choose which branch runs.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.BreathArcsView;
import com.prirovo.healthcare.R;

import app.dialogs.CancelledBreathTestDialog;
import app.dialogs.ExhalationGuideDialog;

public class BreathTestFragment extends Fragment {
	
	BreathActivity activity;
	View rootView;
	Button cancelButton;
	private BreathArcsView arcsView;
	private TextView instructionsTitle, instructions;
	private TextView guideTitle, guideTimer;
	private Button guideTimerButton;
	
	/**
	 * animating is true from the start branch of toggleBreathTest until its stop branch.
	 * cancelRequested is set by onCancelClick, sends the next toggle to the stop branch, and is
	 * cleared when the cancelled dialog is shown.
	 */
	private boolean animating = false;
	private boolean cancelRequested = false;
	/**
	 * Kept so onDestroyView can cancel it; otherwise onFinish could run and touch views after they
	 * are destroyed.
	 */
	private CountDownTimer cntd;
	
	
	// Open more information in custom dialog
	private void openMoreInfo(View view){
		
		AppUtils.showDialog(activity, new ExhalationGuideDialog());
		
	}
	
	/**
	 * Only the first click acts while cancelRequested is set. In display mode 1 the flag is set
	 * before toggleBreathTest(false), so that call takes the stop branch even if the arcs never
	 * started, and it ends by showing the cancelled-test dialog. In any other mode the activity
	 * returns to main and finishes.
	 */
	private void onCancelClick(View v){
		
		if(!cancelRequested) {
			
			cancelRequested = true;
			if (activity.getDisplayMode() == 1) {
				
				activity.setDisplayData(false);
				
				toggleBreathTest(false);
				
			} else {
				
				activity.returnToMain();
				activity.finish();
				
			}
		}
		
	}
	
	
	private void onStartClick(View v){
		startCountdown();
	}
	
	
	public void stopArcs() {
		arcsView.markComplete();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here so onCreateView and every handler can use it; the cast throws if the host is
		// not a BreathActivity.
		activity = (BreathActivity) getActivity();
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		rootView = inflater.inflate(R.layout.fragment_breath_test, container, false);
		instructionsTitle = (TextView) rootView.findViewById(R.id.breath_test_instructions_title);
		instructions = (TextView) rootView.findViewById(R.id.breath_test_instructions);
		
		guideTitle = (TextView) rootView.findViewById(R.id.breath_guide_title);
		guideTimer = (TextView) rootView.findViewById(R.id.breath_guide_timer);
		guideTimerButton = (Button) rootView.findViewById(R.id.breath_guide_timer_button);
		
		
		ViewGroup moreInfoContainer = (ViewGroup) rootView.findViewById(R.id.breath_test_more_info_container);
		moreInfoContainer.setOnClickListener( view -> openMoreInfo(view));
		
		// Data display starts off and is turned on either in the immediate-start branch below or
		// when the countdown finishes.
		activity.setDisplayData(false);
		
		arcsView = (BreathArcsView) rootView.findViewById(R.id.breath_arcs);
		// When the arcs close after a completed breath, the activity saves and scores the test.
		arcsView.setListenerReference(activity::onBreathEnd);
		rootView.setKeepScreenOn(true);
		
		
		cancelButton = (Button) rootView.findViewById(R.id.cancel_breath_test);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Decides whether the test starts right away or with the start button
		if(!activity.isPracticeInProgress()
				|| sharedPreferences.getInt("6wp walkthrough steps", 0) == 2
				|| sharedPreferences.getInt("6wp walkthrough steps", 0) == 3) {
			// Walkthrough steps 2 and 3 (default 0) are treated like a normal test. Only this
			// branch wires the cancel button; in the other branch it stays invisible and unwired.
			activity.setDisplayData(true);
			cancelButton.setOnClickListener(view -> onCancelClick(view));
		}else{ // In the walkthrough, hide the test views and show the start button instead
			cancelButton.setVisibility(View.INVISIBLE);
			instructionsTitle.setVisibility(View.INVISIBLE);
			instructions.setVisibility(View.INVISIBLE);
			arcsView.setVisibility(View.INVISIBLE);
			moreInfoContainer.setVisibility(View.INVISIBLE);
			
			guideTitle.setVisibility(View.VISIBLE);
			guideTitle.setText(R.string.breath_guide_timer_text);
			guideTimerButton.setVisibility(View.VISIBLE);
			// The button does nothing until bindStartButton attaches its listener.
			guideTimerButton.setText("Start"); 
			
		}
		return rootView;
		
	}
	
	@Override
	public void onDestroyView() {
		if (cntd != null) {
			cntd.cancel();
			cntd = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FM", "♦ BreathTestFragment.onDestroy()");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("FM", "♦ BreathTestFragment.onPause()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("FM", "♦ BreathTestFragment.onResume()");
	}

	/**
	 * Must run after onCreateView, since guideTimerButton is null before then.
	 */
	public void bindStartButton (){
		guideTimerButton.setOnClickListener(view -> onStartClick(view));
	}

	
	public void startCountdown (){ // This function sets a countdown timer in motion
		guideTimerButton.setVisibility(View.GONE);
		guideTimer.setVisibility(View.VISIBLE);
		// With 3,150 ms and 1,000 ms ticks, onTick sees about 3,150, 2,150 and 1,150 ms and shows
		// 3, 2 and 1. The extra 150 ms keeps the first tick above 3,000, so it shows 3 rather than
		// 2.
		cntd = new CountDownTimer(3_150, 1000) {
			
			@Override
			public void onFinish() {
				

				// Hide timer view
				guideTimer.setVisibility(View.INVISIBLE);
				
				// Activates our arcs
				arcsView.setVisibility(View.VISIBLE);
				
				guideTitle.setText(R.string.breath_guide_exhale_text);
				
				
				activity.setDisplayData(true);
				
			}
			
			@Override
			public void onTick(long millis) {
				guideTimer.setText(String.valueOf((int) (millis / 1000)));
			}
			
		};
		
		cntd.start();
	}
	
	
	/**
	 * isOn matters only in the stop branch. The first call with neither flag set starts the arcs
	 * whatever isOn is. The next call stops them, as complete when isOn is true or as cancelled
	 * when it is false.
	 */
	public void toggleBreathTest(boolean isOn) {
		
		if(!animating && !cancelRequested) { // <<<========== Start
			
			cancelButton.animate().alpha(1).setDuration(1000).setListener(
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
						}
					}
			);
			
			arcsView.startCounting();
			arcsView.fullScale = activity.isPracticeInProgress();
			animating = true;
			
		}else{ // <<<=========== Stop
			
			animating = false;
			
			if(isOn){ // Test complete
				
				arcsView.start();
				
				instructionsTitle.setText(getText(R.string.breath_test_title_post_breath_test));
				instructions.setText(getText(R.string.breath_test_subtitle_post_breath_test));
				
				if(activity.isPracticeInProgress()) instructions.setVisibility(View.INVISIBLE);
				
			} else { // Test cancelled
				
				cancelButton.setAlpha(0);
				instructionsTitle.setText(getText(R.string.breath_test_title_cancel_breath));
				
				arcsView.cancel();
				
				// True only when the stop came from onCancelClick. It is cleared first so a later
				// cancel click can act again, and the dialog is made non-cancelable.
				if(cancelRequested) {
					cancelRequested = false;
					
					CancelledBreathTestDialog dialog = new CancelledBreathTestDialog(false);
					dialog.setCancelable(false);
					AppUtils.showDialog(activity, dialog);
				}
			}
		}
	}
}
