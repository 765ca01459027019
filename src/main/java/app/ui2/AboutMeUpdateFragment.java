/*
 * Edits one "about me" answer, picked by the question id of the Answer passed to newInstance: sex
 * (1), year of birth (2), country (3), weight (4), height (5), common symptoms (10) or problem
 * foods (12). onCreate reads that Answer, treats a positive answered_on as an existing record
 * (compactMode), and restoreAnswer seeds the fields from the stored text or from defaults.
 * onCreateView then shows only the matching section and points the update button at its save
 * handler. Each save handler either updates the record keyed by the original timestamp or stores a
 * new one stamped now, uploads it, and pops the back stack. Symptoms and problem foods are held as
 * comma-separated strings that the chips and check options both edit.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.data.AnswerRepository;
import app.data.SymptomAdapter;

public class AboutMeUpdateFragment extends Fragment {

  /**
   * Chooses both the stored value restoreAnswer fills and the section onCreateView sets up; 0 (no
   * arguments) shows no section.
   */
  private int questionId;
  private String sex = "";
  private int yearOfBirth;
  private String country = "";
  private int weightKg;
  private int weightUnit;
  private int heightCm;
  private int heightUnit;
  private String problemFoods = "";
  private String commonSymptoms = "";

  /**
   * True when the passed Answer has answered_on > 0; it makes the save handlers call updateAnswer
   * instead of saveAnswer, and makes restoreAnswer read the stored text instead of defaults.
   */
  private boolean compactMode;
  /**
   * Timestamp of the existing answer; updateAnswer uses it both to find the record and as the time
   * on the replacement.
   */
  private long answeredOn;
  /**
   * Set only by enableCompactMode and read only in onCreateView for sizing; it is independent of
   * compactMode.
   */
  private boolean isCompact = false;
  private NestedScrollView scrollView;
  private LinearLayout foodProblemsLayout;
  private LinearLayout symptomsLayout;
  private LinearLayout weightLayout;
  private LinearLayout heightLayout;
  private LinearLayout yearLayout;
  private LinearLayout sexLayout;
  private LinearLayout countryLayout;
  private TextView titleView;
  private Button updateButton;
  /**
   * Stays null until setupProblemFoods runs; addChip and removeChipItem test it (and
   * symptomOptions) before touching chip groups, so those only change the list strings when the
   * section is not shown.
   */
  private CheckedTextView[] foodOptions;
  private CheckedTextView[] symptomOptions;
  private ChipGroup foodChipGroup;
  private ChipGroup symptomChipGroup;
  private AutoCompleteTextView commonSymptomInput;
  private AutoCompleteTextView problemFoodInput;

  /**
   * Splits on commas with any surrounding whitespace and appends only a missing item, with no
   * leading comma on an empty list: "Bloating, Nausea" plus "Nausea" stays unchanged, "" plus
   * "Fatigue" gives "Fatigue".
   */
  private String appendToList(String listStr, String item) {

    String[] array = listStr.split("\\s*,\\s*");
    List<String> list = Arrays.asList(array);
    if (!list.contains(item)) {
      if (!listStr.isEmpty())
        listStr += ",";
      listStr += item;
    }
    return listStr;
  }

  private void addChip(String containerId, String text) {

    // Needed because splitting an empty stored list yields one empty string, which the setup loops
    // pass here.
    if (text.length() == 0)
      return;

    float padding_in_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

    Chip chip = new Chip(Objects.requireNonNull(getContext()));
    chip.setText(text);
    // The tag is the label, so toggleOption can later find this chip with findViewWithTag.
    chip.setTag(text);
    chip.setTextAppearanceResource(R.style.ChipTextStyle);

    chip.setCloseIconResource(R.drawable.ic_close_chip);
    chip.setCloseIconVisible(true);
    chip.setCloseIconTint(null);
    chip.setChipMinHeight(padding_in_px);
    // The container id picks both the chip group and the list string; any other id builds a chip
    // that is added nowhere.
    if (containerId.equals("problem food chip")) {
      if (foodOptions != null) {
        foodChipGroup.addView(chip);
        // Scrolls down one pixel and back, leaving the final scroll position where it was.
        scrollView.scrollBy(0, 1);
        scrollView.scrollBy(0, -1);
      }
      // The list string is updated even when the chip group is absent, and a label already in the
      // list is not added twice.
      problemFoods = appendToList(problemFoods, text);
    }
    if (containerId.equals("common symptom chip")) {
      if (symptomOptions != null) {
        symptomChipGroup.addView(chip);
        scrollView.scrollBy(0, 1);
        scrollView.scrollBy(0, -1);
      }
      commonSymptoms = appendToList(commonSymptoms, text);
    }

    chip.setOnCloseIconClickListener(v -> onChipClosed(containerId, chip, v));
  }

  /**
   * Folds every checked preset option into commonSymptoms; typed entries are already there because
   * addChip appended them. Requires setupSymptoms to have filled symptomOptions.
   */
  private String collectCommonSymptoms() {

    for (CheckedTextView option : symptomOptions) {
      if (option.isChecked()) {
        String symptom = option.getText().toString();
        commonSymptoms = appendToList(commonSymptoms, symptom);
      }
    }
    return commonSymptoms;
  }

  /**
   * Reverse of setupCountry: scans all ISO codes for one whose display name in the default locale
   * equals the text; text with no match, such as a misspelt name, is returned and saved unchanged.
   */
  private String toCountryCode(String countryName) {
    String code = "";
    for (String isoCountryCode : Locale.getISOCountries()) {
      Locale locale = new Locale("", isoCountryCode);
      if (locale.getDisplayCountry().equals(countryName)) {
        code = isoCountryCode;
        break;
      }
    }
    return code.equals("") ? countryName : code;
  }

  /**
   * Same merge as collectCommonSymptoms, for foodOptions and problemFoods.
   */
  private String collectProblemFoods() {

    for (CheckedTextView option : foodOptions) {
      if (option.isChecked()) {
        String food = option.getText().toString();
        problemFoods = appendToList(problemFoods, food);
      }
    }
    return problemFoods;
  }

  /**
   * Flips the option, then adds a chip for a checked option or removes the chip whose tag equals
   * the label; the chip built first is replaced for both known container ids.
   */
  private void toggleOption(CheckedTextView option, String containerId) {

    String answer = option.getText().toString();

    option.setChecked(!option.isChecked());
    if (option.isChecked()) {
      addChip(containerId, answer);
    } else {
      Chip chip = new Chip(getContext());
      if (containerId.equals("problem food chip"))
        chip = foodChipGroup.findViewWithTag(answer);
      if (containerId.equals("common symptom chip"))
        chip = symptomChipGroup.findViewWithTag(answer);
      removeChipItem(containerId, chip);
    }
  }

  private void saveAnswer(int id, String answer) {

    // A new answer is stamped with the current time, unlike updateAnswer which keeps the original
    // one.
    long answeredOn = System.currentTimeMillis();

    // The host activity must be a HostActivity; the cast supplies both the repository context and
    // the user id.
    AnswerRepository repo = new AnswerRepository(((HostActivity) Objects.requireNonNull(getActivity())));
    int userId = ((HostActivity) getActivity()).getUserId();

    Answer updatedAnswer = new Answer(id, userId, answeredOn, answer);

    repo.saveAnswer(updatedAnswer, false);

    // Saving only records the answer locally; this call then sends whatever is pending.
    repo.uploadPendingAnswers();
  }

  private void onChipClosed(String containerId, Chip chip, View v) {
    removeChipItem(containerId, chip);
  }

  private void onSymptomClicked(CheckedTextView option, View v) {
    toggleOption(option, "common symptom chip");
  }

  private void scrollToBottom() {
    scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
  }

  /**
   * Acts only on the Done action with non-empty text: clears the field and turns the text into a
   * chip. Returns false, so the editor's own handling of the action still runs.
   */
  private boolean onSymptomSubmit(TextView v, int actionId, KeyEvent event) {

    String answer = commonSymptomInput.getText().toString();
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      if (!answer.equals("")) {
        commonSymptomInput.setText("");
        addChip("common symptom chip", answer);
        Handler handler = new Handler();
        // Delayed by 100 ms so the scroll runs after the new chip has been added and laid out,
        // bringing it into view.
        handler.postDelayed(() -> scrollToBottom(), 100);

      }
    }
    return false;
  }

  /**
   * Saves the merged symptom list as question 10, then passes the same list, split into labels, to
   * SymptomAdapter.syncSymptomLabels.
   */
  private void onSymptomsSave(View v) {

    if (compactMode) {
      updateAnswer(10, collectCommonSymptoms());
    } else {
      saveAnswer(10, collectCommonSymptoms());
    }
    // Update symptom adapter
    ArrayList<String> symptoms = new ArrayList<String>(Arrays.asList(commonSymptoms.split("\\s*,\\s*")));
    SymptomAdapter symptomAdapter = new SymptomAdapter(((HostActivity) getActivity()), -1);
    symptomAdapter.syncSymptomLabels(symptoms);

    getFragmentManager().popBackStack();
  }

  private void onCountrySave(AutoCompleteTextView t, View v) {

    String answer = t.getText().toString();

    if (compactMode) {
      updateAnswer(3, toCountryCode(answer));
    } else {
      saveAnswer(3, toCountryCode(answer));
    }

    getFragmentManager().popBackStack();
  }

  /**
   * Only the picker's current value is kept; the unit is applied at save time.
   */
  private void onHeightChanged(NumberPicker numberPicker, NumberPicker numberPicker1, int i, int i1) {

    heightCm = numberPicker.getValue();
  }

  private void onHeightUnitChanged(NumberPicker numberPicker, NumberPicker numberPicker1, int i, int i1) {
    heightUnit = numberPicker.getValue();
  }

  /**
   * Unit 0 is cm and is saved as is; unit 1 is inches, converted to centimetres and rounded: 70
   * becomes 177.8, saved as "178". The picker range 30..230 is the same for both units.
   */
  private void onHeightSave(View v) {

    String answer = "";
    if (heightUnit == 0) {
      answer = String.valueOf(heightCm);
    } else {
      answer = String.valueOf(Math.round(1 * heightCm * 2.54));
    }

    if (compactMode) {
      updateAnswer(5, answer);
    } else {
      saveAnswer(5, answer);
    }

    getFragmentManager().popBackStack();

  }

  private void onProblemFoodClicked(CheckedTextView option, View v) {
    toggleOption(option, "problem food chip");
  }

  private boolean onProblemFoodSubmit(TextView v, int actionId, KeyEvent event) {
    String answer = problemFoodInput.getText().toString();
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      if (!answer.equals("")) {
        problemFoodInput.setText("");
        addChip("problem food chip", answer);
      }
    }
    return false;
  }

  /**
   * Saves the merged problem-food list as question 12; the list string was kept current by addChip
   * and removeChipItem.
   */
  private void onFoodSave(View v) {
    if (compactMode) {
      updateAnswer(12, collectProblemFoods());
    } else {
      saveAnswer(12, collectProblemFoods());
    }
    getFragmentManager().popBackStack();
  }

  /**
   * The four sex options act as radio buttons that can also be cleared; clearing one does not
   * reset sex, so a later save still stores the last chosen value.
   */
  private void onMaleClicked(CheckedTextView male, CheckedTextView female, CheckedTextView other, CheckedTextView prefer_not, View v) {
    if (male.isChecked()) {
      male.setChecked(false);
    } else {
      male.setChecked(true);
      female.setChecked(false);
      other.setChecked(false);
      prefer_not.setChecked(false);
      sex = "Male";
    }
  }

  private void onFemaleClicked(CheckedTextView female, CheckedTextView male, CheckedTextView other, CheckedTextView prefer_not, View v) {

    if (female.isChecked()) {
      female.setChecked(false);
    } else {
      female.setChecked(true);
      male.setChecked(false);
      other.setChecked(false);
      prefer_not.setChecked(false);
      sex = "Female";
    }

  }

  private void onOtherClicked(CheckedTextView other, CheckedTextView female, CheckedTextView male, CheckedTextView prefer_not, View v) {

    if (other.isChecked()) {
      other.setChecked(false);
    } else {
      male.setChecked(false);
      female.setChecked(false);
      other.setChecked(true);
      prefer_not.setChecked(false);
      sex = "Other";
    }
  }

  private void onPreferNotToSayClicked(CheckedTextView prefer_not, CheckedTextView other, CheckedTextView female, CheckedTextView male, View v) {

    if (prefer_not.isChecked()) {
      prefer_not.setChecked(false);
    } else {
      male.setChecked(false);
      female.setChecked(false);
      other.setChecked(false);
      prefer_not.setChecked(true);
      sex = "Prefer not to say";
    }
  }

  private void onSexSave(View v) {
    if (compactMode) {
      updateAnswer(1, sex);
    } else {
      saveAnswer(1, sex);
    }
    getFragmentManager().popBackStack();
  }

  private void onWeightChanged(NumberPicker numberPicker, NumberPicker numberPicker1, int i, int i1) {
    weightKg = numberPicker.getValue();
  }

  private void onWeightUnitChanged(NumberPicker numberPicker, NumberPicker numberPicker1, int i, int i1) {
    weightUnit = numberPicker.getValue();
  }

  /**
   * Unit 0 is kg and is saved as is; unit 1 is pounds, divided by 2.20462 and rounded: 176 gives
   * about 79.83, saved as "80". The picker range 10..999 is the same for both units.
   */
  private void onWeightSave(View v) {

    String answer = "";
    if (weightUnit == 0) {
      answer = String.valueOf(weightKg);
    } else {
      answer = String.valueOf(Math.round((double) (1 * weightKg / 2.20462f)));
    }

    if (compactMode) {
      updateAnswer(4, answer);
    } else {
      saveAnswer(4, answer);
    }

    getFragmentManager().popBackStack();

  }

  private void onYearChanged(NumberPicker numberPicker, NumberPicker numberPicker1, int i, int i1) {
    yearOfBirth = numberPicker.getValue();
  }

  private void onYearSave(NumberPicker numberPicker, View v) {

    // Reads the picker directly rather than the yearOfBirth field, so the saved year is whatever
    // the picker shows at the moment of the click.
    String answer = String.valueOf(numberPicker.getValue());

    if (compactMode) {
      updateAnswer(2, answer);
    } else {
      saveAnswer(2, answer);
    }

    getFragmentManager().popBackStack();
  }

  /**
   * The Answer goes under "extra", which onCreate reads back to choose the question and the mode.
   */
  public static AboutMeUpdateFragment newInstance(Answer answer) {

    AboutMeUpdateFragment fragment = new AboutMeUpdateFragment();

    Bundle args = new Bundle();
    args.putParcelable("extra", answer);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Removes the chip from its group, unchecks any preset option with the same label, and drops the
   * label from the list string; with no group shown, only the string changes.
   */
  private void removeChipItem(String containerId, Chip chip) {

    String label = chip.getText().toString();

    if (containerId.equals("problem food chip")) {
      if (foodOptions != null) {
        foodChipGroup.removeView(chip);
        for (CheckedTextView option : foodOptions) {
          if (label.equals(option.getText().toString()))
            option.setChecked(false);
        }
      }
      problemFoods = removeListItem(problemFoods, label);
    }
    if (containerId.equals("common symptom chip")) {
      if (symptomOptions != null) {
        symptomChipGroup.removeView(chip);
        for (CheckedTextView option : symptomOptions) {
          if (label.equals(option.getText().toString()))
            option.setChecked(false);
        }
      }
      commonSymptoms = removeListItem(commonSymptoms, label);
    }

  }

  /**
   * Rebuilds the list through appendToList, which drops every entry equal to the item, merges
   * duplicates and normalises separators: "Bloating, Nausea, Cramps" minus "Nausea" gives
   * "Bloating,Cramps".
   */
  private String removeListItem(String listStr, String item) {

    String outputStr = "";
    String[] array = listStr.split("\\s*,\\s*");

    for (String str : array) {
      if (!str.equals(item)) {
        outputStr = appendToList(outputStr, str);
      }
    }
    return outputStr;
  }

  /**
   * Must run before any symptom toggle or save, since those read symptomOptions and
   * symptomChipGroup.
   */
  private void setupSymptoms(View v) {
    titleView.setText(R.string.user_settings_common_symptoms_text);
    symptomsLayout.setVisibility(View.VISIBLE);

    symptomChipGroup = v.findViewById(R.id.symptom_chip_group);

    CheckedTextView optionBloating = v.findViewById(R.id.answer_bloating);
    CheckedTextView optionConstipation = v.findViewById(R.id.answer_constipation);
    CheckedTextView optionFlatulence = v.findViewById(R.id.answer_flatulence);
    CheckedTextView optionPain = v.findViewById(R.id.answer_abdominal_pain);
    CheckedTextView optionDiarrhea = v.findViewById(R.id.answer_diarrhea);
    CheckedTextView optionHeart = v.findViewById(R.id.answer_heartburn);
    CheckedTextView optionCramps = v.findViewById(R.id.answer_cramps);
    CheckedTextView optionFatigue = v.findViewById(R.id.answer_fatigue);
    CheckedTextView optionNausea = v.findViewById(R.id.answer_nausea);

    symptomOptions = new CheckedTextView[]{optionBloating, optionConstipation, optionFlatulence, optionPain, optionDiarrhea, optionHeart, optionCramps,
        optionFatigue, optionNausea};

    for (CheckedTextView option : symptomOptions) {

      option.setOnClickListener((view) -> onSymptomClicked(option, view));

    }

    // Every stored entry becomes a chip, including free text that matches no preset option;
    // addChip leaves commonSymptoms unchanged here because each entry is already in it.
    String[] common_symptoms = commonSymptoms.split("\\s*,\\s*");

    for (String symptom : common_symptoms) {
      for (CheckedTextView option : symptomOptions) {
        if (symptom.equals(option.getText().toString())) {
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
          // While the preference "6wp walkthrough steps" is 3, a stored "Bloating" leaves its
          // option unchecked, though its chip is still added below.
          if (symptom.equals("Bloating") && preferences.getInt("6wp walkthrough steps", -1) == 3) {
            option.setChecked(false);
          } else {
            option.setChecked(true);
          }
        }
      }
      addChip("common symptom chip", symptom);
    }

    commonSymptomInput = v.findViewById(R.id.question_common_symptoms);

    commonSymptomInput.setOnEditorActionListener((textView, i, keyEvent) -> onSymptomSubmit(textView, i, keyEvent));

    updateButton.setText(R.string.update_common_symptoms);
    updateButton.setOnClickListener((view) -> onSymptomsSave(view));

  }

  /**
   * The dropdown lists the display names of all ISO countries in the default locale; the stored
   * value is an ISO code, shown through its display name.
   */
  private void setupCountry(View v, String countryName) {
    titleView.setText(R.string.user_settings_country);
    countryLayout.setVisibility(View.VISIBLE);
    updateButton.setText(R.string.update_country);

    // Autocomplete view for country names
    String iso[] = Locale.getISOCountries();

    ArrayList<String> countryList = new ArrayList<>();
    for (String isoCountryCode : iso) {
      Locale locale = new Locale("", isoCountryCode);

      countryList.add(locale.getDisplayCountry());
    }
    String[] countryArray = new String[countryList.size()];
    countryArray = countryList.toArray(countryArray);

    ArrayAdapter<String> adapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), android.R.layout.simple_dropdown_item_1line, countryArray);
    AutoCompleteTextView countrySpinner = v.findViewById(R.id.question_country);
    countrySpinner.setAdapter(adapter);
    Locale countryLocale = new Locale("", countryName);

    countrySpinner.setText(countryLocale.getDisplayCountry());
    updateButton.setOnClickListener((view) -> onCountrySave(countrySpinner, view));

  }

  /**
   * Looks up NumberPicker's private field "mSelectionDivider" by reflection and replaces it with a
   * solid drawable of the given colour. If no field has that name nothing changes; access errors
   * are printed and ignored.
   */
  private void tintPickerDivider(NumberPicker picker, int color) {

    final java.lang.reflect.Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
    for (java.lang.reflect.Field field : numberPickerFields) {
      if (field.getName().equals("mSelectionDivider")) {
        field.setAccessible(true);
        try {
          android.graphics.drawable.ColorDrawable colorDrawable = new android.graphics.drawable.ColorDrawable(color);
          field.set(picker, colorDrawable);
        } catch (IllegalArgumentException | IllegalAccessException | Resources.NotFoundException e) {
          e.printStackTrace();
        }
        break;
      }
    }

  }

  private void setupHeight(View v) {

    titleView.setText(R.string.user_settings_height);
    updateButton.setText(R.string.update_height);
    heightLayout.setVisibility(View.VISIBLE);
    NumberPicker heightPicker = v.findViewById(R.id.height_picker);
    heightPicker.setMaxValue(230);
    heightPicker.setMinValue(30);
    // The restored height, 170 by default, becomes the starting value.
    heightPicker.setValue(heightCm);
    tintPickerDivider(heightPicker, getResources().getColor(R.color.healthcare_primary));

    // Reads the value back so heightCm matches what the picker shows, even if the restored value
    // lay outside 30..230.
    heightCm = heightPicker.getValue();

    heightPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHeightChanged(heightPicker, picker, oldVal, newVal));
    NumberPicker heightUnitPicker = v.findViewById(R.id.height_unit_picker);
    heightUnitPicker.setMinValue(0);
    heightUnitPicker.setMaxValue(1);
    // Read before any change, so heightUnit starts at the picker's initial position, shown as
    // "cm".
    heightUnit = heightUnitPicker.getValue();
    heightUnitPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHeightUnitChanged(heightUnitPicker, picker, oldVal, newVal));
    heightUnitPicker.setDisplayedValues(new String[]{"cm", "in"});
    tintPickerDivider(heightUnitPicker, getResources().getColor(R.color.healthcare_primary));
    updateButton.setOnClickListener((view) -> onHeightSave(view));

  }

  private void setupProblemFoods(View v) {
    titleView.setText(R.string.user_settings_problem_foods_text);
    foodProblemsLayout.setVisibility(View.VISIBLE);
    foodChipGroup = v.findViewById(R.id.food_chip_group);

    CheckedTextView optionDairy = v.findViewById(R.id.answer_dairy);
    CheckedTextView optionEggs = v.findViewById(R.id.answer_eggs);
    CheckedTextView optionMeat = v.findViewById(R.id.answer_meat);
    CheckedTextView optionFat = v.findViewById(R.id.answer_high_fat);
    CheckedTextView optionBread = v.findViewById(R.id.answer_bread);
    CheckedTextView optionPasta = v.findViewById(R.id.answer_pasta);
    CheckedTextView optionBeans = v.findViewById(R.id.answer_beans);
    CheckedTextView optionCoffee = v.findViewById(R.id.answer_coffee);
    CheckedTextView optionSweets = v.findViewById(R.id.answer_sweeteners);
    CheckedTextView optionSodas = v.findViewById(R.id.answer_sodas);
    CheckedTextView optionAlcohol = v.findViewById(R.id.answer_alcohol);
    CheckedTextView optionGarlic = v.findViewById(R.id.answer_garlic_onions);
    CheckedTextView optionFruit = v.findViewById(R.id.answer_fruit);
    CheckedTextView optionDriedFruit = v.findViewById(R.id.answer_dried_fruit);
    CheckedTextView optionSpices = v.findViewById(R.id.answer_spicy_food);

    // This array's order sets only the checking order; the on-screen order comes from the layout.
    foodOptions = new CheckedTextView[]{optionDairy, optionMeat, optionEggs, optionFat, optionBread, optionPasta, optionBeans, optionCoffee, optionSweets,
        optionSodas, optionAlcohol, optionGarlic, optionFruit, optionDriedFruit, optionSpices};

    for (CheckedTextView option : foodOptions) {
      option.setOnClickListener((view) -> onProblemFoodClicked(option, view));
    }

    // Same restore as in setupSymptoms, without the walkthrough exception.
    String[] problem_foods = problemFoods.split("\\s*,\\s*");

    for (String food : problem_foods) {
      for (CheckedTextView option : foodOptions) {
        if (food.equals(option.getText().toString())) {
          option.setChecked(true);
        }
      }
      addChip("problem food chip", food);
    }

    problemFoodInput = v.findViewById(R.id.question_problem_foods);

    problemFoodInput.setOnEditorActionListener((textView, i, keyEvent) -> onProblemFoodSubmit(textView, i, keyEvent));

    updateButton.setText(R.string.update_problem_foods);
    updateButton.setOnClickListener((view) -> onFoodSave(view));

  }

  /**
   * With an existing answer the stored text is used as is, and the numeric questions (2, 4 and 5)
   * need a parseable integer or Integer.parseInt throws NumberFormatException. Without one, the
   * defaults are 1970, 80 kg and 170 cm, and text answers start empty.
   */
  private void restoreAnswer(int qid, String answer, boolean compact) {

    // Original users answer if available otherwise default values
    switch (qid) {
      case 1:
        sex = compact ? answer : "";
        break;
      case 2:
        yearOfBirth = compact ? Integer.parseInt(answer) : 1970;
        break;
      case 3:
        country = compact ? answer : "";
        break;
      case 4:
        weightKg = compact ? Integer.parseInt(answer) : 80;
        break;
      case 5:
        heightCm = compact ? Integer.parseInt(answer) : 170;
        break;
      case 12:
        problemFoods = compact ? answer : "";
        break;
      case 10:
        commonSymptoms = compact ? answer : "";
        break;
    }
  }

  private void setupSex(View v, String sex) {
    titleView.setText(R.string.user_settings_sex);
    updateButton.setText(R.string.update_sex);
    sexLayout.setVisibility(View.VISIBLE);
    CheckedTextView optionMale = v.findViewById(R.id.question_male);
    CheckedTextView optionFemale = v.findViewById(R.id.question_female);
    CheckedTextView optionOther = v.findViewById(R.id.question_other);
    CheckedTextView optionPreferNotToSay = v.findViewById(R.id.question_prefer_not_to_say);

    // Only these four exact strings check an option; any other stored text leaves all unchecked
    // while the sex field keeps that text.
    switch (sex) {
      case "Male":
        optionMale.setChecked(true);
        break;
      case "Female":
        optionFemale.setChecked(true);
        break;
      case "Other":
        optionOther.setChecked(true);
        break;
      case "Prefer not to say":
        optionPreferNotToSay.setChecked(true);
        break;
      default:
        break;

    }
    optionMale.setOnClickListener((view) -> onMaleClicked(optionMale, optionFemale, optionOther, optionPreferNotToSay, view));
    optionFemale.setOnClickListener((view) -> onFemaleClicked(optionFemale, optionMale, optionOther, optionPreferNotToSay, view));
    optionOther.setOnClickListener((view) -> onOtherClicked(optionOther, optionFemale, optionMale, optionPreferNotToSay, view));
    optionPreferNotToSay.setOnClickListener((view) -> onPreferNotToSayClicked(optionPreferNotToSay, optionOther, optionFemale, optionMale, view));
    updateButton.setOnClickListener((view) -> onSexSave(view));
  }


  private void setupWeight(View v) {
    titleView.setText(R.string.user_settings_weight);
    updateButton.setText(R.string.update_weight);
    weightLayout.setVisibility(View.VISIBLE);
    NumberPicker weightPicker = v.findViewById(R.id.weight_picker);
    weightPicker.setMaxValue(999);
    weightPicker.setMinValue(10);
    weightPicker.setValue(weightKg);

    // Reads the value back so weightKg matches the picker after clamping; weightUnit keeps its
    // field value until the unit picker changes.
    weightKg = weightPicker.getValue();
    weightPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onWeightChanged(weightPicker, picker, oldVal, newVal));
    tintPickerDivider(weightPicker, getResources().getColor(R.color.healthcare_primary));
    NumberPicker weightUnitPicker = v.findViewById(R.id.weight_unit_picker);
    weightUnitPicker.setMinValue(0);
    weightUnitPicker.setMaxValue(1);
    weightUnitPicker.setDisplayedValues(new String[]{"kg", "lbs"});
    tintPickerDivider(weightUnitPicker, getResources().getColor(R.color.healthcare_primary));
    weightUnitPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onWeightUnitChanged(weightUnitPicker, picker, oldVal, newVal));
    updateButton.setOnClickListener((view) -> onWeightSave(view));
  }

  private void setupYearOfBirth(View v, int yearOfBirth) {
    titleView.setText(R.string.user_settings_year_of_birth);
    updateButton.setText(R.string.update_year_of_birth);
    yearLayout.setVisibility(View.VISIBLE);

    NumberPicker yearPicker = v.findViewById(R.id.year_picker);
    // The year picker's range is fixed at 1900..2020.
    yearPicker.setMaxValue(2020);
    yearPicker.setMinValue(1900);
    yearPicker.setValue(yearOfBirth);
    tintPickerDivider(yearPicker, getResources().getColor(R.color.healthcare_primary));
    // Keeps the field in line with the picker's value after setValue.
    this.yearOfBirth = yearPicker.getValue();
    yearPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onYearChanged(yearPicker, picker, oldVal, newVal));

    updateButton.setOnClickListener((view) -> onYearSave(yearPicker, view));
  }

  /**
   * Replaces the record identified by user id and the original answeredOn, then sends the updated
   * answers.
   */
  private void updateAnswer(int questionId, String answerVal) {

    AnswerRepository answerRepository = new AnswerRepository(((HostActivity) Objects.requireNonNull(getActivity())));
    answerRepository.updateAnswer(((HostActivity) getActivity()).getUserId(), answeredOn,
        new Answer(questionId, ((HostActivity) getActivity()).getUserId(), answeredOn, answerVal));
    answerRepository.uploadUpdatedAnswers();
  }

  /**
   * Must be called before onCreateView, which is the only place isCompact is read.
   */
  public void enableCompactMode() {
    isCompact = true;
  }

  // Fragment overrides
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keeps the keyboard from resizing or panning the activity window while it is open.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    Bundle arguments = this.getArguments();
    if (arguments != null) {
      Answer answer = arguments.getParcelable("extra");
      // Assumes the argument bundle holds an Answer under "extra"; a bundle without one makes
      // answer null here.
      questionId = answer.qid;
      answeredOn = answer.answered_on;
      // An answer without a positive answered_on counts as new, so its text is replaced by
      // defaults.
      compactMode = answeredOn > 0;
      restoreAnswer(questionId, answer.getAnswer(), compactMode);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_about_me_update, container, false);
    scrollView = root.findViewById(R.id.sv_nested);

    titleView = root.findViewById(R.id.tv_update_title);

    foodProblemsLayout = root.findViewById(R.id.ll_food_problems);
    symptomsLayout = root.findViewById(R.id.ll_common_symptoms);
    weightLayout = root.findViewById(R.id.ll_weight);
    heightLayout = root.findViewById(R.id.ll_height);
    yearLayout = root.findViewById(R.id.ll_year_of_birth);
    countryLayout = root.findViewById(R.id.ll_country_of_residence);
    sexLayout = root.findViewById(R.id.ll_sex);
    updateButton = root.findViewById(R.id.btn_update_answer);

    // Compact mode only shrinks the layout: a 330 dp high scroll view, no padding around the
    // symptoms section and chip group, and 30/40 dp margins above and below the button.
    if (isCompact) {
      ViewGroup.LayoutParams sclayoutParams = scrollView.getLayoutParams();
      sclayoutParams.height = (int) AppUtils.dpToPx(getActivity(), 330f);
      symptomsLayout.setPadding(0, 0, 0, 0);
      View chips = root.findViewById(R.id.symptom_chip_group);
      chips.setPadding(0, 0, 0, 0);

      ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) updateButton.getLayoutParams();

      buttonLayoutParams.topMargin = (int) AppUtils.dpToPx(getActivity(), 30f);
      buttonLayoutParams.bottomMargin = (int) AppUtils.dpToPx(getActivity(), 40f);

    }

    // Uses the same question ids as restoreAnswer; an unknown id leaves every section hidden and
    // the button without a click handler.
    switch (questionId) {
      case 1:
        setupSex(root, sex);
        break;
      case 2:
        setupYearOfBirth(root, yearOfBirth);
        break;
      case 3:
        setupCountry(root, country);
        break;
      case 4:
        setupWeight(root);
        break;
      case 5:
        setupHeight(root);
        break;
      case 12:
        setupProblemFoods(root);
        break;
      case 10:
        setupSymptoms(root);
        break;
      default:
        break;
    }
    return root;
  }
}
