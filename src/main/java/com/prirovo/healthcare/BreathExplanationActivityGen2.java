/*
 * Shows the result of one breath test: a score band and colour, a hydrogen and methane breakdown,
 * a trend against the previous test in the last three hours, the meals logged near the test, and
 * advice text whose links open meal or symptom logging. onCreate reads the score, hydrogen,
 * methane and date from the launching Intent and builds the meal adapter. It then derives
 * feedbackState from the score band, whether any meal was found and the hour of the test, and
 * calls updateTrends and updateScoreViews. updateScoreViews goes through updateScoreBreakdown,
 * which leads to either the first-time practice view or setupFeedbackSpans. The score fields,
 * feedbackState and the two expanded flags are shared by most methods, so updateFeedbackState must
 * run before any view code that switches on the state. Leaving always goes through onBackPressed,
 * which uses stored preferences to pick the MainActivity fragment to open.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;


import com.prirovo.healthcare.DataTypes.FermentationScore;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.MealContent;

import org.joda.time.Days;
import org.joda.time.DateTime;

import app.ui2.SugarChartFragment;
import app.ui2.ReviewPrompter;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.List;

import app.data.FoodSearchAdapter;
import app.data.BreathExplanationAdapter;
import data.DataStore;
import data.SymptomRepository;
import data.DatabaseHelper;

import app.dialogs.FoodDetailDialog;
import dialogs.InfoDialog;
import dialogs.ScoreInfoDialog;

import com.google.gson.Gson;

/**
 * Acts as the adapter's Host, so the meal adapter created in onCreate gets its database helper and
 * user id back through getSession and getUserId.
 */
public class BreathExplanationActivityGen2 extends AppCompatActivity implements BreathExplanationAdapter.Host {

    NestedScrollView mainScrollView;
    RelativeLayout scoreLayout;
    RelativeLayout patientScoreLayout;
    RelativeLayout scoreBreakdownLayout;
    RelativeLayout breakdownComLayout;
    RelativeLayout breakdownSepLayout;
    TextView fScoreShowMoreText;
    RelativeLayout moreInfoLayout;
    RelativeLayout moreInfoSepLayout;
    LinearLayout scoreMoreInfoView;
    LinearLayout scoreInfoLayout;
    ImageView topGraph;
    TextView scoreText;
    TextView scoreDescriptionText;
    ProgressBar breakdownProgress;
    ProgressBar breakdownProgressCom;
    ProgressBar breakdownProgressSep1;
    ProgressBar breakdownProgressSep2;
    ProgressBar scoreProgress;
    TextView h2RawScoreText;
    TextView breakdownTextCom;
    TextView breakdownTextSep1;
    TextView breakdownTextSep2;
    TextView ch4RawScoreText;
    TextView totalBreakdownScore;
    TextView hydrogenBreakdownScore;
    TextView methaneBreakdownScore;
    TextView expandedScorePatientTitle;
    TextView expandedScoreText;
    ImageView outlineResultImage;
    Button explanationButton;
    ImageButton closeButton;
    /**
     * Created in onCreate for the breath date; its group count tells whether a meal was found, so
     * it must exist before updateFeedbackState runs.
     */
    BreathExplanationAdapter mealsAdapter;
    ExpandableListView recentMealsList;

    TextView whatIsHydrogenText;
    TextView whatDoesThisMeanTitle;
    TextView whatThisMeanText;
    TextView whatIDoTitle;
    TextView whatIDoText;
    RelativeLayout practiceBreathView;
    TextView scoreDescriptionTextView;
    TextView dateTimeText;

    LinearLayout trendsLayout;
    LinearLayout lastMealLayout;

    TextView trendsText;
    TextView trendsTitle;

    ImageView trendsIcon;

    /**
     * Defaults to now and is replaced by the "breath date" extra; the day offset, the meal
     * adapter, the trend window and the meal-log time are all measured from it.
     */
    long breathDate = System.currentTimeMillis();
    /**
     * Scores are held on a tenfold scale: every text display divides by 10, so 56 shows as "5.6",
     * while progress bars take the raw value.
     */
    float breathScore=0;
    float methaneScore=0;
    float hydrogenScore = 0;
    /**
     * Empty by default, so the equals checks in onBackPressed still work when no "Previous
     * destination" extra was passed.
     */
    String previousDestination="";
    /**
     * These flags are shared by the title toggles and by setupFeedbackSpans, so rebuilding the
     * advice text keeps the sections the user opened visible.
     */
    boolean whatThisMeanExpanded = false;
    boolean whatIDoExpanded = false;
    /**
     * Set in onCreate from the organization name; when true, most of the consumer layout is hidden
     * and only the patient score block is filled.
     */
    boolean clinicalUser;
    /**
     * Read once from preferences in onCreate; false means the practice view is shown first and the
     * bottom button becomes a two-step exit.
     */
    boolean hasViewedBefore;
    /**
     * Recomputed by updateFeedbackState; updateScoreViews, setupFeedbackSpans and updateTrends all
     * switch on it, so it must be current before they run.
     */
    FeedbackState feedbackState = FeedbackState.HighScoreNoMeal;

    /**
     * Holds the last time passed to updateTrends, which is the end of its three-hour lookup
     * window.
     */
    private long selectedTime;

    /**
     * Counts whole calendar days between the breath's local date and today's, so the time of day
     * doesn't matter, then negates the count: a breath yesterday gives -1 and one today gives 0.
     * MainActivity receives this as "frag day offset".
     */
    private int getDayOffset() {
        DateTime now = DateTime.now();
        Days days = Days.daysBetween(new DateTime(breathDate).toLocalDate(), now.toLocalDate());
        return -days.getDays();
    }

    /**
     * Score bands: breathScore/10 below 3.4 is low, below 6.7 is medium, anything else is high. A
     * meal counts as found when the adapter has any group, and morning means an hour before 10 in
     * the default time zone. Example: 72 becomes 7.2, which is high; with no meals at 08:30 the
     * state is HighScoreNoMealMorning, and at 14:00 it is HighScoreNoMeal. The low band has no
     * morning variant. This must rerun after the adapter reloads.
     */
    private void updateFeedbackState() {
        boolean foundMeal = (mealsAdapter.getGroupCount() > 0);
        Calendar breathCalendar = Calendar.getInstance();
        breathCalendar.setTimeInMillis(breathDate);
        boolean morning = breathCalendar.get(Calendar.HOUR_OF_DAY) < 10;

        if(breathScore / 10.0f < 3.4f) {
            // low score
            if(foundMeal) {
                // low score with meal
                feedbackState = FeedbackState.LowScoreWithMeal;
            } else {
                // low score without meal
                feedbackState = FeedbackState.LowScoreNoMeal;
            }
        } else if(breathScore / 10.0f < 6.7f) {
            // medium score
            if(foundMeal) {
                // medium score with meal
                feedbackState = FeedbackState.MediumScoreWithMeal;
            } else if (morning) {
                // medium score without meal in morning
                feedbackState = FeedbackState.MediumScoreNoMealMorning;
            } else {
                // medium score without meal afternoon
                feedbackState = FeedbackState.MediumScoreNoMeal;
            }
        } else {
            // high score
            if(foundMeal) {
                // high score with meal
                feedbackState = FeedbackState.HighScoreWithMeal;
            } else if (morning) {
                // high score without meal in morning
                feedbackState = FeedbackState.HighScoreNoMealMorning;
            } else {
                // high score without meal in afternoon
                feedbackState = FeedbackState.HighScoreNoMeal;
            }
        }
    }

