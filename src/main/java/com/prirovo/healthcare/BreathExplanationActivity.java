/*
 * Shows feedback for a single breath test. The score, the test time and the previous screen come
 * from the launching intent. The score is placed in a level using three score bands, whether the
 * meal adapter lists any meals, and whether the test was taken before 10 a.m. That level then sets
 * the header colour and title, the explanation texts with their clickable links, and which
 * sections are shown. The meaningExpanded and whatIDoExpanded flags are shared by the toggle
 * handlers and by setupToggleListeners. The close and action buttons send the user to the main
 * screen, which picks a fragment from stored preferences, and a successful meal log re-runs
 * classification and text setup.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chart.AnalyticsLogger;
import app.data.BreathExplanationAdapter;
import app.data.FoodSearchAdapter;
import data.DatabaseHelper;
import app.data.MealDatabase;
import app.dialogs.FoodDetailDialog;
import org.joda.time.DateTime;
import app.ui2.HostActivity;
import app.ui2.ReviewPrompter;

import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Also serves as the host for BreathExplanationAdapter and for HostActivity callers, giving them a
 * per-user database session and user id.
 */
public class BreathExplanationActivity extends AppCompatActivity implements HostActivity, BreathExplanationAdapter.Host {

    CollapsingToolbarLayout collapsingToolbar;
    Toolbar toolbar;
    ImageButton coloredCloseButton;
    ImageButton whiteCloseButton;
    AppBarLayout appBarLayout;
    ExpandableListView recentMealsList;
    BreathExplanationAdapter mealAdapter;

    Button actionButton;
    TextView expandedScoreTitle;
    TextView whatDoesThisMeanTitle;
    TextView whatThisMeanText;
    TextView whatIDoTitle;
    TextView whatIDoText;
    RelativeLayout patientScoreLayout;
    TextView patientScoreTitle;
    View separator;
    
    /**
     * Defaults to now and is replaced by the "breath date" intent extra when present. It drives
     * the day offset, the morning check, the meal adapter and the meal-log time.
     */
    long breathDate = System.currentTimeMillis();

    /**
     * Compared against 3.4 and 6.7 to pick the low, medium or high band.
     */
    float breathScore = 0.0f;
    
    /**
     * Each score band is split by whether meals are listed. The medium and high bands, when no
     * meal is listed, are split again by whether the test was before 10 a.m., so the low band has
     * no morning variant.
     */
    enum BreathScoreLevel {
        HighScoreNoMealMorning,
        HighScoreNoMeal,
        HighScoreWithMeal,
        MediumScoreNoMealMorning,
        MediumScoreNoMeal,
        MediumScoreWithMeal,
        LowScoreNoMeal,
        LowScoreWithMeal,
    }
    
    /**
     * Stays null until updateScoreLevel runs. updateTitleAndColors and setupSpannableTexts switch
     * on it, so they must be called after it.
     */
    BreathScoreLevel scoreLevel;
    
    /**
     * Compared with "BreathActivity" in openMainScreen to decide whether the symptom log or goals
     * fragment may be chosen.
     */
    String previousDestination = "";

    /**
     * Expanded state of the "what does this mean" section. The LowScore layouts reuse it for their
     * combined sections.
     */
    boolean meaningExpanded = false;
    boolean whatIDoExpanded = false;

    /**
     * True when the organization name equals one fixed string. In that case the explanation
     * sections and meal list are hidden and a separate patient score layout is shown.
     */
    boolean isPatientView;

    /**
     * Counts app bar offset callbacks so the scroll analytics event fires only once, on the fourth
     * callback.
     */
    int scrollEventCount = 0;

    /**
     * Returns how many days the breath date lies from today, negated so that past days are
     * negative. For example, a test two calendar days ago gives daysBetween = 2 and returns -2,
     * and a test today returns 0.
     */
    private int getDayOffset() {
        DateTime today = DateTime.now();
        int offset = org.joda.time.Days.daysBetween(new DateTime(breathDate).toLocalDate(), today.toLocalDate()).getDays();
        return -offset;
    }

