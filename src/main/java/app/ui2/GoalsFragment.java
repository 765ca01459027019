/*
 * Shows a goals form, fills it from the user's recent saved answers, and saves the entries as
 * answers keyed by question number. onCreateView casts the host to MainActivity and loads answers
 * through AnswerRepository. It also tints the tooltip icons and wires tooltip taps to showBalloon
 * and the submit button to onSaveClick. onSaveClick fills the answers map with questions 15 to 19
 * and sets a preference flag. It then stores every entry with one shared timestamp, asks the
 * repository to upload pending answers, and returns the activity to home.
 */
package app.ui2;

import androidx.core.content.ContextCompat;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.AnswerRepository;

import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.BalloonAnimation;

import java.util.LinkedHashMap;
import java.util.List;

public class GoalsFragment extends Fragment {
	
	/**
	 * Reused across saves; putting the same question ids again overwrites their earlier values.
	 */
	private LinkedHashMap<Integer, String> answers = new LinkedHashMap<>();
	private MainActivity activity;
	
	
	/**
	 * Every answer in one save gets the same timestamp. Each is stored with saveAnswer(answer,
	 * false), and uploadPendingAnswers runs once after the loop rather than once per answer.
	 */
	private void saveAnswers(final LinkedHashMap<Integer, String> answersToSave) {
		
		long timestamp = System.currentTimeMillis();
		
		AnswerRepository answerRepo = new AnswerRepository(activity);
		for (Integer qIndex : answersToSave.keySet()) {
			Answer answer = new Answer(qIndex, activity.getUserId(), timestamp, answersToSave.get(qIndex));
			answerRepo.saveAnswer(answer, false);
		}
		answerRepo.uploadPendingAnswers();
	}
	
	
	/**
	 * viewId picks the balloon text and the arrow position, a fraction along the balloon's edge.
	 * An id not in the switch leaves empty text and 0.25. The balloon is built with the
	 * application context, shown above buttonView with a bottom arrow, and dismissed when tapped.
	 */
	private void showBalloon(final TextView buttonView, int viewId){
		
		String balloonText = "";
		float balloonHeight = 0.25F;
		
		switch (viewId) {
			case R.id.tv_breaths_per_day:
				balloonText = getString(R.string.goal_breath_balloon);
				balloonHeight = 0.62F;
				break;
			case R.id.tv_symptom_logging:
				balloonText = getString(R.string.goal_symptom_balloon);
				balloonHeight = 0.62F;
				break;
			case R.id.tv_sleep_rating:
				balloonText = getString(R.string.goal_sleep_balloon);
				balloonHeight = 0.47F;
				break;
			case R.id.tv_stress_rating:
				balloonText = getString(R.string.goal_stress_balloon);
				balloonHeight = 0.51F;
				break;
		}
		
		Balloon balloon = new Balloon.Builder(CustomApplication.getAppContext())
				.setArrowSize(15)
				.setArrowOrientation(ArrowOrientation.BOTTOM)
				.setTextSize(16F)
				.setCornerRadius(2F)
				.setPadding(5)
				.setText(balloonText)
				.setArrowPosition(balloonHeight)
				.setTextColor(ContextCompat.getColor(CustomApplication.getAppContext(), R.color.text_default))
				.setBackgroundColor(ContextCompat.getColor(CustomApplication.getAppContext(), R.color.grey_light))
				.setBalloonAnimation(BalloonAnimation.FADE)
				.setDismissWhenClicked(true)
				.build();
		
		balloon.showAlignTop(buttonView);
		
	}
	
	
	private List<Answer> loadAnswers(){
		AnswerRepository answerRepo = new AnswerRepository(activity);
		return answerRepo.getRecentAnswers(activity.getUserId());
	}
	
	
	private void onBreathsPerDayClick(final LinearLayout goalsLayout,
	                                  final TextView buttonView,
	                                  final View view){
	
		// 0x92000000 is ARGB black with alpha 0x92 (146 of 255, about 57%), dimming the goals
		// layout behind the balloon.
		goalsLayout.setBackgroundColor(0x92000000);
		showBalloon(buttonView, R.id.tv_breaths_per_day);
	
	}
	
	
	private void onSleepClick(final TextView buttonView,
	                          final View view){
		
		// Sleep, stress and symptom taps only show their balloon and, unlike the breaths tap, do
		// not dim the layout.
		showBalloon(buttonView, R.id.tv_sleep_rating);
		
	}
	
	
	private void onStressClick(final TextView buttonView,
	                           final View view){
		
		showBalloon(buttonView, R.id.tv_stress_rating);
		
	}
	
	
	private void onSymptomClick(final TextView buttonView,
	                            final View view){
		
		showBalloon(buttonView, R.id.tv_symptom_logging);
		
	}
	
	
	private void onSaveClick(final EditText dailyMealsQuanityView,
	                         final CheckBox symptomCheckboxView,
	                         final CheckBox sleepCheckboxView,
	                         final CheckBox stressCheckboxView,
	                         final SharedPreferences sharedPreferences,
	                         final View view){
		
		// An empty field is saved as "0"; any other text is saved as typed, without checking that
		// it is a number.
		String dailyMealsQuantity = dailyMealsQuanityView.getText().toString().equals("")?
				"0" : dailyMealsQuanityView.getText().toString();
		answers.put(15, dailyMealsQuantity);   // quantity of daily breaths
		// Question 16 is always saved with the fixed value "3" and has no input on this screen.
		answers.put(16, "3");
		// Checkbox states are saved as "true" or "false", which Boolean.parseBoolean reads back in
		// onCreateView.
		answers.put(17, String.valueOf(symptomCheckboxView.isChecked()));   // log symptoms
		answers.put(18, String.valueOf(sleepCheckboxView.isChecked()));   // improve on sleep
		answers.put(19, String.valueOf(stressCheckboxView.isChecked()));   // improve on stress
		
		// The flag is written before the answers are saved and before navigation.
		sharedPreferences.edit().putBoolean("show user goal fragment", true).apply();
		
		saveAnswers(answers);
		
		// Navigation happens right after saving, so the form is left whatever the save and upload
		// do.
		activity.returnToHome();
		activity.updateToolbarForFragment();
		
	}
	
	
	/**
	 * Tints every non-null compound drawable of the view (start, top, end, bottom) with the
	 * primary color using SRC_IN, which keeps the drawable's shape and replaces its colors.
	 */
	private void tintDrawables(final TextView box){
		Drawable[] drawables = box.getCompoundDrawablesRelative();
		for(Drawable drawable : drawables) {
			if (drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.healthcare_primary), PorterDuff.Mode.SRC_IN));
			}
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.activity = (MainActivity) getActivity();
		// Needs activity from the line above, since loadAnswers passes it to AnswerRepository and
		// reads the user id from it.
		List<Answer> surveyAnswers = loadAnswers();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
		View rootView = inflater.inflate(R.layout.fragment_goals, container, false);
		
		EditText breathesPerDayView = (EditText) rootView.findViewById(R.id.et_meals_quantity);
		TextView symptomTooltipView = (TextView) rootView.findViewById(R.id.tv_symptom_logging);
		TextView sleepTooltipView = (TextView) rootView.findViewById(R.id.tv_sleep_rating);
		TextView stressTooltipView = (TextView) rootView.findViewById(R.id.tv_stress_rating);
		CheckBox sleepCheckBox = (CheckBox) rootView.findViewById(R.id.cb_sleep);
		CheckBox stressCheckBox = (CheckBox) rootView.findViewById(R.id.cb_stress);
		CheckBox symptomCheckBox = (CheckBox) rootView.findViewById(R.id.cb_symptom);
		LinearLayout goalsLayout = (LinearLayout) rootView.findViewById(R.id.ll_goals);
		TextView breathsPerDayView = (TextView) rootView.findViewById(R.id.tv_breaths_per_day);
		TextView symptomView = (TextView) rootView.findViewById(R.id.tv_symptom_logging);
		TextView sleepView = (TextView) rootView.findViewById(R.id.tv_sleep_rating);
		TextView stayView = (TextView) rootView.findViewById(R.id.tv_stress_rating);
		Button submitGoalsView = (Button) rootView.findViewById(R.id.btn_goal);
		
		tintDrawables(symptomTooltipView);
		tintDrawables(sleepTooltipView);
		tintDrawables(stressTooltipView);
		
		if(surveyAnswers.size() > 0){
			// Repopulate answer fields with saved answers. If there are no saved answers, then
			// this is likely a new goals fragment request, and the inputs should be empty
			LinkedHashMap<Integer, String> answersMap = new LinkedHashMap<>();
			// A later answer with the same qid overwrites an earlier one, so the last in list
			// order wins. A question missing from the list gives null, which leaves the text empty
			// and the checkbox unchecked, because parseBoolean(null) is false.
			for(Answer answer : surveyAnswers){
				answersMap.put(answer.qid, answer.answer);
			}
			breathesPerDayView.setText(answersMap.get(15)); // quantity of daily breaths
			symptomCheckBox.setChecked(Boolean.parseBoolean(answersMap.get(17))); // log symptoms
			sleepCheckBox.setChecked(Boolean.parseBoolean(answersMap.get(18))); // improve on sleep
			stressCheckBox.setChecked(Boolean.parseBoolean(answersMap.get(19))); // improve on stress
		}
		
		breathsPerDayView.setOnClickListener(v -> onBreathsPerDayClick(goalsLayout, breathsPerDayView, v));
		symptomView.setOnClickListener(v -> onSymptomClick(symptomView, v));
		sleepView.setOnClickListener(v -> onSleepClick(sleepView, v));
		stayView.setOnClickListener(v -> onStressClick(stayView, v));
		submitGoalsView.setOnClickListener(v -> onSaveClick(breathesPerDayView, symptomCheckBox, sleepCheckBox, stressCheckBox, sharedPreferences, v));
		
		return rootView;
		
	}
	
}
