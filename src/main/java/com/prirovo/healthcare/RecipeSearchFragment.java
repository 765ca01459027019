/*
 * Shows the user's recipes with a live text search and a category filter, and on one step of the
 * app walkthrough lays a guided overlay over the list. onCreateView builds RecipeBundle objects
 * from FoodSearchAdapter, hands one shared list to RecipeAdapter and RecipeFilterState, and keeps
 * clones in allRecipes as the unfiltered source. Every search edit, filter result or filter reset
 * goes through onSuccess, which refills the shared list from allRecipes, updates the filter
 * summary and reapplies the search text. The walkthrough moves the "6wp walkthrough steps"
 * preference from 2 to 3 and then to -1 across three overlay screens.
 */
package com.prirovo.healthcare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.Recipe;
import com.prirovo.healthcare.DataTypes.RecipeBundle;
import com.prirovo.healthcare.DataTypes.RecipeCategoryMappings;

import app.chart.AnalyticsLogger;
import app.chart.NutritionCalculator;
import app.data.FoodSearchAdapter;
import app.ui.list.RecipeAdapter;
import app.ui2.HostActivity;
import app.ui2.RecipePagerFragment;
import app.ui2.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;

import filters.SearchFilter;

/**
 * The fragment passes itself to RecipeAdapter, RecipeFilterFragment and RecipeFilterState;
 * onSuccess and onFailure are its ResultCallback methods.
 */
public class RecipeSearchFragment extends Fragment implements ResultCallback<RecipeBundle>

{
    /**
     * Holds one clone per bundle and is filled in onCreateView. onSuccess copies these back into
     * recipes, so after the first refresh the shown list holds these clones rather than the
     * bundles toBundles built.
     */
    private final List<RecipeBundle> allRecipes = new ArrayList<>();
    private RecyclerView recyclerView;
    public LinearLayout resetScreenLayout;
    private ImageView dismissButton;
    private LinearLayout filterContainer;

    /**
     * Builds one bundle per recipe, in the adapter's order. Contents and steps are looked up by
     * recipe_created_on, so that timestamp acts as the recipe's key, and nutrition totals come
     * from the recipe's meals. No recipes gives an empty list.
     */
    private List<RecipeBundle> toBundles(FoodSearchAdapter adapter) {
        List<Recipe> recipes = adapter.getRecipes();
        List<RecipeBundle> newRecipes = new ArrayList<>();

        NutritionCalculator nutritionCalculator = new NutritionCalculator();

        for (Recipe recipe : recipes) {
            NutritionCalculator.NutritionTotals totals = nutritionCalculator.calculateTotals(adapter.getRecipeMeals(recipe), adapter);

            newRecipes.add(new RecipeBundle(
                        recipe,
                    adapter.getRecipeContents(recipe.recipe_created_on),
                    adapter.getRecipeSteps(recipe.recipe_created_on),
                    totals
                    ));
        }

        return newRecipes;
    }
    private List<RecipeBundle> recipes;
    private RecipeAdapter adapter;
    private EditText searchField;
    private RecipeFilterState filterHelper;
    private TextView filterLabel;
    public ImageView searchIcon;