    /**
     * Logs the tap and resizes before the list expands or collapses the group. Returning false
     * lets the ExpandableListView do its default toggle, and resizeMealList allows for this by
     * treating the clicked group's state as already flipped.
     */
    private boolean onMealGroupClicked(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        AnalyticsLogger.logEvent("expand_meal_breath_feedback");
        resizeMealList(groupPosition);
        return false;
    }

    /**
     * Returns false, leaving the default handling, for a missing entry or a custom food (a
     * positive custom_food_created_on), since neither is looked up by fid. Otherwise it loads the
     * food, sets its serving to the meal amount truncated toward zero (150.7 becomes 150), and
     * passes the food to the dialog as Gson JSON. Returning true consumes the click.
     */
    private boolean onMealChildClicked(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // child clicked -> show food detail
        MealContent meal = (MealContent) mealsAdapter.getChild(groupPosition, childPosition);
        if(meal == null || meal.custom_food_created_on > 0)
            return false;
        AnalyticsLogger.logEvent("opened_food_detail_dialog_from_breath_feedback");
        FoodSearchAdapter foodRepository = new FoodSearchAdapter(false);
        Food meal_food = foodRepository.getFood(meal.fid);
        meal_food.serving = (int) meal.amount;
        Gson jsonHelper = new Gson();
        FoodDetailDialog foodDetailDialog = FoodDetailDialog.newInstance(jsonHelper.toJson(meal_food));
        if (!foodDetailDialog.isAdded())
            AppUtils.showDialog(BreathExplanationActivityGen2.this, foodDetailDialog, "FoodDetailDialog");
        return true;
    }

    /**
     * A stored "User progress" of 3 sends the user to the linking screen with the
     * finished-tutorial marker; any other value, including the default 0, leaves through
     * onBackPressed.
     */
    private void onContinueClicked(SharedPreferences preferences, View view) {
        if(preferences.getInt("User progress", 0) == 3) {
            Intent intent;
            intent = new Intent(CustomApplication.getAppContext(), LinkingScreenActivity.class);
            intent.putExtra("linking screen to load", "Finished log breath tutorial");
            startActivity(intent);
        } else {
            onBackPressed();
        }
    }

    /**
     * Installed only for first-time viewers. The first press recomputes the state, restores the
     * core layout in place of the practice view, builds the advice text and relabels the button
     * "Exit". The second press sees that label and leaves. The label is checked before it is set,
     * so the first press never exits.
     */
    private void onExitClicked(View view) {
        updateFeedbackState();
        showCoreLayout();
        setupFeedbackSpans();
        if(explanationButton.getText().toString().equals("Exit"))
            onBackPressed();
        explanationButton.setText("Exit");
    }

