/*
 * Shows the end-of-plan summary as a ViewPager2 of 9 pages, or 8 pages when shouldShowFindings
 * finds nothing to report. Without findings, logical page 5 is skipped, and both the adapter and
 * the page callback shift pager positions 5 and above up by one. Swiping is off, so the
 * bottom-right text and the back button move the pager one page at a time. The progress bar
 * follows the page position. The findings flag and the answers Bundle are saved with the instance
 * state and restored from it.
 */
package com.prirovo.healthcare;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.PlanProgress;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.ui2.EndOf6wdpSummaryFragment;
import app.ui2.HostActivity;

import app.data.AnswerRepository;
import app.data.ChallengeResultStore;
import data.DatabaseHelper;
import app.data.PlanDataStore;
import app.data.SymptomDao;

public class EndOf6WDPSummaryActivity extends AppCompatActivity implements HostActivity {
    protected Bundle answers = new Bundle();//contains 6 weeks plans' answers

    /**
     * Read by the adapter for its page count and mapping, and by the page callback, so it must be
     * set before the adapter is attached.
     */
    private boolean showFindings = true;

    private ViewPager2 pager;

    /**
     * Checks whether there is anything to show on the findings page.
     * If yes, show findings.
     * else, do not show findings and shift the remaining pages by one page left.
     */
    private boolean shouldShowFindings() {
        // 1. Dairy intolerance answer vs dairy challenge result
        // 2. Wheat intolerance answer vs wheat challenge result
        // 3. Tropical fruit intolerance answer vs kiwi/papaya challenge results
        // 4. Symptom and metric correlation (Sleep)
        // 5. Symptom and metric correlation (Stress)
        boolean drinkMilk;
        boolean eatBread;
        boolean noDairy;
        boolean anyDairy;
        boolean noWheat;
        boolean anyWheat;
        boolean anyTroFru;
        boolean noTroFru;

        AnswerRepository db = new AnswerRepository(this);
        Answer answerCon = db.getAnswerByQuestion(getUserId(), 12);
        if (answerCon != null) {
            // The stored answer is lowercased and split on commas, then each piece is compared
            // against the localized option strings, which are also lowercased.
            List<String> intolList = Arrays.asList(answerCon.answer.toLowerCase(Locale.ROOT).split(","));
            drinkMilk = intolList.contains(getString(R.string.question_food_intolerance_dairy).toLowerCase(Locale.ROOT));
            eatBread = intolList.contains(getString(R.string.question_food_intolerance_bread).toLowerCase(Locale.ROOT))
                    || intolList.contains(getString(R.string.question_food_intolerance_pasta).toLowerCase(Locale.ROOT))
                    || intolList.contains(getString(R.string.question_food_intolerance_garlic_onions).toLowerCase(Locale.ROOT));
            anyTroFru = intolList.contains(getString(R.string.question_food_intolerance_fruit).toLowerCase(Locale.ROOT));
        } else {
            eatBread = false;
            drinkMilk = false;
            anyTroFru = false;
        }
        LinkedHashMap<Integer, Float> FTResults = new ChallengeResultStore(this, getUserId()).getFoodResults();
        // A missing challenge result counts as 0. A flag named no...Res is true only when its
        // score is above 40.
        Float milkRes = FTResults.getOrDefault(-12, 0f);
        Float wheatRes = FTResults.getOrDefault(-7, 0f);
        Float kiwiRes = FTResults.getOrDefault(-10, 0f);
        Float papaRes = FTResults.getOrDefault(-8, 0f);
        boolean noMilkRes = milkRes > 40 ? true : false;
        boolean noWheatRes = wheatRes > 40 ? true : false;
        boolean noKiwiRes = kiwiRes > 40 ? true : false;
        boolean noPapaRes = papaRes > 40 ? true : false;
        anyWheat = eatBread;
        noWheat = !anyWheat;
        anyDairy = drinkMilk;
        noDairy = !anyDairy;
        noTroFru = !anyTroFru;

        // Taken together, the three dairy checks return true whenever dairy was selected, and also
        // when it was not selected but the milk score is above 40. The wheat checks follow the
        // same pattern.
        if (anyDairy && !noMilkRes) {
            // user got milk intolerance but no milk reaction
            return true;
        }
        if (noDairy && noMilkRes) {
            // user got no milk intolerance but milk reaction
            return true;
        }
        if (anyDairy && noMilkRes) {
            // user got milk intolerance and milk reaction, dunno which side got wrong
            return true;
        }
        if (anyWheat && !noWheatRes) {
            // user got Wheat intolerance but no Wheat reaction
            return true;
        }
        if (noWheat && noWheatRes) {
            // user got no Wheat intolerance but Wheat reaction
            return true;
        }
        if (anyWheat && noWheatRes) {
            // user got Wheat intolerance and Wheat reaction, dunno which side got wrong
            return true;
        }
        // Any tropical-fruit answer returns true from one of the first two checks. Without it, a
        // kiwi or papaya score above 40 returns true. So the correlation checks below run only
        // when no listed option was selected and all four scores are 40 or less.
        if (anyTroFru && !noKiwiRes && !noPapaRes) {
            // user got tropical fruit intolerance but no kiwi/papaya reaction
            return true;
        }
        if (anyTroFru && (noKiwiRes || noPapaRes)) {
            // user got tropical fruit intolerance and a kiwi/papaya reaction
            return true;
        }
        if (noTroFru && (noKiwiRes || noPapaRes)) {
            // user got no tropical fruit intolerance but a kiwi/papaya reaction
            return true;
        }

        // Only the first stored plan is used; with no plans, the method returns false.
        PlanDataStore progressDb = new PlanDataStore(this);
        List<PlanProgress> plans = progressDb.getAllProgress();

        // user joined a plan
        if (plans != null && plans.size() != 0) {
            // The window runs from the first plan's start time until now.
            PlanProgress plan0 = plans.get(0);
            long start = plan0.started_on;
            long end = System.currentTimeMillis();
            SymptomDao symptomDb = new SymptomDao(this);
            List<List<Float>> sleepSBRes = symptomDb.getSymptomAndSleepScores(getUserId(), start, end);
            List<List<Float>> stressSBRes = symptomDb.getSymptomAndStressScores(getUserId(), start, end);
            try {
                // Both the sleep and the stress checks need |eval[0]| > 0.5 and |eval[1]| > 0.3.
                // An AssertionError from either check skips only that check.
                float[] eval = AppUtils.computeCorrelation(sleepSBRes.get(0), sleepSBRes.get(1));
                boolean fcorr = (Math.abs(eval[0]) > 0.5 && Math.abs(eval[1]) > 0.3) ? true : false;
                if (fcorr) {
                    return true;
                }
            } catch (AssertionError ae) {
            }
            try {
                float[] eval = AppUtils.computeCorrelation(stressSBRes.get(0), stressSBRes.get(1));
                boolean fcorr = (Math.abs(eval[0]) > 0.5 && Math.abs(eval[1]) > 0.3) ? true : false;
                if (fcorr) {
                    return true;
                }
            } catch (AssertionError ae) {
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_6wdp_plan_end_container);

        ProgressBar actProgBar = (ProgressBar) findViewById(R.id.end_of_plan_progress_bar);
        ImageView dismiss = (ImageView) findViewById(R.id.dismiss);
        pager = (ViewPager2) findViewById(R.id.plan_end_overview_viewpager);

        TextView bottomRight = (TextView) findViewById(R.id.end_of_plan_bottom_right_option);
        // Computed before the adapter is built. onRestoreInstanceState runs after onCreate and can
        // replace this value with the saved one.
        showFindings = shouldShowFindings();

        final SummaryPagerAdapter adapterViewPager = new SummaryPagerAdapter(getSupportFragmentManager(),getLifecycle());
        pager.setAdapter(adapterViewPager);
        // With user input off, pages change only through setCurrentItem calls.
        pager.setUserInputEnabled(false);
        actProgBar.bringToFront();
        dismiss.bringToFront();

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // position is remapped to the logical page for the bottom option, while page keeps
                // the raw position for progress. Without findings, pager position 5 maps to
                // logical page 6, and progress is 6 / 8 = 75.
                float max = pager.getAdapter().getItemCount();
                int page = position;
                if(!showFindings) {
                    position = position>= 5 ? position + 1 : position;
                }
                updateBottomOption(bottomRight,position);
                // Progress is (page + 1) / item count; for example, page 0 of 9 gives 11.
                actProgBar.setProgress((int) (((float)(page + 1)/max)*100));
            }
        });

        bottomRight.setOnClickListener(this::onContinueClicked);
        dismiss.setOnClickListener(this::onDismissClicked);
    }


    public class SummaryPagerAdapter extends FragmentStateAdapter {

        public SummaryPagerAdapter(@NonNull FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Create fragment object, which is a page in the ViewPager showing corresponding discovery stage screen
            position = !showFindings && position>=5 ? position +1 : position;
            // Without findings, pager positions 5, 6 and 7 create fragments 6, 7 and 8, so
            // fragment 5 is never built.
            Fragment fragment = EndOf6wdpSummaryFragment.newInstance(position,answers);
            return fragment;
        }

        /**
         * Must agree with the shift in createFragment: 9 logical pages minus the skipped one gives
         * 8.
         */
        @Override
        public int getItemCount() {
            // Number of pages to display
            return showFindings ? 9 : 8;
        }

    }

    private void onDismissClicked(View view) {
        this.finish();
    }

    private void onContinueClicked(View view) {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    private static void onBaselineClicked(View view) {

    }

    private void onNextClicked(View view) {
        pager.setCurrentItem(pager.getCurrentItem()+1);
    }

    private void updateBottomOption(TextView bottomRight, int position) {
        // Case 0 has no break, so it also runs the default branch and hides the text. Logical page
        // 8 and any other unlisted value also hide it.
        switch (position) {
            case 0:
                pager.setOnClickListener(this::onNextClicked);
            default:
                bottomRight.setVisibility(View.GONE);
                break;
            // Replaces the click listener set on page 0 with the empty onBaselineClicked.
            case 1:
                bottomRight.setVisibility(View.VISIBLE);
                pager.setOnClickListener(EndOf6WDPSummaryActivity::onBaselineClicked);
                bottomRight.setText(R.string.end_of_plan_baseline_stage);
                break;
            case 2:
                bottomRight.setVisibility(View.VISIBLE);
                bottomRight.setText(R.string.end_of_plan_reset_stage);
                break;
            case 3:
                bottomRight.setVisibility(View.VISIBLE);
                bottomRight.setText(R.string.end_of_plan_discovery_days);
                break;
            // Page 4 points to the findings page when it exists, otherwise to what comes next.
            case 4:
                bottomRight.setVisibility(View.VISIBLE);
                if(showFindings)
                    bottomRight.setText(R.string.end_of_plan_findings);
                else
                    bottomRight.setText(R.string.what_next);
                break;
            case 5:
            case 6:
                bottomRight.setVisibility(View.VISIBLE);
                bottomRight.setText(R.string.what_next);
                break;
            case 7:
                bottomRight.setVisibility(View.VISIBLE);
                bottomRight.setText(R.string.button_next);
                break;
        }
    }

    @Override
    public DatabaseHelper getSession() {
        // The database name depends on the stored uid, which falls back to -1 when it has never
        // been saved.
        return DatabaseHelper.getInstance(this,  "user" + getUserId());
    }

    @Override
    public int getUserId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("uid", -1);
    }

    @Override
    public void onBackPressed() {
        // Steps back one page; only on the first page does back use the default behavior. When
        // pager is null, back does nothing.
        if(pager != null) {
            if(pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The answers are written with putBundle and read back as a Parcelable; when the key is
        // absent, an empty Bundle is used.
        if (savedInstanceState.getParcelable("key_answer") != null) {
            answers = savedInstanceState.getParcelable("key_answer");
        } else {
            answers = new Bundle();
        }

        // With no saved flag, findings are hidden.
        if(savedInstanceState.containsKey("show_findings")) {
            showFindings = savedInstanceState.getBoolean("show_findings");
        }else {
            showFindings = false;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Both values are saved so that restoration brings back the same answers and the same page
        // count.
        savedInstanceState.putBundle("key_answer",answers);
        savedInstanceState.putBoolean("show_findings",showFindings);
        super.onSaveInstanceState(savedInstanceState);
    }
}
