/*
 * Shows one step of a health onboarding questionnaire and collects that step's answer as a string
 * for the hosting activity. The question is picked by the one-based number in the fragment's
 * arguments. onCreateView hides every question layout except one and wires that question's widgets
 * to handlers, which write the answer into fields of this fragment. The activity is told through
 * QuestionnaireHost when some questions are answered, and it later reads the answer with
 * getAnswerText using the same zero-based index. Multi-select questions (problem foods, removed
 * foods, symptoms) mirror each pick as a closable Chip, and closing it undoes the pick.
 * Removed-food answers and meal choices are also written to the default SharedPreferences as they
 * change.
 */
package com.prirovo.healthcare;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.ui2.SixWpOnboardingFragment;

/**
 * Instances must come from newInstance or newInstanceWithRemovedFoods, because onCreateView reads
 * the question number from getArguments() and has no fallback when the arguments bundle is absent.
 */
public class QuestionFragment extends Fragment {
    /**
     * Set in onCreateView only when the activity implements QuestionnaireHost. The device, sex,
     * six-week and food-chip paths call it without a null check, so those questions need such an
     * activity.
     */
    private QuestionnaireHost host;

    /**
     * Both arrays are indexed by the zero-based question index, so entry i of each describes the
     * same question that case i of onCreateView builds.
     */
    private String[] questionExplanations;
    private String[] questionTitles;

    /**
     * Stays empty until a sex option is checked, then holds one of four fixed labels that
     * getAnswerText(4) returns unchanged.
     */
    private String gender = "";

    /**
     * Filled only when this instance shows question 9. The removed-food pair is set only for
     * question 10. Chip handlers use the matching option arrays to decide which group a chip
     * belongs to.
     */
    private ChipGroup foodChipGroup;
    private AutoCompleteTextView problemFoodsInput;

    private ChipGroup removedFoodsChipGroup;
    private AutoCompleteTextView removedFoodInput;

    /**
     * A non-null array marks which multi-select question this instance shows. addChip and
     * onChipClosed test these arrays, not the chip groups.
     */
    private CheckedTextView[] foodOptions;
    private CheckedTextView[] removedFoodOptions;

    /**
     * Starts at the current time and is replaced by each picked time. Both time pickers open at
     * its hour and minute, so the second dialog opens at the time chosen in the first.
     */
    private Calendar calendar;

    /**
     * These match the seek bars' initial progress of 5. That progress is set before the listeners
     * are attached, so the fields keep 5 until a bar is moved.
     */
    private int abdominalPainScore = 5;
    private int bloatingScore = 5;

    private int birthYear;
    private int bedTimeMinutes;
    private int wakeTimeMinutes;
    /**
     * While heightUnit is 1, heightCm holds feet rather than centimetres and heightInches holds
     * the extra inches. getAnswerText(5) converts both back to centimetres.
     */
    private int heightCm;
    private int heightInches;
    /**
     * 0 means centimetres and 1 means feet/inches, matching the unit picker's values and its
     * "cm"/"in" labels.
     */
    private int heightUnit;
    /**
     * weightValue is in the unit given by weightUnit: 0 for kg, 1 for lbs. Switching units does
     * not rescale the picker value; only the conversion in getAnswerText changes.
     */
    private int weightValue;
    private int weightUnit;
    /**
     * 0 until a motivation box is clicked, then the code of the last box clicked, from 1 to 6.
     */
    private int motivation;
    /**
     * The 3 here is overwritten with 0 when the frequency question's view is built. From then on,
     * 0 means no choice yet and 1 to 5 name the option picked.
     */
    private int poopFrequency = 3;

    /**
     * Both hold the last yes/no option selected. Unchecking an option by clicking it again leaves
     * them unchanged.
     */
    private boolean sixWeekProtocol;
    private boolean hasDevice;

    /**
     * The same strings are added to meals, removed from it by equals, and written into the stored
     * meal string.
     */
    private String breakfastLabel = "Breakfast";
    private String lunchLabel = "Lunch";
    private String dinnerLabel = "Dinner";
    private String snacksLabel = "Snacks";

    /**
     * Receives all four labels when the meals question is built. Each checkbox toggle then adds or
     * removes one label, and the list's toString form is saved after every change.
     */
    private List<String> meals = new ArrayList<>();

    private AutoCompleteTextView commonSymptomsInput;
    private AutoCompleteTextView countryInput;
    private ChipGroup symptomChipGroup;

    private CheckedTextView[] symptomOptions;
    /**
     * symptomAnswers and foodAnswers are rebuilt from the checked options plus typed entries each
     * time getAnswerText runs for their question. In question 10, foodAnswers instead holds the
     * split food names that label the options.
     */
    private List<String> symptomAnswers;
    private List<String> symptomsCustomAnswers;
    private List<String> foodAnswers;
    private List<String> foodQuestionAnswers;
    private List<String> foodNames;
    /**
     * Typed entries, kept in entry order. A closed chip removes its text from the matching list.
     */
    private List<String> customFoodAnswers;
    private List<String> customRemovedFoodAnswers;

    /**
     * Removed-food answer kept as "A, B, " with a trailing separator. Entries are removed by
     * matching a whole "name, " entry.
     */
    private String correctRemovedFoodAnswerFormatting;

    /**
     * Zero-based: question_number minus one. It indexes both string arrays and is what the
     * handlers pass to host.onQuestionAnswered.
     */
    private int questionIndex;