    /**
     * Does nothing at all when isStateSaved() returns true. The tag names the fragment. The name passed to
     * popBackStack() and, with addToBackStack, to addToBackStack() is always "root fragment".
     */
    private void showFragment(Fragment fragment, String tag, boolean addToBackStack, int animIn, int animOut) {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            // Flag 0 pops only the entries above the most recent "root fragment" entry and keeps
            // that entry itself on the stack.
            fragmentManager.popBackStack("root fragment", 0);
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(animIn, animOut)
                    .replace(R.id.recipe_search_layout, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack("root fragment");
            }
            // commit() schedules the transaction, so the replacement shows up on a later pass of
            // the main thread rather than before this method returns.
            transaction.commit();
        }
    }

    // utility function to convert a measurement in DP pixels to actual pixels
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 150 dp at
        // density 1.5 gives 225.5, which becomes 225, and 1 dp at 1.5 gives 2.0, which becomes 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onSuccess() {
        // Restores the full list before filtering, so each call filters from all recipes instead
        // of narrowing an earlier result. Because the list is shared, the adapter and the filter
        // state see the refill at once.
        recipes.clear();
        recipes.addAll(allRecipes);
        TextView filterText = filterContainer.findViewById(R.id.recipe_filter_text);
        String filterString = filterHelper.getFilterSummary();
        filterText.setText(filterString);
        // An empty summary means no category filter is active, so the row with the summary text
        // and the dismiss button is hidden.
        if (filterString.length() > 0) {
            filterContainer.setVisibility(View.VISIBLE);
        } else {
            filterContainer.setVisibility(View.GONE);
        }
        adapter.getFilter().filter(searchField.getText());
    }

    @Override
    public void onFailure() {
        // On failure the list is not refilled; the adapter just redraws what it already holds.
        adapter.notifyDataSetChanged();
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.food_search_menu, menu);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void clearSearch(View v) {
        // With an already empty field nothing changes, and the icon and keyboard are left as they
        // are.
        if(searchField.getText()== null || searchField.getText().toString().isEmpty()) {
            return;
        }
        // Emptying the text fires afterTextChanged, which refreshes the list and resets the icon;
        // the next line sets the same icon again.
        searchField.setText("");
        searchIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search, null));
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        View view = layoutInflater.inflate(R.layout.fragment_recipes_summary, container, false);
        Context context=requireContext();


        AnalyticsLogger.logEvent("viewed_recipe_screen");

        recyclerView = view.findViewById(R.id.recipe_rv);

        resetScreenLayout = view.findViewById(R.id.reset_food_detail_screen1);


        resetScreenLayout.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        FoodSearchAdapter foodSearchAdapter = new FoodSearchAdapter((HostActivity) requireActivity(), false);
        // This same list object goes to RecipeAdapter and to RecipeFilterState. Clearing and refilling
        // it in onSuccess changes what both of them see.
        recipes = toBundles(foodSearchAdapter);

        adapter = new RecipeAdapter(recipes, this);

        recyclerView.setAdapter(adapter);
        // The field lives longer than the view, so clearing it first keeps a recreated view from
        // adding a second copy of every recipe.
        allRecipes.clear();
        for (RecipeBundle recipe : recipes)
        {
            allRecipes.add(recipe.clone());
        }
        TextView filterText = view.findViewById(R.id.recipe_filter_text);
        dismissButton = view.findViewById(R.id.recipe_dismiss_button);
        filterContainer = view.findViewById(R.id.recipe_filter_container);
        List<Recipe> justRecipes = new ArrayList<>();
        for (RecipeBundle recipe : recipes)
        {
            justRecipes.add(recipe.recipe);
        }
        // The category mappings for exactly these recipes are what RecipeFilterState filters on.
        List<RecipeCategoryMappings> mappings = foodSearchAdapter.getRecipeCategories(justRecipes);
        // One filter screen is made per view and shared by the filter label and the dismiss button
        // handlers.
        RecipeFilterFragment filterController = new RecipeFilterFragment(this);

        filterHelper = new RecipeFilterState(recipes, mappings, this);
        filterController.setFilterState(filterHelper);


        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        // The walkthrough step shows only when progress is 11 and the step is 2. The step defaults
        // to -1, so a missing preference never matches.
        if (prefs.getInt("User progress", 0) == 11 &&
                prefs.getInt("6wp walkthrough steps", -1) == 2) {
            // Runs 300 ms later. The getView() check skips the step if the view is gone by then,
            // since showWalkthroughStep calls requireView().
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        showWalkthroughStep(recipes);
                    }
                }
            },300);
        }

        filterLabel = view.findViewById(R.id.tv_filter_recipe);
        searchIcon = view.findViewById(R.id.recipe_search_icon);
        searchField = view.findViewById(R.id.et_recipe_search);
        searchField.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    { }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Both branches refresh the list. Null text is treated like empty text and
                        // gets the search icon, while any text gets the close icon, which then
                        // works as the clear button through clearSearch.
                        if (s != null)
                        {
                            onSuccess();
                            if (s.toString().isEmpty()) {
                                searchIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.ic_search,null));

                            } else {
                                searchIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.ic_close_white,null));

                            }
                        }
                        else
                        {
                            onSuccess();
                            searchIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                    R.drawable.ic_search,null));
                        }
                    }
                }
        );
        // The same icon is both the search glyph and the clear button; clearSearch does nothing
        // while the field is empty.
        searchIcon.setOnClickListener((v) -> clearSearch(v));
        filterLabel.setOnClickListener((v) -> openFilterScreen(filterController, v));
        dismissButton.setOnClickListener((v) -> clearFilter(filterController, v));
        return view;
    }

    /**
     * The empty handler makes the overlay consume taps, so views underneath cannot be tapped while
     * the walkthrough shows.
     */
    private static void ignoreClick(View v) {

    }

    /**
     * Last walkthrough screen. Setting both preferences to -1 makes the check in onCreateView fail
     * from now on, so the walkthrough is not shown again.
     */
    private void finishWalkthrough(SharedPreferences prefs, View v) {
        resetScreenLayout.setVisibility(View.GONE);
        prefs.edit().putInt("6wp walkthrough steps", -1).apply();
        prefs.edit().putInt("User progress", -1).apply();
    }

    /**
     * Third walkthrough screen: collapsing the header and the focus area leaves only the text and
     * the OK button, and OK ends the walkthrough.
     */
    private void showWalkthroughOk(TextView walkthroughTextView,
                                   FrameLayout promptHeader,
                                   FrameLayout promptFocus,
                                   ImageView nextBtn,
                                   SharedPreferences prefs) {
        //Show ok btn
        walkthroughTextView.setText(getResources().getString(R.string.reset_week_food_search_txt4));
        promptHeader.getLayoutParams().height = 0;
        promptFocus.getLayoutParams().height = 0;
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_walkthrough_button_ok));
        nextBtn.setOnClickListener((v)->finishWalkthrough(prefs, v));
    }

    private void showNextWalkthroughStep(List<RecipeBundle> recipes,
                                         View view,
                                         TextView walkthroughTextView,
                                         FrameLayout promptFocus,
                                         FrameLayout promptHeader,
                                         ImageView nextBtn,
                                         View v) {
        // Opens the detail pager at the first recipe as the walkthrough's example. Because it goes
        // on the back stack, Back returns to this list.
        Fragment recipeDetailFragment = RecipePagerFragment.newInstance(recipes, 0);
        FragmentTransaction transaction = ((AppCompatActivity) view.getContext()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.rl_food_screen, recipeDetailFragment)
                .setReorderingAllowed(true)
                .addToBackStack(null);
        transaction.commit();

        SharedPreferences prefs2 =
                PreferenceManager.getDefaultSharedPreferences(view.getContext());

        // Step 3 is stored before the OK prompt appears, so the check for step 2 in onCreateView
        // no longer matches if the user comes back here.
        prefs2.edit().putInt("6wp walkthrough steps", 3).apply();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show prompt for Ok
                showWalkthroughOk(
                        walkthroughTextView,
                        promptHeader,
                        promptFocus,
                        nextBtn,
                        prefs2
                );
            }
        },300);
    }
    /**
     * Second walkthrough screen: shows the overlay with a 150 dp focus window and its text, and
     * hides the header, the arrow and the next button. Only the focus area responds, moving on to
     * showNextWalkthroughStep.
     */
    private void showWalkthroughStep(List<RecipeBundle> recipes) {
        View view = this.requireView();

        resetScreenLayout.setVisibility(View.VISIBLE);
        resetScreenLayout.setOnClickListener((v)->ignoreClick(v));
        // Getting all views
        TextView walkthroughHeader = view.findViewById(R.id.walkthrough_text_header);
        FrameLayout promptHeader = (FrameLayout) view.findViewById(R.id.prompt_header);
        FrameLayout promptFocus = (FrameLayout) view.findViewById(R.id.prompt_focus);
        TextView walkthroughTextView = (TextView) view.findViewById(R.id.walkthrough_text);
        LinearLayout arrowContainer =
                (LinearLayout) view.findViewById(R.id.arrow_container);
        ImageView nextBtn = (ImageView) view.findViewById(R.id.next_btn);

        // Making focused element more noticeable
        // Removing header everywhere else
        walkthroughHeader.setVisibility(View.GONE);
        // This height is in raw pixels, unlike the focus height, which dpToPx converts from dp.
        promptHeader.getLayoutParams().height = 10;
        promptFocus.getLayoutParams().height = dpToPx(getContext(), 150);
        walkthroughTextView.setVisibility(View.VISIBLE);
        walkthroughTextView.setText(getResources().getString(R.string.reset_week_food_search_txt2));
        //Hide arrow pointing to next btn
        arrowContainer.setVisibility(View.GONE);

        //Hide next btn while it's not needed
        nextBtn.setVisibility(View.GONE);

        //Disabling all clicks except on the focus element
        promptFocus.setOnClickListener((v) -> showNextWalkthroughStep(recipes,
                view,
                walkthroughTextView,
                promptFocus,
                promptHeader,
                nextBtn,
                v));


    }

    /**
     * The filter screen replaces the content of recipe_search_layout and goes on the back stack
     * under "root fragment", and the action bar is hidden again.
     */
    private void openFilterScreen(RecipeFilterFragment filterController, View v) {
        showFragment(filterController, "RecipeFilterFragment", true, R.anim.slide_up, R.anim.cwac_cam2_fade_out);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
    }

    private void clearFilter(RecipeFilterFragment filterController, View v) {
        // Acts only when the adapter's filter is a SearchFilter; with any other filter, tapping
        // dismiss does nothing.
        if (adapter.getFilter() instanceof SearchFilter) {
            filterController.resetFilters();
            // Filters are reset first so that onSuccess reads an empty summary and refilters the
            // full list by search text alone. The container is then hidden whatever onSuccess set.
            onSuccess();
            adapter.notifyDataSetChanged();
            filterContainer.setVisibility(View.GONE);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The adapter is detached before the shared list is emptied below.
        if (recyclerView != null) recyclerView.setAdapter(null);
        recyclerView = null;
        resetScreenLayout = null;
        if (recipes != null)
        {
            // Clearing empties the list that the adapter and the filter state also hold.
            // allRecipes is cleared only when recipes was set, that is, after onCreateView ran.
            recipes.clear();
            recipes = null;
            allRecipes.clear();
        }
    }

    @Override public void onResume() {
        super.onResume();

        // Rebuilding the menu calls onCreateOptionsMenu again, which hides the action bar each
        // time the fragment resumes.
        requireActivity().invalidateOptionsMenu();
    }

}
