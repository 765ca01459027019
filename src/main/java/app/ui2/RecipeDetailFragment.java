/*
 * Shows one recipe held in a parcelable RecipeBundle: title, a FODMAP level dot, an optional fact
 * or tip, an image, servings, total time, seven FODMAP bars, an ingredient list and numbered
 * method steps. newInstance stores the bundle in the arguments, onCreate reads it back with an
 * empty bundle as fallback, and onCreateView binds every view from it. When two saved preference
 * counters match one stage, an overlay prompt is sized over the content, and its okay button goes
 * back. Building the options menu hides the support action bar, and onResume invalidates the menu
 * so that this happens on each resume.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BarView;
import com.prirovo.healthcare.DataTypes.RecipeBundle;
import com.prirovo.healthcare.DataTypes.RecipeStep;
import com.prirovo.healthcare.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import app.ui.list.IngredientAdapter;

public class RecipeDetailFragment extends Fragment {
    private TextView titleText, infoText, timeText, methodText, servesText;
    private ImageView fodmapDot, recipeImage;
    private LinearLayout extraInfoLayout, resetPromptLayout;
    private RecipeBundle recipeBundle;
    private RecyclerView ingredientsList;
    private BarView fructoseBar, lactoseBar, sorbitolBar, inulinBar, mannitolBar, gosBar, fosBar;


    public static Fragment newInstance(RecipeBundle recipeBundle) {
        Fragment fragment = new RecipeDetailFragment();
        Bundle args = new Bundle();
        // The bundle travels as a Parcelable under "recipe_bundle", which onCreate reads back.
        args.putParcelable("recipe_bundle", recipeBundle);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Missing arguments and a missing entry both fall back to a new empty RecipeBundle, so
        // recipeBundle is set before onCreateView runs.
        if (getArguments() == null){
            recipeBundle = new RecipeBundle();
            return;
        }
        recipeBundle = getArguments().getParcelable("recipe_bundle");
        if(recipeBundle == null) recipeBundle = new RecipeBundle();
    }

    public void onResume() {
        super.onResume();
        // Rebuilding the menu calls onCreateOptionsMenu again, which hides the action bar whenever
        // this page resumes.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recipe_detail, container, false);
        resetPromptLayout = rootView.findViewById(R.id.reset_recipe_prompt_screen);
        // The prompt overlay is hidden by default and shown only through showResetPrompt.
        resetPromptLayout.setVisibility(View.GONE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both counters default to 0 when unset, so the prompt appears only when progress is
        // exactly 11 and the walkthrough is at step 3. showResetPrompt runs before the other views
        // are bound.
        if(sp.getInt("User progress", 0) == 11 && sp.getInt("6wp walkthrough steps", 0) == 3) showResetPrompt(rootView);

        titleText = rootView.findViewById(R.id.recipe_detail_title);
        // Newlines are replaced with spaces so a multi-line title shows as one line; the same is
        // done for the tip and the method steps.
        titleText.setText(recipeBundle.recipe.title.replaceAll("\n", " "));

        fodmapDot = rootView.findViewById(R.id.recipe_detail_fodmap_dot);
        // mutate() gives this view its own drawable state, so the tint below does not change other
        // uses of the shared dot resource.
        Drawable drawable = DrawableCompat.wrap(androidx.core.content.res.ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.ic_dot_full, null).mutate());
        double max = recipeBundle.fodmap_results.getMax();
        // The highest FODMAP value picks the colour with strict comparisons. For example, 0.7
        // gives high, 0.5 gives medium, and exactly 0.33 or 0.66 falls to the lower band.
        DrawableCompat.setTint(drawable, requireActivity().getResources().getColor(max > .66?R.color.meal_high:max > .33?R.color.meal_med:R.color.meal_low));
        fodmapDot.setImageDrawable(drawable);

        extraInfoLayout = rootView.findViewById(R.id.recipe_detail_extra_info);
        infoText = rootView.findViewById(R.id.recipe_detail_info_text);
        String factOrTip = recipeBundle.recipe.fact_or_tip;
        // Without a fact or tip, the whole extra-info block is removed rather than shown empty.
        if (factOrTip != null){
            infoText.setText(factOrTip.replaceAll("\n", " "));
        } else {
            extraInfoLayout.setVisibility(View.GONE);
        }

        recipeImage = rootView.findViewById(R.id.recipe_detail_image);
        // A recipe without an image URL gets a fixed fallback header image instead.
        if(recipeBundle.recipe.image_url != null){
            Picasso.get().load(recipeBundle.recipe.image_url).into(recipeImage);
        } else {
            Picasso.get().load("https://blog.digestapp.example/wp-content/uploads/2021/03/Header-80.jpg").into(recipeImage);
        }


        servesText = rootView.findViewById(R.id.recipe_serves);
        // Locale.US keeps the servings digits in ASCII whatever the device locale.
        servesText.setText(String.format(Locale.US, "%d", recipeBundle.recipe.servings));


        timeText = rootView.findViewById(R.id.recipe_time_taken);
        String time = recipeBundle.recipe.cook_time + recipeBundle.recipe.prep_time + " " +
                requireActivity().getResources().getString(R.string.total_time_minutes);
        timeText.setText(time);

        fructoseBar = rootView.findViewById(R.id.food_detail_fructose_bar);
        lactoseBar = rootView.findViewById(R.id.food_detail_lactose_bar);
        sorbitolBar = rootView.findViewById(R.id.food_detail_sorbitol_bar);
        inulinBar = rootView.findViewById(R.id.food_detail_inulin_bar);
        mannitolBar = rootView.findViewById(R.id.food_detail_mannitol_bar);
        gosBar = rootView.findViewById(R.id.food_detail_gos_bar);
        fosBar = rootView.findViewById(R.id.food_detail_fos_bar);

        int multiplier = recipeBundle.recipe.servings;

        // Each bar takes the bundle's stored percentage for its FODMAP as is.
        fructoseBar.setPercentage(recipeBundle.fodmap_results.fructose_percentage);
        lactoseBar.setPercentage(recipeBundle.fodmap_results.lactose_percentage);
        sorbitolBar.setPercentage(recipeBundle.fodmap_results.sorbitol_percentage);
        inulinBar.setPercentage(recipeBundle.fodmap_results.inulin_percentage);
        mannitolBar.setPercentage(recipeBundle.fodmap_results.mannitol_percentage);
        gosBar.setPercentage(recipeBundle.fodmap_results.gos_percentage);
        fosBar.setPercentage(recipeBundle.fodmap_results.fos_percentage);

        ingredientsList = rootView.findViewById(R.id.recipe_ingredients);
        ingredientsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        IngredientAdapter adapter = new IngredientAdapter(recipeBundle.recipe_content);
        ingredientsList.setAdapter(adapter);

        methodText = rootView.findViewById(R.id.recipe_method);
        StringBuilder methodStringBuilder = new StringBuilder();
        // Each step becomes "n. text" followed by a blank line. For example, step_number 2.0 with
        // "Chop\nonions" gives "2. Chop onions" and two newlines, and the last step also ends with
        // them.
        for(RecipeStep step: recipeBundle.recipe_step){
            methodStringBuilder.append(String.format("%d", (int)step.step_number) + ". ");
            methodStringBuilder.append(step.step_text.replaceAll("\n", " "));
            methodStringBuilder.append("\n\n");
        }
        methodText.setText(methodStringBuilder.toString());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.food_search_menu, menu);

        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // The action bar is hidden each time this fragment's menu is built.
        actionBar.hide();

        super.onCreateOptionsMenu(menu,inflater);
    }

    /* for use in 6wp only */
    private void onPromptOkayClicked(View v){
        // The prompt is hidden before going back, so it does not linger if the view stays.
        resetPromptLayout.setVisibility(View.GONE);
        getActivity().onBackPressed();
    }

    public void showResetPrompt(View rootView){
        resetPromptLayout.setVisibility(View.VISIBLE);

        FrameLayout promptFooter = rootView.findViewById(R.id.prompt_footer);
        FrameLayout promptFocus = rootView.findViewById(R.id.prompt_focus);

        LinearLayout fodmapLayout = rootView.findViewById(R.id.food_detail_fodmap_content_container);
        // The layout has not run yet, so the container is measured unconstrained to get its
        // natural height. The focus area is that height plus 30dp in pixels: at a density of 2, a
        // 400px container gives 460px.
        fodmapLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int height = (int)(fodmapLayout.getMeasuredHeight() + AppUtils.dpToPx(getContext(),30));

        promptFocus.getLayoutParams().height = height;

        // The footer is the whole content's unconstrained height plus 100dp, so it covers at least
        // the full scrollable content.
        rootView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        int height2 = (int)(rootView.getMeasuredHeight() + AppUtils.dpToPx(getContext(), 100) );
        promptFooter.getLayoutParams().height = height2;


        ImageView okay = rootView.findViewById(R.id.okay_btn);
        okay.setOnClickListener(this::onPromptOkayClicked);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bundle reference is dropped when the fragment is destroyed.
        recipeBundle = null;
    }
}