    /**
     * Stores the one-based number; onCreateView subtracts one. For example, 1 selects the device
     * question at index 0.
     */
    public static QuestionFragment newInstance(int questionNumber) {
        Bundle args = new Bundle();
        args.putInt("question_number", questionNumber);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also passes the earlier food answers as one comma-separated string under key "TEST".
     * Question 10 splits that string to label up to 15 options.
     */
    public static QuestionFragment newInstanceWithRemovedFoods(int questionNumber, String removedFoods) {
        Bundle args = new Bundle();
        args.putInt("question_number", questionNumber);
        args.putString("TEST", removedFoods);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The lists and the empty removed-food string are created here, so handlers and getAnswerText
     * can append or clear without null checks before any view exists.
     */
    public QuestionFragment() {
        // Required empty public constructor
        foodQuestionAnswers = new ArrayList<>();
        motivation = 0;
        symptomAnswers = new ArrayList<>();
        symptomsCustomAnswers = new ArrayList<>();
        foodAnswers = new ArrayList<>();
        foodNames = new ArrayList<>();
        customFoodAnswers = new ArrayList<>();
        customRemovedFoodAnswers = new ArrayList<>();
        correctRemovedFoodAnswerFormatting = "";
    }

    /**
     * Implemented by the activity. setChipsEnabled(true) is called when a problem-food chip is
     * added. onQuestionAnswered receives the zero-based index. refreshProgress follows it for the
     * device and sex questions.
     */
    public interface QuestionnaireHost {
        void setChipsEnabled(boolean enabled);
        void refreshProgress();
        void onQuestionAnswered(int questionNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of both arrays must stay in step with the case numbers in onCreateView and
        // getAnswerText. Inserting a question means shifting all three together.
        super.onCreate(savedInstanceState);
        questionTitles = new String[]{
                getString(R.string.question_device),
                getString(R.string.question_motivation),
                getString(R.string.question_location),
                getString(R.string.question_age),
                getString(R.string.question_sex),
                getString(R.string.question_height),
                getString(R.string.question_weight),
                getString(R.string.question_time),
                getString(R.string.question_regular_meals),
                getString(R.string.question_food_intolerance),
                getString(R.string.question_removed_foods),
                getString(R.string.question_symptom_impact),
                getString(R.string.question_average_poop),
                getString(R.string.question_common_symptoms),
                getString(R.string.question_6WP)
        };

        // Fifteen entries, like questionTitles, so the lookups at the end of onCreateView never go
        // out of bounds for a valid index. An empty entry leaves the explanation text blank.
        questionExplanations = new String[]{
                "",
                "",
                getString(R.string.question_location_explanation),
                getString(R.string.question_age_explanation),
                getString(R.string.question_sex_explanation),
                getString(R.string.question_height_explanation),
                getString(R.string.question_weight_explanation),
                getString(R.string.question_time_explanation),
                getString(R.string.question_regular_meals_explanation),
                "",
                "",
                "",
                "",
                "",
                ""
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_question, container, false);

        // Pan mode moves the window so a focused text field stays visible above the keyboard
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        LinearLayout questionDevice = (LinearLayout) view.findViewById(R.id.question_device);
        LinearLayout questionMotivation = (LinearLayout) view.findViewById(R.id.question_motivation);
        LinearLayout question1 = (LinearLayout) view.findViewById(R.id.question_1);
        LinearLayout question2 = (LinearLayout) view.findViewById(R.id.question_2);
        LinearLayout question3 = (LinearLayout) view.findViewById(R.id.question_3);
        LinearLayout question4 = (LinearLayout) view.findViewById(R.id.question_4);
        LinearLayout question5 = (LinearLayout) view.findViewById(R.id.question_5);
        LinearLayout mealsFrequency = (LinearLayout) view.findViewById(R.id.question_regular_meals);
        LinearLayout otherFoods = (LinearLayout) view.findViewById(R.id.question_removed_foods);
        LinearLayout question8 = (LinearLayout) view.findViewById(R.id.question_sleep_wake);
        LinearLayout questionAbdominalPain = (LinearLayout) view.findViewById(R.id.question_symptom_impact);
        LinearLayout round4Q7 = (LinearLayout) view.findViewById(R.id.question_average_poop_score);
        LinearLayout symptoms = (LinearLayout) view.findViewById(R.id.question_6);
        LinearLayout moreInfo = (LinearLayout) view.findViewById(R.id.question_7);
        LinearLayout LeastIntolerance = (LinearLayout) view.findViewById(R.id.question_FODMAP);

        // Every question root must be in this array, because showQuestionLayout hides only what is
        // listed. A root left out keeps whatever visibility the layout file gives it. The array
        // order differs from the case order, but only membership matters.
        LinearLayout[] questionLayouts = {questionDevice,questionMotivation, question1, question2, question3,
                question4, question5, question8, mealsFrequency, symptoms,  otherFoods, questionAbdominalPain, round4Q7, moreInfo, LeastIntolerance};

        // If the activity does not implement the interface, host stays null.
        if (getActivity() instanceof QuestionnaireHost) {
            host = (QuestionnaireHost) getActivity();
        }

        calendar = GregorianCalendar.getInstance();
        // Read once here from the system setting and passed to both time pickers, so the dialogs
        // use 12- or 24-hour form to match the device.
        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(getContext());

        // For example, question_number 15 gives index 14, the six-week protocol question. Numbers
        // outside 1 to 15 reach the default case and then fail on the title lookup below.
        questionIndex = getArguments().getInt("question_number") - 1;

        TextView questionTextView = (TextView) view.findViewById(R.id.tv_question);
        TextView questionExplanationTextView = (TextView) view.findViewById(R.id.tv_question_explanation);

        // Each case makes one layout visible and sets up only that question's widgets and fields.
        // Fields for other questions keep their constructor or initializer values in this
        // instance.
        switch (questionIndex) {
            case 0:         //Does the user have a digestive testing device

                showQuestionLayout(questionDevice, questionLayouts);

                CheckedTextView deviceYes = (CheckedTextView) view.findViewById(R.id.question_device_yes);
                CheckedTextView deviceNo = (CheckedTextView) view.findViewById(R.id.question_device_no);

                // CheckedTextView does not toggle itself on click, so each handler sets the
                // checked state of both options by hand.
                deviceYes.setOnClickListener(v -> selectDeviceYes(deviceYes, deviceNo, v));
                deviceNo.setOnClickListener(v -> selectDeviceNo(deviceNo, deviceYes, v));
                break;
            case 1:         //Motivation for using App

                showQuestionLayout(questionMotivation, questionLayouts);

                CheckBox knownFi = (CheckBox) view.findViewById(R.id.cb_known_fi);
                CheckBox suspectedFi = (CheckBox) view.findViewById(R.id.cb_suspected_fi);
                CheckBox ibs = (CheckBox) view.findViewById(R.id.cb_manage_ibs);
                CheckBox interest = (CheckBox) view.findViewById(R.id.cb_general_interest);
                CheckBox digestion = (CheckBox) view.findViewById(R.id.cb_optimising_digestion);
                CheckBox other = (CheckBox) view.findViewById(R.id.cb_other);

                // Each box is given the other five, so its handler can uncheck them and make the
                // group behave as a single choice.
                knownFi.setOnClickListener(v -> selectKnownFoodIntolerance(suspectedFi, ibs, interest, digestion, other, v));
                suspectedFi.setOnClickListener(v -> selectSuspectedFoodIntolerance(knownFi, ibs, interest, digestion, other, v));
                ibs.setOnClickListener(v -> selectManageIbs(knownFi, suspectedFi, interest, digestion, other, v));
                interest.setOnClickListener(v -> selectGeneralInterest(knownFi, ibs, suspectedFi, digestion, other, v));
                digestion.setOnClickListener(v -> selectOptimisingDigestion(knownFi, ibs, suspectedFi, interest, other, v));
                other.setOnClickListener(v -> selectOtherMotivation(knownFi, ibs, suspectedFi, digestion, interest, v));
                break;
            case 2:         //Location

                showQuestionLayout(question1, questionLayouts);

                // Builds the country names in the default locale, one per ISO code, in the same
                // order getISOCountries returns. findCountryCode runs the same mapping in reverse
                // to turn the picked name back into a code.
                String[] locales = Locale.getISOCountries();
                ArrayList<String> tempList = new ArrayList<>();
                for (String eachCode : locales) {
                    Locale obj = new Locale("", eachCode);
                    tempList.add(obj.getDisplayCountry());
                }
                String[] countries = tempList.toArray(new String[tempList.size()]);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, countries);

                countryInput = (AutoCompleteTextView) view.findViewById(R.id.question_country);
                countryInput.setAdapter(adapter);
                break;
            case 3:         //Age

                showQuestionLayout(question2, questionLayouts);

                NumberPicker yearPicker = (NumberPicker) view.findViewById(R.id.year_picker);
                // Limits the choice to years 1900 to 2021, starting at 1980. Reading the value
                // right away means getAnswerText(3) returns 1980 if the picker is never moved.
                yearPicker.setMaxValue(2021);
                yearPicker.setMinValue(1900);
                yearPicker.setValue(1980);

                // The divider colour is applied through setDividerColor because NumberPicker
                // offers no direct way to set it.
                int healthcarePrimary = getResources().getColor(R.color.healthcare_primary);
                setDividerColor(yearPicker, healthcarePrimary);
                birthYear = yearPicker.getValue();
                yearPicker.setOnValueChangedListener((NumberPicker, oldVal, newVal) -> onBirthYearChanged(yearPicker, NumberPicker, oldVal, newVal));
                break;
            case 4:         //Sex

                showQuestionLayout(question3, questionLayouts);

                CheckedTextView male = (CheckedTextView) view.findViewById(R.id.question_male);
                CheckedTextView female = (CheckedTextView) view.findViewById(R.id.question_female);
                CheckedTextView other_gender = (CheckedTextView) view.findViewById(R.id.question_other);
                CheckedTextView preferNotToSay = (CheckedTextView) view.findViewById(R.id.question_prefer_not_to_say);

                male.setOnClickListener(v -> selectMale(male, female, other_gender, preferNotToSay, v));
                female.setOnClickListener(v -> selectFemale(female, male, other_gender, preferNotToSay, v));
                other_gender.setOnClickListener(v -> selectOtherGender(other_gender, female, male, preferNotToSay, v));
                preferNotToSay.setOnClickListener(v -> selectPreferNotToSay(preferNotToSay, female, male, other_gender, v));
                break;
            case 5:          //Height
                showQuestionLayout(question4, questionLayouts);

                NumberPicker heightPicker = (NumberPicker) view.findViewById(R.id.height_picker);
                // Centimetre mode covers 120 to 230 with 170 preselected. onHeightUnitChanged
                // resets to these same bounds when switching back from feet.
                heightPicker.setMaxValue(230);
                heightPicker.setMinValue(120);
                heightPicker.setValue(170);
                setDividerColor(heightPicker, getResources().getColor(R.color.healthcare_primary));
                heightCm = heightPicker.getValue();
                heightPicker.setOnValueChangedListener((NumberPicker, oldVal, newVal) -> onHeightCmChanged(heightPicker, NumberPicker, oldVal, newVal));

                NumberPicker heightInchPicker = (NumberPicker) view.findViewById(R.id.height_inch_picker);
                heightInchPicker.setMaxValue(12);
                heightInchPicker.setMinValue(0);
                heightInchPicker.setValue(6);
                // Hidden in centimetre mode and shown only after the unit picker switches to feet.
                heightInchPicker.setVisibility(View.GONE);
                // There must be exactly max − min + 1 = 13 displayed values, one label for each
                // value from 0 to 12.
                String[] inches = {"0\"", "1\"", "2\"", "3\"", "4\"", "5\"", "6\"", "7\"", "8\"", "9\"", "10\"", "11\"", "12\""};
                heightInchPicker.setDisplayedValues(inches);
                setDividerColor(heightInchPicker, getResources().getColor(R.color.healthcare_primary));
                heightInches = heightInchPicker.getValue();
                heightInchPicker.setOnValueChangedListener((NumberPicker, oldVal, newVal) -> onHeightInchesChanged(heightInchPicker, NumberPicker, oldVal, newVal));

                NumberPicker heightUnitPicker = (NumberPicker) view.findViewById(R.id.height_unit_picker);
                heightUnitPicker.setMinValue(0);
                heightUnitPicker.setMaxValue(1);
                heightUnit = heightUnitPicker.getValue();
                // The unit listener receives the main and inch pickers so it can change the main
                // picker's range and show or hide the inch picker.
                heightUnitPicker.setOnValueChangedListener((NumberPicker, oldVal, newVal) -> onHeightUnitChanged(heightUnitPicker, heightPicker, heightInchPicker, view, NumberPicker, oldVal, newVal));
                // Value 0 is shown as "cm" and value 1 as "in". heightUnit uses the same
                // numbering.
                heightUnitPicker.setDisplayedValues(new String[]{"cm", "in"});
                setDividerColor(heightUnitPicker, getResources().getColor(R.color.healthcare_primary));
                break;
            case 6:         //Weight
                showQuestionLayout(question5, questionLayouts);

                NumberPicker weightPicker = (NumberPicker) view.findViewById(R.id.weight_picker);
                // Accepts 10 to 999 with 80 preselected, in whichever unit the unit picker shows.
                weightPicker.setMaxValue(999);
                weightPicker.setMinValue(10);
                weightPicker.setValue(80);
                weightValue = weightPicker.getValue();
                weightPicker.setOnValueChangedListener((NumberPicker, oldVal, newVal) -> onWeightChanged(weightPicker, NumberPicker, oldVal, newVal));
                setDividerColor(weightPicker, getResources().getColor(R.color.healthcare_primary));

                NumberPicker weightUnitPicker = (NumberPicker) view.findViewById(R.id.weight_unit_picker);
                weightUnitPicker.setMinValue(0);
                weightUnitPicker.setMaxValue(1);
                // Value 0 is shown as "kg" and value 1 as "lbs". getAnswerText(6) divides by 2.2
                // only for value 1.
                weightUnitPicker.setDisplayedValues(new String[]{"kg", "lbs"});
                setDividerColor(weightUnitPicker, getResources().getColor(R.color.healthcare_primary));
                weightUnitPicker.setOnValueChangedListener((NumberPicker, oldVal, newVal) -> onWeightUnitChanged(weightUnitPicker, NumberPicker, oldVal, newVal));
                break;
            case 7:         //Wake-up/bedtime

                showQuestionLayout(question8, questionLayouts);

                EditText edt_bedTime = (EditText) view.findViewById(R.id.et_bed_time);
                // 1380 minutes after midnight is 23:00. These defaults are displayed and also
                // stored in bedTimeMinutes and wakeTimeMinutes until a time is picked.
                bedTimeMinutes = Integer.parseInt("1380");
                // The field starts with the default so the answer and the display agree before any
                // dialog is used.
                edt_bedTime.setText(AppUtils.formatMinutes(bedTimeMinutes));

                // Tapping the field opens a time dialog instead of the keyboard-driven edit, and
                // the picked time is written back into this field.
                edt_bedTime.setOnClickListener(v -> showBedTimePicker(edt_bedTime, is24Hour, v));

                EditText edt_wakeUpTime = (EditText) view.findViewById(R.id.et_wakeup_time);
                // parseInt reads "0450" as decimal 450, ignoring the leading zero. 450 minutes
                // after midnight is 07:30.
                wakeTimeMinutes = Integer.parseInt("0450");
                edt_wakeUpTime.setText(AppUtils.formatMinutes(wakeTimeMinutes));

                edt_wakeUpTime.setOnClickListener(v -> showWakeTimePicker(edt_wakeUpTime, is24Hour, v));
                break;
            case 8:         //Ask how regular the users meals are
                showQuestionLayout(mealsFrequency, questionLayouts);

                CheckBox breakfast = (CheckBox) view.findViewById(R.id.cb_breakfast);
                CheckBox lunch = (CheckBox) view.findViewById(R.id.cb_lunch);
                CheckBox dinner = (CheckBox) view.findViewById(R.id.cb_dinner);
                CheckBox snack = (CheckBox) view.findViewById(R.id.cb_snack);

                // All four labels are in the list from the start, so unless a box is toggled the
                // answer names every meal.
                meals.add(breakfastLabel);
                meals.add(lunchLabel);
                meals.add(dinnerLabel);
                meals.add(snacksLabel);

                // Obtained once and captured by all four toggle handlers, which write the meal
                // list after each change.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                breakfast.setOnClickListener(v -> onBreakfastToggled(breakfast, sharedPreferences, v));
                lunch.setOnClickListener(v -> onLunchToggled(lunch, sharedPreferences, v));
                dinner.setOnClickListener(v -> onDinnerToggled(dinner, sharedPreferences, v));
                snack.setOnClickListener(v -> onSnacksToggled(snack, sharedPreferences, v));
                break;
            case 9:         //Foods that cause a problem
                showQuestionLayout(symptoms, questionLayouts);

                CheckedTextView dairy = (CheckedTextView) view.findViewById(R.id.answer_dairy);
                CheckedTextView meat = (CheckedTextView) view.findViewById(R.id.answer_meat);
                CheckedTextView eggs = (CheckedTextView) view.findViewById(R.id.answer_eggs);
                CheckedTextView highFat = (CheckedTextView) view.findViewById(R.id.answer_high_fat);
                CheckedTextView bread = (CheckedTextView) view.findViewById(R.id.answer_bread);
                CheckedTextView pasta = (CheckedTextView) view.findViewById(R.id.answer_pasta);
                CheckedTextView beans = (CheckedTextView) view.findViewById(R.id.answer_beans);
                CheckedTextView coffee = (CheckedTextView) view.findViewById(R.id.answer_coffee);
                CheckedTextView artificialSweeteners = (CheckedTextView) view.findViewById(R.id.answer_sweeteners);
                CheckedTextView sodas = (CheckedTextView) view.findViewById(R.id.answer_sodas);
                CheckedTextView alcohol = (CheckedTextView) view.findViewById(R.id.answer_alcohol);
                CheckedTextView garlic = (CheckedTextView) view.findViewById(R.id.answer_garlic_onions);
                CheckedTextView fruit = (CheckedTextView) view.findViewById(R.id.answer_fruit);
                CheckedTextView driedFruit = (CheckedTextView) view.findViewById(R.id.answer_dried_fruit);
                CheckedTextView spicyFood = (CheckedTextView) view.findViewById(R.id.answer_spicy_food);

                foodChipGroup = view.findViewById(R.id.food_chip_group);

                // The array order is not used for lookup. addChip and onChipClosed match options
                // to chips by their displayed text.
                foodOptions = new CheckedTextView[]{dairy, meat, eggs, highFat, bread, pasta, beans, coffee, artificialSweeteners, sodas, alcohol, garlic, fruit, driedFruit, spicyFood};
                dairy.setOnClickListener(v -> onDairyClicked(dairy, v));
                meat.setOnClickListener(v -> onMeatClicked(meat, v));
                eggs.setOnClickListener(v -> onEggsClicked(eggs, v));
                highFat.setOnClickListener(v -> onHighFatClicked(highFat, v));
                bread.setOnClickListener(v -> onBreadClicked(bread, v));
                pasta.setOnClickListener(v -> onPastaClicked(pasta, v));
                beans.setOnClickListener(v -> onBeansClicked(beans, v));
                coffee.setOnClickListener(v -> onCoffeeClicked(coffee, v));
                artificialSweeteners.setOnClickListener(v -> onSweetenersClicked(artificialSweeteners, v));
                sodas.setOnClickListener(v -> onSodasClicked(sodas, v));
                alcohol.setOnClickListener(v -> onAlcoholClicked(alcohol, v));
                garlic.setOnClickListener(v -> onGarlicOnionsClicked(garlic, v));
                fruit.setOnClickListener(v -> onFruitClicked(fruit, v));
                driedFruit.setOnClickListener(v -> onDriedFruitClicked(driedFruit, v));
                spicyFood.setOnClickListener(v -> onSpicyFoodClicked(spicyFood, v));

                problemFoodsInput = (AutoCompleteTextView) view.findViewById(R.id.question_problem_foods);
                // Only the keyboard's Done action turns the typed text into a chip; other editor
                // actions are ignored.
                problemFoodsInput.setOnEditorActionListener((v, actionId, event) -> onCustomFoodEntered(v, actionId, event));
                break;
            case 10:         //Reduce the number of foods avoided
                showQuestionLayout(otherFoods, questionLayouts);

                // Holds the comma-separated food answers passed by newInstanceWithRemovedFoods.
                // When it is absent, foodAnswers stays the empty list from the constructor and no
                // option is labelled.
                String answersFromQround3 = getArguments().getString("TEST");
                String delims = "\\s*,\\s*";
                // The pattern also swallows spaces around each comma, and split drops trailing
                // empty pieces. So "Dairy, Meat, " becomes [Dairy, Meat], while an empty string
                // yields one empty entry.
                if (answersFromQround3 != null){foodAnswers = Arrays.asList(answersFromQround3.split(delims));} //splits the comma-separated foods so the options below can be populated

                CheckedTextView answer1 = (CheckedTextView) view.findViewById(R.id.answer_1);
                CheckedTextView answer2 = (CheckedTextView) view.findViewById(R.id.answer_2);
                CheckedTextView answer3 = (CheckedTextView) view.findViewById(R.id.answer_3);
                CheckedTextView answer4 = (CheckedTextView) view.findViewById(R.id.answer_4);
                CheckedTextView answer5 = (CheckedTextView) view.findViewById(R.id.answer_5);
                CheckedTextView answer6 = (CheckedTextView) view.findViewById(R.id.answer_6);
                CheckedTextView answer7 = (CheckedTextView) view.findViewById(R.id.answer_7);
                CheckedTextView answer8 = (CheckedTextView) view.findViewById(R.id.answer_8);
                CheckedTextView answer9 = (CheckedTextView) view.findViewById(R.id.answer_9);
                CheckedTextView answer10 = (CheckedTextView) view.findViewById(R.id.answer_10);
                CheckedTextView answer11 = (CheckedTextView) view.findViewById(R.id.answer_11);
                CheckedTextView answer12 = (CheckedTextView) view.findViewById(R.id.answer_12);
                CheckedTextView answer13 = (CheckedTextView) view.findViewById(R.id.answer_13);
                CheckedTextView answer14 = (CheckedTextView) view.findViewById(R.id.answer_14);
                CheckedTextView answer15 = (CheckedTextView) view.findViewById(R.id.answer_15);

                removedFoodsChipGroup = view.findViewById(R.id.removed_foods_chip_group);

                // Only 15 option views exist, so the loop below needs at most 15 food names.
                removedFoodOptions = new CheckedTextView[]{answer1, answer2, answer3, answer4, answer5, answer6, answer7, answer8, answer9, answer10, answer11, answer12, answer13, answer14, answer15};

                // Each passed food makes the next option visible and labels it, filling options
                // from the first one in order.
                int choice = 0;
                for (String s : foodAnswers) {
                    removedFoodOptions[choice].setVisibility(View.VISIBLE);
                    removedFoodOptions[choice].setText(s);
                    // The loop counter changes, so a per-iteration copy is captured. Each listener
                    // then opens the option at its own position.
                    int position = choice;
                    removedFoodOptions[choice].setOnClickListener(v -> onRemovedFoodClicked(position, v));
                    choice++;
                }
                removedFoodInput = view.findViewById(R.id.question_other_removed_food);
                removedFoodInput.setOnEditorActionListener((v, actionId, event) -> onCustomRemovedFoodEntered(v, actionId, event));
                break;
            case 11:         //Rating 0-10 how much pain does the user feel
                showQuestionLayout(questionAbdominalPain, questionLayouts);

                SeekBar abSeekBar = (SeekBar) view.findViewById(R.id.abdominal_pain_seekbar);
                SeekBar bloatingSeekBar = (SeekBar) view.findViewById(R.id.bloating_seekbar);

                // Set before the listeners are attached, so no change callback fires now and the
                // number labels are first placed when a bar is moved.
                abSeekBar.setProgress(5);
                bloatingSeekBar.setProgress(5);

                abSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // The score is read from the bar itself. Its range is 0 to 10 only if the
                        // layout sets that maximum, and applyScoreColor assumes that range.
                        abdominalPainScore = abSeekBar.getProgress();
                        // The track length excludes the thumb offset at each end. For example,
                        // width 600 and offset 30 give 540, and progress 5 of max 10 then gives a
                        // thumb position of 540 * 5 / 10 = 270.
                        int seekbarWidth = (seekBar.getWidth() - 2 * seekBar.getThumbOffset());
                        // Multiplying before dividing keeps integer precision. Dividing first
                        // would give 540 * (5 / 10) = 0.
                        int thumbPosition = seekbarWidth * progress / seekBar.getMax();

                        TextView abPainSeekbarText = (TextView) view.findViewById(R.id.ab_pain_seekbar_text);
                        abPainSeekbarText.setText("" + progress);
                        // Centres the label over the thumb: bar x + 270 − 30 in the example above.
                        abPainSeekbarText.setX(seekBar.getX() + thumbPosition - seekBar.getThumbOffset());
                        // Colours the number by severity band for the new value.
                        applyScoreColor(progress, abPainSeekbarText);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                bloatingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Same calculation as the abdominal-pain bar above, applied to the
                        // bloating bar and its label.
                        bloatingScore = bloatingSeekBar.getProgress();
                        int seekbarWidth = (seekBar.getWidth() - 2 * seekBar.getThumbOffset());
                        int thumbPosition = seekbarWidth * progress / seekBar.getMax();

                        TextView bloatingSeekbarText = (TextView) view.findViewById(R.id.bloating_seekbar_text);
                        bloatingSeekbarText.setText("" + progress);
                        bloatingSeekbarText.setX(seekBar.getX() + thumbPosition - seekBar.getThumbOffset());
                        applyScoreColor(progress, bloatingSeekbarText);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                break;
            case 12:         //How many bowl movements does the user have
                showQuestionLayout(round4Q7, questionLayouts);

                CheckedTextView oncePerWeek = (CheckedTextView) view.findViewById(R.id.question_once_per_week);
                CheckedTextView everyOtherDay = (CheckedTextView) view.findViewById(R.id.question_every_other_day);
                CheckedTextView daily = (CheckedTextView) view.findViewById(R.id.question_daily);
                CheckedTextView multipleADay = (CheckedTextView) view.findViewById(R.id.question_multiple_a_day);
                CheckedTextView varies = (CheckedTextView) view.findViewById(R.id.question_it_varies);

                // Marks the question as unanswered until an option is chosen, replacing the
                // field's initial 3.
                poopFrequency = 0;

                // Each option gets the other four, so its handler can uncheck them and keep only
                // one choice checked.
                oncePerWeek.setOnClickListener(v -> selectPoopOnceWeekly(oncePerWeek, everyOtherDay, daily, multipleADay, varies, v));
                everyOtherDay.setOnClickListener(v -> selectPoopEveryOtherDay(everyOtherDay, oncePerWeek, daily, multipleADay, varies, v));
                daily.setOnClickListener(v -> selectPoopDaily(daily, everyOtherDay, oncePerWeek, multipleADay, varies, v));
                multipleADay.setOnClickListener(v -> selectPoopMultipleDaily(multipleADay, everyOtherDay, daily, oncePerWeek, varies, v));
                varies.setOnClickListener(v -> selectPoopVaries(varies, everyOtherDay, daily, multipleADay, oncePerWeek, v));
                break;
            case 13:         //What symptoms does the user experience
                showQuestionLayout(moreInfo, questionLayouts);

                CheckedTextView bloato = (CheckedTextView) view.findViewById(R.id.answer_bloating);
                CheckedTextView constipationButton = (CheckedTextView) view.findViewById(R.id.answer_constipation);
                CheckedTextView flatulenceButton = (CheckedTextView) view.findViewById(R.id.answer_flatulence);
                CheckedTextView abdominalPain = (CheckedTextView) view.findViewById(R.id.answer_abdominal_pain);
                CheckedTextView diarrhea = (CheckedTextView) view.findViewById(R.id.answer_diarrhea);
                CheckedTextView heartburn = (CheckedTextView) view.findViewById(R.id.answer_heartburn);
                CheckedTextView cramps = (CheckedTextView) view.findViewById(R.id.answer_cramps);
                CheckedTextView fatigue = (CheckedTextView) view.findViewById(R.id.answer_fatigue);
                CheckedTextView nausea  = (CheckedTextView) view.findViewById(R.id.answer_nausea);

                symptomChipGroup = view.findViewById(R.id.symptom_chip_group);

                // Assigning this array is what routes chips from addChip and onChipClosed to the
                // symptom chip group.
                symptomOptions = new CheckedTextView[]{bloato, constipationButton, flatulenceButton, abdominalPain, diarrhea, heartburn, cramps, fatigue, nausea};
                bloato.setOnClickListener(v -> onBloatingClicked(bloato, v));
                constipationButton.setOnClickListener(v -> onConstipationClicked(constipationButton, v));
                flatulenceButton.setOnClickListener(v -> onFlatulenceClicked(flatulenceButton, v));
                abdominalPain.setOnClickListener(v -> onAbdominalPainClicked(abdominalPain, v));
                diarrhea.setOnClickListener(v -> onDiarrheaClicked(diarrhea, v));
                heartburn.setOnClickListener(v -> onHeartburnClicked(heartburn, v));
                cramps.setOnClickListener(v -> onCrampsClicked(cramps, v));
                fatigue.setOnClickListener(v -> onFatigueClicked(fatigue, v));
                nausea.setOnClickListener(v -> onNauseaClicked(nausea, v));

                commonSymptomsInput = (AutoCompleteTextView) view.findViewById(R.id.question_common_symptoms);
                commonSymptomsInput.setOnEditorActionListener((v, actionId, event) -> onCommonSymptomEntered(v, actionId, event));
                break;
            case 14:        //6 week protocol
                showQuestionLayout(LeastIntolerance, questionLayouts);

                CheckedTextView sixWeeks = (CheckedTextView) view.findViewById(R.id.question_6WP_yes);
                CheckedTextView skip = (CheckedTextView) view.findViewById(R.id.question_6WP_no);

                // This cast requires the hosting activity to be a QuestionnaireActivity; the
                // handlers use it to show the next screen.
                QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();

                sixWeeks.setOnClickListener(v -> selectSixWeekProtocol(sixWeeks, skip, activity, v));
                skip.setOnClickListener(v -> deselectSixWeekProtocol(skip, sixWeeks, activity, v));
                break;
            default:
                break;
        }

        // Runs for every case after the switch, so the index must be in 0 to 14 or the array
        // lookup throws.
        questionTextView.setText(questionTitles[questionIndex]);
        questionExplanationTextView.setText(questionExplanations[questionIndex]);
        return view;
    }

    /**
     * A second click on the checked option only unchecks it: hasDevice keeps its value and the
     * host is not told. A new selection records the value, notifies the host with the zero-based
     * index, then refreshes progress.
     */
    private void selectDeviceYes(CheckedTextView deviceYes, CheckedTextView deviceNo, View v) {
        if (deviceYes.isChecked()) {
            deviceYes.setChecked(false);
        } else {
            deviceYes.setChecked(true);
            deviceNo.setChecked(false);
            hasDevice = true;
            host.onQuestionAnswered(questionIndex);
            host.refreshProgress();
        }
    }

    /**
     * Mirror of selectDeviceYes with the roles swapped, so at most one of the two options is
     * checked.
     */
    private void selectDeviceNo(CheckedTextView deviceNo, CheckedTextView deviceYes, View v) {
        if (deviceNo.isChecked()) {
            deviceNo.setChecked(false);
        } else {
            deviceNo.setChecked(true);
            deviceYes.setChecked(false);
            hasDevice = false;
            host.onQuestionAnswered(questionIndex);
            host.refreshProgress();
        }
    }

    /**
     * CheckBox toggles its own state before the click listener runs. Each motivation handler then
     * stores its code and unchecks the other boxes: known intolerance 1, suspected 2, IBS 3,
     * general interest 4, optimising digestion 5, other 6. The code is stored even when the click
     * just unchecked the box, and none of these handlers notifies the host.
     */
    private void selectOtherMotivation(CheckBox knownFi, CheckBox suspectedFi, CheckBox ibs, CheckBox digestion, CheckBox interest, View v) {
        motivation = 6;
        knownFi.setChecked(false);
        suspectedFi.setChecked(false);
        ibs.setChecked(false);
        digestion.setChecked(false);
        interest.setChecked(false);

    }

    /**
     * The call sites pass the other boxes in varying order, so parameter names may not match the
     * boxes they receive. Every received box is unchecked, so the result is the same.
     */
    private void selectOptimisingDigestion(CheckBox knownFi, CheckBox ibs, CheckBox suspectedFi, CheckBox interest, CheckBox other, View v) {
        motivation = 5;
        knownFi.setChecked(false);
        suspectedFi.setChecked(false);
        ibs.setChecked(false);
        interest.setChecked(false);
        other.setChecked(false);
    }

    private void selectGeneralInterest(CheckBox knownFi, CheckBox ibs, CheckBox suspectedFi, CheckBox optimisingDi, CheckBox other, View v) {
        motivation = 4;
        knownFi.setChecked(false);
        suspectedFi.setChecked(false);
        ibs.setChecked(false);
        optimisingDi.setChecked(false);
        other.setChecked(false);
    }

    /**
     * The caller passes interest and digestion into the generalInterest and optimisingDi slots, so
     * the names here match.
     */
    private void selectManageIbs(CheckBox knownFi, CheckBox suspectedFi, CheckBox generalInterest, CheckBox optimisingDi, CheckBox other, View v) {
        motivation = 3;
        knownFi.setChecked(false);
        suspectedFi.setChecked(false);
        generalInterest.setChecked(false);
        optimisingDi.setChecked(false);
        other.setChecked(false);
    }

    private void selectSuspectedFoodIntolerance(CheckBox knownFi, CheckBox ibs, CheckBox generalInterest, CheckBox optimisingDi, CheckBox other, View v) {
        motivation = 2;
        knownFi.setChecked(false);
        ibs.setChecked(false);
        generalInterest.setChecked(false);
        optimisingDi.setChecked(false);
        other.setChecked(false);
    }

    /**
     * The lowest code, 1, belongs to this box. Codes rise in the order the handlers are listed
     * upward, ending at 6 for "other".
     */
    private void selectKnownFoodIntolerance(CheckBox suspectedFi, CheckBox ibs, CheckBox generalInterest, CheckBox optimisingDi, CheckBox other, View v) {
        motivation = 1;
        suspectedFi.setChecked(false);
        ibs.setChecked(false);
        generalInterest.setChecked(false);
        optimisingDi.setChecked(false);
        other.setChecked(false);
    }

    /**
     * On a new selection, the answer is stored and the host is notified before navigation. The
     * onboarding fragment then shown receives true, the same flag stored in sixWeekProtocol.
     * Unlike the device and sex questions, progress is not refreshed here.
     */
    private void selectSixWeekProtocol(CheckedTextView sixWeeks, CheckedTextView skip, QuestionnaireActivity activity, View v) {
        if (sixWeeks.isChecked()) {
            sixWeeks.setChecked(false);
        } else {
            sixWeeks.setChecked(true);
            skip.setChecked(false);
            sixWeekProtocol = true;

            host.onQuestionAnswered(questionIndex);

            activity.displayFragment(SixWpOnboardingFragment.newInstance(true), "6wpIntro", false);
        }
    }

    /**
     * Same flow as selectSixWeekProtocol, but it stores false and passes false to the onboarding
     * fragment.
     */
    private void deselectSixWeekProtocol(CheckedTextView skip, CheckedTextView sixWeeks, QuestionnaireActivity activity, View v) {
        if (skip.isChecked()) {
            skip.setChecked(false);
        } else {
            skip.setChecked(true);
            sixWeeks.setChecked(false);
            sixWeekProtocol = false;

            host.onQuestionAnswered(questionIndex);

            activity.displayFragment(SixWpOnboardingFragment.newInstance(false), "6wpIntro", false);
        }
    }

    /**
     * The five frequency handlers share this pattern. A click on the checked option unchecks it
     * but keeps poopFrequency. Otherwise the clicked option is checked, the others are unchecked,
     * and a fixed code is stored: once weekly 1, every other day 2, daily 3, several daily 4,
     * varies 5.
     */
    private void selectPoopOnceWeekly(CheckedTextView oneWeek, CheckedTextView everyOtherDay, CheckedTextView poopDaily, CheckedTextView manyPoopDaily, CheckedTextView poopVaries, View v) {
        if (oneWeek.isChecked()) {
            oneWeek.setChecked(false);
        } else {
            oneWeek.setChecked(true);
            everyOtherDay.setChecked(false);
            poopDaily.setChecked(false);
            manyPoopDaily.setChecked(false);
            poopVaries.setChecked(false);
            poopFrequency = 1;
        }
    }

    private void selectPoopEveryOtherDay(CheckedTextView everyOtherDay, CheckedTextView oneWeek, CheckedTextView poopDaily, CheckedTextView manyPoopDaily, CheckedTextView poopVaries, View v) {
        if (everyOtherDay.isChecked()) {
            everyOtherDay.setChecked(false);
        } else {
            everyOtherDay.setChecked(true);
            oneWeek.setChecked(false);
            poopDaily.setChecked(false);
            manyPoopDaily.setChecked(false);
            poopVaries.setChecked(false);
            poopFrequency = 2;
        }
    }

    private void selectPoopDaily(CheckedTextView poopDaily, CheckedTextView everyOtherDay, CheckedTextView oneWeek, CheckedTextView manyPoopDaily, CheckedTextView poopVaries, View v) {
        if (poopDaily.isChecked()) {
            poopDaily.setChecked(false);
        } else {
            poopDaily.setChecked(true);
            everyOtherDay.setChecked(false);
            oneWeek.setChecked(false);
            manyPoopDaily.setChecked(false);
            poopVaries.setChecked(false);
            poopFrequency = 3;
        }
    }

    private void selectPoopMultipleDaily(CheckedTextView manyPoopDaily, CheckedTextView everyOtherDay, CheckedTextView poopDaily, CheckedTextView oneWeek, CheckedTextView poopVaries, View v) {
        if (manyPoopDaily.isChecked()) {
            manyPoopDaily.setChecked(false);
        } else {
            manyPoopDaily.setChecked(true);
            everyOtherDay.setChecked(false);
            poopDaily.setChecked(false);
            oneWeek.setChecked(false);
            poopVaries.setChecked(false);
            poopFrequency = 4;
        }
    }

    private void selectPoopVaries(CheckedTextView poopVaries, CheckedTextView everyOtherDay, CheckedTextView poopDaily, CheckedTextView manyPoopDaily, CheckedTextView oneWeek, View v) {
        if (poopVaries.isChecked()) {
            poopVaries.setChecked(false);
        } else {
            poopVaries.setChecked(true);
            everyOtherDay.setChecked(false);
            poopDaily.setChecked(false);
            manyPoopDaily.setChecked(false);
            oneWeek.setChecked(false);
            poopFrequency = 5;
        }
    }

    /**
     * The four sex handlers share this pattern. A repeat click only unchecks and keeps gender. A
     * new pick checks it, unchecks the other three, stores its label, notifies the host with the
     * zero-based index and refreshes progress.
     */
    private void selectMale(CheckedTextView male, CheckedTextView female, CheckedTextView otherGender, CheckedTextView preferNotToSay, View v) {
        if (male.isChecked()) {
            male.setChecked(false);
        } else {
            male.setChecked(true);
            female.setChecked(false);
            otherGender.setChecked(false);
            preferNotToSay.setChecked(false);
            gender = "Male";
            host.onQuestionAnswered(questionIndex);
            host.refreshProgress();
        }
    }

    private void selectFemale(CheckedTextView female, CheckedTextView male, CheckedTextView otherGender, CheckedTextView preferNotToSay, View v) {
        if (female.isChecked()) {
            female.setChecked(false);
        } else {
            female.setChecked(true);
            male.setChecked(false);
            otherGender.setChecked(false);
            preferNotToSay.setChecked(false);
            gender = "Female";
            host.onQuestionAnswered(questionIndex);
            host.refreshProgress();
        }
    }

    private void selectOtherGender(CheckedTextView otherGender, CheckedTextView female, CheckedTextView male, CheckedTextView preferNotToSay, View v) {
        if (otherGender.isChecked()) {
            otherGender.setChecked(false);
        } else {
            female.setChecked(false);
            male.setChecked(false);
            otherGender.setChecked(true);
            preferNotToSay.setChecked(false);
            gender = "Other";
            host.onQuestionAnswered(questionIndex);
            host.refreshProgress();
        }
    }

    private void selectPreferNotToSay(CheckedTextView preferNotToSay, CheckedTextView female, CheckedTextView male, CheckedTextView otherGender, View v) {
        if (preferNotToSay.isChecked()) {
            preferNotToSay.setChecked(false);
        } else {
            female.setChecked(false);
            male.setChecked(false);
            otherGender.setChecked(false);
            preferNotToSay.setChecked(true);
            gender = "Prefer not to say";
            host.onQuestionAnswered(questionIndex);
            host.refreshProgress();
        }
    }

    /**
     * Reads the picker instead of the new-value argument; both give the same number after a
     * change.
     */
    private void onBirthYearChanged(NumberPicker yearPicker, NumberPicker numberPicker, int i0, int i1) {
        birthYear = yearPicker.getValue();
    }

    /**
     * Installed on the main height picker while feet are shown. Its effect is the same as
     * onHeightCmChanged: the picker value goes into heightCm, which then means feet.
     */
    private void onHeightChanged(NumberPicker picker, NumberPicker NumberPicker, int i0, int i1) {
        heightCm = picker.getValue();
    }

    private void onHeightCmChanged(NumberPicker picker, NumberPicker NumberPicker, int i0, int i1) {
        heightCm = picker.getValue();
    }

    private void onHeightInchesChanged(NumberPicker picker, NumberPicker NumberPicker, int i0, int i1) {
        heightInches = picker.getValue();
    }

    private void onWeightChanged(NumberPicker picker, NumberPicker NumberPicker, int i0, int i1) {
        weightValue = picker.getValue();
    }

    /**
     * The first parameter is the unit picker, so heightUnit becomes 0 for cm or 1 for feet. Both
     * branches reset the main picker and copy its value into heightCm, so a centimetre value is
     * never read as feet or the reverse. For example, switching to feet gives the range 3 to 7 and
     * 5 ft, and switching back gives 170 cm.
     */
    private void onHeightUnitChanged(NumberPicker heightPicker, NumberPicker heightCmPicker, NumberPicker heightInchPicker, View view, NumberPicker NumberPicker, int i0, int i1) {
        heightUnit = heightPicker.getValue();
        if (heightUnit == 1) {
            // the main picker shows feet in this mode
            heightCmPicker.setMaxValue(7);
            heightCmPicker.setMinValue(3);
            heightCmPicker.setValue(5);
            heightInchPicker.setVisibility(View.VISIBLE);
            heightCm = heightCmPicker.getValue();

            // The feet-mode listener stays installed after switching back to centimetres. It
            // writes heightCm the same way, so no reinstall is needed.
            heightCmPicker.setOnValueChangedListener((NumberPicker2, oldVal, newVal) -> onHeightChanged(heightCmPicker, NumberPicker2, oldVal, newVal));
        } else {
            heightCmPicker.setMaxValue(230);
            heightCmPicker.setMinValue(120);
            heightCmPicker.setValue(170);
            // heightInches keeps its last value while hidden, but getAnswerText ignores it when
            // heightUnit is 0.
            heightInchPicker.setVisibility(View.GONE);
            heightCm = heightCmPicker.getValue();
        }
    }

    /**
     * Only the unit flag changes; weightValue keeps the number shown in the picker.
     */
    private void onWeightUnitChanged(NumberPicker weightUnitPicker, NumberPicker NumberPicker, int i0, int i1) {
        weightUnit = weightUnitPicker.getValue();
    }

    /**
     * Hides every listed root first, so exactly one question is visible even if the layout file
     * leaves several visible.
     */
    private void showQuestionLayout(LinearLayout questionLayout, LinearLayout[] layouts) {
        for (int i = 0; i < layouts.length; i++) {
            layouts[i].setVisibility(View.GONE);
        }
        questionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog opens at the shared calendar's time. That is the current time at first, then the
     * last time picked in either dialog.
     */
    private void showBedTimePicker(EditText edt_bedTime, boolean is24Hour, View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (timePickerDialog1, selectedHour, selectedMinute) -> onBedTimeSet(edt_bedTime, timePickerDialog1, selectedHour, selectedMinute),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), is24Hour);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Rebuilds the calendar on its existing date with the picked hour and minute, and zero
     * seconds. The same calendar feeds the minutes-of-day value stored in the field and the text
     * shown in the field.
     */
    private void onBedTimeSet(EditText edt_bedTime, TimePicker timePickerDialog1, int hourOfDay, int minute) {
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                hourOfDay,
                minute);

        long time = calendar.getTimeInMillis();
        // The long result of AppUtils.getMinutesOfDay is cast to int for the field.
        int minutes = (int) AppUtils.getMinutesOfDay(time);
        edt_bedTime.setText(AppUtils.formatTime(calendar));
        bedTimeMinutes = minutes;
    }

    private void showWakeTimePicker(EditText wakeupTime, boolean is24Hour, View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (timePickerDialog1, selectedHour, selectedMinute) -> onWakeTimeSet(wakeupTime, timePickerDialog1, selectedHour, selectedMinute),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), is24Hour);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Same steps as onBedTimeSet, storing the result in wakeTimeMinutes and the wake-up field
     * instead.
     */
    private void onWakeTimeSet(EditText wakeupTime, TimePicker timePickerDialog1, int hourOfDay, int minute) {
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                hourOfDay,
                minute);