    /**
     * Must run after mealAdapter is created, because the meal check reads its group count. The
     * hour comes from Calendar in the device's default time zone.
     */
    private void updateScoreLevel() {
        boolean hasMeal = mealAdapter.getGroupCount() > 0;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(breathDate);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The cutoff is exclusive, so 09:59 counts as morning and 10:00 does not.
        boolean is_morning = hour < 10;

        // Example: a score of 5.0 at 08:00 with no meals is below 6.7 but not below 3.4, has no
        // meal and is morning, so it becomes MediumScoreNoMealMorning. A score of 2.0 ignores the
        // hour entirely.
        if (breathScore < 3.4f) {
            if (hasMeal) {
                scoreLevel = BreathScoreLevel.LowScoreWithMeal;
            } else {
                scoreLevel = BreathScoreLevel.LowScoreNoMeal;
            }
        } else if (breathScore < 6.7f) {
            if (hasMeal) {
                scoreLevel = BreathScoreLevel.MediumScoreWithMeal;
            } else if (is_morning) {
                scoreLevel = BreathScoreLevel.MediumScoreNoMealMorning;
            } else {
                scoreLevel = BreathScoreLevel.MediumScoreNoMeal;
            }
        } else {
            if (hasMeal) {
                scoreLevel = BreathScoreLevel.HighScoreWithMeal;
            } else if (is_morning) {
                scoreLevel = BreathScoreLevel.HighScoreNoMealMorning;
            } else {
                scoreLevel = BreathScoreLevel.HighScoreNoMeal;
            }
        }

        // The FODMAP heading only has meaning next to a listed meal, so it is hidden when there
        // are no meals or in patient view.
        if (!hasMeal || isPatientView) {
            findViewById(R.id.tv_fodmap_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_fodmap_title).setVisibility(View.VISIBLE);
        }
    }

