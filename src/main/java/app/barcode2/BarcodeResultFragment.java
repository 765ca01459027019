/*
 * Shows the nutrition result for one scanned product, passed in as a Prediction under
 * ARG_BARCODE_FIELD, in two steps within one layout. show2 adds the fragment over the scanner.
 * onCreateView fills the title and UPC, then showServingSizeInput shows only the serving-size
 * panel. A valid integer from submitServingSize switches to the results panel via showResults,
 * which fills the dot ratings and the two similarity lists and wires the feedback button.
 * submitFeedback reads every radio group and the comment box into a PredictionFeedbackReply, hands
 * it to FeedbackSubmitTask and leaves the screen. Each step re-reads the Prediction from the
 * arguments rather than keeping it in a field, and onDetach returns the shared camera state to
 * DETECTING.
 */
package app.barcode2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.FoodSearchAdapter;
import util.FeedbackSubmitTask;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.Barcode.camera.CameraViewModel;
import com.prirovo.healthcare.DataTypes.Prediction;
import com.prirovo.healthcare.DataTypes.PredictionFeedbackReply;
import com.prirovo.healthcare.DotsView;
import com.prirovo.healthcare.R;

import java.util.Locale;

/**
 * Fragment that shows the FODMAP results of a scanned food and asks for feedback. It receives
 * the {@link Prediction} as an argument.
 */
public class BarcodeResultFragment extends Fragment {