        long time = calendar.getTimeInMillis();
        int minutes = (int) AppUtils.getMinutesOfDay(time);
        wakeupTime.setText(AppUtils.formatTime(calendar));
        wakeTimeMinutes = minutes;
    }

    /**
     * CheckBox has already toggled when onClick fires, so isChecked gives the new state. The list
     * is saved in toString form, for example "[Breakfast, Dinner]", under the key "Meals user has
     * chosen".
     */
    private void onBreakfastToggled(CheckBox breakfast, SharedPreferences sharedPreferences, View v) {
        if (breakfast.isChecked()) {
            meals.add(breakfastLabel);
        } else {
            // List.remove(Object) removes only the first equal entry.
            meals.remove(breakfastLabel);
        }
        sharedPreferences.edit().putString("Meals user has chosen", String.valueOf(meals)).apply();
    }

    /**
     * The lunch, dinner and snack handlers follow onBreakfastToggled, each adding or removing its
     * own label and saving the whole list.
     */
    private void onLunchToggled(CheckBox breakfast, SharedPreferences sharedPreferences, View v) {
        if (breakfast.isChecked()) {
            meals.add(lunchLabel);
        } else {
            meals.remove(lunchLabel);
        }
        sharedPreferences.edit().putString("Meals user has chosen", String.valueOf(meals)).apply();
    }

    private void onDinnerToggled(CheckBox breakfast, SharedPreferences sharedPreferences, View v) {
        if (breakfast.isChecked()) {
            meals.add(dinnerLabel);
        } else {
            meals.remove(dinnerLabel);
        }
        sharedPreferences.edit().putString("Meals user has chosen", String.valueOf(meals)).apply();
    }

    private void onSnacksToggled(CheckBox breakfast, SharedPreferences sharedPreferences, View v) {
        if (breakfast.isChecked()) {
            meals.add(snacksLabel);
        } else {
            meals.remove(snacksLabel);
        }
        sharedPreferences.edit().putString("Meals user has chosen", String.valueOf(meals)).apply();
    }

    /**
     * With integer progress, the bands work out to 0–3 low, 4–6 medium and 7–10 high. For example,
     * 3 is below 3.5 and gets the low colour. A value outside 0–10 leaves the colour unchanged.
     */
    private void applyScoreColor(int progress, TextView textView) {
        if (progress < 3.5 && progress >= 0) {
            textView.setTextColor(getResources().getColor(R.color.low_result));
        } else if (3.5 <= progress && progress < 7) {
            textView.setTextColor(getResources().getColor(R.color.med_result));
        } else if (progress >= 7 && progress <= 10) {
            textView.setTextColor(getResources().getColor(R.color.high_result));
        }
    }

    /**
     * The food and symptom click handlers only forward their view to selectOption; the view
     * argument is not used.
     */
    private void onDairyClicked(CheckedTextView dairy, View v) {
        selectOption(dairy);
    }

    private void onMeatClicked(CheckedTextView meat, View v) {
        selectOption(meat);
    }

    private void onEggsClicked(CheckedTextView eggs, View v) {
        selectOption(eggs);
    }

    private void onHighFatClicked(CheckedTextView highFat, View v) {
        selectOption(highFat);
    }

    private void onBreadClicked(CheckedTextView bread, View v) {
        selectOption(bread);
    }

    private void onPastaClicked(CheckedTextView pasta, View v) {
        selectOption(pasta);
    }

    private void onBeansClicked(CheckedTextView beans, View v) {
        selectOption(beans);
    }

    private void onSweetenersClicked(CheckedTextView zeroCalories, View v) {
        selectOption(zeroCalories);
    }

    private void onSodasClicked(CheckedTextView sodas, View v) {
        selectOption(sodas);
    }

    private void onGarlicOnionsClicked(CheckedTextView garlicOnions, View v) {
        selectOption(garlicOnions);
    }

    private void onFruitClicked(CheckedTextView fruit, View v) {
        selectOption(fruit);
    }

    private void onDriedFruitClicked(CheckedTextView driedFruit, View v) {
        selectOption(driedFruit);
    }

    /**
     * Looks up the option by the position captured when question 10 labelled it, instead of
     * receiving the view directly.
     */
    private void onRemovedFoodClicked(int position, View v) {
        selectOption(removedFoodOptions[position]);
    }

    private void onSpicyFoodClicked(CheckedTextView spicyFood, View v) {
        selectOption(spicyFood);
    }

    private void onAlcoholClicked(CheckedTextView alcohol, View v) {
        selectOption(alcohol);
    }

    private void onCoffeeClicked(CheckedTextView coffee, View v) {
        selectOption(coffee);
    }

    private void onConstipationClicked(CheckedTextView constipationButton, View v) {
        selectOption(constipationButton);
    }

    private void onBloatingClicked(CheckedTextView bloato, View v) {
        selectOption(bloato);
    }


    private void onFlatulenceClicked(CheckedTextView flatulenceButton, View v) {
        selectOption(flatulenceButton);
    }

    private void onAbdominalPainClicked(CheckedTextView abdominalPain, View v) {
        selectOption(abdominalPain);
    }

    private void onDiarrheaClicked(CheckedTextView diarrhea, View v) {
        selectOption(diarrhea);
    }

    private void onHeartburnClicked(CheckedTextView heartburn, View v) {
        selectOption(heartburn);
    }

    private void onFatigueClicked(CheckedTextView fatigue, View v) {
        selectOption(fatigue);
    }

    private void onCrampsClicked(CheckedTextView cramps, View v) {
        selectOption(cramps);
    }

    private void onNauseaClicked(CheckedTextView nausea, View v) {
        selectOption(nausea);
    }

    /**
     * Only checks, never unchecks, so clicking an already checked option does nothing and cannot
     * add a second chip. Unchecking happens only when the option's chip is closed.
     */
    private void selectOption(CheckedTextView answer) {
        if (!answer.isChecked()) {
            answer.setChecked(true);
            // The chip text is the option's displayed text, which is what onChipClosed later
            // compares to find the option again.
            addChip(answer.getText().toString());
        }
    }

    private void addChip(String option) {

        // Captured by the chip's close listener, so closing the chip later can rewrite the stored
        // removed-food string.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Converts 35 dp to pixels for the chip's minimum height; at a density of 2.0 this gives
        // 70 px.
        float newPixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        Chip chip = new Chip(getContext());
        chip.setText(option);
        chip.setTextAppearanceResource(R.style.ChipTextStyle);
        chip.setCloseIconResource(R.drawable.ic_close_chip);
        chip.setCloseIconVisible(true);
        // A null tint keeps the close icon drawable's own colours.
        chip.setCloseIconTint(null);
        chip.setChipMinHeight(newPixelValue);
        chip.setChipCornerRadius(10);

        chip.setOnCloseIconClickListener(v -> onChipClosed(chip, sharedPreferences, v));

        // Only one option array is set per instance, so each chip goes to the group of the
        // question shown. For problem foods, the host is also told that chips exist.
        if (foodOptions != null) {
            host.setChipsEnabled(true);
            foodChipGroup.addView(chip);
        }

        if (symptomOptions != null) {
            symptomChipGroup.addView(chip);
        }

        if (removedFoodOptions != null) {
            removedFoodsChipGroup.addView(chip);
            // Appends "option, " and saves the whole string under key "10", which
            // getAnswerText(10) reads back. For example, "" becomes "Dairy, ", then "Dairy, Meat,
            // ".
            correctRemovedFoodAnswerFormatting = correctRemovedFoodAnswerFormatting + option + ", ";//keeps the answer as a comma-separated list
            sharedPreferences.edit().putString(String.valueOf(10), correctRemovedFoodAnswerFormatting).apply();
        }
    }

    /**
     * Undoes a chip. The chip is removed from its group, the option with the same text is
     * unchecked, and the text is removed from the typed-entry list. For removed foods, the stored
     * comma string is also rewritten.
     */
    private void onChipClosed(Chip chip, SharedPreferences sharedPreferences, View v) {
        String option = chip.getText().toString();

        if (foodOptions != null) {
            foodChipGroup.removeView(chip);
            // The match is by displayed text, so a typed entry equal to an option's label also
            // unchecks that option.
            for (CheckedTextView eachFoodOption : foodOptions) {
                if (option.equals(eachFoodOption.getText().toString())) {
                    eachFoodOption.setChecked(false);
                }
            }
            if (customFoodAnswers != null) {
                // Removes the first equal entry, so a typed name that was entered twice still
                // leaves one copy after one chip closes.
                customFoodAnswers.remove(option);
            }
        }

        if (symptomOptions != null) {
            symptomChipGroup.removeView(chip);
            for (CheckedTextView eachSymptomOption : symptomOptions) {
                if (option.equals(eachSymptomOption.getText().toString())) {
                    eachSymptomOption.setChecked(false);
                }
            }
            if (symptomsCustomAnswers != null) {
                symptomsCustomAnswers.remove(option);
            }
        }

        if (removedFoodOptions != null) {
            removedFoodsChipGroup.removeView(chip);
            for (CheckedTextView eachRemovedFoodOption : removedFoodOptions) {
                if (option.equals(eachRemovedFoodOption.getText().toString())) {
                    eachRemovedFoodOption.setChecked(false);
                    // Each matching option drops its entry from the comma string, and the result
                    // is saved right away under key "10".
                    correctRemovedFoodAnswerFormatting = removeAnswerEntry(correctRemovedFoodAnswerFormatting, eachRemovedFoodOption.getText().toString());
                    sharedPreferences.edit().putString(String.valueOf(10), correctRemovedFoodAnswerFormatting).apply();
                }
            }
            if(customRemovedFoodAnswers != null) {
                customRemovedFoodAnswers.remove(option);
                // This runs for preset options too. If the name was already removed above,
                // removeAnswerEntry finds nothing and returns the string unchanged.
                correctRemovedFoodAnswerFormatting = removeAnswerEntry(correctRemovedFoodAnswerFormatting, option);
                sharedPreferences.edit().putString(String.valueOf(10), correctRemovedFoodAnswerFormatting).apply();
            }
        }
    }

    /**
     * Removes whole "name, " entries from a "A, B, " list, so a name that ends another is kept.
     */
    private String removeAnswerEntry(String answers, String name) {
        // Prepending ", " lets the first entry match like the others. For "Milk, Soy milk, " and
        // name "Milk", this gives ", Milk, Soy milk, ", then ", Soy milk, " after replace.
        // Searching for "milk" instead finds no ", milk, " and leaves the string as it was.
        String padded = (", " + answers).replace(", " + name + ", ", ", ");
        // Drops the two characters added above, giving "Soy milk, " in the example. An empty input
        // becomes ", " and then "".
        return padded.substring(2);
    }

    /**
     * The chip and the list must get the text before setText("") clears the field. An empty field
     * adds nothing. Returning false leaves the action to the default editor handling.
     */
    private boolean onCustomFoodEntered(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!problemFoodsInput.getText().toString().equals("")) {
                addChip(problemFoodsInput.getText().toString());
                problemFoodsInput.clearListSelection();
                customFoodAnswers.add(problemFoodsInput.getText().toString());
                problemFoodsInput.setText("");
            }
        }
        return false;
    }

    /**
     * Same steps as onCustomFoodEntered, sending the typed symptom to the symptom chip group and
     * symptomsCustomAnswers.
     */
    private boolean onCommonSymptomEntered(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!commonSymptomsInput.getText().toString().equals("")) {
                addChip(commonSymptomsInput.getText().toString());
                commonSymptomsInput.clearListSelection();
                symptomsCustomAnswers.add(commonSymptomsInput.getText().toString());
                commonSymptomsInput.setText("");
            }
        }
        return false;
    }

    /**
     * Same steps for a typed removed food. addChip also appends it to the stored comma string.
     */
    private boolean onCustomRemovedFoodEntered(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!removedFoodInput.getText().toString().equals("")) {
                addChip(removedFoodInput.getText().toString());
                removedFoodInput.clearListSelection();
                customRemovedFoodAnswers.add(removedFoodInput.getText().toString());
                removedFoodInput.setText("");
            }
        }
        return false;
    }

    /**
     * Puts ", " only between items, so ["Dairy", "Coffee"] gives "Dairy, Coffee" with no trailing
     * separator. An empty list gives "".
     */
    private String joinWithCommas(List<String> items) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Each case reads the fields filled by the same case in onCreateView. It is meaningful only
     * for this instance's own index and after its view was built; for example, case 2 needs
     * countryInput. Indexes outside 0 to 14 return "empty".
     */
    public String getAnswerText(int questionIndex) {
        String answer = "empty";
        switch (questionIndex) {
            case 0:
                // Booleans and codes are returned in String.valueOf form, for example "true" or
                // "3".
                answer = String.valueOf(hasDevice);
                break;
            case 1:
                answer = String.valueOf(motivation);
                break;
            case 2:
                // Returns the ISO code when the typed text matches a country name, or the text
                // itself otherwise.
                answer = findCountryCode(countryInput.getText().toString());
                break;
            case 3:
                answer = String.valueOf(birthYear);
                break;
            case 4:
                answer = gender;
                break;
            case 5:
                // In feet mode, 5 ft 6 in gives 5 * 30.48 + 6 * 2.54 = 167.64, which Math.round
                // turns into "168". Centimetres are returned as picked.
                if (heightUnit == 0) {
                    answer = String.valueOf(heightCm);
                } else {
                    // feet and inches converted to centimetres
                    answer = String.valueOf(Math.round(heightCm * 30.48 + heightInches * 2.54));
                }
                break;
            case 6:
                if (weightUnit == 0) {
                    answer = String.valueOf(weightValue);
                } else {
                    // Pounds are turned into kilograms as a double, so 176 gives "80.0" and most
                    // values give a long decimal. Kilograms stay a whole number string.
                    answer = String.valueOf(weightValue / 2.2);
                }
                break;
            case 7:
                // Wake time comes first, then bedtime, both in minutes after midnight; the
                // defaults give "450, 1380".
                answer = wakeTimeMinutes + ", " + bedTimeMinutes;
                break;
            case 8:
                answer = joinWithCommas(meals);
                break;
            case 9:
                // Rebuilding from the checked options plus typed entries means repeated calls
                // return the same list instead of growing it.
                foodAnswers.clear(); //clears earlier answers so they are not duplicated
                for (CheckedTextView optionView : foodOptions) {
                    if (optionView.isChecked()) {
                        foodAnswers.add(optionView.getText().toString());
                    }
                }
                if (!customFoodAnswers.isEmpty()){
                    foodAnswers.addAll(customFoodAnswers);}
                answer = joinWithCommas(foodAnswers);
                break;
            case 10:
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Reads the string that addChip and onChipClosed keep under key "10". It keeps its
                // trailing ", ", and "None" is returned when nothing was ever stored.
                answer = sharedPreferences.getString(String.valueOf(10), "None");
                break;
            case 11:
                // Pain score first, then bloating, each from 0 to 10; the defaults give "5, 5".
                answer = abdominalPainScore + ", " + bloatingScore;
                break;
            case 12:
                answer = String.valueOf(poopFrequency);
                break;
            case 13:
                symptomAnswers.clear();  //clears earlier answers so they are not duplicated
                // The same clear-and-rebuild as case 9, giving checked symptom labels first, then
                // typed symptoms in entry order.
                for (CheckedTextView optionView : symptomOptions) {
                    if (optionView.isChecked()) {
                        symptomAnswers.add(optionView.getText().toString());
                    }
                }
                if (!symptomsCustomAnswers.isEmpty()){
                    symptomAnswers.addAll(symptomsCustomAnswers);}
                answer = joinWithCommas(symptomAnswers);
                break;
            case 14:
                answer = String.valueOf(sixWeekProtocol);
                break;
        }

        return answer;
    }

    /**
     * Compares against display names in the default locale, the same ones offered by the dropdown.
     * The first match returns its two-letter code; free text that matches no country comes back
     * unchanged.
     */
    private String findCountryCode(String countryInput){
        String code = "";
        String[] locales = Locale.getISOCountries();
        for (String eachLocale : locales) {
            Locale obj = new Locale("", eachLocale);
            if (obj.getDisplayCountry().equals(countryInput)) {
                code = eachLocale;
                break;
            }
        }
        if (code.equals("")){
            return countryInput;
        }else{
            return code;
        }
    }

    // NumberPicker has no public setter for its divider, so it is set via reflection
    private void setDividerColor(NumberPicker picker, int color) {
        // Scanning all declared fields instead of asking for the field by name means a missing
        // field just leaves the loop without changing anything.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                // The field is private, so access must be opened before set. Any failure is
                // printed and ignored, leaving the picker's own divider.
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException | IllegalAccessException | Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