    /**
     * verticalOffset is 0 when fully expanded and minus the total scroll range when collapsed. The
     * alpha therefore runs from 1 to 0. For example, with a range of 300 and an offset of -150,
     * alpha is 150/300 = 0.5.
     */
    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int i) {
        // Fade the title and close button as the layout collapses
        expandedScoreTitle.setAlpha((float)(appBarLayout.getTotalScrollRange() + i) / (float)appBarLayout.getTotalScrollRange());
        coloredCloseButton.setAlpha((float) (appBarLayout.getTotalScrollRange() + i) / (float) appBarLayout.getTotalScrollRange());
        // The check comes before the increment, so the event is logged on the fourth callback
        // only. The counter keeps growing afterwards and never equals 3 again.
        if (scrollEventCount == 3) {
            AnalyticsLogger.logEvent("scrolled_list_breath_feedback");
        }
        scrollEventCount++;
    }

    /**
     * Returning false lets the list perform its default expand or collapse. Because the height is
     * recomputed before that toggle happens, the clicked group is passed in as the one about to
     * change state.
     */
    private boolean onRecentGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        AnalyticsLogger.logEvent("expand_meal_breath_feedback");
        adjustRecentListHeight(groupPosition);
        return false;
    }

    /**
     * Returning false for a missing child or a custom food (one with a positive creation time)
     * leaves the tap to the list's default handling. Returning true marks the tap as consumed
     * after the detail dialog is shown.
     */
    private boolean onRecentChildClick(ExpandableListView exp, View view, int groupPos, int childPos, long id) {
        MealContent food = (MealContent) mealAdapter.getChild(groupPos, childPos);
        // Don't bring up food description if the food is a custom food
        if (food == null || food.custom_food_created_on > 0) {
            return false;
        }

        AnalyticsLogger.logEvent("opened_food_detail_dialog_from_breath_feedback");
        // Looks up the catalogue food by its id, then overrides its serving with the logged
        // amount, cut to an int, so the dialog shows what was eaten. The food is passed to the
        // dialog as Gson JSON.
        Food fd = new FoodSearchAdapter(BreathExplanationActivity.this, false).getFood(food.fid);
        fd.serving = (int) food.amount;
        FoodDetailDialog foodDialog = FoodDetailDialog.newFoodInstance(new Gson().toJson(fd));
        if (!foodDialog.isAdded()) {
            AppUtils.showDialog(BreathExplanationActivity.this, foodDialog, "FoodDetailDialog");
        }
        return true;
    }

    /**
     * Builds the intent for the main screen and chooses at most one fragment, checking in this
     * order: symptom log, protection guidelines, then goals. The patient rule then overrides that
     * choice. The day offset is always attached, and this activity finishes after starting the
     * main screen.
     */
    private void openMainScreen(SharedPreferences prefs, View v) {
        Intent intent = new Intent(BreathExplanationActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BreathExplanationActivity.this);

        // A state of -1 means not yet decided. It becomes 0 (pending) only if the first baseline
        // symptom log has not happened, and the branch below turns 0 into 1 once the guide is
        // shown, so the guide appears a single time.
        int protectionStatus = settings.getInt("protection guide display state", -1);
        boolean first_baseline = settings.getBoolean("symptom log 1st time", false);
        if ((protectionStatus == -1) && !first_baseline) {
            settings.edit().putInt("protection guide display state", 0).apply();
        }

        // Flag read by the main screen. The log-symptom link sets it too.
        settings.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();

        ReviewPrompter.getInstance(BreathExplanationActivity.this).addScore(3);

        // The SymptomLogFragment is chosen only when stored value 1 is "t" and the user came from
        // BreathActivity. It takes priority over the protection guide and goals.
        if (AppUtils.getStoredValue(BreathExplanationActivity.this, 1).equals("t") && previousDestination.equals("BreathActivity")) {
            intent.putExtra("frag to load", "SymptomLogFragment");
            intent.putExtra("Previous destination", "BreathActivity");
        } else if (settings.getInt("protection guide display state", -1) == 0) {
            settings.edit().putInt("protection guide display state", 1).apply();
            intent.putExtra("frag to load", "ProtectionGuidelinesFragment");
            intent.putExtra("Previous destination", "BreathActivity");
        } else if (!AppUtils.shouldSkipGoals() && !isPatientView && !prefs.getBoolean("show user goal fragment", false) && previousDestination.equals("BreathActivity")) {
            intent.putExtra("frag to load", "GoalsFragment");
            intent.putExtra("Previous destination", "BreathActivity");
        }
        
        // For patients, a meal logged 80 to 110 minutes ago or within the last 5 minutes
        // leads to the symptom log
        if (isPatientView) {
            long now = System.currentTimeMillis();
            MealDatabase mdb = new MealDatabase(BreathExplanationActivity.this);
            // The window runs from 110 to 80 minutes before now, that is from now - 6,600,000 ms
            // to now - 4,800,000 ms. Together with the last-5-minutes query, any hit forces the
            // symptom log. Otherwise any fragment chosen above is dropped.
            LinkedHashMap<Long, MealLog> symptomLogs = mdb.queryMealLogs(getUserId(), now - (110 * 60 * 1000), now - (80 * 60 * 1000));
            LinkedHashMap<Long, MealLog> logsInLast5Min = mdb.queryMealLogs(getUserId(), now - (5 * 60 * 1000), now);
            if (symptomLogs.size() <= 0 && logsInLast5Min.size() <= 0) {
                intent.removeExtra("frag to load");
            } else {
                intent.putExtra("frag to load", "SymptomLogFragment");
                intent.putExtra("Previous destination", "BreathActivity");
            }
        }

        intent.putExtra("frag day offset", getDayOffset());
        BreathExplanationActivity.this.startActivity(intent);
        BreathExplanationActivity.this.finish();
    }

    /**
     * Flips the meaning flag and shows or hides the meaning text. It is bound to the meaning
     * header by setupToggleListeners.
     */
    private void toggleMeaning(View v) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_this_means");
        Log.d("FM", "setTitleListener: What this mean is clicked");
        if (meaningExpanded) {
            meaningExpanded = false;
            whatThisMeanText.setVisibility(View.GONE);
        } else {
            meaningExpanded = true;
            whatThisMeanText.setVisibility(View.VISIBLE);
        }
    }

    private void toggleWhatIDo(View v) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_i_do");
        if (whatIDoExpanded) {
            whatIDoExpanded = false;
            whatIDoText.setVisibility(View.GONE);
        } else {
            whatIDoExpanded = true;
            whatIDoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for LowScoreNoMeal, where the meaning text is hidden and its content plus links sit in
     * whatIDoText. It therefore toggles that view while tracking the meaning flag.
     */
    private void toggleMeaningAlt(View v) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_this_means");
        if (meaningExpanded) {
            meaningExpanded = false;
            whatIDoText.setVisibility(View.GONE);
        } else {
            meaningExpanded = true;
            whatIDoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for LowScoreWithMeal. The three extra views and whatIDoText form one block, and all
     * four are shown or hidden together under the meaning flag.
     */
    private void toggleDetails(TextView bottomText, TextView midText, TextView topText, View v) {
        AnalyticsLogger.logEvent("breath_feedback_tapped_what_this_means");
        if (meaningExpanded) {
            meaningExpanded = false;
            whatIDoText.setVisibility(View.GONE);
            bottomText.setVisibility(View.GONE);
            midText.setVisibility(View.GONE);
            topText.setVisibility(View.GONE);
        } else {
            meaningExpanded = true;
            whatIDoText.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            midText.setVisibility(View.VISIBLE);
            topText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears any meal draft first so the meal log opens empty. It is started with request code 1,
     * which onActivityResult handles.
     */
    private void openMealLog() {
        AnalyticsLogger.logEvent("pressed_log_meal_from_breath_feedback");
        Log.d("FM", "Start MealLogActivity from Breath Feedback.");

        AppUtils.clearMealDraft();
        Intent intent = new Intent(BreathExplanationActivity.this, MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Half an hour before the breath test, plus the current time's milliseconds
        intent.putExtra("consumed_on", breathDate - 30 * 60 * 1000 + (System.currentTimeMillis() % 1000));
        startActivityForResult(intent, 1);
    }

    /**
     * Sets the list's fixed height in pixels from a row count. Each group is one row, and each
     * counted expanded group adds its children plus one more row. Pass -1 to count only groups
     * that are already expanded. For example, two groups with group 0 expanded holding 3 children
     * gives 2 + 4 = 6 rows, or 6 × 35 + 10 = 220 dp.
     */
    private void adjustRecentListHeight(int ignore) {
        // Adjust the height of the expandable list view to fit its children
        float offset = 35; // each row is 35dp
        float size = mealAdapter.getGroupCount();

        for (int i = 0; i < mealAdapter.getGroupCount(); i++) {
            // The toggled group counts only if it is about to expand
            if ((i != ignore && recentMealsList.isGroupExpanded(i))
                            || (i == ignore && !recentMealsList.isGroupExpanded(i))) {
                size += mealAdapter.getChildrenCount(i) + 1;
            }
        }
        int finalSize = (int) AppUtils.dpToPx(BreathExplanationActivity.this, size * offset + 10); // plus top margin
        ViewGroup.LayoutParams params = recentMealsList.getLayoutParams();
        params.height = finalSize;
        // Changing the layout params alone does not resize the view, so a layout pass is
        // requested.
        recentMealsList.requestLayout();
    }

    /**
     * Needs scoreLevel to be set. The title is the score with one decimal, formatted in the
     * default locale, followed by the band's label. For example, a score of 4.0 gives "4.0 " plus
     * the medium text. Only the band affects colour, and the meal and morning variants share it.
     */
    private void updateTitleAndColors() {
        String title = String.format("%.1f ", breathScore);
        
        // Update the topic color
        switch (scoreLevel) {
            case LowScoreNoMeal:
            case LowScoreWithMeal:
                title += getResources().getString(R.string.indicator_text_low);
                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.breath_explanation_low));
                collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.breath_explanation_low));
                break;
            case MediumScoreNoMeal:
            case MediumScoreNoMealMorning:
            case MediumScoreWithMeal:
                title += getResources().getString(R.string.indicator_text_medium);
                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.breath_explanation_med));
                collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.breath_explanation_med));
                break;
            case HighScoreNoMeal:
            case HighScoreWithMeal:
            case HighScoreNoMealMorning:
            default:
                title += getResources().getString(R.string.indicator_text_high);
                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.breath_explanation_high));
                collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.breath_explanation_high));
                break;
        }

        // Patient view hides the collapsing toolbar, so the title and band colour go on the
        // patient score text instead of the action bar.
        if (isPatientView) {
            switch (scoreLevel) {
                case LowScoreNoMeal:
                case LowScoreWithMeal:
                    patientScoreTitle.setTextColor(getResources().getColor(R.color.breath_explanation_low));
                    break;
                case MediumScoreNoMeal:
                case MediumScoreNoMealMorning:
                case MediumScoreWithMeal:
                    patientScoreTitle.setTextColor(getResources().getColor(R.color.breath_explanation_med));
                    break;
                case HighScoreNoMeal:
                case HighScoreNoMealMorning:
                case HighScoreWithMeal:
                    patientScoreTitle.setTextColor(getResources().getColor(R.color.breath_explanation_high));
                    break;
            }
            
            patientScoreTitle.setText(title);
        } else {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Fills the explanation texts for the current scoreLevel and attaches clickable links. Calling
     * it again after a meal is logged rebuilds the texts, because the level may change from a
     * NoMeal to a WithMeal variant.
     */
    private void setupSpannableTexts() {
        ClickableSpan viewMealLink = new ClickableSpan() {
            @Override
            public void onClick(View tv) {
                AnalyticsLogger.logEvent("pressed_view_meal_from_breath_feedback");
                Intent intent = new Intent(BreathExplanationActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("frag to load", "MealsListFragment");
                // One day earlier than the breath test's offset, for example -1 for a test taken
                // today.
                intent.putExtra("frag day offset", getDayOffset() - 1);
                BreathExplanationActivity.this.startActivity(intent);
            }
        };

        ClickableSpan logSymptomLink = new ClickableSpan() {
            @Override
            public void onClick(View tv) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BreathExplanationActivity.this);
                // Sets the same no-reload flag as openMainScreen before opening the symptom log.
                // Unlike openMainScreen, this link does not finish the activity.
                settings.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();
                AnalyticsLogger.logEvent("pressed_log_symptom_from_breath_feedback");
                Intent intent = new Intent(BreathExplanationActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("frag to load", "SymptomLogFragment");
                intent.putExtra("frag day offset", getDayOffset());
                BreathExplanationActivity.this.startActivity(intent);
            }
        };

        ClickableSpan logMealLink = new ClickableSpan() {
            @Override
            public void onClick(View tv) {
                openMealLog();
            }
        };

        if (isPatientView) {
            patientScoreLayout.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            collapsingToolbar.setVisibility(View.GONE);
            whatThisMeanText.setVisibility(View.GONE);
            whatDoesThisMeanTitle.setVisibility(View.GONE);
            whatIDoText.setVisibility(View.GONE);
            whatIDoTitle.setVisibility(View.GONE);
            recentMealsList.setVisibility(View.GONE);
        } else {
            switch (scoreLevel) {
                case HighScoreNoMealMorning:
                case MediumScoreNoMealMorning:
                    // The chosen what-I-do string must contain both the log-it-now and tap-here
                    // link texts. If it does not, indexOf returns -1 and setSpan rejects the
                    // negative start.
                    whatThisMeanText.setText(scoreLevel == BreathScoreLevel.HighScoreNoMealMorning ? R.string.high_score_no_meal_morning_what_this_mean : R.string.medium_score_no_meal_morning_what_this_mean);
                    String whatIDo = scoreLevel == BreathScoreLevel.HighScoreNoMealMorning ? getResources().getString(R.string.high_score_no_meal_morning_what_i_do)
                                   : getResources().getString(R.string.medium_score_no_meal_morning_what_i_do);
                    String linkText = getResources().getString(R.string.log_it_now_link);
                    int logMealLnkTxtStartIdx = whatIDo.indexOf(linkText);

                    String viewTxt = getResources().getString(R.string.tap_here_link);
                    int viewMealLnkTxtStartIdx = whatIDo.indexOf(viewTxt);

                    SpannableString spanTxt = new SpannableString(whatIDo);
                    spanTxt.setSpan(logMealLink, logMealLnkTxtStartIdx, logMealLnkTxtStartIdx + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(viewMealLink, viewMealLnkTxtStartIdx, viewMealLnkTxtStartIdx + viewTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    whatIDoText.setText(spanTxt);

                    setupToggleListeners();
                    break;
                case HighScoreNoMeal:
                case MediumScoreNoMeal:
                    whatThisMeanText.setText(scoreLevel == BreathScoreLevel.HighScoreNoMeal ? R.string.high_score_no_meal_what_this_mean : R.string.medium_score_no_meal_what_this_mean);
                    whatIDo = scoreLevel == BreathScoreLevel.HighScoreNoMeal ? getResources().getString(R.string.high_score_no_meal_what_i_do)
                            : getResources().getString(R.string.medium_score_no_meal_what_i_do);
                    linkText = getResources().getString(R.string.log_meal_link);
                    // The link is appended on its own line, and indexOf finds its first
                    // occurrence. If the body text already held the same wording, the span would
                    // land there instead.
                    whatIDo += "\n" + linkText;
                    logMealLnkTxtStartIdx = whatIDo.indexOf(linkText);

                    spanTxt = new SpannableString(whatIDo);
                    spanTxt.setSpan(logMealLink, logMealLnkTxtStartIdx, logMealLnkTxtStartIdx + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    whatIDoText.setText(spanTxt);
                    // Both sections are forced open for these levels, whatever the flags say.
                    whatIDoText.setVisibility(View.VISIBLE);
                    whatThisMeanText.setVisibility(View.VISIBLE);
                    setupToggleListeners();
                    break;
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
                case LowScoreNoMeal:
                    // The meaning flag decides whether whatIDoText starts shown. The meaning text
                    // and the what-I-do header are hidden, because the meaning text and both links
                    // are merged into whatIDoText below.
                    if (meaningExpanded) {
                        whatIDoText.setVisibility(View.VISIBLE);
                    }
                    String textBottom = getResources().getString(R.string.low_score_no_meal_what_this_mean);
                    whatThisMeanText.setVisibility(View.GONE);
                    findViewById(R.id.tv_what_i_do_title).setVisibility(View.GONE);
                    String logMeal = getResources().getString(R.string.log_meal_link);
                    String logSymptom = getResources().getString(R.string.log_symptom_link);
                    textBottom += "\n\n" + logMeal + "\n\n" + logSymptom;

                    logMealLnkTxtStartIdx = textBottom.indexOf(logMeal);
                    int logSymptomLnkTextStartIdx = textBottom.indexOf(logSymptom);

                    spanTxt = new SpannableString(textBottom);
                    spanTxt.setSpan(logMealLink, logMealLnkTxtStartIdx, logMealLnkTxtStartIdx + logMeal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(logSymptomLink, logSymptomLnkTextStartIdx, logSymptomLnkTextStartIdx + logSymptom.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    whatIDoText.setText(spanTxt);

                    // This replaces any meaning-header listener with toggleMeaningAlt.
                    // setupToggleListeners is not called here, so the what-I-do header keeps
                    // whatever listener it already had.
                    whatDoesThisMeanTitle.setOnClickListener((View v) -> toggleMeaningAlt(v));
                    break;
                case LowScoreWithMeal:
                    whatThisMeanText.setVisibility(View.GONE);
                    whatIDoText.setVisibility(View.GONE);

                    // Builds a top, middle and bottom layout. The middle view gets three bulleted
                    // lines, and the bottom view gets two bulleted clickable links. All of it is
                    // collapsed into one section controlled by toggleDetails.
                    TextView topText = ((TextView) findViewById(R.id.tv_what_i_do_top));
                    topText.setText(R.string.low_score_with_meal_what_this_mean_top);
                    TextView midText = ((TextView) findViewById(R.id.tv_what_i_do_mid));
                    int margin = 20;
                    String mid1 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_1);
                    String mid2 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_2);
                    String mid3 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_3);
                    String midFull = mid1 + "\n" + mid2 + "\n" + mid3;
                    SpannableString spanMid = new SpannableString(midFull);
                    // The first bullet starts at index 0. The others are placed by indexOf, so
                    // each mid string is assumed to be distinct and not contained in an earlier
                    // one.
                    spanMid.setSpan(new BulletSpan(margin), 0, mid1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int start = midFull.indexOf(mid2);
                    spanMid.setSpan(new BulletSpan(margin), start, start + mid2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = midFull.indexOf(mid3);
                    spanMid.setSpan(new BulletSpan(margin), start, start + mid3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    midText.setText(spanMid);
                    whatIDoText.setText(R.string.low_score_with_meal_what_this_mean_bottom);
                    whatIDoText.setGravity(Gravity.LEFT);

                    TextView bottomText = ((TextView) findViewById(R.id.tv_what_i_do_bottom));
                    findViewById(R.id.tv_what_i_do_title).setVisibility(View.GONE);
                    logMeal = getResources().getString(R.string.log_meal_link);
                    logSymptom = getResources().getString(R.string.log_symptom_link);
                    String bottomFull = logMeal + "\n" + logSymptom;

                    logMealLnkTxtStartIdx = bottomFull.indexOf(logMeal);
                    logSymptomLnkTextStartIdx = bottomFull.indexOf(logSymptom);

                    spanTxt = new SpannableString(bottomFull);
                    spanTxt.setSpan(logMealLink, logMealLnkTxtStartIdx, logMealLnkTxtStartIdx + logMeal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(logSymptomLink, logSymptomLnkTextStartIdx, logSymptomLnkTextStartIdx + logSymptom.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(new BulletSpan(margin), logMealLnkTxtStartIdx, logMealLnkTxtStartIdx + logMeal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(new BulletSpan(margin), logSymptomLnkTextStartIdx, logSymptomLnkTextStartIdx + logSymptom.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bottomText.setText(spanTxt);
                    // The bottom view needs its own link movement method, or its ClickableSpans
                    // would not receive taps. The shared setup at the end only covers whatIDoText.
                    bottomText.setMovementMethod(LinkMovementMethod.getInstance());
                    bottomText.setHighlightColor(Color.TRANSPARENT);

                    if (meaningExpanded) {
                        whatIDoText.setVisibility(View.VISIBLE);
                        bottomText.setVisibility(View.VISIBLE);
                        midText.setVisibility(View.VISIBLE);
                        topText.setVisibility(View.VISIBLE);
                    }
                    // The lambda captures the three local views, so later toggles act on them
                    // without looking them up again.
                    whatDoesThisMeanTitle.setOnClickListener((View v) -> toggleDetails(bottomText, midText, topText, v));


                    break;
                default:
                    break;
            }
        }

        // Without LinkMovementMethod the ClickableSpans in whatIDoText ignore taps. The
        // transparent highlight stops a coloured box from flashing over a tapped link.
        whatIDoText.setMovementMethod(LinkMovementMethod.getInstance());
        whatIDoText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Opens the database named "user" plus the stored uid. With no uid stored, that name is
     * "user-1".
     */
    @Override
    public DatabaseHelper getSession() {
        return DatabaseHelper.getInstance(this,
                "user" + getUserId());
    }

    /**
     * Reads "uid" from default preferences and returns -1 when it is absent.
     */
    @Override
    public int getUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getInt("uid", -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 1:
                // Meal log request code
                if (resultCode == RESULT_OK) {
                    mealAdapter.reload();
                    updateScoreLevel();
                    setupSpannableTexts();
                    // -1 sizes the list for its current expansion state, since no group is
                    // mid-toggle.
                    adjustRecentListHeight(-1);
                }
                break;
        }
    }

    /**
     * Re-applies the saved expanded state, then binds both headers to their standard toggles.
     * Flags that are false do not hide anything here, so the caller's visibility stays as it is.
     */
    protected void setupToggleListeners() {
        if (meaningExpanded) {
            whatThisMeanText.setVisibility(View.VISIBLE);
        }

        if (whatIDoExpanded) {
            whatIDoText.setVisibility(View.VISIBLE);
        }

        whatDoesThisMeanTitle.setOnClickListener((View v) -> toggleMeaning(v));
        whatIDoTitle.setOnClickListener((View v) -> toggleWhatIDo(v));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_explanation);

        // Each extra is read only when present, so the field defaults (score 0, date now, empty
        // destination) remain otherwise.
        Intent intent = getIntent();
        if (intent.hasExtra("breath score")) {
            breathScore = intent.getFloatExtra("breath score", 0.0f);
        }
        if (intent.hasExtra("breath date")) {
            breathDate = intent.getLongExtra("breath date", System.currentTimeMillis());
        }
        if (intent.hasExtra("Previous destination")) {
            previousDestination = intent.getStringExtra("Previous destination");
        }

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        separator = findViewById(R.id.separator);
        patientScoreLayout = (RelativeLayout) findViewById(R.id.patient_fermentation_score);
        patientScoreTitle = (TextView) findViewById(R.id.tv_expanded_score_patient_title);
        expandedScoreTitle = (TextView) findViewById(R.id.tv_expanded_score_title);
        whiteCloseButton = (ImageButton) findViewById(R.id.white_close_button);
        coloredCloseButton = (ImageButton) findViewById(R.id.colored_close_button);
        actionButton = (Button) findViewById(R.id.button);
        recentMealsList = (ExpandableListView) findViewById(R.id.elv_recent_meals);

        whatDoesThisMeanTitle = (TextView) findViewById(R.id.tv_what_does_this_mean_title);
        whatThisMeanText = (TextView) findViewById(R.id.tv_what_this_mean);
        whatIDoTitle = (TextView) findViewById(R.id.tv_what_i_do_title);
        whatIDoText = (TextView) findViewById(R.id.tv_what_i_do);

        // The adapter is created with the breath date before anything reads its group count. Both
        // the first-view logic and updateScoreLevel depend on it.
        mealAdapter = new BreathExplanationAdapter(BreathExplanationActivity.this, breathDate);
        recentMealsList.setAdapter(mealAdapter);

        appBarLayout.addOnOffsetChangedListener((AppBarLayout appBarLayout, int verticalOffset) -> BreathExplanationActivity.this.onAppBarOffsetChanged(appBarLayout, verticalOffset));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BreathExplanationActivity.this);
        isPatientView = AppUtils.getOrganizationName().equals("Example Care Network");

        // After the first visit both explanation texts start hidden. On the first visit both flags
        // are set to expanded and the visit is recorded.
        if (prefs.getBoolean("User has viewed the breath explanation activity before", false)) {
            whatThisMeanText.setVisibility(View.GONE);
            whatIDoText.setVisibility(View.GONE);
        } else {
            // Show explanations when user views this for the first time
            meaningExpanded = true;
            whatIDoExpanded = true;
            prefs.edit().putBoolean("User has viewed the breath explanation activity before", true).apply();
        }

        // Also show explanation if no meals are listed
        boolean hasLogs = mealAdapter.getGroupCount() > 0;
        // With no listed meals, both sections are expanded even on repeat visits. The flags take
        // effect when the texts are built below.
        if (!hasLogs) {
            meaningExpanded = true;
            whatIDoExpanded = true;
        }

        // Change the color of the collapsed toolbar title to white
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));

        // Order matters: the level must be computed before the title, colours and texts, since all
        // three switch on it.
        updateScoreLevel();
        updateTitleAndColors();
        setupSpannableTexts();
        
        recentMealsList.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id)
                -> BreathExplanationActivity.this.onRecentGroupClick(parent, v, groupPosition, id));

        recentMealsList.setOnChildClickListener((ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                -> BreathExplanationActivity.this.onRecentChildClick(parent, v, groupPosition, childPosition, id));

        // Sizes the list once its content and listeners are in place.
        adjustRecentListHeight(-1);

        // Close buttons and the action button go back to the main screen
        View.OnClickListener listener = (View v) -> {
            openMainScreen(prefs, v);
        };
        coloredCloseButton.setOnClickListener(listener);
        whiteCloseButton.setOnClickListener(listener);
        actionButton.setOnClickListener(listener);

        Bundle logParams = new Bundle();
        // Logs which of the eight levels was shown, using the enum constant's name.
        logParams.putString("breath_feedback_type", scoreLevel.toString());
        AnalyticsLogger.logEventWithParams("viewed_breath_feedback", logParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
