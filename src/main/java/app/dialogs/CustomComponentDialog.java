/*
 * Adds or edits the quantity and unit of one food entry. The caller configures the dialog through
 * exactly one of the for* builders, which sets mode and the item before it is shown. onCreateView
 * fills the title, quantity and unit drop-down from the item according to mode. It then binds the
 * submit button to one of three save paths: onSubmitScaled for meals and combos, an inline handler
 * for plain suggestions and meal contents, and onSubmitContent for combo contents. The save paths
 * change the item in place, or create a MealContent for a plain suggestion, then pass it to
 * ComponentListener.onSave and dismiss. The drop-down's integer tag carries the chosen option
 * index from setup to save.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.Utils.DropDown;

import java.util.ArrayList;
import java.util.Locale;

import app.data.FoodSearchAdapter;
import app.data.MealLogAdapter;
import app.data.SuggestionItem;

public class CustomComponentDialog extends DialogFragment {

    /**
     * Both callbacks receive the dialog's item object itself, after any edits made by the save
     * path.
     */
    public interface ComponentListener {
        void onSave(SuggestionItem item);
        void onDelete(SuggestionItem item);
    }

    private ComponentListener listener;

    /**
     * If no for* builder is called, mode stays -1 and onCreateView dismisses the dialog.
     */
    private int mode = -1; /* 0 = Plain suggestion, 1 = MealContent, 2 = Combo, 3 = Meal, 4 = ComboContent */
    SuggestionItem item = null;
    /**
     * Read only in mode 3, both as the starting quantity shown and as the divisor when rescaling.
     */
    float servingScale = 1.f;
    String suggestion = null;
    MealLogAdapter draft = null;
    MealLogActivity activity;

    /**
     * Whole values print with no decimals, so 2.0 gives "2", and others print with two decimals,
     * so 2.5 gives "2.50". Locale.US keeps the dot as the decimal mark, which Float.parseFloat in
     * the save handlers reads back.
     */
    private String formatAmount(float amount) {
        if ((int) amount == amount)
            return String.format(Locale.US, "%.0f", amount);
        else
            return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Turns the new quantity into a ratio against the old one and scales every content of the
     * matching selected meal in the draft by it. For example, a combo amount of 2 changed to 3
     * gives a ratio of 1.5, so a content of 100 becomes 150. An old value of 0 gives a ratio of 1,
     * which avoids dividing by zero.
     */
    private void onSubmitScaled(EditText quantityEt, View view) {
        String quantityText = quantityEt.getText().toString();

        // An empty field shows a toast and returns, leaving the dialog open for another try.
        if (quantityText.isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_title_needed, Toast.LENGTH_LONG).show();
            return;
        } else {
            float quantity = Float.parseFloat(quantityText);
            if (quantity == 0) {
                Toast.makeText(getActivity(), R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show();
                return;
            }

            float ratio = 1;
            if (mode == 2) { /* combo */
                Combo combo = (Combo)item;
                // The ratio must be taken before combo.amount is overwritten, or it would always
                // be 1.
                ratio = (combo.amount == 0) ? 1 : quantity/combo.amount;
                combo.amount = quantity;
            } else {
                ratio = (servingScale == 0) ? 1 : quantity/servingScale;
            }

            // draft is set only by forCombo and forMeal, which are the modes that reach this
            // method. If the item's id is not among the selected meals, no contents change and
            // only the listener is told.
            if (draft.selectedMeals.containsKey(item.getId())) {
                MealLogAdapter.SelectedMeal meal = draft.selectedMeals.get(item.getId());
                if (meal != null) {
                    meal.amount = quantity;
                    for (SuggestionItem c : meal.contents) {
                        if (c instanceof MealContent)
                            ((MealContent)c).amount *= ratio;
                        else if (c instanceof ComboContent)
                            ((ComboContent)c).amount *= ratio;
                    }
                }
            }
            if (listener != null)
                listener.onSave(item);
            dismiss();
        }
    }

    /**
     * For combo contents, only two unit options exist. Index 0 maps to unit 1 (recipe/serving),
     * index 1 to unit 2, and anything else to 0.
     */
    private void onSubmitContent(EditText quantityEt, DropDown unitsDropDown, View view) {
        String quantityText = quantityEt.getText().toString();

        if (quantityText.isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_title_needed, Toast.LENGTH_LONG).show();
            return;
        } else {
            float quantity = Float.parseFloat(quantityText);
            if (quantity == 0) {
                Toast.makeText(getActivity(), R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show();
                return;
            }

            int unit;
            int unitIndex = (int)unitsDropDown.getTag();
            switch (unitIndex) {
                case 0: unit = 1; break; /* recipe/serving */
                case 1: unit = 2; break;
                default: unit = 0; break;
            }

            SuggestionItem item = this.item;
            ComboContent content = (ComboContent)item;
            // onCreateView multiplied the stored amount by combo_recipe_serving_ratio for display,
            // so this divides it back. With a ratio of 4, entering 2 stores 0.5. The condition
            // must match the one used there, or the amount drifts on each edit.
            if (content.combo_nu_label != null && unit == 1 && content.combo_recipe_serving_ratio > 0)
                quantity /= content.combo_recipe_serving_ratio;
            content.amount = quantity;
            content.units_id = unit;

            if (listener != null)
                listener.onSave(item);

            dismiss();
        }
    }

    /**
     * The delete button is hidden in mode 0, so this runs only for an existing item.
     */
    private void onDelete(View view) {
        if (listener != null)
            listener.onDelete(item);
        dismiss();
    }

    /**
     * The item stays null, so the heading reads as new, the title is editable, and saving creates
     * a fresh MealContent.
     */
    public CustomComponentDialog forSuggestion(String term) {
        suggestion = term;
        mode = 0;
        return this;
    }

    public CustomComponentDialog forCombo(SuggestionItem item, MealLogAdapter draft) {
        this.item = item;
        this.draft = draft;
        mode = 2;
        return this;
    }

    /**
     * The activity is kept for the food lookup in onCreateView, which builds the natural-unit
     * label.
     */
    public CustomComponentDialog forMealContent(SuggestionItem item, MealLogActivity activity, Long layoutHeight) {
        this.activity = activity;
        this.item = item;
        mode = 1;
        return this;
    }

    /**
     * servingScale is both the starting quantity shown and the base for the ratio in
     * onSubmitScaled.
     */
    public CustomComponentDialog forMeal(SuggestionItem item, MealLogAdapter draft, float servingScale) {
        this.item = item;
        this.draft = draft;
        mode = 3;
        this.servingScale = servingScale;
        return this;
    }

    public CustomComponentDialog forComboContent(SuggestionItem item, Long layoutHeight) {
        this.item = item;
        mode = 4;
        return this;
    }

    public CustomComponentDialog setListener(ComponentListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Requested before inflation, because a window feature must be set before the window
            // gets its content.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.dialog_add_custom_component, container, false);
            TextView headingTv = view.findViewById(R.id.tv_heading);
            EditText quantityEt = view.findViewById(R.id.et_quantity);
            EditText titleEt = view.findViewById(R.id.et_title);
            Button b = view.findViewById(R.id.button_submit);
            Button bDelete = view.findViewById(R.id.button_delete);
            DropDown unitsDropDown = view.findViewById(R.id.dropdown_units);

            // Dismissal is only scheduled here; the rest of this method still runs and builds the
            // view.
            if (mode == -1) dismiss();

            // A non-null item means editing, so the title is locked to the item's label. Only a
            // plain suggestion lets the user type the title.
            if(this.item!=null) {
                headingTv.setText(R.string.add_component_heading_edit);
                titleEt.setText(item.getSuggestionLabel());
                titleEt.setEnabled(false);
            } else {
                headingTv.setText(R.string.add_component_heading_new);
                titleEt.setText(suggestion);
                titleEt.setEnabled(true);
            }

            // The five default options are in the order the inline handler maps to unit ids 1, 2,
            // 3, 7 and 8. Index 0 corresponds to unit 1.
            ArrayList<String> options = new ArrayList<>();
            options.add(getResources().getString(R.string.custom_challenge_unit_1_main));
            options.add(getResources().getString(R.string.custom_challenge_unit_2_main));
            options.add(getResources().getString(R.string.custom_challenge_unit_3_main));
            options.add(getResources().getString(R.string.custom_challenge_unit_7_main));
            options.add(getResources().getString(R.string.custom_challenge_unit_8_main));

            if (mode == 0) { /* plain list item */
                unitsDropDown.setText(R.string.custom_challenge_unit_1_main);
                unitsDropDown.setTag(0); /* first option */
            } else if (mode == 1) { /* meal component */
                MealContent ingredient = (MealContent)this.item;
                // When the food has a natural unit, the first option becomes that unit with its
                // gram weight. For example, nu_label "slice" with serving_si 60 and
                // serving_natural 2 gives "Slice (30.0 g)". This format call uses the default
                // locale.
                Food food = new FoodSearchAdapter(this.activity, false).getFood(ingredient.fid);
                if (food != null && food.hasNaturalUnit()) {
                    options.set(0, food.nu_label.substring(0, 1).toUpperCase()
                            + food.nu_label.substring(1)
                            + String.format(" (%.1f g)", food.serving_si/food.serving_natural));
                }

                // A units_id outside 1, 2, 3, 7 and 8 leaves the drop-down's text and tag as they
                // were.
                switch (ingredient.units_id) {
                    case 1:
                        unitsDropDown.setText(options.get(0));
                        unitsDropDown.setTag(0);
                        break;
                    case 2:
                        unitsDropDown.setText(options.get(1));
                        unitsDropDown.setTag(1);
                        break;
                    case 3:
                        unitsDropDown.setText(options.get(2));
                        unitsDropDown.setTag(2);
                        break;
                    case 7:
                        unitsDropDown.setText(options.get(3));
                        unitsDropDown.setTag(3);
                        break;
                    case 8:
                        unitsDropDown.setText(options.get(4));
                        unitsDropDown.setTag(4);
                        break;
                }
                quantityEt.setText(formatAmount(ingredient.amount));
            } else {
                // Modes 2, 3 and 4 are told apart by the runtime type of the item rather than by
                // mode.
                SuggestionItem item = this.item;
                if (item instanceof ComboContent) { /* combo component */
                    ComboContent combo = (ComboContent) item;
                    float amount = combo.amount;
                    String recipeLabel = "Recipe";

                    // Amounts in unit 1 are stored per recipe and shown per natural serving. For
                    // example, 0.5 recipe with a ratio of 4 shows as 2 under the combo's unit
                    // label.
                    if (combo.combo_nu_label != null && combo.units_id == 1
                            && combo.combo_recipe_serving_ratio > 0) {
                        amount *= combo.combo_recipe_serving_ratio;
                        recipeLabel = combo.combo_nu_label;
                    }

                    quantityEt.setText(formatAmount(amount));
                    // Reduced to exactly two entries so that indices 0 and 1 line up with
                    // onSubmitContent's mapping.
                    options.clear();
                    options.add(recipeLabel);
                    options.add(getResources().getString(R.string.custom_challenge_unit_2_main));

                    if (combo.units_id == 1) { /* recipe/serving */
                        unitsDropDown.setText(options.get(0));
                        unitsDropDown.setTag(0);
                    } else {
                        unitsDropDown.setText(options.get(1));
                        unitsDropDown.setTag(1);
                    }
                } else if (item instanceof Combo) {
                    Combo combo = (Combo) item;
                    quantityEt.setText(formatAmount(combo.amount));
                    if (combo.nu_label != null && !combo.nu_label.isEmpty())
                        unitsDropDown.setText(combo.nu_label);
                    // A combo's unit cannot be changed, so the drop-down is disabled and its tag
                    // is fixed at 0.
                    unitsDropDown.setEnabled(false);
                    unitsDropDown.setTag(0);
                } else if (item instanceof Meal) {
                    quantityEt.setText(formatAmount(this.servingScale));
                    unitsDropDown.setText(options.get(0));
                    unitsDropDown.setEnabled(false);
                    unitsDropDown.setTag(0);
                }
            }

            // Called after every branch has finished adjusting the list, so the drop-down offers
            // the final labels.
            unitsDropDown.setOptions(options);

            // Meals and combos share the rescaling path. Meal contents and plain suggestions share
            // the inline handler below.
            switch (mode) {
                case 3: /* Meal */
                case 2: /* Combo */
                    b.setOnClickListener(view1 -> onSubmitScaled(quantityEt, view1));
                    break;
                case 1: /* MealContent */
                case 0: /* Plain suggestion */
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String amount = quantityEt.getText().toString();
                            String customTitle = titleEt.getText().toString();
                            // Both the amount and the title must be filled, because a plain
                            // suggestion's title becomes the new entry's label.
                            if(amount.equals("") || customTitle.equals("")) {
                                Toast.makeText(getActivity(),R.string.toast_title_needed,Toast.LENGTH_LONG).show();
                            }else {
                                float quantity = Float.parseFloat(amount);
                                if (quantity == 0) {
                                    Toast.makeText(getActivity(), R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                int unit;
                                int unitIndex = (int)unitsDropDown.getTag();
                                switch (unitIndex) {
                                    case 0: unit = 1; break;
                                    case 1: unit = 2; break;
                                    case 2: unit = 3; break;
                                    case 3: unit = 7; break;
                                    case 4: unit = 8; break;
                                    // This mapping inverts the tags set in the mode 1 switch
                                    // above. Index 4 maps back to unit 8.
                                    default: unit = 1; break;
                                }

                                // The new MealContent is stored on the field, so the listener
                                // receives the same object this dialog holds.
                                if (CustomComponentDialog.this.item == null)
                                    CustomComponentDialog.this.item = new MealContent(0L, customTitle, null, quantity, unit); /* Plain */
                                else {
                                    ((MealContent) CustomComponentDialog.this.item).amount = quantity;
                                    ((MealContent) CustomComponentDialog.this.item).units_id = unit;
                                    ((MealContent) CustomComponentDialog.this.item).label = customTitle; /* can change for MealContent */
                                }

                                if (listener != null)
                                    listener.onSave(CustomComponentDialog.this.item);

                                dismiss();
                            }
                        }
                    });
                    break;
                case 4:
                    b.setOnClickListener(view1 -> onSubmitContent(quantityEt, unitsDropDown, view1));
                    break;
            }

            // A plain suggestion has no stored entry yet, so it gets no delete button. Meals and
            // combos use the general delete label, while contents use the ingredient label.
            bDelete.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
            bDelete.setText((mode == 2 || mode == 3) ?
                    R.string.dialog_delete : R.string.dialog_delete_ingredient);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // During walkthrough step 14 with user progress 1, the quantity field accepts only the
            // characters 1, 5, 0 and '.', and the delete button does nothing.
            if(sp.getInt("6wp walkthrough steps", -1) == 14
                    && sp.getInt("User progress", 0) == 1) {
                quantityEt.setKeyListener(DigitsKeyListener.getInstance("150."));
                bDelete.setOnClickListener(null);
            }else{
                bDelete.setOnClickListener(view1-> onDelete(view1));
            }
            return view;
        }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart, once the dialog window exists, so the dialog spans the screen width
        // and wraps its height.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