    /**
     * The link's own label holds the expanded state, so a label other than the two expected texts
     * leaves the panel unchanged.
     */
    private void onShowMoreClicked(View view) {
        if(fScoreShowMoreText.getText().toString().equals("Show more")) {
            fScoreShowMoreText.setText("Show less");
            fScoreShowMoreText.setPaintFlags(fScoreShowMoreText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            scoreBreakdownLayout.setVisibility(View.VISIBLE);
        } else if (fScoreShowMoreText.getText().toString().equals("Show less")) {
            fScoreShowMoreText.setText("Show more");
            fScoreShowMoreText.setPaintFlags(fScoreShowMoreText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            scoreBreakdownLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Flips whatThisMeanExpanded together with the visibility of its text; setupToggleListeners
     * and the span setup read the flag back later.
     */
    private void onWhatThisMeanClicked(View view) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_this_means");
        Log.d("FM","setTitleListener: What this mean is clicked");
        if(whatThisMeanExpanded) {
            whatThisMeanExpanded = false;
            whatThisMeanText.setVisibility(View.GONE);
        }
        else {
            whatThisMeanExpanded = true;
            whatThisMeanText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works like the what-this-means toggle, but for the what-I-do section and whatIDoExpanded.
     */
    private void onWhatIDoClicked(View view) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_i_do");
        if(whatIDoExpanded) {
            whatIDoExpanded = false;
            whatIDoText.setVisibility(View.GONE);
        }
        else {
            whatIDoExpanded = true;
            whatIDoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attached to the hydrogen explainer by showPracticeView; it opens a new InfoDialog through
     * AppUtils.showFragment.
     */
    private void showInfoDialog(View view) {
        AppUtils.showFragment(this, new InfoDialog());
    }

    /**
     * Used only in the LowScoreNoMeal layout, where whatThisMeanText is hidden and its content is
     * merged into whatIDoText, so whatThisMeanExpanded drives whatIDoText here.
     */
    private void toggleWhatThisMeanDetails(View view) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_this_means");
        if(whatThisMeanExpanded) {
            whatThisMeanExpanded = false;
            whatIDoText.setVisibility(View.GONE);
        }
        else {
            whatThisMeanExpanded = true;
            whatIDoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In the LowScoreWithMeal layout the explanation is split across whatIDoText and the top,
     * middle and bottom views, so all four follow the one flag together.
     */
    private void toggleLowScoreDetails(TextView whatIDoBottom, TextView whatIDoMid, TextView whatIDoTop, View view) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_this_means");
        if(whatThisMeanExpanded) {
            whatThisMeanExpanded = false;
            whatIDoText.setVisibility(View.GONE);
            whatIDoBottom.setVisibility(View.GONE);
            whatIDoMid.setVisibility(View.GONE);
            whatIDoTop.setVisibility(View.GONE);
        }
        else {
            whatThisMeanExpanded = true;
            whatIDoText.setVisibility(View.VISIBLE);
            whatIDoBottom.setVisibility(View.VISIBLE);
            whatIDoMid.setVisibility(View.VISIBLE);
            whatIDoTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attached to the hydrogen explainer by updateScoreBreakdown for users who are not clinical;
     * it opens the same InfoDialog as the practice view's listener.
     */
    private void showHydrogenInfoDialog(View view) {
        AppUtils.showFragment(this, new InfoDialog());
    }

    /**
     * Clears any saved meal draft, then opens the meal log with consumed_on set to 30 minutes
     * before the breath plus 0 to 999 ms taken from the current clock: a breath at 12:00:00.000
     * gives 11:30:00.xxx. Request code 1 is what onActivityResult checks for.
     */
    private void startMealLog() {
        AnalyticsLogger.logEvent("pressed_log_meal_from_breath_feedback");
        Log.d("FM", "Start MealLogActivity from Breath Feedback.");
        AppUtils.clearMealDraft();
        Intent intent = new Intent(this, MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("consumed_on", breathDate - 1000 * 60 * 30 + System.currentTimeMillis() % 1000);
        startActivityForResult(intent, 1);

    }

    /**
     * Height is counted in rows: one per group, plus children + 1 for each group that will be open
     * after the click, meaning other groups already expanded and the selected group if it is
     * currently collapsed. Each row is 35 dp, plus 10 dp in total. Example: 3 groups, none open, a
     * tap on a group with 2 children gives 3 + 3 = 6 rows, or 220 dp. Passing -1 selects no group,
     * so only groups already expanded count.
     */
    private void resizeMealList(int selectedPosition) {
        float measured_height = mealsAdapter.getGroupCount();
        for(int i=0; i < mealsAdapter.getGroupCount(); i++) {
            if ((i != selectedPosition && recentMealsList.isGroupExpanded(i)) || (i == selectedPosition && !recentMealsList.isGroupExpanded(i))) {
                measured_height += mealsAdapter.getChildrenCount(i) + 1;
            }
        }
        measured_height*=35;
        measured_height+=10;
        float heightInPixels = AppUtils.dpToPx(this, measured_height);
        // Writes a fixed pixel height into the existing layout params; requestLayout makes the new
        // height take effect.
        recentMealsList.getLayoutParams().height = (int)heightInPixels;
        recentMealsList.requestLayout();
    }

    /**
     * Formats the three scores to one decimal with a trailing space (56 becomes "5.6 ") and
     * appends the band label from string resources. The colour, drawable and texts follow
     * feedbackState, with the high band as the fallback. Clinical users get only a coloured
     * patient title. Everyone else gets the result image, descriptions, coloured score, breakdown
     * and tinted backgrounds.
     */
    private void updateScoreViews() {
        String scoreString = String.format("%.1f ", this.breathScore/10.0f);
        String ch4_display = String.format("%.1f ", this.methaneScore/10.0f);
        String h2_display = String.format("%.1f ", this.hydrogenScore/10.0f);
        int ryg_color = getResources().getColor(R.color.low_result);
        Drawable scoreDrawableResult;
        String scoreDescription;
        String deviceLightDescription;
        String patientScoreDescription;
        switch (feedbackState) {
            case LowScoreNoMeal:
            case LowScoreWithMeal:
                scoreString += getResources().getString(R.string.indicator_text_low);
                patientScoreDescription = getResources().getString(R.string.indicator_text_low);
                ryg_color = getResources().getColor(R.color.low_result);
                scoreDrawableResult = getResources().getDrawable(R.drawable.ic_aire2_score_low);
                scoreDescription = "You have low levels of fermentation happening in your gut";
                deviceLightDescription = "Green lights on your device mean you got a low result";
                break;
            case MediumScoreNoMealMorning:
            case MediumScoreNoMeal:
            case MediumScoreWithMeal:
                scoreString += getResources().getString(R.string.indicator_text_medium);
                patientScoreDescription = getResources().getString(R.string.indicator_text_medium);
                ryg_color = getResources().getColor(R.color.med_result);
                scoreDrawableResult = getResources().getDrawable(R.drawable.ic_aire2_score_medium);
                scoreDescription = "We have detected some levels of fermentation happening in your gut";
                deviceLightDescription = "Orange lights on your device mean you got a medium result";
                break;
            case HighScoreNoMealMorning:
            case HighScoreNoMeal:
            case HighScoreWithMeal:
            default:
                scoreString += getResources().getString(R.string.indicator_text_high);
                patientScoreDescription = getResources().getString(R.string.indicator_text_high);
                ryg_color = getResources().getColor(R.color.high_result);
                scoreDrawableResult = getResources().getDrawable(R.drawable.ic_aire2_score_high);
                scoreDescription = "You have a lot of fermentation happening in your gut";
                deviceLightDescription = "Red lights on your device mean you got a high result";
                break;
        }

        // The medium band uses its own colour resource here, not the med_result colour chosen
        // above.
        if(clinicalUser) {
            switch (feedbackState) {
                case MediumScoreNoMeal:
                case MediumScoreWithMeal:
                case MediumScoreNoMealMorning:
                    expandedScorePatientTitle.setTextColor(getResources().getColor(R.color.breath_explanation_med));
                    break;
                case HighScoreNoMeal:
                case HighScoreWithMeal:
                case HighScoreNoMealMorning:
                    expandedScorePatientTitle.setTextColor(getResources().getColor(R.color.high_result));
                    break;
                case LowScoreNoMeal:
                case LowScoreWithMeal:
                    expandedScorePatientTitle.setTextColor(getResources().getColor(R.color.low_result));
                    break;
            }
            expandedScorePatientTitle.setText(scoreString);
        } else {
            outlineResultImage.setImageDrawable(scoreDrawableResult);
            scoreDescriptionText.setText(deviceLightDescription);
            // scoreText is not bound in onCreate, so it is looked up here before it is used.
            scoreText = findViewById(R.id.gen_2_f_score);
            scoreText.setText(scoreString);
            scoreText.setTextColor(ryg_color);


            // When a program is active, showSub is false and separate hydrogen and methane bars
            // are shown; otherwise a single combined bar is shown.
            boolean showSub = !AppUtils.isProgramActive();
            // A negative methane value is clamped to zero so that bars and ratios never take a
            // negative share; the clamped value stays in the field.
            if (this.methaneScore <0 ){
                this.methaneScore = 0;
            }

            if(!showSub) {
                updateScoreBreakdown();
                breakdownComLayout.setVisibility(View.GONE);
                breakdownSepLayout.setVisibility(View.VISIBLE);
                breakdownTextSep1.setText(h2_display);
                breakdownTextSep2.setText(String.format("%.1f ", this.methaneScore/10.0f));
                expandedScoreText.setText(patientScoreDescription);
                breakdownProgressSep1.setProgress((int) hydrogenScore);
                breakdownProgressSep2.setProgress((int) methaneScore );
                moreInfoSepLayout.setOnClickListener((view) -> onMoreInfoSepClicked(view));
            } else {
                updateScoreBreakdown();
                breakdownComLayout.setVisibility(View.VISIBLE);
                breakdownSepLayout.setVisibility(View.GONE);
                breakdownTextCom.setText(scoreString);
                expandedScoreText.setText(scoreString);
                float H2 = hydrogenScore;
                float CH4 = methaneScore;
                // The methane share of the integer total is drawn as primary progress and the full
                // total as secondary. Example: H2 30, CH4 10 and breathScore 40 give 10/40 × 40 =
                // 10 primary and 40 secondary. When both gases are zero the result is 0, with no
                // division.
                float breakdown = ((CH4 + H2) > 0) ? (CH4 / (CH4 + H2) * ((int) breathScore)) : 0 ;
                breakdownProgressCom.setProgress((int)breakdown);
                breakdownProgressCom.setSecondaryProgress((int)breathScore);
                fScoreShowMoreText.setOnClickListener((view) -> onShowMoreClicked(view));
            }
            scoreInfoLayout.setBackgroundColor(ryg_color);
            scoreLayout.setBackgroundColor(ryg_color);
            scoreDescriptionTextView.setText(scoreDescription);
            // DrawableCompat.wrap returns a drawable that DrawableCompat can tint, and that
            // drawable is then tinted with the band colour.
            Drawable drawable = topGraph.getDrawable();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ryg_color);
        }
    }

    /**
     * Layout for a first view: hides the score and advice blocks, leaves the hydrogen explainer
     * tappable, and fills the breakdown bar and the gas percentages. showCoreLayout later reverses
     * these visibility changes when the exit button is first pressed.
     */
    private void showPracticeView() {
        patientScoreLayout.setVisibility(View.GONE);
        whatThisMeanText.setVisibility(View.GONE);
        whatDoesThisMeanTitle.setVisibility(View.GONE);
        whatIDoText.setVisibility(View.GONE);
        whatIDoTitle.setVisibility(View.GONE);
        recentMealsList.setVisibility(View.GONE);
        practiceBreathView.setVisibility(View.GONE);
        whatIsHydrogenText.setVisibility(View.VISIBLE);
        scoreLayout.setVisibility(View.GONE);
        topGraph.setVisibility(View.GONE);
        scoreInfoLayout.setVisibility(View.GONE);
        scoreDescriptionTextView.setVisibility(View.GONE);
        whatIsHydrogenText.setOnClickListener((view)-> showInfoDialog(view));

        if(methaneScore < 0){
            methaneScore = 0;
        }

        int total = (int) (breathScore) ;
        float H2 = hydrogenScore;
        float CH4 = methaneScore;
        int breakdown = ((CH4 + H2) > 0) ? (int)(CH4 / (CH4 + H2) * total) : 0 ;
        // Shares of the combined gas: H2 30 and CH4 10 give 75 % and 25 % after Math.round. When
        // both are zero, the fixed fallbacks 1 and 0 are shown instead of dividing.
        float h2percent =  ((CH4 + H2) > 0) ? (H2 * 100 / (H2 + CH4)) : 1 ;
        float ch4percent = ((CH4 + H2) > 0) ? (CH4 * 100 / (H2 + CH4)) : 0 ;
        breakdownProgress.setProgress(breakdown);
        breakdownProgress.setSecondaryProgress(total);
        h2RawScoreText.setText(Math.round(h2percent) + " %");
        ch4RawScoreText.setText(Math.round(ch4percent) + " %");
        scoreProgress.setProgress(total);
        // Uses the same band thresholds as updateFeedbackState, so the bar colour matches the band
        // text.
        if (breathScore / 10.0f < 3.4f) {
            scoreProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.low_result)));
        } else if(breathScore / 10.0f < 6.7f) {
            scoreProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.med_result)));
        } else {
            scoreProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.high_result)));
        }
    }

    /**
     * Builds the advice text for the current feedbackState and wires the title toggles. Link
     * ranges come from indexOf of the link string inside the full text, so each link string must
     * appear in the text it is applied to; a result of -1 would make setSpan throw.
     */
    private void setupFeedbackSpans() {
        // Opens the meal list for the day before the breath's day, which is why the offset has one
        // subtracted.
        ClickableSpan viewMealSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AnalyticsLogger.logEvent("pressed_view_meal_from_breath_feedback");
                Intent mealListIntent = new Intent(BreathExplanationActivityGen2.this, MainActivity.class);
                mealListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mealListIntent.putExtra("frag to load", "MealsListFragment");
                mealListIntent.putExtra("frag day offset", getDayOffset() - 1);
                startActivity(mealListIntent);
            }
        };

        // Stores the same "do not reload" flag that onBackPressed sets before MainActivity opens.
        ClickableSpan logSymptomSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(BreathExplanationActivityGen2.this);
                sharedPrefs.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();

                AnalyticsLogger.logEvent("pressed_log_symptom_from_breath_feedback");
                Intent logSymptomIntent = new Intent(BreathExplanationActivityGen2.this, MainActivity.class);
                logSymptomIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                logSymptomIntent.putExtra("frag to load", "SymptomLogFragment");
                logSymptomIntent.putExtra("frag day offset", getDayOffset());
                startActivity(logSymptomIntent);
            }
        };

        // Every meal-log link goes through startMealLog, so its result comes back to
        // onActivityResult with request code 1.
        ClickableSpan logMealSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startMealLog();
            }
        };

        String whatIDo;
        int logItNowStart;
        int tapHereHereStart;
        switch(feedbackState) {
            case HighScoreNoMealMorning:
            case MediumScoreNoMealMorning:
                // Morning states without a meal: both links sit inside the resource text, "log it
                // now" to log a meal and "tap here" to the previous day's meal list; the last-meal
                // block is hidden.
                whatThisMeanText.setText(feedbackState==FeedbackState.HighScoreNoMealMorning?R.string.high_score_no_meal_morning_what_this_mean:R.string.medium_score_no_meal_morning_what_this_mean);
                whatIDo = getResources().getString(feedbackState==FeedbackState.HighScoreNoMealMorning?R.string.high_score_no_meal_morning_what_i_do:R.string.medium_score_no_meal_morning_what_i_do);
                String logItNow = getResources().getString(R.string.log_it_now_link);
                logItNowStart = whatIDo.indexOf(logItNow);
                String tapHere = getResources().getString(R.string.tap_here_link);
                tapHereHereStart = whatIDo.indexOf(tapHere);
                SpannableString linkedWhatIDo = new SpannableString(whatIDo);
                linkedWhatIDo.setSpan(logMealSpan, logItNowStart, logItNowStart + logItNow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkedWhatIDo.setSpan(viewMealSpan, tapHereHereStart, tapHereHereStart + tapHere.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                whatIDoText.setText(linkedWhatIDo);
                setupToggleListeners();
                lastMealLayout.setVisibility(View.GONE);
                break;
            case HighScoreNoMeal:
            case MediumScoreNoMeal:
                whatThisMeanText.setText(feedbackState==FeedbackState.HighScoreNoMeal?R.string.high_score_no_meal_what_this_mean:R.string.medium_score_no_meal_what_this_mean);
                whatIDo = getResources().getString(feedbackState==FeedbackState.HighScoreNoMeal?R.string.high_score_no_meal_what_i_do:R.string.medium_score_no_meal_what_i_do);
                String logMealNowText = getResources().getString(R.string.log_meal_link);
                // Afternoon states without a meal: the meal-log link is appended after a blank
                // line and made bold, and both text blocks are forced visible.
                whatIDo +="\n\n" + logMealNowText;
                SpannableString linkedMealText = new SpannableString(whatIDo);
                int mealTextLink = whatIDo.indexOf(logMealNowText);

                linkedMealText.setSpan(logMealSpan, mealTextLink, mealTextLink + logMealNowText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                linkedMealText.setSpan(new StyleSpan(Typeface.BOLD), mealTextLink, mealTextLink + logMealNowText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                whatIDoText.setText(linkedMealText);
                whatIDoText.setVisibility(View.VISIBLE);
                whatThisMeanText.setVisibility(View.VISIBLE);
                setupToggleListeners();
                lastMealLayout.setVisibility(View.GONE);
                break;
            // States with a meal use plain resource text with no links and leave the last-meal
            // layout visible.
            case HighScoreWithMeal:
                whatThisMeanText.setText(R.string.high_score_with_meal_what_this_mean);
                whatIDoText.setText(R.string.high_score_with_meal_what_i_do);
                setupToggleListeners();
                break;
            case MediumScoreWithMeal:
                whatThisMeanText.setText(R.string.medium_score_with_meal_what_this_mean);
                whatIDoText.setText(R.string.medium_score_with_meal_what_i_do);
                setupToggleListeners();
                break;
            // Merges the explanation and two links into whatIDoText and hides whatThisMeanText and
            // the what-I-do title, which is why the title listener below toggles whatIDoText.
            case LowScoreNoMeal:
                if(whatThisMeanExpanded)
                    whatIDoText.setVisibility(View.VISIBLE);
                String lowScoreText = getResources().getString(R.string.low_score_no_meal_what_this_mean);
                whatThisMeanText.setVisibility(View.GONE);
                findViewById(R.id.tv_what_i_do_title).setVisibility(View.GONE);
                String logText = getResources().getString(R.string.log_meal_link);
                String logSymptomText = getResources().getString(R.string.log_symptom_link);
                lowScoreText += ("\n\n" + logText + "\n\n" + logSymptomText);
                // indexOf finds the first match, so if the link text also appeared earlier in the
                // explanation, the span would land on that earlier match.
                int firstLink = lowScoreText.indexOf(logText);
                int secondLink = lowScoreText.indexOf(logSymptomText);
                SpannableString linkifiedString = new SpannableString(lowScoreText);
                linkifiedString.setSpan(logMealSpan, firstLink, firstLink + logText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkifiedString.setSpan(logSymptomSpan, secondLink, secondLink + logSymptomText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                whatIDoText.setText(linkifiedString);
                whatDoesThisMeanTitle.setOnClickListener((view) -> toggleWhatThisMeanDetails(view));
                lastMealLayout.setVisibility(View.GONE);
                break;
            // Splits the explanation across four views: a top line, a bulleted middle list,
            // whatIDoText as the bottom text, and a separate bulleted list of links.
            case LowScoreWithMeal:
                whatThisMeanText.setVisibility(View.GONE);
                whatIDoText.setVisibility(View.GONE);
                TextView whatTopText = (TextView) findViewById(R.id.tv_what_i_do_top);
                whatTopText.setText(R.string.low_score_with_meal_what_this_mean_top);

                TextView whatMidText = (TextView) findViewById(R.id.tv_what_i_do_mid);
                String mid1 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_1);
                String mid2 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_2);
                String mid3 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_3);
                String midText = mid1 + "\n" + mid2 + "\n" + mid3;

                SpannableString bulletedList = new SpannableString(midText);

                // BulletSpan(20) leaves a 20 px gap between bullet and text; each span covers one
                // line of the joined text, and the first line starts at 0.
                bulletedList.setSpan(new BulletSpan(20), 0, mid1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int mid2Start = midText.indexOf(mid2);
                bulletedList.setSpan(new BulletSpan(20), mid2Start, mid2Start + mid2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int mid3Start = midText.indexOf(mid3);
                bulletedList.setSpan(new BulletSpan(20), mid3Start, mid3Start + mid3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                whatMidText.setText(bulletedList);

                whatIDoText.setText(R.string.low_score_with_meal_what_this_mean_bottom);
                whatIDoText.setGravity(Gravity.LEFT);

                TextView whatBottomText = (TextView) findViewById(R.id.tv_what_i_do_bottom);
                findViewById(R.id.tv_what_i_do_title).setVisibility(View.GONE);
                String logNowText = getResources().getString(R.string.log_meal_link);
                String seeSymptomsText = getResources().getString(R.string.log_symptom_link);
                String bottomText = logNowText + "\n" + seeSymptomsText;
                int logNowStart = bottomText.indexOf(logNowText);
                int seeSymptomsStart = bottomText.indexOf(seeSymptomsText);
                SpannableString linkedBottomText = new SpannableString(bottomText);
                linkedBottomText.setSpan(logMealSpan, logNowStart, logNowStart + logNowText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkedBottomText.setSpan(logSymptomSpan, seeSymptomsStart, seeSymptomsStart + seeSymptomsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkedBottomText.setSpan(new BulletSpan(20), logNowStart, logNowStart + logNowText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkedBottomText.setSpan(new BulletSpan(20), seeSymptomsStart, seeSymptomsStart + seeSymptomsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                whatBottomText.setText(linkedBottomText);
                // This view needs its own LinkMovementMethod because updateScoreBreakdown sets one
                // only on whatIDoText; the transparent highlight hides the flash when a link is
                // tapped.
                whatBottomText.setMovementMethod(LinkMovementMethod.getInstance());
                whatBottomText.setHighlightColor(Color.TRANSPARENT);
                // The toggle lambda below captures this variable.
                TextView finalWhatBottomText1 = whatBottomText;
                // Re-shows all four parts when the text is rebuilt while the section was already
                // open.
                if(whatThisMeanExpanded) {
                    whatIDoText.setVisibility(View.VISIBLE);
                    finalWhatBottomText1.setVisibility(View.VISIBLE);
                    whatMidText.setVisibility(View.VISIBLE);
                    whatTopText.setVisibility(View.VISIBLE);
                }
                whatDoesThisMeanTitle.setOnClickListener((view) -> toggleLowScoreDetails(finalWhatBottomText1, whatMidText, whatTopText, view));
                break;
        }
    }

    /**
     * Clinical users get the patient block with everything else hidden, including the main scroll
     * view. Others get the same breakdown as the practice view plus three score texts, then the
     * practice view on a first visit or the advice text otherwise. Both branches end by enabling
     * link taps on whatIDoText.
     */
    private void updateScoreBreakdown() {
        if(clinicalUser) {
            patientScoreLayout.setVisibility(View.VISIBLE);
            whatThisMeanText.setVisibility(View.GONE);
            whatDoesThisMeanTitle.setVisibility(View.GONE);
            whatIDoText.setVisibility(View.GONE);
            whatIDoTitle.setVisibility(View.GONE);
            recentMealsList.setVisibility(View.GONE);
            scoreLayout.setVisibility(View.GONE);
            mainScrollView.setVisibility(View.GONE);
            practiceBreathView.setVisibility(View.GONE);
        } else {

            whatIsHydrogenText.setOnClickListener((view) -> showHydrogenInfoDialog(view));

            if(methaneScore < 0){
                methaneScore = 0;
            }
            int total = (int) (breathScore);
            float H2 = hydrogenScore;
            float CH4 = methaneScore;
            int breakdown = ((CH4 + H2) > 0) ? (int) (CH4 / (CH4 + H2) * total) : 0;
            float h2percent = ((CH4 + H2) > 0) ? (H2 * 100 / (H2 + CH4)) : 1;
            float ch4percent = ((CH4 + H2) > 0) ? (CH4 * 100 / (H2 + CH4)) : 0;
            breakdownProgress.setProgress(breakdown);
            breakdownProgress.setSecondaryProgress(total);
            h2RawScoreText.setText(Math.round(h2percent) + " %");
            ch4RawScoreText.setText(Math.round(ch4percent) + " %");
            scoreProgress.setProgress(total);
            methaneBreakdownScore.setText(String.format("%.1f ", this.methaneScore / 10.0f));
            hydrogenBreakdownScore.setText(String.format("%.1f ", this.hydrogenScore / 10.0f));
            // Example: 67 shows as "6.7 " and falls in the high band, since 6.7 is not below 6.7.
            totalBreakdownScore.setText(String.format("%.1f ", this.breathScore / 10.0f));
            if (breathScore / 10.0f < 3.4f) {
                scoreProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.low_result)));
            } else if (breathScore / 10.0f < 6.7f) {
                scoreProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.med_result)));
            } else {
                scoreProgress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.high_result)));
            }
            if (!hasViewedBefore) {
                showPracticeView();
            } else {
                setupFeedbackSpans();
            }
        }
        // ClickableSpans in whatIDoText respond to taps only with LinkMovementMethod set; the
        // transparent highlight removes the tap flash.
        whatIDoText.setMovementMethod(LinkMovementMethod.getInstance());
        whatIDoText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Fetches the user's scores from the three hours up to the given time and treats the last two
     * entries of the returned list as previous and current. With fewer than two, the trends block
     * is hidden.
     */
    public void updateTrends(long currentDateTime) {//updates time of trends
        selectedTime = currentDateTime;
        int userID = AppUtils.getUserId();
        DataStore dbstore = new DataStore();

        List<FermentationScore> fermentationScores =
                dbstore.getScores(userID, selectedTime-3*60*60*1000, selectedTime);

        int numberOfResults = fermentationScores.size();
        if(numberOfResults >= 2) {
            FermentationScore previousTrendScore = fermentationScores.get(numberOfResults - 2);
            FermentationScore currentTrendScore = fermentationScores.get(numberOfResults - 1);
            // Whole hours come from integer division: 7,500,000 ms is "2 hours ago", exactly
            // 3,600,000 ms is "1 hour ago", and anything under an hour is shown in minutes, so
            // 1,800,000 ms is "30 minutes ago".
            int differenceTime = (int) (currentTrendScore.test_created_on - previousTrendScore.test_created_on);

            String logTime;
            if ((differenceTime) >= (60 * 60 * 1000)) {
                int diffTimeHr = differenceTime / (60 * 60 * 1000);
                if(diffTimeHr==1){
                    logTime = "1 hour ago";
                }
                else{
                    logTime = diffTimeHr + " hours ago";
                }
            } else {
                logTime = differenceTime / (60 * 1000) + " minutes ago";
            }

//Updating trends
            if (currentTrendScore.fermentation_score > previousTrendScore.fermentation_score + 10) {
                trendsTitle.setText("Going up");
                String trendText = "Your fermentation levels are higher than they were "+logTime+".";
                SpannableString ss = new SpannableString(trendText);
                StyleSpan boldItalic = new StyleSpan(Typeface.BOLD);
                // Bold ranges are fixed offsets into the sentence: 29 to 35 is "higher", and 51 is
                // where logTime begins, so 11 characters cover for example "2 hours ago".
                // Rewording the sentence shifts these offsets.
                ss.setSpan(boldItalic, 29,35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                boldItalic = new StyleSpan(Typeface.BOLD);
                ss.setSpan(boldItalic, 51,62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                trendsText.setText(ss);
            }
            else if(currentTrendScore.fermentation_score < previousTrendScore.fermentation_score - 10){
                trendsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_trend_bubble));
                trendsIcon.setRotation(180);
                trendsTitle.setText("Going down");
                String trendText = "Your fermentation levels are lower than they were "+logTime+".";
                SpannableString ss = new SpannableString(trendText);
                StyleSpan boldItalic = new StyleSpan(Typeface.BOLD);
                // Here 29 to 34 is "lower", and logTime begins one character earlier, at 50.
                ss.setSpan(boldItalic, 29,34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                boldItalic = new StyleSpan(Typeface.BOLD);
                ss.setSpan(boldItalic, 50,61, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                trendsText.setText(ss);
            }
            else{
                // Offset 35 comes right after "Your fermentation levels are still ", so each bold
                // range covers just the band word, for example 35 to 41 for "medium".
                trendsTitle.setText("Remaining steady");
                trendsIcon.setRotation(90);
                String trendText;
                switch (feedbackState) {
                    case MediumScoreNoMealMorning:
                    case MediumScoreNoMeal:
                    case MediumScoreWithMeal:
                        trendText = "Your fermentation levels are still medium.";
                        trendsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_orange_trend_bubble));
                        trendsIcon.setRotation(90);
                        SpannableString stringMedium = new SpannableString(trendText);
                        StyleSpan boldItalicMedium = new StyleSpan(Typeface.BOLD);
                        stringMedium.setSpan(boldItalicMedium, 35,41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        trendsText.setText(stringMedium);
                        break;
                    case LowScoreNoMeal:
                    case LowScoreWithMeal:
                        trendText = "Your fermentation levels are still low.";
                        trendsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_trend_bubble));
                        trendsIcon.setRotation(90);
                        //Bold for "low"
                        SpannableString string = new SpannableString(trendText);
                        StyleSpan boldItalic = new StyleSpan(Typeface.BOLD);
                        string.setSpan(boldItalic, 35,38, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        trendsText.setText(string);
                        break;
                    case HighScoreNoMealMorning:
                    case HighScoreNoMeal:
                    case HighScoreWithMeal:
                    default:
                        trendText = "Your fermentation levels are still high.";
                        trendsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_red_trend_bubble));
                        trendsIcon.setRotation(90);
                        SpannableString stringHigh = new SpannableString(trendText);
                        StyleSpan boldItalicHigh = new StyleSpan(Typeface.BOLD);
                        stringHigh.setSpan(boldItalicHigh, 35,39, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        trendsText.setText(stringHigh);
                        break;
                }
            }

        }
        else{
            // Fewer than two scores in the window means there is nothing to compare, so the trends
            // block is hidden.
            trendsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-shows whatIDoText if either section was flagged open, then points both titles at their
     * own toggles.
     */
    protected void setupToggleListeners() {
        if(whatThisMeanExpanded)
            whatIDoText.setVisibility(View.VISIBLE);
        if(whatIDoExpanded)
            whatIDoText.setVisibility(View.VISIBLE);
        whatDoesThisMeanTitle.setOnClickListener((view) -> onWhatThisMeanClicked(view));
        whatIDoTitle.setOnClickListener((view) -> onWhatIDoClicked(view));
    }

    /**
     * Restores the standard sections after the practice view and hides the patient block.
     */
    public void showCoreLayout() {
        patientScoreLayout.setVisibility(View.GONE);
        whatThisMeanText.setVisibility(View.VISIBLE);
        topGraph.setVisibility(View.VISIBLE);
        whatDoesThisMeanTitle.setVisibility(View.VISIBLE);
        whatIDoText.setVisibility(View.VISIBLE);
        whatIDoTitle.setVisibility(View.VISIBLE);
        recentMealsList.setVisibility(View.VISIBLE);
        practiceBreathView.setVisibility(View.GONE);
        scoreLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mealsAdapter.reload();
            updateFeedbackState();
            if(!AppUtils.isProgramActive())
                updateScoreBreakdown();
            resizeMealList(-1);
        }
    }

    @Override
    public void onBackPressed() {
        Intent nextIntent = new Intent(this, MainActivity.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Trace of the display state: on a first exit, with the state unset (-1) and the symptom
        // flag false, it is written as 0. apply updates the in-memory value at once, so the else
        // branch below reads 0, writes 1 and loads the guidelines in the same call. Later exits
        // skip this.
        if(sharedPrefs.getInt("protection guide display state", -1) == -1
                && !sharedPrefs.getBoolean("symptom log 1st time", false))
            sharedPrefs.edit().putInt("protection guide display state", 0).apply();

        sharedPrefs.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();

        // Sets state 3 on the shared ReviewPrompter instance before routing.
        ReviewPrompter session = ReviewPrompter.getInstance(this);

        session.setState(3);
        // The symptom log is chosen when the organization name differs from the fixed one,
        // AppUtils stored value 1 is "t", and the user arrived from BreathActivity.
        if(!AppUtils.getOrganizationName().equals("PRIMAKOST") && AppUtils.getStoredValue(this, 1).equals("t") && previousDestination.equals("BreathActivity")){
            nextIntent.putExtra("frag to load", "SymptomLogFragment");
            nextIntent.putExtra("Previous destination", "BreathActivity");
        }
        else{
            if(sharedPrefs.getInt("protection guide display state", -1) == 0) {
                sharedPrefs.edit().putInt("protection guide display state", 1).apply();
                nextIntent.putExtra("frag to load", "ProtectionGuidelinesFragment");
                nextIntent.putExtra("Previous destination", "BreathActivity");
            }
            else if(!clinicalUser && !sharedPrefs.getBoolean("show user goal fragment", false) && previousDestination.equals("BreathActivity") && !sharedPrefs.getBoolean("tutorial flow boolean",false)) {
                nextIntent.putExtra("frag to load", "GoalsFragment");
                nextIntent.putExtra("Previous destination", "BreathActivity");
            }
        }
        // For clinical users this overrides the earlier choices: symptoms logged 80 to 110 minutes
        // ago or in the last 5 minutes open the symptom log; otherwise the fragment extra is
        // removed.
        if(clinicalUser) {
            long now = System.currentTimeMillis();
            SymptomRepository symptomRepo = new SymptomRepository();
            int userID = AppUtils.getUserId();
            AbstractMap lastTestSymptoms = symptomRepo.getSymptomLogs(userID, now - (110 * 60 * 1000), now - (80*60*1000) );
            AbstractMap thisTestSymptoms = symptomRepo.getSymptomLogs(userID, now - (5 * 60 * 1000), now );
            if(lastTestSymptoms.size() > 0 || thisTestSymptoms.size() > 0) {
                nextIntent.putExtra("frag to load", "SymptomLogFragment");
                nextIntent.putExtra("Previous destination", "BreathActivity");
            } else {
               nextIntent.removeExtra("frag to load");
            }
        }
        // The day offset is attached on every route.
        nextIntent.putExtra("frag day offset", getDayOffset());
        startActivity(nextIntent);
        finish();
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_explanation_gen2);
        Intent startIntent = getIntent();
        // A missing extra keeps the field's default, so a bare launch shows a zero score dated
        // now.
        if(startIntent.hasExtra("breath score"))
            this.breathScore = startIntent.getFloatExtra("breath score", 0);
        if(startIntent.hasExtra("breath date"))
            this.breathDate = startIntent.getLongExtra("breath date", System.currentTimeMillis());
        if (startIntent.hasExtra("Previous destination"))
            previousDestination = startIntent.getStringExtra("Previous destination");
        if (startIntent.hasExtra("hydrogen score"))
            hydrogenScore = startIntent.getFloatExtra("hydrogen score", 0);
        if (startIntent.hasExtra("methane score"))
            methaneScore = startIntent.getFloatExtra("methane score", 0);
        mainScrollView = findViewById(R.id.main_scroll_view);
        patientScoreLayout = findViewById(R.id.patient_fermentation_score);
        scoreLayout = findViewById(R.id.rl_fermentation_score);
        scoreBreakdownLayout = findViewById(R.id.rl_fermentation_score_breakdown);
        breakdownComLayout = findViewById(R.id.f_score_breakdown_com);
        breakdownSepLayout = findViewById(R.id.f_score_breakdown_sep);
        scoreInfoLayout = findViewById(R.id.ll_score_info);
        topGraph = findViewById(R.id.top_graph);
        scoreDescriptionText = findViewById(R.id.gen_2_score_description);
        breakdownProgress = findViewById(R.id.pb_f_score_breakdown);
        scoreProgress = findViewById(R.id.pb_f_score);
        h2RawScoreText = findViewById(R.id.h2_raw_score);
        ch4RawScoreText = findViewById(R.id.ch4_raw_score);
        outlineResultImage = findViewById(R.id.gen2_outline_result);
        trendsIcon = findViewById(R.id.trends_icon);
        trendsTitle = findViewById(R.id.trends_title);
        trendsText = findViewById(R.id.trends_text);
        whatIsHydrogenText = findViewById(R.id.tv_what_is_hydrogen);
        fScoreShowMoreText = findViewById(R.id.tv_f_score_show_more);
        moreInfoLayout = findViewById(R.id.more_info);
        moreInfoSepLayout = findViewById(R.id.more_info_sep);
        scoreMoreInfoView =  findViewById(R.id.f_score_more_info_view);
        breakdownTextCom = findViewById(R.id.f_score_breakdown_text_com);
        breakdownTextSep1 = findViewById(R.id.f_score_breakdown_text_sep1);
        breakdownTextSep2 = findViewById(R.id.f_score_breakdown_text_sep2);
        breakdownProgressCom =  findViewById(R.id.f_score_breakdown_progressbar_com);
        breakdownProgressSep1 =  findViewById(R.id.f_score_breakdown_progressbar_sep1);
        breakdownProgressSep2 =  findViewById(R.id.f_score_breakdown_progressbar_sep2);
        hydrogenBreakdownScore =  findViewById(R.id.hydrogen_breakdown_score);
        methaneBreakdownScore = findViewById(R.id.methane_breakdown_score);
        totalBreakdownScore = findViewById(R.id.total_breakdown_score);
        expandedScorePatientTitle = findViewById(R.id.tv_expanded_score_patient_title);
        expandedScoreText = findViewById(R.id.tv_expanded_score);
        closeButton = findViewById(R.id.close_button);
        explanationButton = findViewById(R.id.breath_explanation_button);
        recentMealsList = findViewById(R.id.elv_recent_meals);
        whatDoesThisMeanTitle = (TextView) findViewById(R.id.tv_what_does_this_mean_title);
        whatThisMeanText = (TextView) findViewById(R.id.tv_what_this_mean);
        whatIDoTitle = (TextView) findViewById(R.id.tv_what_i_do_title);
        whatIDoText = (TextView) findViewById(R.id.tv_what_i_do);
        practiceBreathView = findViewById(R.id.practice_breath_view);
        scoreDescriptionTextView = findViewById(R.id.tv_score_description);
        dateTimeText = findViewById(R.id.tv_date_time);
        trendsLayout = findViewById(R.id.trends_layout);
        lastMealLayout = findViewById(R.id.last_meal_layout);

        // The adapter must exist before updateFeedbackState, which reads its group count.
        mealsAdapter = new BreathExplanationAdapter(this, breathDate);
        recentMealsList.setAdapter(mealsAdapter);

        updateFeedbackState();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Clinical mode depends only on an exact match of the organization name against one fixed
        // string.
        clinicalUser = (AppUtils.getOrganizationName().equals("Johns Hopkins Medicine"));
        hasViewedBefore = sharedPrefs.getBoolean("User has viewed the breath explanation activity before", false);
        // Returning viewers start with both sections collapsed. First-time viewers start with both
        // expanded and have the viewed flag stored, so their next visit counts as a return.
        if(hasViewedBefore) {
            whatThisMeanText.setVisibility(View.GONE);
            whatIDoText.setVisibility(View.GONE);
        } else {
            whatThisMeanExpanded = true;
            whatIDoExpanded = true;
            sharedPrefs.edit().putBoolean("User has viewed the breath explanation activity before", true).apply();
        }
        // With no meals found, both sections open regardless of earlier visits.
        if(!(mealsAdapter.getGroupCount() > 0)) {
            whatThisMeanExpanded = true;
            whatIDoExpanded = true;
        }
        // Both calls need feedbackState and clinicalUser, which are set above.
        updateTrends(breathDate); //updates distance from previous breath
        updateScoreViews();

        dateTimeText.setText(SugarChartFragment.formatDate(breathDate, 5));

        recentMealsList.setOnGroupClickListener((expandableListView, view, groupPosition, id) -> onMealGroupClicked(expandableListView, view, groupPosition, id));
        recentMealsList.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> onMealChildClicked(expandableListView, view, groupPosition, childPosition, id));
        // Sets the initial list height with no group selected.
        resizeMealList(-1);

        closeButton.setOnClickListener((view) -> onCloseClicked(view));

        // The default button action; for first-time viewers it is replaced below by the two-step
        // exit.
        explanationButton.setOnClickListener((view) -> onContinueClicked(sharedPrefs, view));

        moreInfoLayout.setOnClickListener((view) -> onMoreInfoClicked(view));

        if(!hasViewedBefore) {
            practiceBreathView.setVisibility(View.VISIBLE);
            explanationButton.setOnClickListener((view) -> onExitClicked(view));
        }

        // Logs the name of the feedback state as an event parameter.
        Bundle breathFeedbackEvent = new Bundle();
        breathFeedbackEvent.putString("breath_feedback_type", feedbackState.toString());
        AnalyticsLogger.logEventWithParams("viewed_breath_feedback", breathFeedbackEvent);
    }

    /**
     * The close button takes the same exit route as the system back action.
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    /**
     * The more-info link opens a new ScoreInfoDialog through AppUtils.showFragment.
     */
    private void onMoreInfoClicked(View view) {
        AppUtils.showFragment(this, new ScoreInfoDialog());
    }


    /**
     * Set by updateScoreViews on the separate-breakdown layout; it opens the same dialog as the
     * other more-info link.
     */
    private void onMoreInfoSepClicked(View view) {
        AppUtils.showFragment(this, new ScoreInfoDialog());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public DatabaseHelper getSession() {
        return AppUtils.getDatabaseHelper(this);
    }

    @Override
    public int getUserId() {
        return AppUtils.getUserId();
    }

    /**
     * Three score bands, each split by whether a meal was found, with a morning variant only for
     * the medium and high bands without a meal, giving eight states.
     */
    enum FeedbackState {
        HighScoreNoMealMorning,
        HighScoreNoMeal,
        HighScoreWithMeal,
        MediumScoreNoMealMorning,
        MediumScoreNoMeal,
        MediumScoreWithMeal,
        LowScoreNoMeal,
        LowScoreWithMeal
    }
}
