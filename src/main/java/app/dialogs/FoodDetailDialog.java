/*
 * Shows the details of one food or one combo in a dialog: its label and serving, FODMAP dot rows,
 * macronutrient bars, the user's challenge ticks, a fine/problem choice and a compatibility
 * message with a traffic-light dot. The factory methods put JSON into the arguments, onCreate
 * parses it with Gson, and onCreateView finds the views, loads challenge scores, builds DotsRow
 * and MaxBar arrays, binds them, reads the stored choice and calls bindFoodState. Tapping fine or
 * problem saves a ProblemFood, uploads, redraws and notifies the optional listener. When the "6wp
 * walkthrough steps" preference is 4, a chain of walkthrough steps runs, and each step's click
 * installs the next.
 */
package app.dialogs;

import app.chart.AnalyticsLogger;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.FodmapMessage;
import app.chart.NutritionCalculator;
import app.data.ChallengeResultStore;
import app.data.FoodSearchAdapter;
import app.data.IngredientAdapter;
import app.ui2.HostActivity;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BarView;
import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.ProblemFood;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.DotsView;
import com.prirovo.healthcare.R;
import com.google.gson.Gson;


import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds either a Food or a Combo, never both from the factories. Several methods cast the host
 * activity to HostActivity, so the dialog must be shown from one.
 */
public class FoodDetailDialog extends DialogFragment {

    /**
     * Converts dp to physical pixels with the display density, adding 0.5 before the int cast so
     * the result rounds to nearest instead of truncating. For example 15 dp at density 1.5 gives
     * 22.5 + 0.5 = 23 px, and at density 2.0 gives 30 px.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * One FODMAP row. type selects the low threshold from FoodSearchAdapter and decides which rows
     * may be hidden (6, 7, 8). dotsId and numberId must name views in dialog_food_detail.
     */
    private class DotsRow {
        public int type;
        /**
         * Amount shown on the row: for a food, the per-100 value scaled by perServing; for a
         * combo, the total from result. It is formatted with formatPattern and compared with the
         * type's low threshold.
         */
        public float value;
        public int dotsId;
        public int numberId;

        DotsRow(int type, float value, int dotsId, int numberId) {
            this.type = type;
            this.value = value;
            this.dotsId = dotsId;
            this.numberId = numberId;
        }
    }

    /**
     * One macronutrient bar. bindNutrients writes value and unit into the TextView at valueId and
     * sets the BarView at barId to value / max, so max is the amount that fills the bar.
     */
    private class MaxBar {
        public float value;
        public int valueId;
        public int barId;

        /**
         * Divisor for the bar fraction; the shown callers pass 50, 260, 70 and 2000.
         */
        public float max;
        public String unit;

        MaxBar(String label, float value, int valueId, int barId, float max, String unit) {
            this.value = value;
            this.valueId = valueId;
            this.barId = barId;

            this.max = max;
            this.unit = unit;
        }
    }

    /**
     * For instances made by the factories, only one of food and combo is non-null, because the
     * other key is absent from the arguments. result is filled only for combos, and the combo
     * branch of onCreateView needs both combo and result.
     */
    private Food food;
    private Combo combo;
    private NutritionCalculator.NutritionTotals result;

    /**
     * Scrolled to the bottom by showDoneStep so the done button is in view.
     */
    private ScrollView scrollView;
    private LinearLayout fineHitbox;
    /**
     * Click targets for the two choice buttons; bindFoodState replaces their backgrounds on every
     * redraw.
     */
    private LinearLayout problemHitbox;
    private LinearLayout nutrientTitle;
    private LinearLayout nutrientContent;
    private LinearLayout alternativeContainer;
    /**
     * bindNutrients hides these three rows when their amount is negligible, and a click on
     * moreWrapper shows them again.
     */
    private LinearLayout mannitolRow;
    private LinearLayout gosRow;
    private LinearLayout fosRow;
    private LinearLayout moreWrapper;
    /**
     * Visible only in the INGREDIENT state; its adapter is set only for combos.
     */
    private RecyclerView ingredientList;

    /**
     * updateExpandState swaps each arrow between up and down to match the open section.
     */
    private ImageView nutritionArrow;
    private ImageView alternativeArrow;
    private ImageView ingredientArrow;

    /**
     * keeps track of what is expanded (one of the states below)
     */
    private int expandState = 0;

    /**
     * Values for expandState. Because one int holds the state, at most one section is open at a
     * time.
     */
    private static final int NONE = 0;
    private static final int NUTRITION = 1;
    private static final int ALTERNATIVE = 2;
    private static final int INGREDIENT = 3;

    /**
     * Optional. It is set only by the WithListener factories and lives in this instance, not in
     * the arguments Bundle, so a fragment the framework recreates has it null. After each
     * fine/problem change it is told to drop its state for this item.
     */
    private FoodSearchAdapter listener = null;
    /**
     * keeps track what buttons are clicked
     */
    private int problemChoice = -1;

    /**
     * Captured in onCreate and used for scores, the repository, unit settings, fragment
     * transactions and window sizing.
     */
    private AppCompatActivity activity;

    /**
     * Per-user challenge results keyed by challenge id; null is treated by updateTicks as no
     * results. They are also handed to FodmapMessage and IngredientAdapter, so loadScores must run
     * before bindFoodState and before the adapter is built.
     */
    LinkedHashMap<Integer, Float> scores;
    private ImageView fructoseTick, lactoseTick, sorbitolTick, inulinTick;

    /**
     * Reads the current user's results afresh on each call. It needs activity from onCreate, and
     * the cast throws ClassCastException if the host is not a HostActivity.
     */
    private void loadScores() {
        ChallengeResultStore store = new ChallengeResultStore(activity,
                ((HostActivity)activity).getUserId());
        scores = store.getFoodResults();
    }

    /**
     * Returns the default display's width in pixels as reported by Display.getSize. onStart takes
     * 95% of it, so 1080 px gives 1026.
     */
    public static int getDisplayWidth(AppCompatActivity activity){
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point.x;
    }

