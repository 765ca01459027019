/*
 * Runs the first-run questionnaire: fifteen question pages in a ViewPager that does not respond to
 * swipes, moved only in code. The current page is stored under "current page" in default
 * preferences. onCreate and onResume reload it, so returning from a linking screen lands on the
 * saved page. Answering reads the page's QuestionFragment by its pager tag, maps the page to a
 * question code and saves it through AnswerRepository; some codes are split into two answers.
 * refreshProgress then either starts a LinkingScreenActivity at fixed pages or moves the pager,
 * while updateButtons and updateProgress restyle the controls for the new page.
 */
package com.prirovo.healthcare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.healthcare.DataTypes.Answer;

import app.data.AnswerRepository;
import data.DatabaseHelper;
import app.ui2.FragmentHost2;
import app.ui2.HostActivity;

public class QuestionnaireActivity extends AppCompatActivity implements HostActivity, QuestionFragment.QuestionnaireHost, FragmentHost2 {
    /**
     * Set to this in onCreate and cast to HostActivity for each AnswerRepository.
     */
    private AppCompatActivity hostActivity;
    private boolean justSignedUp;
    private String problemFoods;

    /**
     * Returning true swallows every touch, which stops the pager from being swiped.
     */
    private static boolean consumeTouch(View view, MotionEvent event) { return true; }

    ViewPager questionPager;

    RelativeLayout progressContainer;
    TextView progressText;
    ProgressBar progressBar;
    Button answerButton;
    TextView skipAnswerText;

    /**
     * 0-based pager index, saved on every change so it outlives leaving this activity.
     */
    int currentPage;
    /**
     * Answer to question 12, set by saveAnswer; refreshProgress reads it at page 10 to choose the
     * next linking screen.
     */
    String reactiveFood = "";

    /**
     * Saves the current page's answer before refreshProgress increments currentPage, so the answer
     * is read from the page just shown.
     */
    private void onAnswerClicked(View view) {
        onQuestionAnswered(currentPage);
        refreshProgress();
    }

    /**
     * Moves on without saving anything for the page.
     */
    private void onSkipClicked(View view) {
        refreshProgress();
    }

    /**
     * Pager index to question code; for example, page 3 saves under code 2. Indexes outside 0 to
     * 14 give 0.
     */
    private int mapPageToQuestion(int page) {
        switch (page) {
            case 0:
                return 13;
            case 1:
                return 27;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 1;
            case 5:
                return 5;
            case 6:
                return 4;
            case 7:
                return 21;
            case 8:
                return 23;
            case 9:
                return 12;
            case 10:
                return 28;
            case 11:
                return 25;
            case 12:
                return 24;
            case 13:
                return 10;
            case 14:
                return 14;
            default:
                return 0;
        }
    }

    /**
     * Takes pager index + 1. Values up to 2 hide the counter. For example, 5 shows profile
     * question 3 of 6 at 100*3/6 = 50%. 10 shows food question 2 of 3 at 100*2/3 = 66% (integer
     * division). 15 shows the final text at 100%.
     */
    private void updateProgress(int page) {
        if (page <= 2) {
            progressContainer.setVisibility(View.GONE);
        } else {
            progressContainer.setVisibility(View.VISIBLE);
            String text = "";

            // Map the page to its section of the questionnaire
            // Session one: 6 questions
            // Session two: 3 questions
            // Session three: 3 questions
            if (page <= 8) {
                progressContainer.setVisibility(View.VISIBLE);
                text = getResources().getString(R.string.questionnaire_counter_profile, Integer.toString(page - 2));
                progressBar.setProgress((100 * (page - 2) / 6));
            } else if (page <= 11) {
                text = getResources().getString(R.string.questionnaire_counter_food, Integer.toString(page - 8));
                progressBar.setProgress((100 * (page - 8) / 3));
            } else if (page <= 14) {
                text = getResources().getString(R.string.questionnaire_counter_symptoms, Integer.toString(page - 11));
                progressBar.setProgress((100 * (page - 11) / 3));
            } else {
                text = getResources().getString(R.string.questionnaire_counter_6wp);
                progressBar.setProgress(100);
            }
            progressText.setText(text);
        }
    }

    /**
     * Callers pass currentPage + 1, so the switch on viewPagerIndex-1 works on the plain pager
     * index.
     */
    private void updateButtons(int viewPagerIndex) {
        updateProgress(viewPagerIndex);
        switch (viewPagerIndex-1) {
            // These pages show no answer or skip control.
            case 0:
            case 4:
            case 14:
                skipAnswerText.setVisibility(View.GONE);
                answerButton.setVisibility(View.GONE);
                break;
            // Page 9 gets the food-intolerance label; setChipsEnabled can later swap it for
            // "next".
            case 9:
                skipAnswerText.setVisibility(View.VISIBLE);
                answerButton.setVisibility(View.VISIBLE);
                answerButton.setText(getResources().getString(R.string.question_food_intolerance_button));
                break;

            case 13:
            case 10:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 11:
            case 12:
                skipAnswerText.setVisibility(View.VISIBLE);
                answerButton.setVisibility(View.VISIBLE);
                answerButton.setText(getResources().getString(R.string.button_next));
            // Page 7 matches no case, so the buttons keep whatever state the page before left them
            // in.
            default:
        }
    }