    /**
     * Maps the checked button of the food-rating group to 1, 2 or 3. getCheckedRadioButtonId gives
     * -1 when nothing is checked, which matches no id, so the result is 0.
     */
    private int readFodmapFoodRating(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.fodmap_food_performance);
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.fodmap_food_performance_1) {
            return 1;
        } else if (checkedId == R.id.fodmap_food_performance_2) {
            return 2;
        } else if (checkedId == R.id.fodmap_food_performance_3) {
            return 3;
        }
        return 0;
    }

    /**
     * Read form for fodmap based ingredient performance.
     * @param view The fragment view.
     * @return 1, 2 or 3 for the checked option, 0 if none is checked.
     */
    private int readFodmapIngredientRating(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.fodmap_ingredient_performance);
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.fodmap_ingredient_performance_1) {
            return 1;
        } else if (checkedId == R.id.fodmap_ingredient_performance_2) {
            return 2;
        } else if (checkedId == R.id.fodmap_ingredient_performance_3) {
            return 3;
        }
        return 0;
    }

    /**
     * Read form for feedback from {@link BarcodeResultFragment#showResults(View)}
     * @param view The fragment view.
     * @return True for shown ingredient item found similar, else false.
     */
    private boolean[] readSimilarIngredientVotes(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.similar_ingredients_recycler_view);
        // The array length is the number of child views the RecyclerView holds at this moment, not
        // the adapter's item count, so vote i belongs to child view i.
        boolean[] votes = new boolean[recyclerView.getChildCount()];
        for (int i = 0; i < votes.length; i++) {
            View versionView = recyclerView.getChildAt(i);
            RadioGroup radioGroup = versionView.findViewById(R.id.similar_ingredients_good_bad);
            int selectButtonId = radioGroup.getCheckedRadioButtonId();
            if (selectButtonId == R.id.similar_ingredients_good_bad_1) {
                // Only the first button counts as a yes; the second button or no choice leaves the
                // default false.
                votes[i] = true;
            }
        }
        return votes;
    }

    /**
     * Read form for which item performed better.
     *
     * @param view The fragment view.
     * @return 1 for the first option, 2 for the second option, 0 if none is checked.
     */
    private int readBetterPerformer(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.better_performer);
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.better_performer_1) {
            return 1;
        } else if (checkedId == R.id.better_performer_2) {
            return 2;
        }
        return 0;
    }

    /**
     * Read form for feedback from {@link BarcodeResultFragment#showResults(View)}
     * @param view The fragment view.
     * @return True for shown similar food item found similar, else false.
     */
    private boolean[] readSimilarFoodVotes(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.similar_foods_recycler_view);
        boolean[] votes = new boolean[recyclerView.getChildCount()];
        for (int i = 0; i < votes.length; i++) {
            View versionView = recyclerView.getChildAt(i);
            RadioGroup radioGroup = versionView.findViewById(R.id.similar_foods_good_bad);
            int selectButtonId = radioGroup.getCheckedRadioButtonId();
            if (selectButtonId == R.id.similar_foods_good_bad_1) {
                votes[i] = true;
            }
        }
        return votes;
    }

    private int readSimilarFoodsRating(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.similar_foods_performance);
        // A group hidden with GONE yields 0 whatever button is checked, so a hidden question reads
        // the same as an unanswered one.
        if (radioGroup.getVisibility() == View.GONE) {
            return 0;
        }
        // Unlike the other ratings this group has four options, so the range is 0 to 4.
        int result = 0;
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.similar_foods_performance_1) {
            result = 1;
        } else if (checkedId == R.id.similar_foods_performance_2) {
            result = 2;
        } else if (checkedId == R.id.similar_foods_performance_3) {
            result = 3;
        } else if (checkedId == R.id.similar_foods_performance_4) {
            result = 4;
        }
        return result;
    }

    /**
     * Read form how similar ingredients are rated.
     *
     * @param view The fragment view.
     * @return 1, 2 or 3 for the checked option, 0 if none is checked.
     */
    private int readSimilarIngredientsRating(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.similar_ingredients_performance);
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.similar_ingredients_performance_1) {
            return 1;
        } else if (checkedId == R.id.similar_ingredients_performance_2) {
            return 2;
        } else if (checkedId == R.id.similar_ingredients_performance_3) {
            return 3;
        }
        return 0;
    }

    /**
     * Runs when the proceed button is pressed. The text must parse as a plain integer: "12" gives
     * 12, but "", "1.5" or " 12" throw NumberFormatException.
     */
    private void submitServingSize(EditText servingSizeInput,
            final Prediction barcode, final View finalContainer, final View view)
    {
        try
        {
            int servingSize = Integer.parseInt(servingSizeInput.getText().toString());
            // The parsed size is stored on the Prediction before the results are drawn.
            barcode.updateServingSize(servingSize);
            InputMethodManager inputMethodManager = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus, so this call can throw
            // NullPointerException. The catch below swallows it and the results are still shown.
            inputMethodManager.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NumberFormatException ex)
        {
            // On a bad number the user sees a toast and the back stack is popped, which removes
            // this fragment instead of showing results.
            Log.e("FM", "Invalid number");
            Toast.makeText(getContext(), "Invalid Number", Toast.LENGTH_SHORT).show();
            getParentFragmentManager().popBackStack();
            return;
        } catch (NullPointerException ex)
        {
            // Ignore
        }

        showResults(finalContainer);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.barcode_results_fragment, container, false);

        Bundle args = getArguments();
        // Without the argument the layout is returned empty and no input step is wired.
        if ((args != null) && args.containsKey(ARG_BARCODE_FIELD)) {

            final Prediction barcode = args.getParcelable(ARG_BARCODE_FIELD);

            TextView title = v.findViewById(R.id.barcode_title);
            TextView ean = v.findViewById(R.id.barcode_ean);
            title.setText(barcode.food_details.branded_food_name);
            ean.setText(barcode.food_details.upc);
            // The first step is always the serving-size prompt; the results stay hidden until
            // submitServingSize succeeds.
            showServingSizeInput(v);
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The ViewModelProvider is scoped to the activity, so this is the same CameraViewModel the
        // camera screen observes. getActivity can already be null here, hence the check.
        if (getActivity() != null) {
            // put the camera back into detecting state
            new ViewModelProvider(getActivity()).get(CameraViewModel.class).setWorkflowState(CameraViewModel.WorkflowState.DETECTING);
        }
    }

    /**
     * Swaps the serving-size panel for the results scroll view and fills it. Each similarity
     * section gets an adapter when it has data, or is replaced by its "not found" view.
     */
    public void showResults(View finalContainer) {
        Bundle args = getArguments();
        if ((args != null) && args.containsKey(ARG_BARCODE_FIELD)) {

            final Prediction barcode = args.getParcelable(ARG_BARCODE_FIELD);

            LinearLayout fodmapResultsByName = finalContainer.findViewById(R.id.results_by_food_section);
            LinearLayout fodmapResultsByIngredients = finalContainer.findViewById(R.id.results_by_ingredients_section);

            RelativeLayout servingSizeContainer = finalContainer.findViewById(R.id.barcode_serving_size_layout);
            ScrollView fieldContainer = finalContainer.findViewById(R.id.barcode_field_container);

            servingSizeContainer.setVisibility(View.GONE);
            fieldContainer.setVisibility(View.VISIBLE);

            Button submitFeedback = finalContainer.findViewById(R.id.submit_feedback_button);
            // The lambda's view is the button, but submitFeedback reads the form from
            // requireView().
            submitFeedback.setOnClickListener(view -> {
                submitFeedback(view);
            });

            RecyclerView similarFoodsRecyclerView = finalContainer
                    .findViewById(R.id.similar_foods_recycler_view);
            RecyclerView similarIngredientsRecyclerView = finalContainer
                    .findViewById(R.id.similar_ingredients_recycler_view);

            // An empty name-match list hides that whole section. The better-performer question is
            // hidden too, because it compares the name result with the ingredient result.
            if (barcode.similar_foods_by_name.length > 0) {
                similarFoodsRecyclerView.setAdapter(new SimilarFoodsAdapter(barcode.similar_foods_by_name));
                similarFoodsRecyclerView
                        .setLayoutManager(new LinearLayoutManager(requireContext()));
            } else {
                fodmapResultsByName.setVisibility(View.GONE);
                finalContainer.findViewById(R.id.better_performer_container).setVisibility(View.GONE);
                finalContainer.findViewById(R.id.results_by_food_name_not_found).setVisibility(View.VISIBLE);
            }

            // matched_ingredients is a count, not an array. Zero hides the ingredient section and
            // the better-performer question in the same way.
            if (barcode.ingredients_details.matched_ingredients > 0) {
                similarIngredientsRecyclerView
                        .setAdapter(new SimilarIngredientsAdapter(barcode.ingredients_details));
                similarIngredientsRecyclerView
                        .setLayoutManager(new LinearLayoutManager(requireContext()));
            } else {
                fodmapResultsByIngredients.setVisibility(View.GONE);
                finalContainer.findViewById(R.id.better_performer_container).setVisibility(View.GONE);
                finalContainer.findViewById(R.id.results_by_ingredients_not_found).setVisibility(View.VISIBLE);
            }

            // Only the first entry of fodmap_contents_by_name is used. A missing key gives 0,
            // which shows "0.0" and no dots. The first number of each row is the level passed to
            // FoodSearchAdapter.getLowThreshold, so each label must keep its own level.
            FodmapRow[] foodDetailsRows = {
                    new FodmapRow(1,
                            barcode.fodmap_contents_by_name[0].getOrDefault("fructose", 0.f),
                            R.id.food_detail_fructose_dots,
                            R.id.food_detail_fructose_number),
                    new FodmapRow(2,
                            barcode.fodmap_contents_by_name[0].getOrDefault("lactose", 0.f),
                            R.id.food_detail_lactose_dots,
                            R.id.food_detail_lactose_number),
                    new FodmapRow(3,
                            barcode.fodmap_contents_by_name[0].getOrDefault("sorbitol", 0.f),
                            R.id.food_detail_sorbitol_dots,
                            R.id.food_detail_sorbitol_number),
                    new FodmapRow(4,
                            barcode.fodmap_contents_by_name[0].getOrDefault("inulin", 0.f),
                            R.id.food_detail_inulin_dots,
                            R.id.food_detail_inulin_number),
                    new FodmapRow(6,
                            barcode.fodmap_contents_by_name[0].getOrDefault("mannitol", 0.f),
                            R.id.food_detail_Mannitol_dots,
                            R.id.food_detail_mannitol_number),
                    new FodmapRow(8,
                            barcode.fodmap_contents_by_name[0].getOrDefault("gos", 0.f),
                            R.id.food_detail_GOS_dots,
                            R.id.food_detail_GOS_number),
                    new FodmapRow(7,
                            barcode.fodmap_contents_by_name[0].getOrDefault("fos", 0.f),
                            R.id.food_detail_FOS_dots,
                            R.id.food_detail_FOS_number)
            };

            // Same seven rows for the ingredient-based contents, which is a single map rather than
            // an array.
            FodmapRow[] ingredientsDetailsRows = {
                    new FodmapRow(1,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("fructose", 0.f),
                            R.id.ingredient_detail_fructose_dots,
                            R.id.ingredient_detail_fructose_number),
                    new FodmapRow(2,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("lactose", 0.f),
                            R.id.ingredient_detail_lactose_dots,
                            R.id.ingredient_detail_lactose_number),
                    new FodmapRow(3,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("sorbitol", 0.f),
                            R.id.ingredient_detail_sorbitol_dots,
                            R.id.ingredient_detail_sorbitol_number),
                    new FodmapRow(4,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("inulin", 0.f),
                            R.id.ingredient_detail_inulin_dots,
                            R.id.ingredient_detail_inulin_number),
                    new FodmapRow(6,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("mannitol", 0.f),
                            R.id.ingredient_detail_Mannitol_dots,
                            R.id.ingredient_detail_mannitol_number),
                    new FodmapRow(8,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("gos", 0.f),
                            R.id.ingredient_detail_GOS_dots,
                            R.id.ingredient_detail_GOS_number),
                    new FodmapRow(7,
                            barcode.fodmap_contents_by_ingredients.getOrDefault("fos", 0.f),
                            R.id.ingredient_detail_FOS_dots,
                            R.id.ingredient_detail_FOS_number)
            };

            // The dot and number views are looked up from getView(), the fragment's root view, not
            // from the finalContainer argument.
            bindFodmapRows(foodDetailsRows, getView());
            bindFodmapRows(ingredientsDetailsRows, getView());
        }
    }

    /**
     * Shows the serving-size panel and hides the results. The proceed button's listener captures
     * the Prediction and the input field for submitServingSize.
     */
    public void showServingSizeInput(View finalContainer) {
        Bundle args = getArguments();
        if ((args != null) && args.containsKey(ARG_BARCODE_FIELD)) {

            final Prediction barcode = args.getParcelable(ARG_BARCODE_FIELD);

            RelativeLayout servingSizeContainer = finalContainer.findViewById(R.id.barcode_serving_size_layout);
            ScrollView fieldContainer = finalContainer.findViewById(R.id.barcode_field_container);

            servingSizeContainer.setVisibility(View.VISIBLE);
            fieldContainer.setVisibility(View.GONE);

            Button submitServingSize = finalContainer.findViewById(R.id.barcode_proceed_button);

            final EditText servingSizeInput = finalContainer.findViewById(R.id.barcode_serving_size);

            submitServingSize.setOnClickListener(view -> {
                submitServingSize(servingSizeInput, barcode, finalContainer, view);
            });
        }

    }

    /**
     * Ties one sugar's amount to its threshold level and to the ids of its dots view and its
     * number text in the layout.
     */
    private static class FodmapRow {
        FodmapRow(int level, float value, int dotsId, int numberId) {
            this.level = level;
            this.value = value;
            this.dotsId = dotsId;
            this.numberId = numberId;
        }

        public int level;
        public float value;
        public int dotsId;
        public int numberId;
    }

    /**
     * For each row, sets the number text and a 0 to 5 dot count. The dots are set by comparing the
     * amount with the level's low threshold t: above 2t gives 5, above t gives 4, above 2t/3 gives
     * 3, above t/3 gives 2, above 0.1 gives 1, otherwise 0.
     */
    private void bindFodmapRows(FodmapRow[] rows, View parent) {
        for (FodmapRow fodmap : rows) {
            TextView fodmapNumber = (TextView) parent.findViewById(fodmap.numberId);
            fodmapNumber
                    .setText(String.format(Locale.ENGLISH, formatAmount(fodmap.value), fodmap.value, ""));
            float threshold = FoodSearchAdapter.getLowThreshold(fodmap.level);
            int dots = 0;
            // Example: if getLowThreshold returned 0.3 and the value is 0.25, then 0.25 is not
            // above 0.6 or 0.3 but is above 0.2, so 3 dots.
            if (fodmap.value > threshold * 2) {
                dots = 5;
            } else if (fodmap.value > threshold) {
                dots = 4;
            } else if (fodmap.value > threshold * 0.6666667f) {
                dots = 3;
            } else if (fodmap.value > threshold * 0.33333334f) {
                dots = 2;
            } else if (fodmap.value > 0.1) {
                dots = 1;
            }
            DotsView fodmapDots = (DotsView) parent.findViewById(fodmap.dotsId);
            fodmapDots.setNumDots(dots);
        }
    }

    /**
     * Returns a format pattern, not text. 123.4 formats as "123" and 2.46 as "2.5". Amounts of 0.1
     * or less get the literal "0.0", which has no specifiers, so String.format ignores the extra
     * arguments.
     */
    private String formatAmount(float value) {
        if (value >= 100.f) {
            return "%.0f%s";
        } else if (value > 0.1) {
            return "%.1f%s";
        } else {
            return "0.0";
        }
    }

    /**
     * Bundle key under which show2 stores the Prediction and every method reads it back.
     */
    public static final String ARG_BARCODE_FIELD = "arg_barcode_field";

    /**
     * Puts the Prediction into the arguments before the transaction, so it is there when
     * onCreateView runs.
     */
    public static void show2(FragmentManager fragmentManager, Prediction barcode) {

        final Fragment fragment = new BarcodeResultFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BARCODE_FIELD, barcode);
        fragment.setArguments(args);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // add rather than replace keeps the scanner view under this fragment. The back-stack entry
        // lets popBackStack or the back button remove it again.
        transaction.add(R.id.barcode_scanning_container, fragment, "BarcodeResultFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Collects every answer from the form into one PredictionFeedbackReply. When the argument is
     * missing, the button does nothing.
     */
    private void submitFeedback(View v) {
        Bundle args = getArguments();
        if ((args != null) && args.containsKey(ARG_BARCODE_FIELD)) {
            Prediction barcode = args.getParcelable(ARG_BARCODE_FIELD);

            View root = requireView();
            int similarFoodsRating = readSimilarFoodsRating(root);
            int fodmapFoodRating = readFodmapFoodRating(root);
            int similarIngredientsRating = readSimilarIngredientsRating(root);
            int fodmapIngredientRating = readFodmapIngredientRating(root);
            int betterPerformer = readBetterPerformer(root);


            EditText editText = root.findViewById(R.id.comments_suggestions);
            String fodMapSuggests = editText.getText().toString();

            // betterPerformer becomes two flags: 1 gives (true, false), 2 gives (false, true) and
            // 0 gives both false.
            PredictionFeedbackReply.FodMapDetails fodMapDetails =
                    new PredictionFeedbackReply.FodMapDetails(barcode.fodmap_contents_by_name[0],
                            barcode.fodmap_contents_by_ingredients, betterPerformer == 1,
                            betterPerformer == 2, barcode.getServingSize());

            boolean[] foodVotes = readSimilarFoodVotes(root);
            PredictionFeedbackReply.SimilarFoodsByName[] individualsFoodsRating = new PredictionFeedbackReply.SimilarFoodsByName[foodVotes.length];
            for (int i = 0; i < barcode.similar_foods_by_name.length; ++i)
            {
                // The rank i + 1 matches the "1. ", "2. " numbering that SimilarFoodsAdapter
                // shows.
                individualsFoodsRating[i] = new PredictionFeedbackReply.SimilarFoodsByName(barcode.similar_foods_by_name[i], i + 1, foodVotes[i]);
            }

            PredictionFeedbackReply.IngredientDetailsReply ingredientDetailsReply = new PredictionFeedbackReply.IngredientDetailsReply(barcode.ingredients_details);
            boolean[] ingredientVotes = readSimilarIngredientVotes(root);
            PredictionFeedbackReply.MatchedIngredient[] matchedIngredients = new PredictionFeedbackReply.MatchedIngredient[ingredientVotes.length];
            for (int i = 0; i < barcode.ingredients_details.matched_ingredients; ++i)
            {
                // Query and matched names are paired by index, the same way
                // SimilarIngredientsAdapter shows them on each row.
                matchedIngredients[i] = new PredictionFeedbackReply.MatchedIngredient(barcode.ingredients_details.matched_ingredients_full_desc.query_ingredients[i], barcode.ingredients_details.matched_ingredients_full_desc.matched_ingredients[i], ingredientVotes[i]);
            }

            PredictionFeedbackReply.PredictionFeedBack reply = new PredictionFeedbackReply.PredictionFeedBack(
                    similarFoodsRating,
                    fodmapFoodRating,
                    similarIngredientsRating,
                    fodmapIngredientRating,
                    betterPerformer,
                    fodMapSuggests);

            PredictionFeedbackReply feedbackReply = new PredictionFeedbackReply(
                    AppUtils.getUserId(requireActivity()),
                    barcode.food_details,
                    individualsFoodsRating,
                    fodMapDetails,
                    ingredientDetailsReply,
                    matchedIngredients,
                    reply,
                    true);

            // The task is started and the screen is left right away, without waiting for the
            // submission to finish.
            new FeedbackSubmitTask().execute(feedbackReply);
            requireActivity().onBackPressed();
        }
    }
}
