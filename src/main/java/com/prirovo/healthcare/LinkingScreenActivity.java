/*
 * Shows one of several full-screen steps between the onboarding, practice-breath and challenge
 * flows, picked in onCreate by the "linking screen to load" intent extra. Each show method fills
 * the shared image, title, body, buttons and progress bar. It then either waits for a button press
 * or posts a delayed Runnable on linkingHandler that starts the next activity and finishes this
 * one. Progress shared with other screens lives in default SharedPreferences keys such as "6wp
 * walkthrough steps", "practice breath is in progress" and "restart challenge". onDestroy cancels
 * the retake timer and drops every Runnable still queued on linkingHandler.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chart.AnalyticsLogger;
import app.data.AnswerRepository;
import com.prirovo.healthcare.DataTypes.Answer;
import data.DatabaseHelper;
import app.dialogs.ExhalationEndDialog;
import app.ui2.FragmentHost2;
import app.ui2.HostActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements HostActivity and FragmentHost2, so code running in this activity can get the per-user
 * database session, the user id and fragment display from it.
 */
public class LinkingScreenActivity extends AppCompatActivity
  implements HostActivity, FragmentHost2 {
  Button actionButton;
  /**
   * Set from the "just signed up" extra only in showPracticeBreathIntro. goToMainAfterSignup reads
   * it, so it stays false when any other screen was loaded.
   */
  private boolean justSignedUp;
  /**
   * Made visible, together with topRightGraphic, only by showProblemFoods.
   */
  ImageView bottomLeftGraphic;
  /**
   * Filled by initFoodPercentages and maps a food name to the percentage text shown on the
   * reactive screen. Lookups need exact matches with the comma-split entries of foodList, because
   * split does not trim spaces.
   */
  Map<String, String> foodPercentages;
  String[] problemFoods;
  ProgressBar progressBar;
  TextView bodyText;
  TextView timeLeftText;
  /**
   * Assigned only in showHighBaselineRetake. It is kept in a field so that the cancel button, a
   * back press and onDestroy can stop it before its onFinish starts MainActivity.
   */
  private CountDownTimer retakeTimer;
  /**
   * Built while the activity is constructed on the main thread, so posted Runnables run where
   * views can be touched. Every delayed navigation in this class is posted here, which lets
   * onDestroy drop all of them in one call.
   */
  private final Handler linkingHandler = new Handler();
  /**
   * A TextView used as a button. Every screen hides it except showHighBaselineRetake, which shows
   * it only when canCancel is true.
   */
  TextView secondaryButton;
  /**
   * Set from "linking screen to load" in onCreate and read again by showScreenByName to pick both
   * the texts and the delayed next step, so it must be set before that method runs.
   */
  String screenName;
  ImageView screenImage;
  /**
   * Stays empty until showProblemFoods looks up the first problem food.
   */
  String firstFoodPercent = "";
  String foodList;
  ImageView topRightGraphic;
  TextView titleText;

  // Animates a progress bar from a start value to an end value.
  public class ProgressAnimation extends Animation {
    private ProgressBar progressBar;
    private float startValue;
    private float endValue;

    public ProgressAnimation(ProgressBar progressBar, float startValue, float endValue) {
      this.progressBar = progressBar;
      this.startValue = startValue;
      this.endValue = endValue;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
      super.applyTransformation(interpolatedTime, transformation);
      // interpolatedTime runs from 0 to 1 over the duration. With start 0 and end 100, 0.25 sets
      // progress to 25. The result is truncated to int.
      this.progressBar.setProgress((int) (this.startValue + (this.endValue - this.startValue) * interpolatedTime));
    }
  }

  /**
   * Builds a new map on each call, as an anonymous HashMap subclass with an instance initializer.
   * showProblemFoods calls this before reading the map, so foodPercentages is null until then.
   */
  private void initFoodPercentages() {
    this.foodPercentages =
      new HashMap<String, String>() {
        {
          put("Dairy", "31.7%");
          put("Meat", "6.5%");
          put("Eggs", "9.1%");
          put("High-fat", "13.8%");
          put("Bread", "24.0%");
          put("Pasta", "17.5%");
          put("Beans", "17.2%");
          put("Coffee", "12.8%");
          put("Sweeteners", "13.6%");
          put("Sodas", "10.6%");
          put("Alcohol", "15.4%");
          put("Garlic & Onions", "18.2%");
          put("Fruit", "5.5% ");
          put("Dried Fruit", "8.3%");
          put("Spicy Food", "14.9%");
        }
      };
  }

  /**
   * Handler for the come-back-soon button: opens MainActivity with no extras and closes this
   * screen.
   */
  private void goToMain(View view) {
    Intent intent = new Intent(this, MainActivity.class);
    // The flag shows the next screen without a transition.
    // Every navigation here that adds it also finishes this activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    finish();
  }

  /**
   * Runs 6 s after showLogSymptomTutorial. When the "tutorial flow boolean" preference is true,
   * the tutorial continues on SummaryDay16WPActivity. When it is false or missing, MainActivity
   * opens instead. Either way this activity finishes.
   */
  private void openNextScreen(SharedPreferences sharedPreferences) {
    if (sharedPreferences.getBoolean("tutorial flow boolean", false)) {
      Intent intent = new Intent(this, SummaryDay16WPActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(intent);
      finish();
      return;
    }
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    finish();
  }

  /**
   * NEXT handler on the log-breath tutorial. It records walkthrough step 2 and marks a practice
   * breath as running, each in its own apply, then opens BreathActivity. This activity does not
   * finish, so it stays below BreathActivity in the task.
   */
  private void startPracticeBreath(View view) {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      CustomApplication.getAppContext()
    );
    defaultSharedPreferences.edit().putInt("6wp walkthrough steps", 2).apply();
    defaultSharedPreferences.edit().putBoolean("practice breath is in progress", true).apply();
    startActivity(new Intent(this, BreathActivity.class));
  }

  /**
   * Runs 4 s after showBreathTutorialDone. It clears the in-progress flag that startPracticeBreath
   * set, then opens BreathActivity again and closes this screen.
   */
  private void openBreathAfterPractice(SharedPreferences sharedPreferences) {
    sharedPreferences.edit().putBoolean("practice breath is in progress", false).apply();
    Intent intent = new Intent(this, BreathActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    finish();
  }

  private void openBreath(View view) {
    Intent intent = new Intent(this, BreathActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    finish();
  }

  /**
   * Adds both the "just signed up" and "just logged in" extras only when justSignedUp is true;
   * otherwise MainActivity starts with no extras.
   */
  private void goToMainAfterSignup() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    if (this.justSignedUp) {
      intent.putExtra("just signed up", true);
      intent.putExtra("just logged in", true);
    }
    startActivity(intent);
    finish();
  }

  /**
   * Stores the device intro tutorial as started, then opens it without the no-animation flag that
   * the other navigations add.
   */
  private void openDeviceIntro(SharedPreferences sharedPreferences, View view) {
    sharedPreferences.edit().putBoolean("device intro tutorial", true).apply();
    startActivity(new Intent(this, DeviceIntroductionTutorialActivity.class));
    finish();
  }

  /**
   * Reached 4 s after the "great to meet you" screen, which has already stored current page 0. The
   * questionnaire gets only the "just logged in" extra here.
   */
  private void openQuestionnaire() {
    Intent intent = new Intent(this, QuestionnaireActivity.class);
    intent.putExtra("just logged in", true);
    startActivity(intent);
    finish();
  }

  /**
   * Reached after "setup complete". It asks the questionnaire to open at page 14, the same value
   * written to the "current page" preference. It passes "just signed up" on only when this
   * activity's own intent carried it as true.
   */
  private void openQuestionnaireAtPage() {
    Intent intent = new Intent(this, QuestionnaireActivity.class);
    intent.putExtra("just logged in", true);
    if (getIntent().getBooleanExtra("just signed up", false)) {
      intent.putExtra("just signed up", true);
    }
    intent.putExtra("current page", 14);
    startActivity(intent);
    finish();
  }

  /**
   * Reached after the reactive screen. The raw comma-separated foodList read by showProblemFoods
   * is handed to the questionnaire unchanged.
   */
  private void openQuestionnaireWithFoods() {
    Intent intent = new Intent(this, QuestionnaireActivity.class);
    intent.putExtra("just logged in", true);
    intent.putExtra("list of problem foods", this.foodList);
    startActivity(intent);
    finish();
  }

  /**
   * Handler for the challenge button once its countdown ends; it opens BreathActivity the same way
   * openBreath does.
   */
  private void startChallengeBreath(View view) {
    Intent intent = new Intent(this, BreathActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    finish();
  }

  /**
   * Reads the food list from the extra whose key is the string "12"; getExtras() must be non-null
   * and hold that key, or the split below fails. Example: "Bread,Coffee" splits into Bread and
   * Coffee, so firstFoodPercent becomes "24.0%" and the body names Bread. The corner graphics are
   * shown and both buttons hidden before showScreenByName draws the "reactive screen" case.
   */
  private void showProblemFoods() {
    this.foodList =
      getIntent()
        .getExtras()
        .getString(String.valueOf(12));
    initFoodPercentages();
    this.problemFoods = this.foodList.split(",");
    this.firstFoodPercent = this.foodPercentages.get(this.problemFoods[0]);
    this.topRightGraphic.setVisibility(View.VISIBLE);
    this.bottomLeftGraphic.setVisibility(View.VISIBLE);
    this.actionButton.setVisibility(View.GONE);
    this.secondaryButton.setVisibility(View.GONE);
    showScreenByName();
  }

  private String formatTime(long millis) {
    // The cast applies to millis before the division. millis stays under 900000, so int fits.
    // Example: 754321 ms gives 754 s, shown as "12m 34s".
    int seconds = (int) millis / 1000;
    int minutes = seconds / 60;
    return String.format(Locale.ENGLISH, "%dm %ds", minutes, seconds % 60);
  }

  /**
   * A static farewell screen. Unlike the timed screens it waits for the button, which leaves
   * through goToMain.
   */
  public void showComeBackSoon() {
    this.screenImage.setImageResource(R.drawable.welcome);
    this.titleText.setText(getResources().getString(R.string.linking_come_back_soon));
    this.bodyText.setVisibility(View.GONE);
    this.timeLeftText.setVisibility(View.INVISIBLE);
    this.actionButton.setVisibility(View.VISIBLE);
    this.actionButton.setText("SEE YOU LATER");
    this.secondaryButton.setVisibility(View.GONE);
    this.actionButton.setOnClickListener(
      view -> {
        goToMain(view);
      }
    );
  }

  /**
   * The 6000 ms bar animation and the 6000 ms delay match, so the bar reaches its maximum as
   * openNextScreen runs. The walkthrough step is set to -1 right away, before the delay starts.
   */
  public void showLogSymptomTutorial() {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      this
    );
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
      getResources().getString(R.string.log_symptom_6wp_linking_screen_text)
    );
    // Characters 17 to 43 are bolded, so every translation of this string must be at least 43
    // characters long or setSpan throws.
    spannableStringBuilder.setSpan(
      new StyleSpan(Typeface.BOLD),
      17,
      43,
      Spanned.SPAN_INCLUSIVE_INCLUSIVE
    );
    this.screenImage.setImageResource(R.drawable.symptoms);
    this.titleText.setText(getResources().getString(R.string.log_symptom_6wp_linking_screen_title));
    this.bodyText.setText(spannableStringBuilder);
    this.actionButton.setVisibility(View.GONE);
    this.secondaryButton.setVisibility(View.GONE);
    this.progressBar.setVisibility(View.VISIBLE);
    ProgressAnimation progressAnimation = new ProgressAnimation(
      this.progressBar,
      0.0f,
      (float) this.progressBar.getMax()
    );
    progressAnimation.setDuration(6000);
    this.progressBar.startAnimation(progressAnimation);
    defaultSharedPreferences.edit().putInt("6wp walkthrough steps", -1).apply();
    this.linkingHandler.postDelayed(
      new Runnable() {
        @Override
        public void run() {
          // Uses the preferences captured when the screen was drawn to choose between the tutorial
          // summary and MainActivity.
          openNextScreen(defaultSharedPreferences);
        }
      },
      6000L
    );
  }

  /**
   * Makes the user wait 15 minutes (900000 ms) before retaking the baseline. "restart challenge"
   * is stored as true up front, and if the timer runs out, MainActivity opens with the same flag
   * as an extra. The cancel button instead stops the timer, stores the flag as false and shows a
   * non-cancelable ExhalationEndDialog while staying on this activity.
   */
  public void showHighBaselineRetake(boolean canCancel) {
    AnalyticsLogger.logEvent("high_baseline_retake_shown");
    this.screenImage.setImageResource(R.drawable.practicebreath);
    this.titleText.setText(getResources().getString(R.string.linking_high_baseline_txt_1));
    this.bodyText.setText(getResources().getString(R.string.linking_high_baseline_txt_2));
    this.timeLeftText.setVisibility(View.VISIBLE);
    this.actionButton.setVisibility(View.GONE);
    this.secondaryButton.setText(R.string.linking_high_baseline_cancel_retake);
    // canCancel comes from the "can cancel retake" extra. When it is false, the only ways off this
    // screen are waiting out the timer or pressing back.
    this.secondaryButton.setVisibility(!canCancel ? View.GONE : View.VISIBLE);
    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      this
    );
    defaultSharedPreferences.edit().putBoolean("restart challenge", true).apply();
    // Ticks every 1000 ms and writes the time left through formatTime. Example: 899000 ms gives
    // 899 s, which is 14 minutes and 59 seconds, shown as "14m 59s".
    this.retakeTimer =
      new CountDownTimer(900000, 1000) {
        @Override
        public void onFinish() {
          AnalyticsLogger.logEvent("high_baseline_retake_waited");
          Intent intent = new Intent(LinkingScreenActivity.this, MainActivity.class);
          intent.putExtra("restart challenge", true);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(intent);
          finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
          timeLeftText.setText(formatTime(millisUntilFinished));
        }
      }.start();
    this.secondaryButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AnalyticsLogger.logEvent("high_baseline_retake_continue");
          // Cancels first so that onFinish cannot open MainActivity while the dialog is up.
          retakeTimer.cancel();
          defaultSharedPreferences.edit().putBoolean("restart challenge", false).apply();
          DialogFragment exhalationEndDialog = new ExhalationEndDialog();
          exhalationEndDialog.setCancelable(false);
          AppUtils.showDialog(LinkingScreenActivity.this, exhalationEndDialog);
        }
      }
    );
  }

  /**
   * Waits for NEXT, which starts a practice breath and records walkthrough step 2.
   */
  public void showLogBreathTutorial() {
    this.actionButton.setVisibility(View.VISIBLE);
    this.actionButton.setText("NEXT");
    this.secondaryButton.setVisibility(View.GONE);
    this.screenImage.setImageResource(R.drawable.practicebreath);
    this.titleText.setText(getResources().getString(R.string.linking_log_breath_6wp_txt_1));
    this.bodyText.setText(getResources().getString(R.string.linking_log_breath_6wp_txt_2));
    this.actionButton.setOnClickListener(
      view -> {
        startPracticeBreath(view);
      }
    );
  }

  /**
   * Stores walkthrough step 3 and greets the user by the "alias" preference, or by the literal
   * "not set" when none is stored. After 4 s, openBreathAfterPractice clears the practice flag and
   * reopens BreathActivity.
   */
  public void showBreathTutorialDone() {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      CustomApplication.getAppContext()
    );
    String alias = defaultSharedPreferences.getString("alias", "not set");
    this.screenImage.setImageResource(R.drawable.greatjob);
    this.titleText.setText(
        getResources().getString(R.string.linking_end_of_onboarding_txt_1, alias)
      );
    this.bodyText.setText(getResources().getString(R.string.linking_log_breath_6wp_txt_3));
    this.actionButton.setVisibility(View.GONE);
    this.secondaryButton.setVisibility(View.GONE);
    defaultSharedPreferences.edit().putInt("6wp walkthrough steps", 3).apply();
    this.linkingHandler.postDelayed(
      new Runnable() {
        @Override
        public void run() {
          openBreathAfterPractice(defaultSharedPreferences);
        }
      },
      4000L
    );
  }

  /**
   * Clears the practice flag at once, then locks the action button for 120 s. The first label is
   * "02:00", since 120 / 60 = 2 and 120 % 60 = 0. Each tick disables the button again and counts
   * down, and onFinish enables it with the record-breath text.
   */
  public void showPracticeBreathComplete() {
    PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
      .edit()
      .putBoolean("practice breath is in progress", false)
      .apply();
    this.screenImage.setImageResource(R.drawable.greatjob);
    this.titleText.setText(getResources().getString(R.string.linking_end_of_onboarding_txt_1_no_user));
    this.bodyText.setText(getResources().getString(R.string.linking_start_breath));
    this.timeLeftText.setVisibility(View.INVISIBLE);
    this.actionButton.setVisibility(View.VISIBLE);
    this.secondaryButton.setVisibility(View.GONE);
    int totalSeconds = 120;
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;
    this.actionButton.setText(
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
      );
    new CountDownTimer(120000L, 1000L) {
        @Override
        public void onFinish() {
          actionButton.setEnabled(true);
          actionButton.setText(R.string.breath_guide_btn_record_breath);
        }

        @Override
        public void onTick(long millisUntilFinished) {
          // Example: millisUntilFinished = 119000 gives 119 s, shown as "01:59".
          int i = (int) (millisUntilFinished / 1000);
          String format = String.format(
            Locale.US,
            "%02d:%02d",
            i / 60, i % 60
          );
          actionButton.setText(format);
          actionButton.setEnabled(false);
        }
      }
      .start();
    // Each tick disables the button, so clicks reach openBreath once onFinish has enabled it
    // again.
    this.actionButton.setOnClickListener(
      view -> {
        openBreath(view);
      }
    );
  }

  /**
   * Clears the practice flag and greets the user by alias, or with an empty name in guest mode.
   * After 4 s it goes to MainActivity through goToMainAfterSignup.
   */
  public void showGreatJob() {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      CustomApplication.getAppContext()
    );
    defaultSharedPreferences.edit().putBoolean("practice breath is in progress", false).apply();
    this.screenImage.setImageResource(R.drawable.greatjob);
    String alias = defaultSharedPreferences.getString("alias", "not set");
    String displayName = AppUtils.isGuestMode() ? "" : alias;
    this.titleText.setText(
        getResources().getString(R.string.linking_end_of_onboarding_txt_1, displayName)
      );
    this.bodyText.setText(getResources().getString(R.string.linking_end_of_onboarding_txt_2));
    this.actionButton.setVisibility(View.GONE);
    this.secondaryButton.setVisibility(View.GONE);
    this.linkingHandler.postDelayed(
      new Runnable() {
        @Override
        public void run() {
          goToMainAfterSignup();
        }
      },
      4000L
    );
  }

  /**
   * Copies "just signed up" into justSignedUp. The button keeps its text from the layout and, when
   * pressed, stores the device intro as started and opens it.
   */
  public void showPracticeBreathIntro() {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      CustomApplication.getAppContext()
    );
    this.justSignedUp = getIntent().getBooleanExtra("just signed up", false);
    this.actionButton.setVisibility(View.VISIBLE);
    this.secondaryButton.setVisibility(View.GONE);
    this.screenImage.setImageResource(R.drawable.practicebreath);
    this.titleText.setText(getResources().getString(R.string.linking_practice_breath_txt_1));
    this.bodyText.setText(getResources().getString(R.string.linking_practice_breath_txt_2));
    this.actionButton.setOnClickListener(
      view -> {
        openDeviceIntro(defaultSharedPreferences, view);
      }
    );
  }

  /**
   * Draws the timed onboarding screens chosen by screenName. Both buttons are hidden first, then
   * the switch sets the image and texts. Every case except "reactive screen" and the default
   * starts the 4000 ms bar, which matches the 4000 ms delay posted below.
   */
  public void showScreenByName() {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      CustomApplication.getAppContext()
    );
    String alias = defaultSharedPreferences.getString("alias", "not set");
    this.actionButton.setVisibility(View.GONE);
    this.secondaryButton.setVisibility(View.GONE);
    ProgressAnimation progressAnimation = new ProgressAnimation(
      this.progressBar,
      0.0f,
      (float) this.progressBar.getMax()
    );
    progressAnimation.setDuration(4000);
    switch (this.screenName) {
      case "great to meet you":
        this.screenImage.setImageResource(R.drawable.welcome);
        this.titleText.setText(
            getResources().getString(R.string.linking_great_to_meet, alias)
          );
        this.bodyText.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.startAnimation(progressAnimation);
        defaultSharedPreferences.edit().putInt("current page", 0).apply();
        break;
      // Reached only through showProblemFoods, which must set problemFoods and firstFoodPercent
      // first. The main image is hidden, and the corner graphics shown there take its place.
      case "reactive screen":
        this.screenImage.setVisibility(View.INVISIBLE);
        this.titleText.setText("You're not alone!");
        this.bodyText.setText(
            this.firstFoodPercent + " of our users also suspect they have a problem with " + this.problemFoods[0]
          );
        break;
      case "understanding your digestion":
        this.screenImage.setImageResource(R.drawable.check);
        this.titleText.setText(
            getResources().getString(R.string.linking_digestion_txt_1, alias)
          );
        this.bodyText.setText(getResources().getString(R.string.linking_digestion_txt_2));
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.startAnimation(progressAnimation);
        break;
      case "lets start with some basics":
        this.screenImage.setImageResource(R.drawable.demographics);
        this.titleText.setText(getResources().getString(R.string.linking_demographic_txt_1));
        this.bodyText.setText(getResources().getString(R.string.linking_demographic_txt_2));
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.startAnimation(progressAnimation);
        break;
      case "talking about your symptoms":
        this.screenImage.setImageResource(R.drawable.symptoms);
        this.titleText.setText(getResources().getString(R.string.linking_symptoms_txt_1));
        this.bodyText.setText(getResources().getString(R.string.linking_symptoms_txt_2));
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.startAnimation(progressAnimation);
        break;
      case "setup complete":
        this.screenImage.setImageResource(R.drawable.setup_complete);
        this.titleText.setText(getResources().getString(R.string.linking_setup_complete_txt_1));
        this.bodyText.setText(getResources().getString(R.string.linking_setup_complete_txt_2));
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.startAnimation(progressAnimation);
        defaultSharedPreferences.edit().putInt("current page", 14).apply();
        break;
      default:
        break;
    }
    Handler handler = this.linkingHandler;
    // Saves an Answer built from 13 and the current user id on every call, whichever screen is
    // shown.
    new AnswerRepository(this).saveAnswer(new Answer(13, AppUtils.getUserId(this)), false);
    // Picks what happens 4 s later: the questionnaire from the start, the questionnaire at page
    // 14, or the questionnaire with the food list. Digestion, basics and symptoms fall to the else
    // branch and only finish this activity.
    if (this.screenName.equals("great to meet you")) {
      handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            openQuestionnaire();
          }
        },
        4000L
      );
    } else if (this.screenName.equals("setup complete")) {
      defaultSharedPreferences.edit().putInt("current page", 14).apply();
      handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            openQuestionnaireAtPage();
          }
        },
        4000L
      );
    } else if (this.screenName.equals("reactive screen")) {
      handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            openQuestionnaireWithFoods();
          }
        },
        4000L
      );
    } else {
      handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            finish();
          }
        },
        4000L
      );
    }
  }

  @Override
  public void displayFragment(Fragment fragment, String tag, boolean addToBackStack) {
    // popBackStack with flag 0 removes the entries above the most recent "root fragment" entry and
    // keeps that entry. The pop is queued, so it runs before the commit below.
    FragmentManager supportFragmentManager = getSupportFragmentManager();
    // Nothing is shown when isStateSaved() returns true. Otherwise the fragment goes into
    // R.id.linking_frame under tag, and addToBackStack decides on addToBackStack("root fragment").
    if (!supportFragmentManager.isStateSaved()) {
      supportFragmentManager.popBackStack("root fragment", 0);
      FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
      beginTransaction.replace(R.id.linking_frame, fragment, tag);
      if (addToBackStack) {
        beginTransaction.addToBackStack("root fragment");
      }
      beginTransaction.commit();
    }
  }

  /**
   * Binds the views and hides the progress bar until a screen starts it. It then maps the "linking
   * screen to load" extra to a code and the code to a show method. When the extra is absent or
   * null, or the name is unknown, no show method runs and the layout stays as inflated.
   */
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.linking_screens);
    this.screenImage = (ImageView) findViewById(R.id.linking_screen_image);
    this.titleText = (TextView) findViewById(R.id.linking_screen_text1);
    this.bodyText = (TextView) findViewById(R.id.linking_screen_text2);
    this.timeLeftText = (TextView) findViewById(R.id.tv_time_left);
    this.actionButton = (Button) findViewById(R.id.linking_screen_btn);
    this.secondaryButton = (TextView) findViewById(R.id.linking_screen_btn2);
    this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    this.progressBar.setVisibility(View.GONE);
    this.bottomLeftGraphic = (ImageView) findViewById(R.id.iv_bottom_left_graphic);
    this.topRightGraphic = (ImageView) findViewById(R.id.iv_top_right_graphic);
    Intent intent = getIntent();
    if (intent.hasExtra("current page")) {
      intent.getIntExtra("current page", 0);
    }
    if (intent.hasExtra("linking screen to load")) {
      this.screenName = intent.getStringExtra("linking screen to load");
      if (this.screenName != null) {
        int c;
        switch (this.screenName) {
          case "Finished log symptom tutorial 6wp":
            c = 0;
            break;
          case "practice breath":
            c = 1;
            break;
          case "finished practice breath for 6wp breath log tutorial":
            c = 2;
            break;
          case "practice breath complete":
            c = 3;
            break;
          case "challenge high baseline reading":
            c = 4;
            break;
          case "come back soon":
            c = 5;
            break;
          case "great to meet you":
            c = 6;
            break;
          case "reactive screen":
            c = 7;
            break;
          case "understanding your digestion":
            c = 8;
            break;
          case "lets start with some basics":
            c = 9;
            break;
          case "talking about your symptoms":
            c = 10;
            break;
          case "challenge practice breath complete":
            c = 11;
            break;
          case "log breath tutorial for 6wp":
            c = 12;
            break;
          case "setup complete":
            c = 13;
            break;
          case "great job":
            c = 14;
            break;
          default:
            c = -1;
            break;
        }
        switch (c) {
          case 0:
            showLogSymptomTutorial();
            break;
          case 1:
            showPracticeBreathIntro();
            break;
          case 2:
            showBreathTutorialDone();
            break;
          case 3:
            showPracticeBreathComplete();
            break;
          case 4:
            // Without the extra the cancel button stays hidden, the same as an explicit false.
            if (intent.hasExtra("can cancel retake")) {
              showHighBaselineRetake(intent.getBooleanExtra("can cancel retake", false));
            } else {
              showHighBaselineRetake(false);
            }
            break;
          case 5:
            showComeBackSoon();
            break;
          // These names are drawn by showScreenByName straight from screenName, while the reactive
          // screen goes through showProblemFoods so the food data is loaded first.
          case 6:
          case 8:
          case 9:
          case 10:
          case 13:
            showScreenByName();
            break;
          case 7:
            showProblemFoods();
            break;
          case 11:
            showChallengePracticeBreath();
            break;
          case 12:
            showLogBreathTutorial();
            break;
          case 14:
            showGreatJob();
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Uses the same 120 s lockout as showPracticeBreathComplete. It also clears the challenge
   * practice flag, and it ends on the record-baseline label before startChallengeBreath opens
   * BreathActivity.
   */
  public void showChallengePracticeBreath() {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      CustomApplication.getAppContext()
    );
    defaultSharedPreferences.edit().putBoolean("practice breath is in progress", false).apply();
    defaultSharedPreferences.edit().putBoolean("challenge practice breath is in progress", false).apply();
    this.screenImage.setImageResource(R.drawable.greatjob);
    this.titleText.setText(getResources().getString(R.string.linking_end_of_onboarding_txt_1_no_user));
    this.bodyText.setText(getResources().getString(R.string.linking_start_challenge));
    this.timeLeftText.setVisibility(View.INVISIBLE);
    this.actionButton.setVisibility(View.VISIBLE);
    this.secondaryButton.setVisibility(View.GONE);
    int totalSeconds = 120;
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;
    this.actionButton.setText(
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
      );
    new CountDownTimer(120000L, 1000L) {
        @Override
        public void onFinish() {
          actionButton.setEnabled(true);
          actionButton.setText(R.string.breath_guide_btn_record_baseline);
        }

        @Override
        public void onTick(long millisUntilFinished) {
          // Uses the same minutes and seconds split as the practice timer. Example: 61000 ms gives
          // 61 s, shown as "01:01".
          int i = (int) (millisUntilFinished / 1000);
          String format = String.format(
            Locale.US,
            "%02d:%02d",
            i / 60, i % 60
          );
          actionButton.setText(format);
          actionButton.setEnabled(false);
        }
      }
      .start();
    this.actionButton.setOnClickListener(
      view -> {
        startChallengeBreath(view);
      }
    );
  }

  /**
   * Opens the database named "user" plus the stored uid. With no uid stored, the name becomes
   * "user-1".
   */
  @Override
  public DatabaseHelper getSession() {
    return DatabaseHelper.getInstance(this, "user" + getUserId());
  }

  /**
   * Returns -1 when no "uid" has been stored.
   */
  @Override
  public int getUserId() {
    return PreferenceManager.getDefaultSharedPreferences(
      getApplicationContext()
    ).getInt("uid", -1);
  }

  /**
   * Stops the retake timer after the default back handling, so its onFinish cannot later launch
   * MainActivity.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    CountDownTimer countDownTimer = this.retakeTimer;
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  /**
   * removeCallbacksAndMessages(null) clears every pending post on linkingHandler, so none of the
   * delayed navigations can fire after destruction.
   */
  @Override
  protected void onDestroy() {
    if (this.retakeTimer != null) {
      this.retakeTimer.cancel();
    }
    this.linkingHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