    /**
     * The symptom list is saved under 23 and its count under 15, with one timestamp. Example: "a,
     * b ,c" counts 3. An empty string counts 0.
     */
    public void saveSymptomsAnswer(String selectedSymptoms) {
        long timestamp = System.currentTimeMillis();

        AnswerRepository repo = new AnswerRepository((HostActivity) hostActivity);
        repo.saveAnswer(new Answer(23, getUserId(), timestamp, selectedSymptoms), false);

        // Also save the number of selected symptoms
        repo.saveAnswer(new Answer(15, getUserId(), timestamp, Integer.toString(selectedSymptoms.isEmpty() ? 0 : selectedSymptoms.split("\\s*,\\s*").length)), false);
        // A single upload call follows both saves.
        repo.uploadPendingAnswers();
    }

    /**
     * Codes 25, 21 and 23 go to their own savers and return early; every other code is saved as
     * one answer with the current time.
     */
    public void saveAnswer(int answerCode, String answer) {
        if (answerCode == 25) {
            saveAnswerPair25(answer);
            return;
        }

        if (answerCode == 21) {
            saveAnswerPair21(answer);
            return;
        }

        if (answerCode == 23) {
            saveSymptomsAnswer(answer);
            return;
        }

        long time = System.currentTimeMillis();
        AnswerRepository repo = new AnswerRepository((HostActivity) hostActivity);
        repo.saveAnswer(new Answer(answerCode, getUserId(), time, answer), false);
        repo.uploadPendingAnswers();

        // Kept after saving so refreshProgress can pass the chosen food on at page 10.
        if (answerCode == 12) {
            reactiveFood = answer;
        }
    }

    /**
     * Expects at least two comma-separated parts: "a,b" saves "a" as 21 and "b" as 22 one
     * millisecond later. Parts after the second are dropped.
     */
    public void saveAnswerPair21(String answer) {
        //Splitting the answers
        String[] parts = answer.split(",");

        long time = System.currentTimeMillis();
        AnswerRepository repo = new AnswerRepository((HostActivity) hostActivity);

        Answer pick1 = new Answer(21, getUserId(), time, parts[0]);
        Answer pick2 = new Answer(22, getUserId(), time + 1, parts[1]);

        repo.saveAnswer(pick1, false);
        repo.saveAnswer(pick2, false);

        //upload pending answers
        repo.uploadPendingAnswers();
    }

    /**
     * Same split as saveAnswerPair21, but for codes 25 and 26; the +1 keeps the two timestamps
     * distinct.
     */
    public void saveAnswerPair25(String answer) {
        String[] parts = answer.split(",");

        long now = System.currentTimeMillis();
        AnswerRepository repo = new AnswerRepository((HostActivity) hostActivity);

        Answer eatingTime = new Answer(25, getUserId(), now, parts[0]);
        Answer postTime = new Answer(26, getUserId(), now + 1, parts[1]);

        repo.saveAnswer(eatingTime, false);
        repo.saveAnswer(postTime, false);

        //upload pending answers
        repo.uploadPendingAnswers();
    }