    /**
     * Runs when the FODMAP title is tapped and opens FoodSearchHelpDialog over this dialog.
     */
    private void onFoodHelpClicked(View v) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // The help dialog is shown, and the event logged, only when fm.isStateSaved() is false.
        if (!fm.isStateSaved()) {
            // Committing fragment transactions after state is saved throws IllegalStateException,
            // which the check above avoids. popBackStack with flags 0 pops the entries above the
            // one named "root fragment" but keeps that entry, and it runs asynchronously, after
            // this method returns.
            fm.popBackStack("root fragment", 0);

            FragmentTransaction transaction = fm.beginTransaction();
            // A new help dialog is built on every tap and shown through a transaction under the
            // tag "dialog".
            DialogFragment prev = new FoodSearchHelpDialog();
            prev.setCancelable(true);
            prev.show(transaction, "dialog");
            AnalyticsLogger.logEvent("Food Search Help Opened From FoodDetailDialog");
        }
    }

    /**
     * Sets the four challenge ticks from scores. Ids -10, -9, -8 and -7 select the fructose,
     * lactose, sorbitol and inulin ticks, low when the score is at most 40 and high above that.
     * For example a -9 entry of 40.0 gives lactose the low tick, 40.5 gives it the high tick, and
     * a tick with no entry stays grey.
     */
    private void updateTicks() {

        // All four ticks are reset to grey first, so a tick whose entry is absent never keeps a
        // colour from an earlier call.
        fructoseTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_tick_grey, null));
        lactoseTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_tick_grey, null));
        sorbitolTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_tick_grey, null));
        inulinTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_tick_grey, null));

        if (scores == null) {
            return;
        }
        // A LinkedHashMap iterates in insertion order, so the ticks set before an unknown id are
        // those the store inserted earlier.
        for (Map.Entry<Integer, Float> entry : scores.entrySet()) {
            switch (entry.getKey()) {
                case -10:
                    fructoseTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            entry.getValue() <= 40.0f ? R.drawable.ic_tick_low :
                                    R.drawable.ic_tick_high, null));
                    break;
                case -9:
                    lactoseTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            entry.getValue() <= 40.0f ? R.drawable.ic_tick_low : R.drawable.ic_tick_high, null));
                    break;
                case -8:
                    sorbitolTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            entry.getValue() <= 40.0f ? R.drawable.ic_tick_low : R.drawable.ic_tick_high, null));
                    break;
                case -7:
                    inulinTick.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            entry.getValue() <= 40.0f ? R.drawable.ic_tick_low : R.drawable.ic_tick_high, null));
                    break;
                default:
                    // an unknown challenge stops the update of the remaining ticks
                    return;
            }
        }
    }

    /**
     * Closes the dialog. Any fine/problem choice was already saved when it was tapped.
     */
    private void onDoneClicked(View view) {
        dismiss();
    }

    /**
     * Toggles the "fine for me" choice: 0 becomes -1 (cleared) and any other value becomes 0, so
     * one tap while problem is selected switches straight to fine. The new value is saved as a
     * ProblemFood stamped with the current time in milliseconds.
     */
    private void onFineSelected(FoodSearchAdapter repository, View group, View view) {
        problemChoice = problemChoice == 0 ? -1 : 0;

        if(food != null) {
            // For a food, the food id (narrowed to int) goes in the second constructor slot with
            // -1 elsewhere. The combo branch puts combo_created_on in the fourth slot instead.
            ProblemFood pf = new ProblemFood(System.currentTimeMillis(), (int) food.fid, -1, -1, -1, problemChoice);
            repository.saveProblemFood(pf);
        }
        else if(combo != null) {
            ProblemFood pf = new ProblemFood(System.currentTimeMillis(), -1, -1,
                    combo.combo_created_on, -1, problemChoice);
            repository.saveProblemFood(pf);
        }
        // The local save comes first, then uploadProblemFoods with a null argument, then
        // bindFoodState redraws both buttons and the compatibility message from the new
        // problemChoice.
        repository.uploadProblemFoods(null);
        bindFoodState(group, repository);

        if (listener != null) {
            // The key is the food id for a food and combo_created_on for a combo, the same value
            // stored in the ProblemFood.
            listener.removeItemState(food != null ? food.fid : combo.combo_created_on);
        }
    }

    /**
     * Mirrors onFineSelected for the problem button: 1 becomes -1 and any other value becomes 1.
     * From fine (0), one tap gives problem (1) and a second tap clears to -1.
     */
    private void onProblemSelected(FoodSearchAdapter repository, View group, View view) {
        problemChoice = problemChoice == 1 ? -1 : 1;
        if(food != null) {
            ProblemFood pf = new ProblemFood(System.currentTimeMillis(), (int) food.fid,
                    -1, -1, -1, problemChoice);
            repository.saveProblemFood(pf);
        }
        else if(combo != null) {
            ProblemFood pf = new ProblemFood(System.currentTimeMillis(), -1, -1,
                    combo.combo_created_on, -1, problemChoice);
            repository.saveProblemFood(pf);
        }
        repository.uploadProblemFoods(null);
        bindFoodState(group, repository);

        if (listener != null) {
            listener.removeItemState(food != null ? food.fid : combo.combo_created_on);
        }
    }

    /**
     * Walkthrough step that moves the highlight to the basic nutrient title. It swaps the prompt
     * from title1 to title2, grows promptHeader by the nutrient title's height and sets
     * middleContent to the sum of the heights passed in plus that title and 15 dp. Its button
     * click passes control to showReactionStep.
     */
    private void showBasicNutrientStep(final TextView title1, final TextView title2,
                                       final View group, final FrameLayout promptHeader, final int promptHeaderHeight, final int middleContentHeight,
                                       final int fodmapPromptHeight, final FrameLayout
                                               middleContent, final FrameLayout walkthroughText,
                                       final LinearLayout button, final ImageView arrowUp, final SharedPreferences sharedPreferences,
                                       final View v) {
        final FoodDetailDialog frag = this;
        // From here on title2 carries the prompt, and it is passed to later steps as their title1.
        title1.setVisibility(View.GONE);
        title2.setVisibility(View.VISIBLE);
        title2.setText(getResources().getString(R.string.reset_week_screen3_txt7));

        final LinearLayout basicNutrientTitleWrapper = ((LinearLayout)
                group.findViewById(R.id.ll_basic_nutrient_title_wrapper));

        // getMeasuredHeight returns the result of the last measure pass, which includes the
        // unconstrained pass showWalkthrough ran on group.
        promptHeader.getLayoutParams().height = promptHeaderHeight +
                basicNutrientTitleWrapper.getMeasuredHeight();

        final ViewGroup.LayoutParams layoutParams = middleContent.getLayoutParams();

        // Example at density 2: a 60 px title gives 60 + 30 = 90 px, which is added to
        // middleContentHeight, fodmapPromptHeight and promptHeaderHeight.
        final int middleHeaderHeight = basicNutrientTitleWrapper.getMeasuredHeight() + dpToPx(getContext(), 15);
        layoutParams.height = middleContentHeight +
                fodmapPromptHeight +
                promptHeaderHeight +
                middleHeaderHeight;

        // walkthroughText keeps the full content height recorded in showWalkthrough.
        walkthroughText.getLayoutParams().height = walkthroughTextHeaderHeight;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // middleContent's height just set here becomes the reaction step's
                // middleTextHeaderHeight, and the nutrient title's height becomes its
                // middleContentHeight.
                frag.showReactionStep(title2, group,
                        promptHeaderHeight, promptHeader, layoutParams.height, basicNutrientTitleWrapper.getMeasuredHeight(), middleContent, walkthroughText, button, arrowUp,
                        sharedPreferences, v);
            }
        });
    }

    /**
     * Walkthrough step highlighting the FODMAP section. It bolds two fixed ranges of the prompt
     * and sizes promptHeader to cover the FODMAP title, the header, three prompt heights and five
     * detail-row heights. middleContent grows by fodMapContent, which is the compatibility
     * explanation container passed on by the previous step. Its click leads to
     * showBasicNutrientStep.
     */
    private void showFodmapStep(final TextView title1, final View group,
                                final int promptHeaderHeight, final FrameLayout promptHeader, final int middleContentHeight, final LinearLayout fodMapContent,
                                final FrameLayout
                                        middleContent, final FrameLayout walkthroughText,
                                final LinearLayout button, final TextView title2, final ImageView arrowUp, final SharedPreferences sharedPreferences, final View v) {
        final FoodDetailDialog frag = this;
        SpannableStringBuilder sb = new SpannableStringBuilder
                (getResources().getString(R.string.reset_week_screen3_txt6));
        // Span offsets are fixed character positions in the resource text, with an exclusive end,
        // so 91 to 95 bolds four characters. They must be kept in step with that string, and
        // setSpan throws IndexOutOfBoundsException if an end passes the text length.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 91, 95, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 106, 112, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title1.setText(sb);

        LinearLayout fodMapTitleWrapper = ((LinearLayout)
                group.findViewById(R.id.food_detail_fodmap_content_title_wrapper));

        LinearLayout fodMapDetailContentWrapper = ((LinearLayout)
                group.findViewById(R.id.fodmap_detail_content_container));

        LinearLayout fodMapContentWrapper = ((LinearLayout)
                group.findViewById(R.id.fodmap_content_header));

        // Example: title 50, header 40, promptHeaderHeight 30 and detail row 60 give 50 + 40 + 90
        // + 300 = 480 px, and promptHeader then becomes 480 + 30 = 510 px.
        final int promptHeader2Height = fodMapTitleWrapper.getMeasuredHeight() +
                fodMapContentWrapper.getMeasuredHeight() +
                (promptHeaderHeight * 3) +
                (fodMapDetailContentWrapper.getMeasuredHeight() * 5);

        promptHeader.getLayoutParams().height =
                promptHeader2Height + promptHeaderHeight;

        final ViewGroup.LayoutParams layoutParams = middleContent.getLayoutParams();

        // promptHeaderHeight here is the 20 dp value passed through from the sub-label step.
        layoutParams.height = middleContentHeight +
                fodMapContent.getMeasuredHeight() +
                promptHeaderHeight;

        walkthroughText.getLayoutParams().height = walkthroughTextHeaderHeight;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // promptHeader2Height becomes the next step's fodmapPromptHeight, and the middle
                // height just set becomes its middleContentHeight.
                frag.showBasicNutrientStep(title1, title2, group,
                        promptHeader, promptHeaderHeight, layoutParams.height, promptHeader2Height, middleContent, walkthroughText, button, arrowUp,
                        sharedPreferences, v);
            }
        });
    }

    /**
     * Walkthrough step highlighting the compatibility explanation. It bolds one span of the
     * prompt, sizes promptHeader to the explanation container's natural height plus
     * promptHeaderHeight, and extends middleContent by the height passed in. Its click moves to
     * showFodmapStep and hands over the container so that step can add its height.
     */
    private void showCompatibilityStep(final TextView title1, final View group,
                                       final FrameLayout promptHeader, final int promptHeaderHeight, final int middleContentHeight,
                                       final int compatibilityExplanationContainerHeight,
                                       final FrameLayout middleContent,
                                       final FrameLayout walkthroughText,
                                       final LinearLayout button, final TextView title2, final ImageView arrowUp,
                                       final SharedPreferences sharedPreferences, final View v) {
        final FoodDetailDialog frag = this;
        SpannableStringBuilder sb = new SpannableStringBuilder
                (getResources().getString(R.string.reset_week_screen3_txt5));
        sb.setSpan(new StyleSpan(Typeface.BOLD), 77, 80, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title1.setText(sb);

        final LinearLayout compatibilityExplanationContainer = group.
                findViewById(R.id.fd_compability_explanation_container);
        // measure(0, 0) passes UNSPECIFIED specs, so the container reports its natural height
        // whether or not it has been laid out.
        compatibilityExplanationContainer.measure(0, 0);

        promptHeader.getLayoutParams().height = compatibilityExplanationContainer.
                getMeasuredHeight() + promptHeaderHeight;

        final ViewGroup.LayoutParams layoutParams = middleContent.getLayoutParams();

        // compatibilityExplanationContainerHeight is the height the sub-label step gave its focus
        // frame: 20 dp plus the sub-label's height.
        layoutParams.height = middleContentHeight +
                compatibilityExplanationContainerHeight;

        walkthroughText.getLayoutParams().height = walkthroughTextHeaderHeight;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.showFodmapStep(title1, group,
                        promptHeaderHeight, promptHeader, layoutParams.height,
                        compatibilityExplanationContainer, middleContent, walkthroughText,
                        button, title2, arrowUp, sharedPreferences, v);
            }
        });
    }

    /**
     * First step after the opening screen. It hides the arrow_up view, bolds a span of the prompt,
     * shrinks the focus frame to 20 dp plus the sub-label's height, and sets prompt_header to the
     * label height plus 20 dp. middleContent, which here is prompt_footer, becomes the full
     * content height plus 80 dp.
     */
    private void showSubLabelStep(final View group, final TextView title1,
                                  final FrameLayout promptHeader, final int promptHeaderHeight, final FrameLayout
                                          middleContent, final LinearLayout button, final TextView title2, final ImageView arrowUp,
                                  final SharedPreferences sharedPreferences, final View v) {
        final FoodDetailDialog frag = this;
        (group.findViewById(R.id.arrow_up)).setVisibility(View.GONE);
        SpannableStringBuilder sb = new SpannableStringBuilder
                (getResources().getString(R.string.reset_week_screen3_txt4));
        // Fixed character offsets into the resource text; like the other steps' spans, they have
        // to match that string's length and wording.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 60, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title1.setText(sb);

        final FrameLayout promptHeaderWrapper2 = ((FrameLayout)
                group.findViewById(R.id.prompt_header));

        TextView subLabel = (TextView) group.findViewById(R.id.food_detail_sub_label);
        subLabel.measure(0, 0);

        // Example at density 2: 20 dp is 40 px, so a 50 px sub-label makes the focus frame 90 px,
        // and a 70 px label height makes prompt_header 110 px.
        final int promptHeaderSmallerHeight = dpToPx(getContext(), 20);
        promptHeader.getLayoutParams().height =
                promptHeaderSmallerHeight + subLabel.getMeasuredHeight();
        promptHeaderWrapper2.getLayoutParams().height =
                promptHeaderHeight + promptHeaderSmallerHeight;

        ViewGroup.LayoutParams layoutParams = middleContent.getLayoutParams();

        layoutParams.height = walkthroughTextHeaderHeight +
                dpToPx(getContext(), 80);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are positional and the views change roles. prompt_header becomes the
                // next step's middleContent, and this step's middleContent (prompt_footer) becomes
                // its walkthroughText. The focus frame's height is read at click time and passed
                // as the container height.
                frag.showCompatibilityStep(title1, group,
                        promptHeader, promptHeaderSmallerHeight, promptHeaderSmallerHeight +
                                promptHeaderHeight, promptHeader.getLayoutParams().height, promptHeaderWrapper2,
                        middleContent, button, title2, arrowUp,
                        sharedPreferences, v);
            }
        });
    }

    /**
     * Writes 11 under "Tutorial ended" with apply, which saves asynchronously, then shows
     * SkipTutorialFragment through AppUtils. It neither dismisses this dialog nor changes "6wp
     * walkthrough steps".
     */
    private void onSkipTutorial(SharedPreferences sharedPreferences, View view) {
        sharedPreferences.edit().putInt("Tutorial ended", 11).apply();
        SkipTutorialFragment prev = new SkipTutorialFragment();
        AppUtils.showFragment(activity, prev);
    }

    private void onHelpDismissed(View v) {
        dismiss();
    }

    /**
     * Writing 5 means the == 4 checks in onCreateView, showWalkthrough and bindFoodState no longer
     * match. The next opening shows no walkthrough, and the traffic light shows a full dot when
     * there is a verdict.
     */
    private void onWalkthroughFinished(SharedPreferences sharedPreferences, View button) {
        sharedPreferences.edit().putInt("6wp walkthrough steps", 5).apply();
        dismiss();
    }

    /**
     * Last walkthrough step. It scrolls to the bottom, hides the next arrow, shows the final
     * prompt and sizes promptHeader to cover the done button. middleContent grows by the reaction
     * header height passed in.
     */
    private void showDoneStep(final ImageView arrowUp, final TextView tv,
                              final View group,
                              final FrameLayout promptHeader, final int promptHeaderHeight, final int middleContentHeight,
                              final int reactionHeaderHeight,
                              final FrameLayout middleContent,
                              final FrameLayout walkthroughText,
                              final LinearLayout button, final SharedPreferences sharedPreferences, final View v) {

        // post runs fullScroll later on the UI thread instead of inside this click handler.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        final FoodDetailDialog frag = this;
        arrowUp.setVisibility(View.GONE);

        tv.setText(getResources().getString(R.string.reset_week_screen3_txt9));

        Button doneButton = (Button) group.findViewById(R.id.food_detail_done_button);
        // doneButton's height comes from the last measure pass of group.
        promptHeader.getLayoutParams().height = promptHeaderHeight +
                doneButton.getMeasuredHeight();

        ViewGroup.LayoutParams layoutParams = middleContent.getLayoutParams();

        layoutParams.height = middleContentHeight +
                reactionHeaderHeight;

        walkthroughText.getLayoutParams().height = walkthroughTextHeaderHeight;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.onHelpDismissed(v);
            }
        });

        // setOnClickListener keeps a single listener, so this one replaces the previous one. A
        // click records the finished walkthrough and dismisses.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.onWalkthroughFinished(sharedPreferences, v);
            }
        });
    }

    /**
     * Walkthrough step highlighting the user's reaction area. promptHeader covers the reaction
     * label, the prompt height and the fine hitbox. middleContent becomes the two heights passed
     * in plus promptHeaderHeight and 15 dp, and walkthroughText shrinks by 85% of that.
     */
    private void showReactionStep(final TextView title1, final View group,
                                  final int promptHeaderHeight, final FrameLayout promptHeader, final int middleTextHeaderHeight, final int middleContentHeight,
                                  final FrameLayout middleContent,
                                  final FrameLayout walkthroughText,
                                  final LinearLayout button, final ImageView arrowUp, final SharedPreferences sharedPreferences, final View v) {
        final FoodDetailDialog frag = this;
        title1.setText(getResources().getString(R.string.reset_week_screen3_txt8));

        TextView label = (TextView) group.findViewById(R.id.fodmap_detail_person_reaction);
        final LinearLayout problemWrapper =
                (LinearLayout) group.findViewById(R.id.hitbox_fine_for_me);

        promptHeader.getLayoutParams().height = label.getMeasuredHeight()
                + promptHeaderHeight + problemWrapper.getMeasuredHeight();

        final ViewGroup.LayoutParams layoutParams = middleContent.getLayoutParams();

        layoutParams.height = middleTextHeaderHeight +
                middleContentHeight + promptHeaderHeight +
                dpToPx(getContext(), 15);
        // Example: a content height of 2000 px and a middle height of 1000 px give 2000 - 850 =
        // 1150 px, and the int cast truncates toward zero.
        walkthroughText.getLayoutParams().height = (int) (walkthroughTextHeaderHeight -
                (layoutParams.height * 0.85));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // promptHeader's new height is passed as reactionHeaderHeight, which showDoneStep
                // adds to middleContent.
                frag.showDoneStep(arrowUp, title1, group, promptHeader,
                        promptHeaderHeight, layoutParams.height, promptHeader.getLayoutParams().height,
                        middleContent, walkthroughText, button, sharedPreferences, v);
            }
        });
    }

    /**
     * Same result as newFoodInstance.
     */
    public static FoodDetailDialog newInstance(String foodJSON) {
        return newFoodInstance(foodJSON);
    }

    /**
     * The JSON is kept in the arguments Bundle, which the framework restores when it recreates the
     * fragment, and onCreate parses it.
     */
    public static FoodDetailDialog newFoodInstance(String foodJSON) {
        FoodDetailDialog frag = new FoodDetailDialog();
        Bundle args = new Bundle();
        args.putString("food_json", foodJSON);
        frag.setArguments(args);
        return frag;
    }

    /**
     * result_json is parsed as NutritionCalculator.NutritionTotals. Without it, onCreateView skips
     * the combo branch.
     */
    public static FoodDetailDialog newComboInstance(String comboJSON, String nutritionJSON) {
        FoodDetailDialog frag = new FoodDetailDialog();
        Bundle args = new Bundle();
        args.putString("combo_json", comboJSON);
        args.putString("result_json", nutritionJSON);
        frag.setArguments(args);
        return frag;
    }

    /**
     * listener is assigned after construction, so it is not part of the arguments.
     */
    public static FoodDetailDialog newFoodInstanceWithListener(FoodSearchAdapter listener, String foodJSON) {
        FoodDetailDialog frag = newFoodInstance(foodJSON);
        frag.listener = listener;
        return frag;
    }

    public static FoodDetailDialog newComboInstanceWithListener(FoodSearchAdapter listener, String comboJSON, String nutritionJSON) {
        FoodDetailDialog frag = newComboInstance(comboJSON, nutritionJSON);
        frag.listener = listener;
        return frag;
    }

    /**
     * Starts the walkthrough only when the preference is exactly 4. It measures group
     * unconstrained to record the full content height, shows the walkthrough text, skip link, next
     * arrow and opening screen, and sizes the focus frame and footer. Tapping the opening screen
     * starts the step chain at showSubLabelStep.
     */
    private void showWalkthrough(final View group) {

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPreferences.getInt("6wp walkthrough steps", -1) == 4) {
            group.measure(0, 0);
            // Every later step reads this field, so it must be set before the first click.
            walkthroughTextHeaderHeight = group.getMeasuredHeight();

            final TextView textWalkthrough =
                    group.findViewById(R.id.walkthrough_text);
            textWalkthrough.setVisibility(View.VISIBLE);

            final TextView headerWalkthrough =
                    group.findViewById(R.id.walkthrough_text_header);
            headerWalkthrough.setVisibility(View.GONE);

            TextView skipTutorial = group.findViewById(R.id.skip_tutorial_dialog);
            skipTutorial.setVisibility(View.VISIBLE);
            final FoodDetailDialog frag = this;
            skipTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frag.onSkipTutorial(sharedPreferences, v);
                }
            });

            final ImageView arrowUp = group.findViewById(R.id.next_btn);
            arrowUp.setVisibility(View.VISIBLE);

            final FrameLayout promptHeader =
                    group.findViewById(R.id.prompt_footer);

            final LinearLayout screenOne =
                    group.findViewById(R.id.reset_food_detail_screen1);
            screenOne.setVisibility(View.VISIBLE);

            // Set up walkthrough
            TextView label = (TextView) group.findViewById(R.id.food_detail_label);
            label.measure(0, 0);

            final int promptHeaderHeight = label.getMeasuredHeight();

            final FrameLayout promptHeaderWrapper1 =
                    group.findViewById(R.id.prompt_focus);
            // The +10 is raw pixels, not dp, and the same promptHeaderHeight + 10 is passed on as
            // the step chain's promptHeaderHeight.
            promptHeaderWrapper1.getLayoutParams().height = promptHeaderHeight + 10;

            // Example at density 2: 90 dp is 180 px, so a 2000 px content height gives a 2180 px
            // footer.
            promptHeader.getLayoutParams().height = walkthroughTextHeaderHeight +
                    dpToPx(getContext(), 90);
            screenOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // screenOne serves as the step button from here on, and each step replaces its
                    // click listener with the next one. prompt_focus travels as promptHeader and
                    // prompt_footer as middleContent.
                    frag.showSubLabelStep(group, textWalkthrough,
                            promptHeaderWrapper1, promptHeaderHeight + 10, promptHeader,
                            screenOne, headerWalkthrough, arrowUp, sharedPreferences, v);
                }
            });
        }
    }

    /**
     * Gson's fromJson returns null for a null string, so any key a factory did not set leaves its
     * field null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String foodJSON = getArguments().getString("food_json");
            food = new Gson().fromJson(foodJSON, Food.class);
            String comboJSON = getArguments().getString("combo_json");
            combo = new Gson().fromJson(comboJSON, Combo.class);
            String nutritionJSON = getArguments().getString("result_json");
            result = new Gson()
                    .fromJson(nutritionJSON, NutritionCalculator.NutritionTotals.class);
        }

        // getActivity is non-null once the fragment is attached, which happens before onCreate, so
        // activity is ready for the later lifecycle methods.
        activity = (AppCompatActivity) getActivity();
    }

    /**
     * Writes each DotsRow's number and dot count and each MaxBar's value text and fill. The dot
     * count places value against the type's low threshold in five bands. Mannitol, GOS and FOS
     * rows are hidden when their value is under a tenth of that threshold.
     */
    private void bindNutrients(DotsRow[] rows, MaxBar[] bars, View group) {
        // set dots
        boolean hideMore = false;
        float lowTh;
        for (DotsRow row : rows) {
            TextView number = group.findViewById(row.numberId);
            // The unit argument "" fills the %s, so a row shows only the number. With HALF_UP
            // rounding in the English locale, 1.25 prints as "1.3".
            number.setText(String.format(Locale.ENGLISH, formatPattern(row.value), row.value, ""));

            lowTh = FoodSearchAdapter.getLowThreshold(row.type);

            // Example with a low threshold of 0.3: 0.7 is above 0.6 and gets 5 dots, 0.4 gets 4,
            // 0.25 (above 0.2) gets 3, 0.15 (above 0.1) gets 2, 0.05 gets 1, and 0 or less gets 0.
            int numDots;
            if (row.value > lowTh * 2) {
                numDots = 5;
            } else if (row.value > lowTh) {
                numDots = 4;
            } else if (row.value > lowTh * 0.6666667f) {
                numDots = 3;
            } else if (row.value > lowTh * 0.33333334f) {
                numDots = 2;
            } else if (row.value > 0) {
                numDots = 1;
            } else {
                numDots = 0;
            }

            DotsView dots = group.findViewById(row.dotsId);
            dots.setNumDots(numDots);

            // mannitol (6), GOS (8) and FOS (7) rows are hidden when negligible
            if (row.type == 6) {
                // Example: with a threshold of 0.3, any value below 0.03 hides the row; 0.02 gives
                // a ratio of about 0.067.
                if ((row.value / lowTh) < 0.1) {
                    mannitolRow.setVisibility(View.GONE);
                    hideMore = true;
                }
            } else if (row.type == 8) {
                if ((row.value / lowTh) < 0.1) {
                    gosRow.setVisibility(View.GONE);
                    hideMore = true;
                }
            } else if (row.type == 7) {
                if ((row.value / lowTh) < 0.1) {
                    fosRow.setVisibility(View.GONE);
                    hideMore = true;
                }
            }
        }

        // moreWrapper appears only when at least one of the three rows was hidden, and its click
        // brings them back.
        moreWrapper.setVisibility(hideMore ? View.VISIBLE : View.GONE);

        // set bars
        for (MaxBar bar : bars) {
            TextView number = group.findViewById(bar.valueId);
            number.setText(String.format(Locale.ENGLISH, formatPattern(bar.value), bar.value,
                    bar.unit));

            BarView nbar = group.findViewById(bar.barId);
            // The fill is the fraction of max: 25 g protein over 50 gives 0.5, and a value above
            // max gives a fraction above 1.
            nbar.setPercentage(bar.value / bar.max);
        }
    }

    /**
     * Drops decimals from 100 upward: 123.4 with " g" prints "123 g" and 12.34 prints "12.3 g".
     * The test uses the raw value, so 99.96 still takes one decimal and prints "100.0".
     */
    private String formatPattern(float value) {
        if (value >= 100) {
            return "%.0f%s";
        } else {
            return "%.1f%s";
        }
    }

    /**
     * Redraws the fine and problem buttons from problemChoice, and the compatibility text, icon
     * and traffic light from a new FodmapMessage. It runs once in onCreateView and again after
     * each choice change.
     */
    private void bindFoodState(View view, FoodSearchAdapter repository) {
        // mutate gives these drawables their own state, so the tints below do not change other
        // users of the same resources.
        Drawable nonProblemFoodButton = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_food_fine, null).mutate();

        Drawable problemFoodButton = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_food_problem, null).mutate();

        Drawable enabledOrDisabledButtonBG1;
        Drawable enabledOrDisabledButtonBG2;

        // The chosen side gets the filled background and the other side the borderless one. With
        // no choice, both get the plain rounded background.
        if (problemChoice == 1) {
            enabledOrDisabledButtonBG1 =
                    ResourcesCompat.getDrawable(getResources(),
                    R.drawable.white_rounded_background_no_border, null).mutate();
            enabledOrDisabledButtonBG2 =
                    ResourcesCompat.getDrawable(getResources(),
                            R.drawable.white_rounded_background_filled, null).mutate();
        } else if (problemChoice == 0) {
            enabledOrDisabledButtonBG1 =
                    ResourcesCompat.getDrawable(getResources(),
                            R.drawable.white_rounded_background_filled, null).mutate();
            enabledOrDisabledButtonBG2 =
                    ResourcesCompat.getDrawable(getResources(),
                            R.drawable.white_rounded_background_no_border, null).mutate();
        } else {
            enabledOrDisabledButtonBG1 = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.white_rounded_background, null).mutate();
            enabledOrDisabledButtonBG2 = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.white_rounded_background, null).mutate();
        }

        Drawable wrappedNonProblemFoodButtonBGDrawable =
                DrawableCompat.wrap(enabledOrDisabledButtonBG1);
        Drawable wrappedProblemFoodButtonBGDrawable =
                DrawableCompat.wrap(enabledOrDisabledButtonBG2);

        Drawable wrappedNonProblemDrawable =
                DrawableCompat.wrap(nonProblemFoodButton);
        Drawable wrappedProblemDrawable =
                DrawableCompat.wrap(problemFoodButton);

        // The chosen side is coloured (meal_low for fine, meal_high for problem) with dark text,
        // and the other side is faded with grey text. With no choice, both are coloured and both
        // labels are dark.
        if (problemChoice == 0) {
            DrawableCompat.setTint(wrappedNonProblemFoodButtonBGDrawable,
                    getResources().getColor(R.color.meal_low));
            DrawableCompat.setTint(wrappedProblemFoodButtonBGDrawable,
                    getResources().getColor(R.color.faded_problem_food_button));

            DrawableCompat.setTint(wrappedNonProblemDrawable,
                    getResources().getColor(R.color.meal_low));
            DrawableCompat.setTint(wrappedProblemDrawable,
                    getResources().getColor(R.color.grey_challenge_not_done));

            TextView fineText = view.findViewById(R.id.tv_fine_for_me);
            fineText.setTextColor(getResources().getColor(R.color.grey_x_dark));
            TextView problemText = view.findViewById(R.id.tv_problem_food);
            problemText.setTextColor(getResources().getColor(R.color.grey_challenge_not_done));
        } else if (problemChoice == 1) {
            DrawableCompat.setTint(wrappedProblemFoodButtonBGDrawable,
                    getResources().getColor(R.color.meal_high));
            DrawableCompat.setTint(wrappedNonProblemFoodButtonBGDrawable,
                    getResources().getColor(R.color.faded_problem_food_button));

            DrawableCompat.setTint(wrappedNonProblemDrawable,
                    getResources().getColor(R.color.grey_challenge_not_done));
            DrawableCompat.setTint(wrappedProblemDrawable,
                    getResources().getColor(R.color.meal_high));
            TextView problemText = view.findViewById(R.id.tv_problem_food);
            problemText.setTextColor(getResources().getColor(R.color.grey_x_dark));
            TextView fineText = view.findViewById(R.id.tv_fine_for_me);
            fineText.setTextColor(getResources().getColor(R.color.grey_challenge_not_done));

        } else {
            DrawableCompat.setTint(wrappedNonProblemFoodButtonBGDrawable,
                    getResources().getColor(R.color.meal_low));
            DrawableCompat.setTint(wrappedProblemFoodButtonBGDrawable,
                    getResources().getColor(R.color.meal_high));

            DrawableCompat.setTint(wrappedNonProblemDrawable,
                    getResources().getColor(R.color.meal_low));
            DrawableCompat.setTint(wrappedProblemDrawable,
                    getResources().getColor(R.color.meal_high));

            TextView fineText = view.findViewById(R.id.tv_fine_for_me);
            fineText.setTextColor(getResources().getColor(R.color.grey_x_dark));
            TextView problemText = view.findViewById(R.id.tv_problem_food);
            problemText.setTextColor(getResources().getColor(R.color.grey_x_dark));

        }

        ImageView fineBtn = view.findViewById(R.id.iv_fine_for_me);
        fineBtn.setImageDrawable(wrappedNonProblemDrawable);

        ImageView problemBtn = view.findViewById(R.id.iv_problem_food);
        problemBtn.setImageDrawable(wrappedProblemDrawable);

        fineHitbox.setBackground(wrappedNonProblemFoodButtonBGDrawable);

        problemHitbox.setBackground(wrappedProblemFoodButtonBGDrawable);

        //set fodMap traffic light
        FodmapMessage message;
        // The message is built from the food, or otherwise from the combo, with the same result,
        // scores and repository; result is null for a food.
        if(food != null) {
            message = new FodmapMessage(food, result, scores, repository);
            TextView compatibilityExplanationText = view.findViewById(R.id.fd_compability_explanation_text);
            compatibilityExplanationText.setText(Html.fromHtml(message.htmlText));
        }
        else{
            message = new FodmapMessage(combo, result, scores, repository);
            TextView compatibilityExplanationText = view.findViewById(R.id.fd_compability_explanation_text);
            compatibilityExplanationText.setText(Html.fromHtml(message.htmlText));
        }

        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(getContext());

        // The full dot appears only when the message has a verdict and the walkthrough is not at
        // step 4. Otherwise an empty thick dot is drawn, and either dot is tinted with the
        // message's colour.
        Drawable wrappedDrawable = DrawableCompat.wrap(message.hasVerdict &&
                sharedPreferences.getInt("6wp walkthrough steps", -1) !=
                        4 ? getResources().getDrawable(R.drawable.ic_dot_full) :
                getResources().getDrawable(R.drawable.ic_dot_empty_thick));
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(message.color));
        ImageView trafficLight = view.findViewById(R.id.food_detail_traffic_light);
        trafficLight.setImageDrawable(wrappedDrawable);

        Drawable icon = getResources().getDrawable(message.iconRes);
        ImageView compatibilityExplanationIcon = view.findViewById(R.id.fd_compability_explanation_icon);
        compatibilityExplanationIcon.setImageDrawable(icon);
    }

    /**
     * Opening nutrition closes whichever section was open, because expandState holds one value.
     * Tapping again returns to NONE.
     */
    private void toggleNutrition(View v) {
        if (expandState == NUTRITION) {
            expandState = NONE;
        } else {
            expandState = NUTRITION;
        }
        updateExpandState();
    }

    /**
     * Applies expandState to all three sections and arrows at once. It must run after every change
     * to expandState and after onCreateView has found the views.
     */
    private void updateExpandState() {
        nutrientContent.setVisibility(expandState == NUTRITION ? View.VISIBLE : View.GONE);
        alternativeContainer.setVisibility(expandState == ALTERNATIVE ? View.VISIBLE : View.GONE);
        ingredientList.setVisibility(expandState == INGREDIENT ? View.VISIBLE : View.GONE);

        Drawable nutritionDrawable = getResources().getDrawable(
                expandState == NUTRITION ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        nutritionArrow.setImageDrawable(nutritionDrawable);

        Drawable alternativeDrawable = getResources().getDrawable(
                expandState == ALTERNATIVE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        alternativeArrow.setImageDrawable(alternativeDrawable);

        Drawable ingredientDrawable = getResources().getDrawable(
                expandState == INGREDIENT ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        ingredientArrow.setImageDrawable(ingredientDrawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to come before the dialog's content view is set, so it is done first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated with attachToRoot false; the DialogFragment puts the returned view into its
        // dialog.
        final View view = inflater.inflate(R.layout.dialog_food_detail, container, false);

        final TextView label = (TextView) view.findViewById(R.id.food_detail_label);
        final TextView subLabel = (TextView) view.findViewById(R.id.food_detail_sub_label);

        alternativeContainer = (LinearLayout) view.findViewById(R.id.food_detail_food_alternative_container);
        ingredientList = (RecyclerView) view.findViewById(R.id.rv_ingredients);

        // Food-score

        fructoseTick = view.findViewById(R.id.iv_tick_fructose);
        lactoseTick = view.findViewById(R.id.iv_tick_lactose);
        sorbitolTick = view.findViewById(R.id.iv_tick_sorbitol);
        inulinTick = view.findViewById(R.id.iv_tick_inulin);


        nutrientTitle = (LinearLayout) view.findViewById(R.id.ll_basic_nutrient_title_wrapper);
        nutrientContent = (LinearLayout) view.findViewById(R.id.ll_basic_nutrient);

        mannitolRow = (LinearLayout) view.findViewById(R.id.ll_mannitol);
        fosRow = (LinearLayout) view.findViewById(R.id.ll_fos);
        gosRow = (LinearLayout) view.findViewById(R.id.ll_gos);
        moreWrapper = (LinearLayout) view.findViewById(R.id.more_wrapper);

        nutritionArrow = (ImageView) view.findViewById(R.id.iv_expand_nutrition);
        alternativeArrow = (ImageView) view.findViewById(R.id.iv_expand_food_alternative);
        ingredientArrow = (ImageView) view.findViewById(R.id.iv_expand_ingredient);

        Button doneButton = (Button) view.findViewById(R.id.food_detail_done_button);
        fineHitbox = (LinearLayout) view.findViewById(R.id.hitbox_fine_for_me);
        problemHitbox = (LinearLayout) view.findViewById(R.id.hitbox_problem_food);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        final LinearLayout screen1 =
                view.findViewById(R.id.reset_food_detail_screen1);
        // The opening walkthrough screen starts hidden, and showWalkthrough shows it only at
        // walkthrough step 4.
        screen1.setVisibility(View.GONE);

        LinearLayout ll_food_alternative_title_wrapper =
                view.findViewById(R.id.ll_food_alternative_title_wrapper);
        ll_food_alternative_title_wrapper.setVisibility(View.GONE);

        // Scores are loaded before the ticks, the ingredient adapter and bindFoodState, all of
        // which read them.
        loadScores();
        updateTicks();

        // A single-colour scale shared by all four bars.
        List<Integer> colorScale = Arrays.asList(new Integer[]{
                R.color.healthcare_primary
        });

        BarView bar1 = (BarView) view.findViewById(R.id.food_detail_protein_bar);
        bar1.setColorScale(colorScale);

        BarView bar2 = (BarView) view.findViewById(R.id.food_detail_carbs_bar);
        bar2.setColorScale(colorScale);

        BarView bar3 = (BarView) view.findViewById(R.id.food_detail_fat_bar);
        bar3.setColorScale(colorScale);

        BarView bar4 = (BarView) view.findViewById(R.id.food_detail_energy_bar);
        bar4.setColorScale(colorScale);

        // Empty arrays leave bindNutrients with no rows or bars to draw when neither a food nor a
        // combo with result was passed.
        FoodDetailDialog.DotsRow[] rows = new FoodDetailDialog.DotsRow[0];
        FoodDetailDialog.MaxBar[] bars = new FoodDetailDialog.MaxBar[0];

        // One repository instance serves the ingredient adapter, both hitbox listeners, the
        // stored-choice lookup and bindFoodState.
        final FoodSearchAdapter repository = new FoodSearchAdapter((HostActivity) activity, false);

        if (food != null) {
            label.setText(food.label);
            String subLabelText = food.sub_label;
            // Imperial units show the serving in ounces, computed as grams divided by 28.3495, so
            // 100 g gives about 3.53. Otherwise the gram serving is shown as stored.
            if(AppUtils.usesImperialUnits((HostActivity)activity)){
                float serving_text = food.serving / 28.3495f;
                String unit = Units.LABEL.get(7);
                subLabelText = subLabelText + " - " +
                        getString(R.string.food_detail_serving_size_ounce, serving_text, unit);
            }
            else {
                subLabelText = subLabelText + " - " +
                        getString(R.string.food_detail_serving_size, food.serving,
                                Units.LABEL.get(2));
            }
            subLabel.setText(subLabelText);

            // perServing scales each amount stored per 100 to one serving. The first argument is
            // the row type that selects the threshold, and 6, 8 and 7 are the rows that can be
            // hidden.
            rows = new FoodDetailDialog.DotsRow[]{
                new FoodDetailDialog.DotsRow(1, perServing(food.excess_fructose, food.serving),
                        R.id.food_detail_fructose_dots, R.id.food_detail_fructose_number),

                new FoodDetailDialog.DotsRow(2, perServing(food.lactose, food.serving),
                        R.id.food_detail_lactose_dots, R.id.food_detail_lactose_number),

                new FoodDetailDialog.DotsRow(3, perServing(food.sorbitol, food.serving),
                        R.id.food_detail_sorbitol_dots, R.id.food_detail_sorbitol_number),

                new FoodDetailDialog.DotsRow(4, perServing(food.inulin, food.serving),
                        R.id.food_detail_inulin_dots, R.id.food_detail_inulin_number),

                new FoodDetailDialog.DotsRow(6, perServing(food.mannitol, food.serving),
                        R.id.food_detail_Mannitol_dots, R.id.food_detail_mannitol_number),

                new FoodDetailDialog.DotsRow(8, perServing(food.gos, food.serving),
                        R.id.food_detail_GOS_dots, R.id.food_detail_GOS_number),

                new FoodDetailDialog.DotsRow(7, perServing(food.fos, food.serving),
                        R.id.food_detail_FOS_dots, R.id.food_detail_FOS_number)
            };

            // A bar fills by value over 50 g protein, 260 g carbs, 70 g fat or 2000 kcal.
            bars = new FoodDetailDialog.MaxBar[]{
                    new FoodDetailDialog.MaxBar("max protein", perServing(food.protein, food.serving),
                        R.id.food_detail_protein_number, R.id.food_detail_protein_bar, 50, " g"),
                    new FoodDetailDialog.MaxBar("max carbs", perServing(food.carbs, food.serving),
                        R.id.food_detail_carbs_number, R.id.food_detail_carbs_bar, 260, " g"),
                    new FoodDetailDialog.MaxBar("max fat", perServing(food.fat, food.serving),
                        R.id.food_detail_fat_number, R.id.food_detail_fat_bar, 70, " g"),
                    new FoodDetailDialog.MaxBar("max energy", perServing(food.energy, food.serving),
                        R.id.food_detail_energy_number, R.id.food_detail_energy_bar, 2000, " kcal")

            };
            LinearLayout ll_ingredient_title_wrapper = view.findViewById(R.id.ll_ingredient_title_wrapper);
            // A single food has no ingredient list, so its ingredient header is hidden.
            ll_ingredient_title_wrapper.setVisibility(View.GONE);
        }
        else if (combo != null && result != null) {
            label.setText(combo.label);
            // The sub-label joins the combo sub-label, the serving count, its label and
            // result.amount in grams, for example "… - 2 cups (300g)".
            subLabel.setText(combo.sub_label + " - "
                    + combo.serving_size_nu + " " + combo.nu_label + " (" + result.amount + "g)");

            ll_food_alternative_title_wrapper = view.findViewById(R.id.ll_food_alternative_title_wrapper);
            ll_food_alternative_title_wrapper.setVisibility(View.GONE);

            // The ingredient list gets the same repository and scores as the rest of the dialog.
            ingredientList.setAdapter(new IngredientAdapter(combo, repository, scores, activity));
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
            ingredientList.setLayoutManager(mLayoutManager);

            rows = new FoodDetailDialog.DotsRow[]{

                new FoodDetailDialog.DotsRow(1, result.fructose,
                        R.id.food_detail_fructose_dots, R.id.food_detail_fructose_number),

                new FoodDetailDialog.DotsRow(2, result.lactose,
                        R.id.food_detail_lactose_dots, R.id.food_detail_lactose_number),

                new FoodDetailDialog.DotsRow(3, result.sorbitol,
                        R.id.food_detail_sorbitol_dots, R.id.food_detail_sorbitol_number),

                new FoodDetailDialog.DotsRow(4, result.inulin,
                        R.id.food_detail_inulin_dots, R.id.food_detail_inulin_number),

                new FoodDetailDialog.DotsRow(6, result.mannitol,
                        R.id.food_detail_Mannitol_dots, R.id.food_detail_mannitol_number),

                new FoodDetailDialog.DotsRow(8, result.gos,
                        R.id.food_detail_GOS_dots, R.id.food_detail_GOS_number),

                new FoodDetailDialog.DotsRow(7, result.fos,
                        R.id.food_detail_FOS_dots, R.id.food_detail_FOS_number)
            };

            bars = new FoodDetailDialog.MaxBar[]{
                    new FoodDetailDialog.MaxBar("max protein", result.protein,
                            R.id.food_detail_protein_number, R.id.food_detail_protein_bar, 50, " g"),
                    new FoodDetailDialog.MaxBar("max carbs", result.carbs,
                            R.id.food_detail_carbs_number, R.id.food_detail_carbs_bar, 260, " g"),
                    new FoodDetailDialog.MaxBar("max fat", result.fat,
                            R.id.food_detail_fat_number, R.id.food_detail_fat_bar, 70, " g"),
                    new FoodDetailDialog.MaxBar("max energy", result.energy,
                            R.id.food_detail_energy_number, R.id.food_detail_energy_bar, 2000, " kcal")

            };
        }

        // Runs before the listeners below are attached, and may hide the mannitol, GOS and FOS
        // rows.
        bindNutrients(rows, bars, view);

        // bind listeners
        final FoodDetailDialog frag = this;
        LinearLayout fodMapContentTitleWrapper = ((LinearLayout)
                view.findViewById(R.id.food_detail_fodmap_content_title_wrapper));
        fodMapContentTitleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.onFoodHelpClicked(v);
            }
        });

        nutrientTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.toggleNutrition(v);
            }
        });

        // Same toggle as toggleNutrition, applied to the ingredient list.
        view.findViewById(R.id.ll_ingredient_title_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandState == INGREDIENT) {
                    expandState = NONE;
                } else {
                    expandState = INGREDIENT;
                }
                updateExpandState();
            }
        });

        // Applies the initial NONE state, so every section starts closed with down arrows.
        updateExpandState();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.onDoneClicked(v);
            }
        });

        fineHitbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // view, the whole layout, is passed as the group to redraw, and v is the tapped
                // hitbox.
                frag.onFineSelected(repository, view, v);
            }
        });

        problemHitbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.onProblemSelected(repository, view, v);
            }
        });

        // The stored choice is read before the first bindFoodState, so the first draw reflects it;
        // a missing record means -1.
        if(food != null) {
            ProblemFood pf = repository.findProblemFoodByFood((int) food.fid);
            problemChoice = pf == null ? -1 : pf.is_problem;
        }
        else if(combo != null) {
            ProblemFood pf = repository.findProblemFoodByCombo(combo.combo_created_on);
            problemChoice = pf == null ? -1 : pf.is_problem;
        }

        bindFoodState(view, repository);

        moreWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals all three hideable rows together and removes the link itself.
                moreWrapper.setVisibility(View.GONE);
                mannitolRow.setVisibility(View.VISIBLE);
                fosRow.setVisibility(View.VISIBLE);
                gosRow.setVisibility(View.VISIBLE);
            }
        });
        final SharedPreferences sharedPrefs = PreferenceManager.
                getDefaultSharedPreferences(getContext());
        // showWalkthrough checks the same preference value again itself.
        if (sharedPrefs.getInt("6wp walkthrough steps", -1) == 4) {
            showWalkthrough(view);
        }
        AnalyticsLogger.logEvent("viewed_food_detail_dialog");
        return view;
    }

    /**
     * measured height of the whole dialog content, used to size the walkthrough overlay
     */
    private int walkthroughTextHeaderHeight;

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, and in that case the
        // window is left alone.
        if (dialog != null)
        {
            // Example: a 1080 px display gives a 1026 px wide dialog, and the height fills the
            // screen.
            int width = (int)(getDisplayWidth(activity) * 0.95);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Scales an amount stored per 100 to one serving as n / 100 * serving, so 5 per 100 with a 40
     * serving gives 2.
     */
    private float perServing(float n, float serving) {
        float f = n / 100.0f;
        return f * serving;
    }
}
