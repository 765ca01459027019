/*
 * Lets the user choose a date and time for each of four challenges and exposes them as epoch
 * milliseconds through getters. Tapping a non-editable date field opens a date dialog with a
 * minimum date three days ahead. Choosing a date opens a time dialog; the chosen time must be in
 * the future and at least 48 hours from every other set challenge, which areSpacedApart checks.
 * Each Calendar field holds the last picked date and time and seeds the next dialog, while the
 * millis fields are what the getters return. The section number given to newInstance decides which
 * of three layout sections is shown.
 */
package app.ui2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChallengeScheduleFragment extends Fragment {
	
	/**
	 * Each calendar starts at the current time in onCreateView and seeds its date and time
	 * dialogs. It is replaced on every date choice, keeping its previous hour and minute.
	 */
	private Calendar calendarFructose;
	private Calendar calendarLactose;
	private Calendar calendarInulin;
	private Calendar calendarSorbitol;
	
	/**
	 * Epoch milliseconds of each challenge. 0 means not set, and areSpacedApart skips it; a
	 * spacing failure puts the value back to 0.
	 */
	private long fructoseMillis = 0;
	private long lactoseMillis = 0;
	private long inulinMillis = 0;
	private long sorbitolMillis = 0;
	
	
	/**
	 * The comparison is strict, so a time equal to the current millisecond counts as not in the
	 * future.
	 */
	private boolean isInFuture(long millisecondsInFuture){
		return millisecondsInFuture > System.currentTimeMillis();
	}
	
	
	/**
	 * Rebuilding the calendar from the picked date and the old hour and minute makes the time
	 * dialog open at the last chosen time, for example 09:30 on the newly picked day. The chosen
	 * time is then checked for being in the future and for spacing. The field then shows either
	 * the formatted time on a filled red background or the placeholder text on a red border.
	 */
	private void setFructoseDate(final EditText dateField, final LinearLayout wrapper, final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		
		calendarFructose = new GregorianCalendar(year, monthOfYear, dayOfMonth,
				calendarFructose.get(Calendar.HOUR_OF_DAY), calendarFructose.get(Calendar.MINUTE));
		
		// The final false argument opens the time dialog in 12-hour mode.
		TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				calendarFructose.set(Calendar.HOUR_OF_DAY, selectedHour);
				calendarFructose.set(Calendar.MINUTE, selectedMinute);
				fructoseMillis = calendarFructose.getTimeInMillis();
				
				// A past time only shows a toast; the field text and background keep what they
				// showed before.
				if(!isInFuture(fructoseMillis)) {
					Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// All four current values are passed, so the new fructose time is compared against
				// every other challenge already set.
				if(areSpacedApart(fructoseMillis, lactoseMillis, inulinMillis, sorbitolMillis)) {
					dateField.setText(AppUtils.formatDateTime(calendarFructose));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_red_background));
				}else{
					dateField.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_red_border));
					// Cleared so getFructoseTime and later spacing checks ignore the rejected
					// time.
					fructoseMillis = 0;
				}
				
			}
		}, calendarFructose.get(Calendar.HOUR_OF_DAY), calendarFructose.get(Calendar.MINUTE), false);
		
		timePicker.setTitle(R.string.dialog_select_time);
		timePicker.show();
		
	}
	
	
	/**
	 * Opens a date dialog at calendarFructose's date. Its minimum is AppUtils.getStartOfDay of now
	 * plus 259,200,000 ms (3 × 86,400,000), so the limit counts from that value rather than from
	 * the current moment.
	 */
	private void showFructoseDatePicker(final EditText fructoseDateView, final LinearLayout fructoseWrapper, final View view){
		fructoseDateView.setCursorVisible(false);
		DatePickerDialog datePicker = new DatePickerDialog(getContext(),
				(view1, year, monthOfYear, dayOfMonth) -> setFructoseDate(fructoseDateView, fructoseWrapper, view1, year, monthOfYear, dayOfMonth),
				calendarFructose.get(Calendar.YEAR),
				calendarFructose.get(Calendar.MONTH),
				calendarFructose.get(Calendar.DAY_OF_MONTH));
		
		// Earliest selectable date is three days ahead
		datePicker.getDatePicker().setMinDate(AppUtils.getStartOfDay(System.currentTimeMillis()) + 259_200_000L);
		datePicker.show();
	}
	
	
	/**
	 * Same flow as setFructoseDate for the lactose challenge, using blue backgrounds and clearing
	 * lactoseMillis when spacing fails.
	 */
	private void setLactoseDate(final EditText dateField, final LinearLayout wrapper, final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		
		calendarLactose = new GregorianCalendar(year, monthOfYear, dayOfMonth,
				calendarLactose.get(Calendar.HOUR_OF_DAY), calendarLactose.get(Calendar.MINUTE));
		
		TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				calendarLactose.set(Calendar.HOUR_OF_DAY, selectedHour);
				calendarLactose.set(Calendar.MINUTE, selectedMinute);
				lactoseMillis = calendarLactose.getTimeInMillis();
				
				if(!isInFuture(lactoseMillis)) {
					Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(areSpacedApart(fructoseMillis, lactoseMillis, inulinMillis, sorbitolMillis)) {
					dateField.setText(AppUtils.formatDateTime(calendarLactose));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
				}else{
					dateField.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_blue_border));
					lactoseMillis = 0;
				}
			}
		}, calendarLactose.get(Calendar.HOUR_OF_DAY), calendarLactose.get(Calendar.MINUTE), false);
		
		timePicker.setTitle(R.string.dialog_select_time);
		timePicker.show();
		
	}
	
	
	/**
	 * Same as showFructoseDatePicker, seeded from calendarLactose and passing the chosen date to
	 * setLactoseDate.
	 */
	private void showLactoseDatePicker(final EditText fructoseDateView, final LinearLayout fructoseWrapper, final View view){
		fructoseDateView.setCursorVisible(false);
		DatePickerDialog datePicker = new DatePickerDialog(getContext(),
				(view1, year, monthOfYear, dayOfMonth) -> setLactoseDate(fructoseDateView, fructoseWrapper, view1, year, monthOfYear, dayOfMonth),
				calendarLactose.get(Calendar.YEAR),
				calendarLactose.get(Calendar.MONTH),
				calendarLactose.get(Calendar.DAY_OF_MONTH));
		
		// Earliest selectable date is three days ahead
		datePicker.getDatePicker().setMinDate(AppUtils.getStartOfDay(System.currentTimeMillis()) + 259_200_000L);
		datePicker.show();
	}
	
	
	/**
	 * Same flow as setFructoseDate for the inulin challenge, using green backgrounds and clearing
	 * inulinMillis when spacing fails.
	 */
	private void setInulinDate(final EditText dateField, final LinearLayout wrapper, final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		
		calendarInulin = new GregorianCalendar(year, monthOfYear, dayOfMonth,
				calendarInulin.get(Calendar.HOUR_OF_DAY), calendarInulin.get(Calendar.MINUTE));
		
		TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				calendarInulin.set(Calendar.HOUR_OF_DAY, selectedHour);
				calendarInulin.set(Calendar.MINUTE, selectedMinute);
				inulinMillis = calendarInulin.getTimeInMillis();
				
				if(!isInFuture(inulinMillis)) {
					Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(areSpacedApart(fructoseMillis, lactoseMillis, inulinMillis, sorbitolMillis)) {
					dateField.setText(AppUtils.formatDateTime(calendarInulin));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_green_background));
				}else{
					dateField.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_green_border));
					inulinMillis = 0;
				}
			}
		}, calendarInulin.get(Calendar.HOUR_OF_DAY), calendarInulin.get(Calendar.MINUTE), false);
		
		timePicker.setTitle(R.string.dialog_select_time);
		timePicker.show();
		
	}
	
	
	/**
	 * Same as showFructoseDatePicker, seeded from calendarInulin and passing the chosen date to
	 * setInulinDate.
	 */
	private void showInulinDatePicker(final EditText fructoseDateView, final LinearLayout fructoseWrapper, final View view){
		fructoseDateView.setCursorVisible(false);
		DatePickerDialog datePicker = new DatePickerDialog(getContext(),
				(view1, year, monthOfYear, dayOfMonth) -> setInulinDate(fructoseDateView, fructoseWrapper, view1, year, monthOfYear, dayOfMonth),
				calendarInulin.get(Calendar.YEAR),
				calendarInulin.get(Calendar.MONTH),
				calendarInulin.get(Calendar.DAY_OF_MONTH));
		
		// Earliest selectable date is three days ahead
		datePicker.getDatePicker().setMinDate(AppUtils.getStartOfDay(System.currentTimeMillis()) + 259_200_000L);
		datePicker.show();
	}
	
	
	/**
	 * Same flow as setFructoseDate for the sorbitol challenge, using yellow backgrounds and
	 * clearing sorbitolMillis when spacing fails.
	 */
	private void setSorbitolDate(final EditText dateField, final LinearLayout wrapper, final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		
		calendarSorbitol = new GregorianCalendar(year, monthOfYear, dayOfMonth,
				calendarSorbitol.get(Calendar.HOUR_OF_DAY), calendarSorbitol.get(Calendar.MINUTE));
		
		TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				calendarSorbitol.set(Calendar.HOUR_OF_DAY, selectedHour);
				calendarSorbitol.set(Calendar.MINUTE, selectedMinute);
				sorbitolMillis = calendarSorbitol.getTimeInMillis();
				
				if(!isInFuture(sorbitolMillis)) {
					Toast.makeText(getContext(), R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(areSpacedApart(fructoseMillis, lactoseMillis, inulinMillis, sorbitolMillis)) {
					dateField.setText(AppUtils.formatDateTime(calendarSorbitol));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_background));
				}else{
					dateField.setText(getResources().getString(R.string.schedule_challenges_screen3_txt1));
					wrapper.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_border));
					sorbitolMillis = 0;
				}
			}
		}, calendarSorbitol.get(Calendar.HOUR_OF_DAY), calendarSorbitol.get(Calendar.MINUTE), false);
		
		timePicker.setTitle(R.string.dialog_select_time);
		timePicker.show();
		
	}
	
	
	/**
	 * Same as showFructoseDatePicker, seeded from calendarSorbitol and passing the chosen date to
	 * setSorbitolDate.
	 */
	private void showSorbitolDatePicker(final EditText fructoseDateView, final LinearLayout fructoseWrapper, final View view){
		fructoseDateView.setCursorVisible(false);
		DatePickerDialog datePicker = new DatePickerDialog(getContext(),
				(view1, year, monthOfYear, dayOfMonth) -> setSorbitolDate(fructoseDateView, fructoseWrapper, view1, year, monthOfYear, dayOfMonth),
				calendarSorbitol.get(Calendar.YEAR),
				calendarSorbitol.get(Calendar.MONTH),
				calendarSorbitol.get(Calendar.DAY_OF_MONTH));
		
		// Earliest selectable date is three days ahead
		datePicker.getDatePicker().setMinDate(AppUtils.getStartOfDay(System.currentTimeMillis()) + 259_200_000L);
		datePicker.show();
	}
	
	
	/**
	 * onCreateView reads the section number: 1, 2 and 3 each show one of the three layout
	 * sections. Any other value leaves all three at their layout visibility.
	 */
	public static ChallengeScheduleFragment newInstance(int sectionNumber) {
		ChallengeScheduleFragment fragment = new ChallengeScheduleFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	/**
	 * Each getter returns 0 for a challenge that has no time set or whose time failed the spacing
	 * check.
	 */
	public long getFructoseTime() {
		return fructoseMillis;
	}
	
	public long getInulinTime() {
		return inulinMillis;
	}
	
	public long getLactoseTime() {
		return lactoseMillis;
	}
	
	public long getSorbitolTime() {
		return sorbitolMillis;
	}
	
	
	/**
	 * Checks the six pairs of the four times and returns false if any two set times are less than
	 * 172,800,000 ms (48 hours) apart in either direction. A toast is shown for each such pair, so
	 * two conflicts show two toasts. For example, 10:00 on one day and 09:00 the next differ by
	 * 82,800,000 ms and fail. Times exactly 48 hours apart pass, because the bounds are strict.
	 * Unset times (0) never fail.
	 */
	public boolean areSpacedApart(long fructose, long lactose, long inulin, long sorbitol){
		
		long[] challengeTimes = new long[4];
		challengeTimes[0] = fructose;
		boolean spacedApart = true;
		challengeTimes[1] = lactose;
		challengeTimes[2] = inulin;
		challengeTimes[3] = sorbitol;
		
		// firstIndex runs from 0 to 2 and secondIndex from firstIndex+1 to 3, so each unordered
		// pair is compared once.
		for(int firstIndex = 0; firstIndex < 3; firstIndex++){
			for(int secondIndex = firstIndex+1; secondIndex < 4; secondIndex++){
				
				// Do not measure difference between challenges that have not been assigned dates
				if(challengeTimes[firstIndex] == 0 || challengeTimes[secondIndex] == 0){
					continue;
				}
				
				long timeDiff = challengeTimes[firstIndex] - challengeTimes[secondIndex];
				if(timeDiff < 172_800_000L && timeDiff > -172_800_000L){
					Toast.makeText(getContext(), R.string.schedule_challenges_toast_txt, Toast.LENGTH_SHORT).show();
					spacedApart = false;
				}
				
			}
		}
		return spacedApart;
	}
	
	
	/**
	 * Needs arguments, as newInstance provides; without them getArguments() returns null and the
	 * read below throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments().getInt("days offset");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_6wp_reset_week_challenges, container, false);
		
		LinearLayout wrapper1 = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_screen1);
		LinearLayout wrapper2 = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_screen2);
		LinearLayout wrapper3 = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_screen3);
		LinearLayout fructoseWrapper = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_fructose);
		LinearLayout lactoseWrapper = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_lactose);
		LinearLayout inulinWrapper = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_inulin);
		LinearLayout sorbitolWrapper = (LinearLayout) rootView.findViewById(R.id.schedule_challenge_sorbitol);
		EditText fructoseDateView = (EditText) rootView.findViewById(R.id.fructose_date);
		EditText lactoseDateView = (EditText) rootView.findViewById(R.id.lactose_date);
		EditText inulinDateView = (EditText) rootView.findViewById(R.id.inulin_date);
		EditText sorbitolDateView = (EditText) rootView.findViewById(R.id.sorbitol_date);
		
		// TYPE_NULL keeps the soft keyboard away, so the fields change only through the dialogs
		// opened by the listeners below.
		fructoseDateView.setInputType(InputType.TYPE_NULL);
		lactoseDateView.setInputType(InputType.TYPE_NULL);
		inulinDateView.setInputType(InputType.TYPE_NULL);
		sorbitolDateView.setInputType(InputType.TYPE_NULL);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The scheduled flag is reset to false every time this view is created.
		sharedPreferences.edit().putBoolean("challenge has been scheduled", false).apply();
		
		// The calendars must exist before any dialog opens, since the show and set methods read
		// their date, hour and minute.
		calendarFructose = GregorianCalendar.getInstance();
		fructoseDateView.setOnClickListener(view -> showFructoseDatePicker(fructoseDateView, fructoseWrapper, view));
		
		calendarLactose = GregorianCalendar.getInstance();
		lactoseDateView.setOnClickListener(view -> showLactoseDatePicker(lactoseDateView, lactoseWrapper, view));
		
		calendarInulin = GregorianCalendar.getInstance();
		inulinDateView.setOnClickListener(view -> showInulinDatePicker(inulinDateView, inulinWrapper, view));
		
		calendarSorbitol = GregorianCalendar.getInstance();
		sorbitolDateView.setOnClickListener(view -> showSorbitolDatePicker(sorbitolDateView, sorbitolWrapper, view));
		
		// Turns section numbers 1–3 into 0–2.
		int viewSwitch = getArguments().getInt("section_number") - 1;
		
		if(viewSwitch == 0){
			wrapper1.setVisibility(View.VISIBLE);
			wrapper2.setVisibility(View.GONE);
			wrapper3.setVisibility(View.GONE);
		}else if(viewSwitch == 1){
			wrapper1.setVisibility(View.GONE);
			wrapper2.setVisibility(View.VISIBLE);
			wrapper3.setVisibility(View.GONE);
		}else if(viewSwitch == 2){
			wrapper1.setVisibility(View.GONE);
			wrapper2.setVisibility(View.GONE);
			wrapper3.setVisibility(View.VISIBLE);
		}
		
		return rootView;
		
	}
	
}