    public int loadCurrentPage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to 0, so a fresh install starts at the first page.
        return prefs.getInt("current page", 0);
    }

    public void saveCurrentPage(int thisPage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putInt("current page", thisPage).apply();
    }

    /**
     * Clears the questionnaire so a fragment placed by displayFragment is shown alone.
     */
    public void hideAllViews() {
        questionPager.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);
        skipAnswerText.setVisibility(View.GONE);
    }

    @Override
    public void onQuestionAnswered(int page) {
        // Tag under which the pager adapter stored the page's fragment
        String fragmentName = "android:switcher:" + R.id.viewPager + ":" + page;

        // setOffscreenPageLimit(14) keeps all fifteen pages alive, so the fragment for any page
        // can be found here.
        QuestionFragment f = (QuestionFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);

        int questionID = mapPageToQuestion(page);
        String answerText = f.getAnswerText(page);

        saveAnswer(questionID, answerText);
    }

    @Override
    public DatabaseHelper getSession() {
        // Each user id gets its own database name, such as "user7".
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }

    // Replaces the questionnaire views with the given fragment
    @Override
    public void displayFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Skipped after the state is saved, since committing then would throw; the request is
        // dropped, not queued.
        if (!fragmentManager.isStateSaved()) {
            String stackName = "root fragment";
            // Flag 0 pops every entry above the one named "root fragment" but keeps that entry.
            fragmentManager.popBackStack(stackName, 0);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.onboarding_6wp_frame, fragment, tag);

            hideAllViews();

            if (addToBackStack) {
                ft.addToBackStack(stackName);
            }

            //finally commit the transaction
            ft.commit();
        }
    }

    @Override
    public void refreshProgress() {
        // Incremented and saved before any branch, so a linking screen that returns resumes on the
        // new page.
        ++currentPage;
        saveCurrentPage(currentPage);

        // Pages 2, 8, 10, 11 and 14 open a linking screen instead of moving the pager; onResume
        // later shows the saved page.
        if (currentPage == 2) {
            Intent intent = new Intent(getApplicationContext(), LinkingScreenActivity.class);
            intent.putExtra("linking screen to load", "lets start with some basics");
            startActivity(intent);
        } else if (currentPage == 8) {
            Intent intent = new Intent(getApplicationContext(), LinkingScreenActivity.class);
            intent.putExtra("linking screen to load", "understanding your digestion");
            startActivity(intent);
        } else if (currentPage == 10) {
            // With a reactive food chosen, page 10 is shown after the reactive linking screen.
            // Without one, the extra increment saves 11, so page 10 is skipped.
            if (!reactiveFood.equals("")) {
                //Reactive foods
                Intent intent = new Intent(getApplicationContext(), LinkingScreenActivity.class);
                intent.putExtra("linking screen to load", "reactive screen");
                // The food travels under the key "12", the question code it answered.
                intent.putExtra(String.valueOf(12), reactiveFood);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), LinkingScreenActivity.class);
                intent.putExtra("linking screen to load", "talking about your symptoms");
                saveCurrentPage(++currentPage);
                startActivity(intent);
            }
        } else if (currentPage == 11) {
            Intent intent = new Intent(getApplicationContext(), LinkingScreenActivity.class);
            intent.putExtra("linking screen to load", "talking about your symptoms");
            startActivity(intent);
        } else if (currentPage == 14) {
            //Setup Complete
            Intent intent = new Intent(getApplicationContext(), LinkingScreenActivity.class);
            intent.putExtra("linking screen to load", "setup complete");
            // "just signed up" is added only when true, while "just logged in" is always sent as
            // true.
            if (justSignedUp) {
                intent.putExtra("just signed up", true);
            }
            intent.putExtra("just logged in", true);
            startActivity(intent);
        } else {
            // Other pages just advance the pager and restyle the controls.
            questionPager.setCurrentItem(currentPage, true);
            updateButtons(currentPage + 1);
        }
    }

    @Override
    public int getUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 means no stored user id.
        return prefs.getInt("uid", -1);
    }

    @Override
    public void onBackPressed() {
        // Only page 0 leaves the activity; other pages step back and save the earlier index.
        if (currentPage == 0) {
            super.onBackPressed();
        } else {
            currentPage--;
            saveCurrentPage(currentPage);
            questionPager.setCurrentItem(currentPage, true);
            updateButtons(currentPage + 1);
        }
    }

    public class QuestionPagerAdapter extends FragmentPagerAdapter {
        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page index 10 gets the problem foods from the launching intent, which may be null if
            // that extra is missing.
            if (position == 10) {
                return QuestionFragment.newInstanceWithRemovedFoods(position + 1, problemFoods);
            } else {
                return QuestionFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            return 15;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = this;
        // Defaults to true when the extra is absent.
        justSignedUp = getIntent().getBooleanExtra("just signed up", true);
        problemFoods = getIntent().getStringExtra("list of problem foods");

        // Read before the pager exists so the first layout can start on the saved page.
        currentPage = loadCurrentPage();

        setContentView(R.layout.activity_questionnaire);

        progressContainer = (RelativeLayout) findViewById(R.id.rl_progress);
        progressText = (TextView) findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Tints the bar's drawable with the app's primary colour.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.healthcare_primary), PorterDuff.Mode.SRC_IN);
        answerButton = (Button) findViewById(R.id.btn_answer);
        skipAnswerText = (TextView) findViewById(R.id.tv_skip_answer);

        QuestionPagerAdapter pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());

        questionPager = (ViewPager) findViewById(R.id.viewPager);
        questionPager.setAdapter(pagerAdapter);
        questionPager.setCurrentItem(currentPage);
        // Large enough to keep every page beside the current one in memory, which
        // onQuestionAnswered depends on.
        questionPager.setOffscreenPageLimit(14);

        updateButtons(currentPage + 1);

        //disable swipe gestures on the pager
        questionPager.setOnTouchListener((view, event) -> consumeTouch(view, event));

        answerButton.setOnClickListener(view -> { onAnswerClicked(view); });
        skipAnswerText.setOnClickListener(view -> { onSkipClicked(view); });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the saved page, which refreshProgress may have advanced while a linking screen
        // was open.
        currentPage = loadCurrentPage();
        questionPager.setCurrentItem(currentPage);

        updateButtons(currentPage + 1);
    }

    @Override
    public void setChipsEnabled(boolean enableChips) {
        // Switches the answer button's label between "next" and the food-intolerance text.
        if (enableChips) {
            answerButton.setText((R.string.button_next));
        } else {
            answerButton.setText((R.string.question_food_intolerance_button));
        }
    }
}
