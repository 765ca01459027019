/*
 * Hosts the app's main screen: it builds the navigation bar and floating log menu, swaps screens
 * into one content frame, and routes each launching intent, by action, "frag to load" extra or
 * notification id, to a screen or activity. Walkthrough progress lives in default
 * SharedPreferences: onResume picks a walkthrough from "User progress", its show method draws the
 * prompt for the stored step, and each prompt listener writes the next step and posts a delayed
 * call back into that method. getNextDigestiveTipId ranks pending daily cards in a fixed order.
 * Nested AsyncTasks post stored credentials to the server, store the parsed JSON locally, then
 * reload the home daily cards.
 */
package com.prirovo.healthcare;

import app.chart.IntercomClient;
import app.chart.AnalyticsLogger;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.prirovo.healthcare.Barcode.BarcodeCaptureActivity;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.CustomFood;
import com.prirovo.healthcare.DataTypes.DailyCardFilter;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MetaData;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.DataTypes.Photo;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.prirovo.healthcare.DataTypes.Recipe;
import com.prirovo.healthcare.DataTypes.RecipeContent;
import com.prirovo.healthcare.DataTypes.RecipeStep;
import com.prirovo.healthcare.DataTypes.RecipeTag;
import com.prirovo.healthcare.DataTypes.RecipeTagMap;
import com.prirovo.healthcare.DataTypes.Reminder;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;
import com.prirovo.healthcare.DataTypes.SleepScore;
import com.prirovo.healthcare.DataTypes.StressScore;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.DataTypes.Test;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.healthcare.Notifications.TriggerStrategy.MissedPoopLog;
import com.prirovo.healthcare.Notifications.TriggerStrategy.NextJHQuestionaire;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;


import app.data.AnswerRepository;
import app.data.AnswerDownloadTask;
import app.data.BreathTestRepository;
import app.data.ChallengeResultStore;
import app.data.ChallengeStore;
import app.data.DownloadProblemFoodsTask;
import app.data.FoodDownloadTask;
import app.data.FoodSearchAdapter;
import data.DatabaseHelper;
import app.data.NotesAdapter;
import app.data.MealDownloadTask;
import app.data.MealDatabase;
import app.data.NotificationAdapter;
import app.data.PeriodLogAdapter;
import app.data.PlanDataStore;
import app.notification.NotificationScheduler;
import app.data.ReminderAdapter;
import app.data.DiscoveryNotificationStore;
import app.data.ScheduledChallengeStore;
import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.SymptomAdapter;
import app.data.SymptomDao;
import data.SyncCallback;
import app.data.UserPrefAdapter;

import app.dialogs.CondensationWarningDialog;
import app.dialogs.FodmapInfoDialog;
import app.dialogs.NewFeatureDialog;
import app.dialogs.PreBaselineDialog;
import app.dialogs.SkipTutorialFragment;

import app.firmware.FirmwareUpdater;
import app.firmware.UpgradeDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;


import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import org.jsoup.nodes.Document;

import sync.NotesDownloadTask;
import sync.PlanProgressDownloadTask;
import sync.UserPrefsDownloadTask;

import app.ui2.ActivityResult;
import app.ui2.ChallengesFragment;
import app.ui2.DailyCardsFragment;
import app.ui2.EventBus;
import app.ui2.FoodTabsFragment;
import app.ui2.FragmentHost;
import app.ui2.FragmentHost2;
import app.ui2.GoalsFragment;
import app.ui2.HomeFragment;
import app.ui2.HostActivity;
import app.ui2.MixingGuideFragment;
import app.ui2.PrepChecklistFragment;
import app.ui2.ProtectionGuidelinesFragment;
import app.ui2.ReminderTabFragment;
import app.ui2.ChallengeScheduleFragment2;
import app.ui2.ReviewPrompter;
import app.ui2.SettingsFragment;
import ui.ShowcaseStyle;
import app.ui2.TimeOptionsFragment;
import app.ui2.SchedulingConstants;
import app.ui2.ReminderTabFragment2;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * Implements the host, dialog and download listener interfaces itself; every data-arrival callback
 * here (onDownloadComplete, onDownloadFinished, onDataChanged, onDataSynced, onDataLoaded,
 * onDismiss) ends in refreshCurrentFragment, so each of them reloads the home daily cards and
 * nothing else.
 */
public class MainActivity extends AppCompatActivity
        implements
        PreBaselineDialog.PreBaselineCallback,
        HostActivity,
        FragmentHost,
        FragmentHost2,
        DialogInterface.OnDismissListener,
        FoodDownloadTask.FoodDownloadListener,
        MealDownloadTask.DownloadListener,
        AnswerDownloadTask.DownloadListener,
        UserPrefsDownloadTask.Listener,
        PlanProgressDownloadTask.Listener,
        NotesDownloadTask.Listener
{
    /**
     * Each address doubles as the key BlogFetchTask switches on to decide which three fields a
     * fetched page fills, so the string passed to execute must equal one of these constants
     * exactly; the shared host prefix is swapped for the stored blog address before connecting.
     */
    private static final String MICROBIOME_BLOG_URL = "https://blog.example/sleep-your-microbiome/";
    private static final String STRESS_BLOG_URL = "https://blog.example/why-you-should-track-your-stress-levels/";
    private static final String SLEEP_BLOG_URL = "https://blog.example/why-you-should-track-your-sleep/";
    /** Pref holding the blog's address; by default the blog on this machine, as for the server's. */
    public static final String BLOG_ADDRESS_PREF = "blog address";

    /**
     * Title, description and image address for the three blog pages, written by BlogFetchTask on
     * its background thread and read through getBlogTitle, getBlogDescription and getBlogImageUrl;
     * each stays null until its page has been fetched, and a null image keeps the matching blog
     * card out of getNextDigestiveTipId.
     */
    public String sleepBlogTitle;
    public String sleepBlogDescription;
    public String sleepBlogImage;
    public String stressBlogTitle;
    public String stressBlogDescription;
    public String stressBlogImage;
    /**
     * Options menu captured in onCreateOptionsMenu; it is null before the first inflation, which
     * is why updateToolbarForFragment checks it before toggling the filter and info items, while
     * onOptionsItemSelected uses it directly because items can only be selected once the menu
     * exists.
     */
    private Menu menu;
    /**
     * Latest home screen; every path that shows home creates a fresh HomeFragment and stores it
     * here, and refreshCurrentFragment and the deleted-meal result reach the daily cards through
     * it, doing nothing while it is null.
     */
    public HomeFragment homeFragment;
    /**
     * Set in setupBottomNavigation, which onCreate runs only for a signed-in email; the
     * walkthrough methods return early while it is null because they target its expand button.
     */
    public FloatingActionsMenu fabMenu;
    private FrameLayout dimOverlay;
    private Toolbar toolbar;
    private AHBottomNavigation bottomNavigation;
    /**
     * Action view of the filter menu item, created in onCreateOptionsMenu; the filter prompt and
     * showFilterButtonDelayed restyle it, so both need the menu to have been inflated first.
     */
    private TextView filterText;
    private TextView newFeatureText;
    private ImageButton infoButton;
    /**
     * The challenge the current flow is about, and the id of the scheduled-challenge notification
     * group it came from; both are written to the instance state bundle and read back in
     * onRestoreInstanceState, and a null notificationId means there is no scheduled entry to
     * delete when the challenge starts.
     */
    private Challenge challenge;
    private Integer notificationId;
    /**
     * Unlogged meal photos, reloaded by getNextDigestiveTipId on each call and handed out by
     * getPhotos; null until that method has run once.
     */
    private List<Photo> photos;
    /**
     * Kept between takeMealPhoto and onActivityResult so the photo branch there can read the
     * captured image's uri; it stays null until the first photo is requested, which keeps that
     * branch from running.
     */
    private CameraLauncher mealPhotoLauncher;
    public String microbiomeBlogTitle;
    public String microbiomeBlogDescription;
    public String microbiomeBlogImage;
    public DailyCardFilter cardFilter = new DailyCardFilter();
    /**
     * Saved in and restored from the instance state bundle, and cleared whenever a permission
     * result arrives.
     */
    private boolean inPermissionsWorkflow = false;
    /**
     * Two-press exit guard: the first back press on an empty back stack sets it and a posted
     * runnable clears it 2 seconds later, so only a second press inside that window closes the
     * app.
     */
    private boolean exitPending = false;
    /**
     * Ensures getNextDigestiveTipId starts at most one BlogFetchTask per activity instance, even
     * though the fetched fields stay null while the task runs.
     */
    public boolean hasFetchedBlogs = false;
    /**
     * Progress of a syncAllData run that has a callback: both are zeroed at its start,
     * onSyncStepFinished raises them per store report, and the callback fires when the completed
     * count reaches 13.
     */
    int completedSyncCount = 0;
    int successfulSyncCount = 0;

    /**
     * Result of the first post-log prompt on the log menu button: state 3 stores step 2 and
     * re-enters showPostLogTutorial after 500 ms, whose case 2 then targets the poop row inside
     * the log menu; state 8 stores -1, which no case handles, ending the walkthrough. Other states
     * change nothing.
     */
    private void onPoopMenuPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(2);
            new Handler().postDelayed(this::showPostLogTutorial, 500L);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Poop row prompt result: state 3 moves to step 3, where the re-entered showPostLogTutorial
     * shows the log_poop_6wp overlay and targets its seekbar; state 8 ends the walkthrough with
     * -1.
     */
    private void onPoopLayoutPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(3);
            new Handler().postDelayed(this::showPostLogTutorial, 500L);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Seekbar prompt result. State 3 stores step 4, hides the overlay and re-enters after 250 ms,
     * but showPostLogTutorial has no case 4, so nothing is drawn until step 5 is stored. In state
     * 8 the -1 write is followed by 4, so 4 is the value that persists, the overlay is hidden and
     * nothing is re-entered.
     */
    private void onLogPoopWalkthroughResult(LinearLayout promptScreen, MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(4);
            promptScreen.setVisibility(View.GONE);
            new Handler().postDelayed(this::showPostLogTutorial, 250L);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
            setWalkthroughSteps(4);
            promptScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Trend chart prompt result, with the states the other way round from its siblings: state 8
     * moves to step 6 and re-enters for the trends section prompt, while state 3 ends the
     * walkthrough with -1.
     */
    private void onPoopTrendPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 8) {
            setWalkthroughSteps(6);
            new Handler().postDelayed(this::showPostLogTutorial, 500L);
        } else if (state == 3) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Used by the fifteen first-login downloads in onCreate: builds an insertion-ordered map of
     * the script name plus the stored email and password (empty strings when none are stored) and
     * executes the given task with it. An AsyncTask runs only once, so each call needs a freshly
     * constructed task.
     */
    private void downloadUserData(String scriptName, AsyncTask<Map<String, String>, Void, String> task) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", scriptName);
        params.put("user_email", preferences.getString("email", ""));
        params.put("user_password", preferences.getString("pwd", ""));
        task.execute(params);
    }

    /**
     * Skip button of the first part of showMealLogWalkthrough: stores 4 under "Tutorial ended" and
     * opens the skip dialog; the walkthrough step keys themselves are left unchanged here.
     */
    private void onSkipTutorialPart2(SharedPreferences preferences, View v) {
        preferences.edit().putInt("Tutorial ended", 4).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Converts dp to whole pixels: multiplies by the display density and adds 0.5 before the int
     * cast truncates, rounding positive results to the nearest pixel; for example 60 dp at density
     * 2.625 gives 157.5 + 0.5 = 158 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Skip button of the second part of showMealLogWalkthrough; it stores the same value 4 as the
     * first part, so both parts report the same ended value.
     */
    private void onSkipTutorialLoggingOptions(SharedPreferences preferences, View v) {
        preferences.edit().putInt("Tutorial ended", 4).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Result of the last prompt of showMealLogWalkthrough; states 3 and 8 are handled alike: step
     * 3 is stored, the arrow image and both overlays are hidden, then the tutorial flow flag
     * decides between the next guided activity and the home screen.
     */
    private void onSleepWalkthroughResult(
            ImageView image,
            FrameLayout promptScreen,
            RelativeLayout loggingOptionsScreen,
            SharedPreferences preferences,
            MaterialTapTargetPrompt prompt,
            int state
    ) {
        if (state == 3 || state == 8) {
            setWalkthroughSteps(3);
            image.setVisibility(View.GONE);
            promptScreen.setVisibility(View.GONE);
            loggingOptionsScreen.setVisibility(View.GONE);

            if (preferences.getBoolean("tutorial flow boolean", false)) {
                startActivity(new Intent(getApplicationContext(), PhotoLogging6WPActivity.class));
            } else {
                returnToHome();
            }
        }
    }

    /**
     * Skip button of the stress walkthrough; stores 8 as the ended value.
     */
    private void onSkipTutorialStress(SharedPreferences preferences, View view) {
        preferences.edit().putInt("Tutorial ended", 8).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Menu button prompt of the stress walkthrough: state 3 stores step 2 and re-enters
     * showStressWalkthrough after 500 ms to target the stress row; state 8 ends it with -1.
     */
    private void onStressLogPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(2);
            new Handler().postDelayed(this::showStressWalkthrough, 500L);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Stress row prompt result. Step 3 has no branch in showStressWalkthrough and nothing is
     * re-entered, so this is the walkthrough's last prompt either way.
     */
    private void onStressLayoutPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(3);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Skip button of the symptom walkthrough; stores 2 as the ended value.
     */
    private void onSkipTutorialSymptom(SharedPreferences preferences, View view) {
        preferences.edit().putInt("Tutorial ended", 2).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Run only on the first creation of a just-signed-up user, before the home screen is added.
     */
    private void initializeNewUserData() {
        new UserPrefAdapter(this).addDefaultPrefs();
    }

    /**
     * Symptom row prompt result: state 3 moves to step 3, the bloating answer, after 500 ms; state
     * 8 ends the walkthrough.
     */
    private void onSymptomLayoutPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(3);
            new Handler().postDelayed(this::showSymptomWalkthrough, 500L);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Gate for the guided-activity routing in onCreate; it defaults to false, so nothing is
     * launched unless the flag was stored.
     */
    private boolean shouldShowTutorial() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("show tutorial boolean", false);
    }

    /**
     * Bloating prompt result: both states store step 4 and re-enter after 500 ms, so from here the
     * symptom walkthrough always continues to the update-answer button.
     */
    private void onBloatingPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(4);
            new Handler().postDelayed(this::showSymptomWalkthrough, 500L);
        } else if (state == 8) {
            setWalkthroughSteps(4);
            new Handler().postDelayed(this::showSymptomWalkthrough, 500L);
        }
    }

    /**
     * Shows a prompt on the filter action. State 3 opens the filter screen with a slide-up
     * animation and restores the filter label after 300 ms; state 8 only restores it after 200 ms.
     * Storing Integer.MIN_VALUE as the usage score keeps the "greater than 10" check in
     * onCreateOptionsMenu false until the score climbs back above 10.
     */
    private void showDailyCardFilterPrompt() {
        filterText.setBackgroundColor(getResources().getColor(R.color.white));
        filterText.setText(R.string.daily_cards_filter);
        filterText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(filterText)
                .setPrimaryText(R.string.filter_showcase_primary_text)
                .setPrimaryTextSize(R.dimen.target_text_size_primary)
                .setSecondaryText(R.string.filter_showcase_secondary_text)
                .setSecondaryTextSize(R.dimen.target_text_size_secondary)
                .setMaxTextWidth(R.dimen.showcase_target_text_width)
                .setBackgroundColour(getResources().getColor(R.color.colorPrimary))
                .setFocalColour(getResources().getColor(R.color.white))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == 3) {
                            MainActivity.this.displayFragmentWithAnim(
                                    new DailyCardFilterFragment(),
                                    "DailyCardFilterFragment",
                                    true,
                                    R.anim.slide_up,
                                    R.anim.cwac_cam2_fade_out);
                            MainActivity.this.showFilterButtonDelayed(300);
                        } else if (state == 8) {
                            MainActivity.this.showFilterButtonDelayed(200);
                        }
                    }
                })
                .show();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("app usage score", Integer.MIN_VALUE).apply();
    }

    /**
     * Update-answer prompt result: both states move to step 5, the symptom slider, after 800 ms.
     */
    private void onUpdateAnswerPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(5);
            new Handler().postDelayed(this::showSymptomWalkthrough, 800L);
        } else if (state == 8) {
            setWalkthroughSteps(5);
            new Handler().postDelayed(this::showSymptomWalkthrough, 800L);
        }
    }

    /**
     * Delegates to AppUtils.updateFabMenu; the menu listener calls it on every expansion.
     */
    private void updateFabOptions() {
        AppUtils.updateFabMenu(this, fabMenu);
    }

    /**
     * Slider prompt result: both states move to step 6, the log button, after 800 ms.
     */
    private void onSymptomSliderPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(6);
            new Handler().postDelayed(this::showSymptomWalkthrough, 800L);
        } else if (state == 8) {
            setWalkthroughSteps(6);
            new Handler().postDelayed(this::showSymptomWalkthrough, 800L);
        }
    }

    /**
     * Fades the dim overlay over 300 ms toward the alpha that matches the menu state: 0.95 when
     * expanded, 0 when collapsed; the only caller shown is the collapse listener, where isExpanded
     * is false and the target is 0.
     */
    private void animateFabOverlay() {
        float alpha = fabMenu.isExpanded() ? 0.95F : 0.0F;
        ObjectAnimator animator = ObjectAnimator.ofFloat(dimOverlay, "alpha", alpha);
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * Log button prompt result: both states store step 7; showSymptomWalkthrough has no case 7, so
     * the re-entry draws nothing and the walkthrough ends there.
     */
    private void onSymptomLogButtonPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(7);
            new Handler().postDelayed(this::showSymptomWalkthrough, 500L);
        } else if (state == 8) {
            setWalkthroughSteps(7);
            new Handler().postDelayed(this::showSymptomWalkthrough, 500L);
        }
    }

    /**
     * Result of the floating-menu prompts of the breath tutorial, with mealState being the stage
     * captured when the prompt was built. State 3 advances stage 0 to 1 or stage 2 to 3 and
     * re-enters after 1 s to target the meal or breath row. State 8 skips from stage 0 to 2
     * without re-entering, or at stage 2 turns the tutorial off.
     */
    private void onMealPromptResult(int mealState, MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            if (mealState == 0) {
                setWalkthroughStage(1);
            } else {
                setWalkthroughStage(3);
            }
            new Handler().postDelayed(this::showBreathTestTutorial, 1000L);
        } else if (state == 8) {
            if (mealState == 0) {
                setWalkthroughStage(2);
            } else {
                dismissBreathTutorialPrompts();
            }
        }
    }

    /**
     * Refreshes scheduled notifications on each creation, but only while the "Plan active" flag is
     * set.
     */
    private void refreshPlanIfActive() {
        if (isPlanActive()) {
            NotificationScheduler.refreshNotifications(this);
        }
    }

    /**
     * Result of the row prompts of the breath tutorial: state 3 or 8 at stage 1 moves to stage 2,
     * whose floating-menu prompt appears on the next call, for example from onResume 1.5 s later;
     * at stage 3 either state turns the tutorial off.
     */
    private void onBreathMenuPromptResult(int stage, MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            if (stage == 1) {
                setWalkthroughStage(2);
            } else {
                dismissBreathTutorialPrompts();
            }
        } else if (state == 8) {
            if (stage == 1) {
                setWalkthroughStage(2);
            } else {
                dismissBreathTutorialPrompts();
            }
        }
    }

    /**
     * Authentication gate used by displayFragmentWithAnim, the first-login downloads and
     * notification scheduling; it asks the application object whether credentials are saved.
     */
    private boolean isAppReady() {
        return ((CustomApplication) getApplicationContext()).hasSavedCredentials();
    }

    /**
     * The info action is shown only on the challenge tab (see updateToolbarForFragment); the tag
     * check repeats that, so taps elsewhere do nothing.
     */
    private void onInfoButtonClick(View view) {
        if (getCurrentFragmentTag().equals("ChallengeTabFragment")) {
            startActivity(new Intent(this, ChallengeOverviewActivity.class));
        }
    }

    /**
     * Posted 1.5 s after each resume; shows the breath tutorial only while its flag is set and no
     * plan is running.
     */
    private void maybeShowBreathTutorial() {
        if (isBreathTutorialTapTarget() && !isPlanActive()) {
            showBreathTestTutorial();
        }
    }

    /**
     * Skip button of the photo walkthrough's first step; stores 6 as the ended value.
     */
    private void onSkipTutorialSixth(SharedPreferences preferences, View view) {
        preferences.edit().putInt("Tutorial ended", 6).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Camera prompt result: state 3 stores step 3, which showWalkthroughForStep does not draw, and
     * nothing is re-entered; state 8 ends the walkthrough with -1.
     */
    private void onCameraPromptResult(MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            setWalkthroughSteps(3);
        } else if (state == 8) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Skip button of the photo walkthrough's step-4 overlay; it also stores 6, matching
     * onSkipTutorialSixth.
     */
    private void onSkipTutorialPart2Six(SharedPreferences preferences, View v) {
        preferences.edit().putInt("Tutorial ended", 6).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * OK arrow of the photo walkthrough's step-4 overlay: ends the walkthrough, hides the overlay,
     * then either opens stress logging right away or schedules a stress reminder for 18:00 today
     * and returns home.
     */
    private void onStressLogButtonClick(LinearLayout promptScreen, SharedPreferences preferences, View view) {
        setWalkthroughSteps(-1);
        promptScreen.setVisibility(View.GONE);

        // The immediate route also needs the tutorial flow flag, so without it the reminder is
        // scheduled even after 18:00. At 10:00 with the flag set, the elapsed 36,000,000 ms is
        // below 64,800,000 ms and the reminder route is taken too.
        long startOfToday = AppUtils.startOfDay(System.currentTimeMillis());
        boolean tutorial = preferences.getBoolean("tutorial flow boolean", false);

        // From 18:00 on, stress is logged right away; before that a reminder is scheduled for 18:00
        if (System.currentTimeMillis() - startOfToday >= 64800000L && tutorial) {
            startActivity(new Intent(this, LogStress6WPActivity.class));
        } else {
            // The fourth argument, "Stress6WPTutorial", matches a case of the "frag to load"
            // switch in onCreate, as "MainActivity" and "jhquestionnaire" do for the notifications
            // scheduled there.
            ScheduledNotification notification = NotificationFactory.createWithMessage(
                    NotificationType.STRESS,
                    getString(R.string.six_wdp_day2_stress_reminder_heading, getUserAlias()),
                    getString(R.string.six_wdp_day2_stress_reminder_body),
                    "Stress6WPTutorial",
                    3600000L,
                    startOfToday + 64800000L
            );
            // Matching stored notifications are deleted before the new one is scheduled, so
            // repeated taps on the OK arrow do not stack copies of this reminder.
            NotificationAdapter adapter = new NotificationAdapter(this);

            // Delete existing if any
            for (Integer id : adapter.findIdsOfNotification(notification)) {
                adapter.deleteNotification(id.intValue());
            }
            // Trigger and exit strategies are attached before schedule is called, the same
            // AlwaysTrigger and Delete pair the come-back reminder in onCreate uses.
            notification.setTrigger(new AlwaysTrigger());
            notification.setExit(new Delete());
            notification.schedule(this);
            returnToHome();
        }
    }

    /**
     * Skip link on the food-section overlay; stores 11 as the ended value.
     */
    private void onSkipTutorialReset(SharedPreferences preferences, View view) {
        preferences.edit().putInt("Tutorial ended", 11).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Food-section prompt result: both states hide the overlay, store step 2 and re-enter
     * showFoodSectionPrompt after 500 ms, which acts only at step 1, so the re-entry draws nothing
     * and this prompt is the walkthrough's last.
     */
    private void onWalkthroughStepResult(FrameLayout promptScreen, SharedPreferences preferences, MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            promptScreen.setVisibility(View.GONE);
            preferences.edit().putInt("6wp walkthrough steps", 2).apply();
            new Handler().postDelayed(this::showFoodSectionPrompt, 500L);
        } else if (state == 8) {
            promptScreen.setVisibility(View.GONE);
            preferences.edit().putInt("6wp walkthrough steps", 2).apply();
            new Handler().postDelayed(this::showFoodSectionPrompt, 500L);
        }
    }

    /**
     * Meal-log walkthrough for "User progress" 1, run from onResume. Step 1 covers the screen with
     * the logging-options overlay and watches touches on the menu button; step 2 targets the meal
     * row inside the opened log menu with a toast underneath. Steps other than 1 and 2 return at
     * once.
     */
    private void showCurrentWalkthroughStep() {
        // Meal logging tutorial
        if (getWalkthroughSteps() != 1 && getWalkthroughSteps() != 2) {
            return;
        }

        int step = getWalkthroughSteps();
        if (step == 1) {
            if (fabMenu == null) {
                return;
            }
            ((FrameLayout) findViewById(R.id.main_prompt_screen)).setVisibility(View.VISIBLE);
            RelativeLayout loggingOptionsScreen = findViewById(R.id.logging_options_screen);
            loggingOptionsScreen.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.main_prompt_text))
                    .setText(getResources().getString(R.string.main_prompt_text));
            ((TextView) findViewById(R.id.skip_tutorial_general)).setVisibility(View.GONE);

            TextView skip = findViewById(R.id.skip_tutorial_logging_options);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Skip stores 1 as the ended value.
            skip.setOnClickListener(v -> onSkipTutorialFirst(preferences, v));
            // The overlay's own click handler keeps it visible, so taps on it are consumed instead
            // of reaching the screen beneath.
            loggingOptionsScreen.setOnClickListener(v -> showLayoutOnTap(loggingOptionsScreen, v));

            View menuView = fabMenu.findViewById(R.id.fab_expand_menu_button);
            if (menuView != null) {
                // A touch listener rather than a click listener, so the menu's own click behaviour
                // stays in place; it advances only while the meal walkthrough is at progress 1 and
                // step 1, then draws step 2 half a second later, when that step looks up the log
                // menu fragment.
                menuView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Move on to the next step once the menu button is touched
                        if (getUserProgress() == 1 && getWalkthroughSteps() == 1) {
                            setWalkthroughSteps(2);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentWalkthroughStep();
                                }
                            }, 500L);
                        }
                        // Returning false leaves the touch unconsumed, so the button still expands
                        // the menu as usual.
                        return false;
                    }
                });
            }
        } else if (step == 2) {
            // Step 2 needs the log menu fragment on screen; when it is not there nothing is drawn
            // and the step waits for the next call.
            Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("MenuFragment");
            if (menuFragment == null) {
                return;
            }

            // The custom toast is built now, shown after 200 ms, and cancelled by
            // onMealLogToastResult when the prompt resolves.
            View toastView = getLayoutInflater()
                    .inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));
            final Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.setGravity(Gravity.BOTTOM, 0, 50);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            }, 200L);

            // The photo icon's click listener is removed, so tapping that icon does nothing during
            // this step.
            View layout = menuFragment.getView().findViewById(R.id.meal_layout);
            ((ImageView) menuFragment.getView().findViewById(R.id.photo_logging)).setOnClickListener(null);

            if (layout != null) {
                // The focal rectangle takes the row's current height; getHeight returns 0 for a
                // row that has not been laid out yet.
                int y = layout.getHeight();
                int x = dpToPx(getApplicationContext(), Resources.getSystem().getDisplayMetrics().widthPixels);

                new MaterialTapTargetPrompt.Builder(menuFragment)
                        .setTarget(layout)
                        .setPrimaryText(R.string.log_meal_walkthrough_txt_2)
                        .setPrimaryTextSize(R.dimen.target_text_log_meal_6wp_text)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_text_width_1)
                        .setIdleAnimationEnabled(false)
                        .setPromptBackground(new ShowcaseStyle())
                        .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, y)))
                        .setClipToView(getPromptContainer())
                        .setPromptStateChangeListener((prompt, state) -> onMealLogToastResult(toast, prompt, state))
                        .show();
            }
        }
    }

    /**
     * Account creation time in ms, or -1 when none is stored; with -1 the difference from now
     * exceeds three days, so getNextDigestiveTipId counts the user as not new.
     */
    private long getUserCreatedOn() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("user created on", -1L);
    }

    /**
     * Post-log walkthrough for "User progress" 10, advanced by the prompt listeners above: step 1
     * targets the menu button, 2 the poop row, 3 the seekbar inside the log_poop_6wp overlay, 5
     * the trend chart and 6 the trends section. Step 4 and any other value draw nothing. The log
     * menu fragment is looked up once, before the switch.
     */
    private void showPostLogTutorial() {
        int step = getWalkthroughSteps();
        Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("MenuFragment");
        switch (step) {
            case 1: {
                if (fabMenu == null) {
                    return;
                }
                ((FrameLayout) findViewById(R.id.main_prompt_screen)).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.logging_options_screen)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.main_prompt_text))
                        .setText(getResources().getString(R.string.main_prompt_text2));
                TextView skip = findViewById(R.id.skip_tutorial_logging_options);
                skip.setVisibility(View.VISIBLE);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Skip stores 10 as the ended value.
                skip.setOnClickListener(v -> onSkipTutorialTenth(preferences, v));

                View menuView = fabMenu.findViewById(R.id.fab_expand_menu_button);
                if (menuView != null) {
                    // The prompt text is coloured transparent and the focal colour is 0, so no
                    // visible text accompanies this prompt; its state listener drives the next
                    // step.
                    new MaterialTapTargetPrompt.Builder(this)
                            .setTarget(menuView)
                            .setPrimaryText("Log poop walkthrough")
                            .setPrimaryTextColour(getResources().getColor(R.color.transparent))
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setFocalColour(0)
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_6wp_width_4)
                            .setIdleAnimationEnabled(false)
                            .setTextGravity(1)
                            .setTextPadding(R.dimen.target_6wp_padding)
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onPoopMenuPromptResult)
                            .show();
                }
                break;
            }
            case 2: {
                View poopLayout = menuFragment.getView().findViewById(R.id.poop_layout);
                if (poopLayout != null) {
                    int y = poopLayout.getHeight();
                    int x = dpToPx(getApplicationContext(), Resources.getSystem().getDisplayMetrics().widthPixels);

                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(poopLayout)
                            .setPrimaryText("")
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_text_width_1)
                            .setIdleAnimationEnabled(false)
                            .setPromptBackground(new ShowcaseStyle())
                            .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, y)))
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onPoopLayoutPromptResult)
                            .show();
                }
                break;
            }
            case 3: {
                // The overlay is made visible here and hidden again by onLogPoopWalkthroughResult
                // in both handled states.
                LinearLayout promptScreen = menuFragment.getView().findViewById(R.id.log_poop_6wp);
                promptScreen.setVisibility(View.VISIBLE);

                View logPoopLayout = menuFragment.getView().findViewById(R.id.log_seekbar);
                if (logPoopLayout != null) {
                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(logPoopLayout)
                            .setPrimaryText("log poop walkthrough")
                            .setPrimaryTextColour(getResources().getColor(R.color.transparent))
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setIdleAnimationEnabled(false)
                            .setFocalColour(0)
                            .setPromptFocal(new RectanglePromptFocal())
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener((prompt, state) -> onLogPoopWalkthroughResult(promptScreen, prompt, state))
                            .show();
                }
                break;
            }
            case 5: {
                int x = dpToPx(getApplicationContext(), Resources.getSystem().getDisplayMetrics().widthPixels);

                // The leading and trailing spaces reserve room for two images: the character at
                // index 16 becomes the arrow and the last character becomes the OK button, each
                // through an ImageSpan drawn in place of that one character. The prompt is
                // anchored at fixed pixel coordinates (0, 750), not at a view.
                final SpannableStringBuilder sb = new SpannableStringBuilder("                          \n\nA trend like this will appear to show you how your poops have been recently\n\n\n                    ");
                sb.setSpan(new ImageSpan(this, R.drawable.ic_arrow_top_right), 16, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(new ImageSpan(this, R.drawable.ic_walkthrough_button_ok),
                        sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                new MaterialTapTargetPrompt.Builder(this)
                        .setTarget(0.0F, 750.0F)
                        .setPrimaryText(sb)
                        .setPrimaryTextSize(R.dimen.target_6wp_text)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_6wp_width_5)
                        .setIdleAnimationEnabled(false)
                        .setPromptBackground(new ShowcaseStyle())
                        .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, 750.0F)))
                        .setClipToView(getPromptContainer())
                        .setFocalColour(0)
                        .setPromptStateChangeListener(this::onPoopTrendPromptResult)
                        .show();
                break;
            }
            case 6: {
                // Same layout as step 5's text: index 41 among the leading spaces becomes the
                // arrow and the last space the OK button.
                final SpannableStringBuilder sb2 = new SpannableStringBuilder("                                                          \n\nYou can also view this chart any time in the trends section.\n\n\n                    ");
                sb2.setSpan(new ImageSpan(this, R.drawable.ic_arrow_top_right), 41, 42, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sb2.setSpan(new ImageSpan(this, R.drawable.ic_walkthrough_button_ok),
                        sb2.length() - 1, sb2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                // Progress is reset and the poop-average card flag cleared before the prompt is
                // shown, so onResume does not resume this walkthrough again and
                // getNextDigestiveTipId skips card 12's check, however the prompt is left.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putInt("User progress", -1).apply();
                pref.edit().putBoolean("digestive assistant poop average", false).apply();

                new MaterialTapTargetPrompt.Builder(this)
                        .setTarget(800.0F, 300.0F)
                        .setPrimaryText(sb2)
                        .setPrimaryTextSize(R.dimen.target_6wp_text)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_text_width_3)
                        .setIdleAnimationEnabled(false)
                        .setPromptBackground(new ShowcaseStyle())
                        .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(450.0F, 110.0F)))
                        .setClipToView(getPromptContainer())
                        .setFocalColour(0)
                        .setPromptStateChangeListener((prompt, state) -> onSummaryPromptResult(pref, prompt, state))
                        .show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Two-part guided overlay used for "User progress" 4 and 5, with texts from the sleep-log
     * strings. Step 1 shows the log_meal_part_2 overlay with a bold passage and a "Slide" hint;
     * step 2 swaps to the main overlay and targets the menu button, handing the result to
     * onSleepWalkthroughResult. The two ifs are separate, but step 1 stores no new step, so only
     * one part runs per call.
     */
    private void showMealLogWalkthrough() {
        if (getWalkthroughSteps() == 1) {
            ((LinearLayout) findViewById(R.id.log_meal_part_2)).setVisibility(View.VISIBLE);
            FrameLayout header = findViewById(R.id.log_meal_part_2_header);
            FrameLayout backgroundImage = findViewById(R.id.log_meal_part_2_body);
            FrameLayout footer = findViewById(R.id.log_meal_part_2_footer);
            TextView text = findViewById(R.id.log_meal_part_2_text);
            ImageView image = findViewById(R.id.log_meal_part_2_arrow);
            TextView skip = findViewById(R.id.skip_tutorial_part_2);
            skip.setVisibility(View.VISIBLE);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Skip stores 4 as the ended value; header and footer taps are swallowed by the no-op
            // handlers.
            skip.setOnClickListener(v -> onSkipTutorialPart2(preferences, v));
            footer.setOnClickListener(v -> ignoreTapPart2Footer(v));
            header.setOnClickListener(v -> ignoreTapPart2Header(v));

            header.getLayoutParams().height = dpToPx(getApplicationContext(), 140.0F);
            backgroundImage.getLayoutParams().height = dpToPx(getApplicationContext(), 250.0F);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            params.setMargins(0, dpToPx(getApplicationContext(), 60.0F), 0, 0);
            text.setLayoutParams(params);

            SpannableStringBuilder spannableString = new SpannableStringBuilder(getResources()
                    .getString(R.string.log_sleep_6wp_part1_txt1));
            // Bolds characters 33 to 71; setSpan throws IndexOutOfBoundsException if the string
            // resource is shorter than 72 characters, so edits to that resource must keep its
            // length.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 33, 72, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(spannableString);
            image.setVisibility(View.GONE);

            int y = dpToPx(getApplicationContext(), 20.0F);
            int x = dpToPx(getApplicationContext(), 30.0F);

            // The whole hint is bold, and index 6, one of the leading spaces, is replaced by the
            // slide arrow image.
            final SpannableStringBuilder sb = new SpannableStringBuilder("        \n Slide");
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new ImageSpan(this, R.drawable.ic_arrow_slide_yellow), 6, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // This prompt has no state listener and is anchored at fixed pixel coordinates (560,
            // 660), so it never changes the step by itself.
            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(560.0F, 660.0F)
                    .setPrimaryText(sb)
                    .setBackgroundColour(getResources().getColor(R.color.transparent))
                    .setFocalColour(getResources().getColor(R.color.transparent))
                    .setPrimaryTextColour(getResources().getColor(R.color.mustard_yellow))
                    .setPrimaryTextSize(R.dimen.target_6wp_text)
                    .setMaxTextWidth(R.dimen.target_text_width_3)
                    .setPromptBackground(new RectanglePromptBackground())
                    .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, y)))
                    .setClipToView(getPromptContainer())
                    .setIdleAnimationEnabled(false)
                    .show();
        }

        if (getWalkthroughSteps() == 2) {
            ((LinearLayout) findViewById(R.id.log_meal_part_2)).setVisibility(View.GONE);

            FrameLayout mainPromptScreen = findViewById(R.id.main_prompt_screen);
            mainPromptScreen.setVisibility(View.VISIBLE);

            RelativeLayout loggingOptionsScreen = findViewById(R.id.logging_options_screen);
            TextView textView = findViewById(R.id.main_prompt_text);
            ImageView image = findViewById(R.id.secondary_prompt_image);
            image.setVisibility(View.VISIBLE);

            textView.setText(getResources().getString(R.string.log_sleep_6wp_part2_txt3));
            textView.setWidth(dpToPx(getApplicationContext(), 300.0F));

            loggingOptionsScreen.setVisibility(View.VISIBLE);
            loggingOptionsScreen.setOnClickListener(v -> ignoreTapLoggingOptions(v));

            TextView skip = findViewById(R.id.skip_tutorial_logging_options);
            skip.setVisibility(View.VISIBLE);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            skip.setOnClickListener(v -> onSkipTutorialLoggingOptions(preferences, v));

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(fabMenu.findViewById(R.id.fab_expand_menu_button))
                    .setPrimaryText("")
                    .setFocalRadius(0.0F)
                    .setClipToView(getPromptContainer())
                    .setPromptStateChangeListener((prompt, state) -> onSleepWalkthroughResult(
                            image,
                            mainPromptScreen,
                            loggingOptionsScreen,
                            preferences,
                            prompt,
                            state))
                    .show();
        }
    }

    /**
     * Stress walkthrough for "User progress" 8: step 1 overlays the screen and targets the menu
     * button, step 2 targets the stress row inside the log menu; other steps draw nothing.
     */
    private void showStressWalkthrough() {
        int step = getWalkthroughSteps();
        if (step == 1) {
            if (fabMenu == null) {
                return;
            }
            ((FrameLayout) findViewById(R.id.main_prompt_screen)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.logging_options_screen)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.main_prompt_text))
                    .setText(getResources().getString(R.string.main_prompt_text2));
            TextView skip = findViewById(R.id.skip_tutorial_logging_options);
            skip.setVisibility(View.VISIBLE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Skip stores 8 as the ended value.
            skip.setOnClickListener(skipView -> onSkipTutorialStress(preferences, skipView));

            View menuView = fabMenu.findViewById(R.id.fab_expand_menu_button);
            if (menuView != null) {
                new MaterialTapTargetPrompt.Builder(this)
                        .setTarget(menuView)
                        .setPrimaryText("Log stress walkthrough")
                        .setPrimaryTextSize(R.dimen.target_6wp_text)
                        .setPrimaryTextColour(getResources().getColor(R.color.transparent))
                        .setFocalColour(0)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_text_width_3)
                        .setIdleAnimationEnabled(false)
                        .setTextGravity(1)
                        .setTextPadding(R.dimen.target_text_6wp_padding)
                        .setClipToView(getPromptContainer())
                        .setPromptStateChangeListener(this::onStressLogPromptResult)
                        .show();
            }
        } else if (step == 2) {
            // Without the log menu fragment on screen, step 2 draws nothing.
            Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("MenuFragment");
            if (menuFragment == null) {
                return;
            }
            View layout = menuFragment.getView().findViewById(R.id.stress_layout);

            if (layout != null) {
                int y = layout.getHeight();
                int x = dpToPx(getApplicationContext(), Resources.getSystem().getDisplayMetrics().widthPixels);
                new MaterialTapTargetPrompt.Builder(menuFragment)
                        .setTarget(layout)
                        .setPrimaryText("Now, tap \"Stress\"")
                        .setPrimaryTextSize(R.dimen.target_6wp_text)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_text_width_1)
                        .setIdleAnimationEnabled(false)
                        .setPromptBackground(new ShowcaseStyle())
                        .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, y)))
                        .setClipToView(getPromptContainer())
                        .setPromptStateChangeListener(this::onStressLayoutPromptResult)
                        .show();
            }
        }
    }

    /**
     * Symptom walkthrough, entered from onResume when "User progress" is 2, which onResume resets
     * to -1 first so later resumes do not re-enter it. Each step targets one control: 1 the menu
     * button, 2 the symptom row, 3 the bloating answer, 4 the update button, 5 the slider row, 6
     * the log button; a step without a case draws nothing.
     */
    private void showSymptomWalkthrough() {
        int step = getWalkthroughSteps();
        Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("MenuFragment");
        switch (step) {
            case 1: {
                if (fabMenu == null) {
                    return;
                }
                ((FrameLayout) findViewById(R.id.main_prompt_screen)).setVisibility(View.VISIBLE);
                RelativeLayout loggingOptionsScreen = findViewById(R.id.logging_options_screen);
                ((TextView) findViewById(R.id.main_prompt_text))
                        .setText(getResources().getString(R.string.log_symptom_6wp_txt2));
                loggingOptionsScreen.setVisibility(View.VISIBLE);
                // Taps on the overlay are swallowed by the no-op handler.
                loggingOptionsScreen.setOnClickListener(v -> ignoreTapLogSymptom(v));

                ((TextView) findViewById(R.id.skip_tutorial_general)).setVisibility(View.GONE);

                TextView skip = findViewById(R.id.skip_tutorial_logging_options);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Skip stores 2 as the ended value.
                skip.setOnClickListener(v -> onSkipTutorialSymptom(preferences, v));

                View menuView = fabMenu.findViewById(R.id.fab_expand_menu_button);
                if (menuView != null) {
                    menuView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Move on to the next step once the menu button is touched
                            if (getWalkthroughSteps() == 1) {
                                setWalkthroughSteps(2);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSymptomWalkthrough();
                                    }
                                }, 500L);
                            }
                            return false;
                        }
                    });
                }
                break;
            }
            case 2: {
                // Only this case checks for the fragment; cases 3 to 6 are reached through prompts
                // drawn inside it.
                if (menuFragment == null) {
                    return;
                }
                View layout = menuFragment.getView().findViewById(R.id.symptom_layout);
                if (layout != null) {
                    int y = layout.getHeight();
                    int x = dpToPx(getApplicationContext(), Resources.getSystem().getDisplayMetrics().widthPixels);

                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(layout)
                            .setPrimaryText("")
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_text_width_1)
                            .setIdleAnimationEnabled(false)
                            .setPromptBackground(new ShowcaseStyle())
                            .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, y)))
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onSymptomLayoutPromptResult)
                            .show();
                }
                break;
            }
            case 3: {
                // Show bloating
                View symptomLayout = menuFragment.getView().findViewById(R.id.answer_bloating);

                if (symptomLayout != null) {
                    new SpannableStringBuilder("    ")
                            .setSpan(new ImageSpan(this, R.drawable.ic_arrow_up_blue), 1, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(symptomLayout)
                            .setPrimaryText("Tap 'Bloating'")
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setPrimaryTextColour(getResources().getColor(R.color.white))
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_text_width_1)
                            .setIdleAnimationEnabled(false)
                            .setPromptBackground(new ShowcaseStyle())
                            .setPromptFocal(new RectanglePromptFocal())
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onBloatingPromptResult)
                            .show();
                }
                break;
            }
            case 4: {
                View updateAnswerButton = menuFragment.getView().findViewById(R.id.btn_update_answer);

                if (updateAnswerButton != null) {
                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(updateAnswerButton)
                            .setPrimaryText("")
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_text_width_1)
                            .setIdleAnimationEnabled(false)
                            .setPromptBackground(new ShowcaseStyle())
                            .setPromptFocal(new RectanglePromptFocal())
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onUpdateAnswerPromptResult)
                            .show();
                }
                break;
            }
            case 5: {
                View symptomContainerLayout = menuFragment.getView().findViewById(R.id.symptom_row_container);

                if (symptomContainerLayout != null) {
                    // append returns the same builder, so promptText and sb are one object; the
                    // span set afterwards at index 1, the second leading space, still ends up in
                    // the prompt text as the left-arrow image.
                    SpannableStringBuilder slideText = new SpannableStringBuilder(" \n\t Use slider to adjust symptom rating");
                    SpannableStringBuilder sb = new SpannableStringBuilder("  ");
                    SpannableStringBuilder promptText = sb.append(slideText);
                    sb.setSpan(new ImageSpan(this, R.drawable.ic_arrow_slide_left_white), 1, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(symptomContainerLayout)
                            .setPrimaryText(promptText)
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_6wp_width_3)
                            .setIdleAnimationEnabled(false)
                            .setPromptBackground(new ShowcaseStyle())
                            .setPromptFocal(new RectanglePromptFocal())
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onSymptomSliderPromptResult)
                            .show();
                }
                break;
            }
            case 6: {
                View symptomLogButton = menuFragment.getView().findViewById(R.id.symptom_log_button);

                if (symptomLogButton != null) {
                    // Index 13 is the trailing space of the 14-character text and becomes the
                    // down-arrow image.
                    SpannableStringBuilder slideText = new SpannableStringBuilder("Tap to log it ");
                    slideText.setSpan(new ImageSpan(this, R.drawable.ic_arrow_down_white), 13, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    new MaterialTapTargetPrompt.Builder(menuFragment)
                            .setTarget(symptomLogButton)
                            .setPrimaryText(slideText)
                            .setPrimaryTextSize(R.dimen.target_6wp_text)
                            .setBackgroundColour(getResources().getColor(R.color.transparent))
                            .setMaxTextWidth(R.dimen.target_6wp_width_3)
                            .setIdleAnimationEnabled(false)
                            .setTextPadding(R.dimen.target_6wp_padding)
                            .setTextGravity(1)
                            .setPromptBackground(new ShowcaseStyle())
                            .setPromptFocal(new RectanglePromptFocal())
                            .setClipToView(getPromptContainer())
                            .setPromptStateChangeListener(this::onSymptomLogButtonPromptResult)
                            .show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tab positions are fixed by insertion order: 0 home, 1 challenges, 2 a blank item under the
     * floating menu, 3 foods, 4 profile. updateToolbarForFragment, the badge on position 4 and the
     * requested-fragment routes in onResume rely on these indices. The floating menu listener is
     * wired here too, so both exist only after this method runs.
     */
    private void setupBottomNavigation() {
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem home = new AHBottomNavigationItem(
                R.string.menu_bar_home,
                R.drawable.ic_menu_home,
                R.color.colorPrimary
        );

        AHBottomNavigationItem challenges = new AHBottomNavigationItem(
                R.string.menu_bar_challenges,
                R.drawable.ic_menu_challenges,
                R.color.colorPrimary
        );

        AHBottomNavigationItem fab = new AHBottomNavigationItem(
                R.string.menu_bar_fam,
                R.drawable.blank_png,
                R.color.colorPrimary
        );

        AHBottomNavigationItem foods = new AHBottomNavigationItem(
                R.string.menu_bar_foods,
                R.drawable.ic_menu_foods,
                R.color.colorPrimary
        );

        AHBottomNavigationItem profile = new AHBottomNavigationItem(
                R.string.menu_bar_profile,
                R.drawable.ic_menu_profile,
                R.color.colorPrimary
        );

        bottomNavigation.addItem(home);
        bottomNavigation.addItem(challenges);
        bottomNavigation.addItem(fab);
        bottomNavigation.addItem(foods);
        bottomNavigation.addItem(profile);

        // styling
        bottomNavigation.setAccentColor(getResources().getColor(R.color.colorPrimary));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.menu_icon_inactive));
        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.menu_background));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        bottomNavigation.setUseElevation(false);

        // Each selection builds a new fragment and shows it with a back stack entry; position 2
        // shows nothing, and true is returned for every position, accepting the selection.
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                Log.d("menu bar", position + " selected");

                if (position == 0) {
                    // Home is rebuilt on every tap and kept in homeFragment so card reloads reach
                    // the new instance.
                    MainActivity.this.homeFragment = new HomeFragment();
                    MainActivity.this.displayFragment(MainActivity.this.homeFragment, "HomeFragment", true);
                } else if (position == 1) {
                    MainActivity.this.displayFragment(new ChallengesFragment(), "ChallengeTabFragment", true);
                } else if (position == 3) {
                    MainActivity.this.displayFragment(new FoodTabsFragment(), "FoodTabFragment", true);
                } else if (position == 4) {
                    MainActivity.this.displayFragment(new SettingsFragment(), "oldSettingsFragment", true);
                }
                return true;
            }
        });

        // Floating Action Button
        fabMenu = (FloatingActionsMenu) findViewById(R.id.floating_action_menu);
        fabMenu.invalidate();

        // Collapse fades the dim overlay out on API level LOLLIPOP and above; expansion logs two
        // analytics events, refreshes the menu options and hides any walkthrough overlay.
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                Log.d("", "collapsed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MainActivity.this.animateFabOverlay();
                }
            }

            @Override
            public void onMenuExpanded() {
                Log.d("", "expanded");
                AnalyticsLogger.logEvent("Expanded Floating Action Menu");
                AnalyticsLogger.logEvent("expanded_fam");
                MainActivity.this.updateFabOptions();

                // Hide a pending walkthrough prompt so the menu buttons are fully visible
                ((FrameLayout) MainActivity.this.findViewById(R.id.main_prompt_screen)).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Breath tutorial driven by "stage of walkthrough": stage 0 targets the menu button for a
     * meal, 1 the meal row, 2 the menu button for a breath test, 3 the breath row. Row stages are
     * handled first and return; stages 0 and 2 reach the menu-button prompt, and any other stage
     * draws nothing. The stage is held in a final local so the listeners report the stage the
     * prompt was drawn for.
     */
    private void showBreathTestTutorial() {
        final int stage = getWalkthroughStage();

        if (stage == 1 || stage == 3) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("MenuFragment");
            // Row stages need the log menu fragment on screen; without it nothing is drawn.
            if (menuFragment == null) {
                return;
            }

            View view;
            if (stage == 1) {
                view = menuFragment.getView().findViewById(R.id.meal_layout);
            } else {
                view = menuFragment.getView().findViewById(R.id.breath_layout);
            }

            if (view != null) {
                SpannableStringBuilder primaryText;
                SpannableStringBuilder secondaryText;
                // Stage 1 asks for a meal, stage 3 for a breath test; the secondary line of each
                // offers to do it later and is underlined and bold over its whole length.
                if (stage == 1) {
                    primaryText = new SpannableStringBuilder("Next, select 'Meal from the menu.");
                    secondaryText = new SpannableStringBuilder("I'll log a meal later");
                } else {
                    primaryText = new SpannableStringBuilder("Next, select 'Breath from the menu.");
                    secondaryText = new SpannableStringBuilder("I'll take my first test later");
                }
                secondaryText.setSpan(new UnderlineSpan(), 0, secondaryText.length(), 0);
                secondaryText.setSpan(new StyleSpan(Typeface.BOLD), 0, secondaryText.length(), 0);

                new MaterialTapTargetPrompt.Builder(menuFragment)
                        .setTarget(view)
                        .setPrimaryText(primaryText)
                        .setPrimaryTextSize(R.dimen.target_text_size_primary)
                        .setSecondaryText(secondaryText)
                        .setSecondaryTextSize(R.dimen.target_text_size_secondary)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_text_width_1)
                        .setPromptBackground(new ShowcaseStyle())
                        .setPromptFocal(new RectanglePromptFocal())
                        .setClipToView(getPromptContainer())
                        .setPromptStateChangeListener((prompt, state) -> onBreathMenuPromptResult(stage, prompt, state))
                        .show();
            }
            return;
        }

        // Stages outside 0 to 3 stop here.
        if (stage != 0 && stage != 2) {
            return;
        }

        if (fabMenu == null) {
            return;
        }
        View menuView = fabMenu.findViewById(R.id.fab_expand_menu_button);
        if (menuView != null) {
            SpannableStringBuilder primaryText;
            SpannableStringBuilder secondaryText;
            if (stage == 0) {
                primaryText = new SpannableStringBuilder("Let's start off by logging the last meal you ate.");
                secondaryText = new SpannableStringBuilder("I'll log a meal later");
            } else {
                primaryText = new SpannableStringBuilder("Let's take your first breath test. Don't worry, we'll guide you through the process!");
                secondaryText = new SpannableStringBuilder("I'll take my first test later");
            }
            secondaryText.setSpan(new UnderlineSpan(), 0, secondaryText.length(), 0);
            secondaryText.setSpan(new StyleSpan(Typeface.BOLD), 0, secondaryText.length(), 0);

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(menuView)
                    .setPrimaryText(primaryText)
                    .setPrimaryTextSize(R.dimen.target_text_size_primary)
                    .setSecondaryText(secondaryText)
                    .setSecondaryTextSize(R.dimen.target_text_size_secondary)
                    .setBackgroundColour(getResources().getColor(R.color.colorPrimary))
                    .setMaxTextWidth(R.dimen.target_text_width_1)
                    .setFocalRadius(R.dimen.target_focus_radius_large)
                    .setClipToView(getPromptContainer())
                    .setPromptStateChangeListener((prompt, state) -> onMealPromptResult(stage, prompt, state))
                    .show();
        }
    }

    /**
     * Guided activity chosen in onCreate when tutorials are on: 2, 3, 8, 12 and 15 start
     * activities, while 0 (the default) or any other value starts none.
     */
    private int getPendingTutorial() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("tutorial to show", 0);
    }

    /**
     * Photo walkthrough for "User progress" 6: step 1 overlays the screen and watches the menu
     * button, step 2 targets the meal row with a camera hint, step 4 shows the log_meal_part_2
     * overlay with an OK arrow. Step 3 has no branch, so after the camera prompt nothing more is
     * drawn until step 4 is stored.
     */
    private void showWalkthroughForStep() {
        int step = getWalkthroughSteps();
        if (step == 1) {
            if (fabMenu == null) {
                return;
            }
            ((FrameLayout) findViewById(R.id.main_prompt_screen)).setVisibility(View.VISIBLE);

            RelativeLayout loggingOptionsScreen = findViewById(R.id.logging_options_screen);
            loggingOptionsScreen.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.main_prompt_text))
                    .setText(getResources().getString(R.string.main_prompt_text));

            loggingOptionsScreen.setOnClickListener(v -> ignoreTapFoodPrompt(v));

            TextView skip = findViewById(R.id.skip_tutorial_logging_options);
            skip.setVisibility(View.VISIBLE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Skip stores 6 as the ended value.
            skip.setOnClickListener(v -> onSkipTutorialSixth(preferences, v));

            View menuView = fabMenu.findViewById(R.id.fab_expand_menu_button);
            if (menuView != null) {
                // Same touch-listener pattern as showCurrentWalkthroughStep but without the "User
                // progress" check: the touch is left unconsumed and step 2 is drawn 500 ms later.
                menuView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (getWalkthroughSteps() == 1) {
                            setWalkthroughSteps(2);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showWalkthroughForStep();
                                }
                            }, 500L);
                        }
                        return false;
                    }
                });
            }
        } else if (step == 2) {
            // The last of the trailing spaces becomes the top-right arrow image.
            SpannableStringBuilder sb = new SpannableStringBuilder("Tap the camera icon     ");
            sb.setSpan(new ImageSpan(this, R.drawable.ic_arrow_top_right), sb.length() - 1,
                    sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("MenuFragment");
            // Without the log menu fragment nothing is drawn.
            if (menuFragment == null) {
                return;
            }
            View layout = menuFragment.getView().findViewById(R.id.meal_layout);
            if (layout != null) {
                int y = layout.getHeight();
                int x = dpToPx(getApplicationContext(), Resources.getSystem().getDisplayMetrics().widthPixels);

                new MaterialTapTargetPrompt.Builder(menuFragment)
                        .setTarget(layout)
                        .setPrimaryText(sb)
                        .setPrimaryTextSize(R.dimen.target_6wp_text)
                        .setBackgroundColour(getResources().getColor(R.color.transparent))
                        .setMaxTextWidth(R.dimen.target_text_log_meal_6wp_width_3)
                        .setIdleAnimationEnabled(false)
                        .setPromptBackground(new ShowcaseStyle())
                        .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(x, y)))
                        .setClipToView(getPromptContainer())
                        .setPromptStateChangeListener(this::onCameraPromptResult)
                        .show();
            }
        } else if (step == 4) {
            LinearLayout promptScreen = findViewById(R.id.log_meal_part_2);
            promptScreen.setVisibility(View.VISIBLE);
            FrameLayout header = findViewById(R.id.log_meal_part_2_header);
            FrameLayout body = findViewById(R.id.log_meal_part_2_body);
            FrameLayout footer = findViewById(R.id.log_meal_part_2_footer);
            TextView text = findViewById(R.id.log_meal_part_2_text);
            ImageView arrow = findViewById(R.id.log_meal_part_2_arrow);
            // Header and footer taps are swallowed by the no-op handlers.
            footer.setOnClickListener(v -> ignoreTapPhotoFooter(v));
            header.setOnClickListener(v -> ignoreTapPhotoHeader(v));

            TextView skip = findViewById(R.id.skip_tutorial_part_2);
            skip.setVisibility(View.VISIBLE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            skip.setOnClickListener(v -> onSkipTutorialPart2Six(preferences, v));

            SpannableStringBuilder promptText = new SpannableStringBuilder(getResources()
                    .getString(R.string.meal_log_photo_6wp_txt));
            header.getLayoutParams().height = dpToPx(getApplicationContext(), 140.0F);
            body.getLayoutParams().height = dpToPx(getApplicationContext(), 90.0F);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            params.setMargins(0, dpToPx(getApplicationContext(), 60.0F), 0, 0);
            text.setLayoutParams(params);
            text.setText(promptText);

            arrow.setVisibility(View.VISIBLE);
            // The arrow shows the OK button image, and its click finishes the walkthrough through
            // onStressLogButtonClick.
            arrow.setImageResource(R.drawable.ic_walkthrough_button_ok);
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            arrow.setOnClickListener(v -> onStressLogButtonClick(promptScreen, appPreferences, v));
        }
    }

    /**
     * Food-section prompt for "User progress" 11, drawn only while "6wp walkthrough steps" is 1.
     * Its focal area is a full-width rectangle centred on the bottom-middle point of the display
     * and 120 dp tall, twice the 60 dp offset; at density 2 on a 1080 by 1920 display that is 1080
     * by 240 px around (540, 1920), so its upper half covers the bottom 120 px.
     */
    private void showFoodSectionPrompt() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getInt("6wp walkthrough steps", -1) == 1) {
            if (fabMenu == null) {
                return;
            }

            FrameLayout promptScreen = findViewById(R.id.food_section_prompt_screen);
            promptScreen.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.skip_tutorial_reset))
                    .setOnClickListener(v -> onSkipTutorialReset(preferences, v));

            // Taps on the overlay are swallowed by the no-op handler.
            promptScreen.setOnClickListener(v -> ignoreTapFoodSection(v));

            int offset = dpToPx(getApplicationContext(), 60.0F);

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(width / 2, height)
                    .setPrimaryText("")
                    .setBackgroundColour(getResources().getColor(R.color.transparent))
                    .setFocalColour(0)
                    .setClipToView(getPromptContainer())
                    .setIdleAnimationEnabled(false)
                    .setPromptFocal(new RectanglePromptFocal().setSize(new PointF(width, offset * 2)))
                    .setPromptStateChangeListener((prompt, state) -> onWalkthroughStepResult(promptScreen, preferences, prompt, state))
                    .show();
        }
    }

    /**
     * Counts each store's report during a syncAllData run that has a callback, and calls it when
     * the completed count equals 13, with true only when every report succeeded; for example 12
     * successes and one failure give false.
     */
    private void onSyncStepFinished(SyncCallback callback, boolean success) {
        completedSyncCount++;
        if (success) {
            successfulSyncCount++;
        }
        // All thirteen stores started in syncAllData have reported back
        if (completedSyncCount == 13) {
            callback.onComplete(successfulSyncCount == completedSyncCount);
        }
    }

    /**
     * Reapplies the filter label and primary background on the main thread after the delay; the
     * filter prompt's listener passes 300 or 200 ms.
     */
    private void showFilterButtonDelayed(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.filterText.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.colorPrimary));
                MainActivity.this.filterText.setText(R.string.daily_cards_filter);
                MainActivity.this.filterText.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.colorPrimary));
            }
        }, delay);
    }

    /**
     * Skip on the first meal-walkthrough overlay; stores 1 as the ended value.
     */
    private void onSkipTutorialFirst(SharedPreferences preferences, View view) {
        preferences.edit().putInt("Tutorial ended", 1).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Used as the overlay's click handler: setting it makes the overlay consume its own taps while
     * staying visible.
     */
    private static void showLayoutOnTap(RelativeLayout layout, View view) {
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Step-2 meal prompt result: both states cancel the toast and store step 3; state 8 also opens
     * the meal log screen. showCurrentWalkthroughStep returns for step 3, so no further prompt
     * follows from it.
     */
    private void onMealLogToastResult(Toast toast, MaterialTapTargetPrompt prompt, int state) {
        if (state == 3) {
            toast.cancel();
            setWalkthroughSteps(3);
        } else if (state == 8) {
            toast.cancel();
            setWalkthroughSteps(3);
            startActivity(new Intent(this, MealLogActivity.class));
        }
    }

    /**
     * Requests the food catalogue. The version sent is 0 when the local food table is empty,
     * otherwise the stored version (-1 when none is stored). The locale field carries the full
     * default locale only when its language part is empty, and is empty otherwise. The reply
     * arrives in onFoodsDownloaded.
     */
    private void downloadFoods() {
        int currentVersion = new FoodSearchAdapter(this, false).countFoods() > 0 ? getFoodDbVersion() : 0;
        String locale = Locale.getDefault().getLanguage().equals("") ? Locale.getDefault().toString() : "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("script_name", "get_foods.php");
        params.put("user_email", preferences.getString("email", ""));
        params.put("user_password", preferences.getString("pwd", ""));
        params.put("current_version", "" + currentVersion);
        params.put("locale", locale);
        new FoodDownloadTask(this, this).execute(params);
    }

    /**
     * Trends-section prompt result. State 8 ends the walkthrough, resets progress, and opens the
     * next summary activity when the tutorial flow flag is set, or goes home otherwise; the
     * showPostLogTutorial call it posts runs at step -1 and draws nothing. State 3 only stores -1.
     */
    private void onSummaryPromptResult(SharedPreferences preferences, MaterialTapTargetPrompt prompt, int state) {
        if (state == 8) {
            setWalkthroughSteps(-1);
            new Handler().postDelayed(this::showPostLogTutorial, 500L);
            preferences.edit().putInt("User progress", -1).apply();
            if (preferences.getBoolean("tutorial flow boolean", false)) {
                startActivity(new Intent(this, SummaryDay36WPActivity.class));
            } else {
                returnToHome();
            }
        } else if (state == 3) {
            setWalkthroughSteps(-1);
        }
    }

    /**
     * Limits syncing to once per 24 hours (86,400,000 ms). The new time is stored before the sync
     * starts, so a failing sync is not retried until the next day; a missing time reads as 0, so
     * the first call always syncs. No callback is passed, so onSyncStepFinished is not involved.
     */
    private void syncIfStale() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long now = System.currentTimeMillis();
        // Sync at most once a day
        if (now - preferences.getLong("Last Sync Time", 0L) > 86400000L) {
            preferences.edit().putLong("Last Sync Time", now).apply();
            syncAllData(null);
        }
    }

    private void onSkipTutorialTenth(SharedPreferences preferences, View v) {
        preferences.edit().putInt("Tutorial ended", 10).apply();
        AppUtils.showDialog(this, new SkipTutorialFragment());
    }

    /**
     * Starts a sync of thirteen local stores in a fixed order. With a callback each store reports
     * to onSyncStepFinished, which calls it after all thirteen reports; with null each store gets
     * null and no completion is reported. The counters are reset here, so one run must finish
     * before another starts for its count to hold.
     */
    public void syncAllData(SyncCallback callback) {
        int userId = getUserId();
        completedSyncCount = 0;
        successfulSyncCount = 0;
        SyncCallback stepCallback;
        if (callback != null) {
            stepCallback = success -> onSyncStepFinished(callback, success);
        } else {
            stepCallback = null;
        }
        new AnswerRepository(this).syncAll(stepCallback);
        new ChallengeStore(this).syncAll(stepCallback);
        new ChallengeResultStore(this, userId).syncAll(stepCallback);
        new MealDatabase(this).syncAll(stepCallback);
        new SleepScoreAdapter(this).syncAll(stepCallback);
        new StressScoreAdapter(this).syncAll(stepCallback);
        new SymptomAdapter(this, -1).syncAll(stepCallback);
        new SymptomDao(this).syncAll(stepCallback);
        new BreathTestRepository(this).syncAll(stepCallback);
        new NotesAdapter(this).syncAll(stepCallback);
        new FoodSearchAdapter(this, false).syncAll(stepCallback);
        new ReminderAdapter(this, getUserId()).syncAll(stepCallback);
        new UserPrefAdapter(this).syncAll(stepCallback);
    }

    /**
     * Read back by the MixingGuideFragment route in onCreate, with -1 as default, and overwritten
     * by saveChallengePrefs.
     */
    public void setChosenFodmapChallenge(int foodId) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putInt("chosen FODMAP challenge", foodId).apply();
    }

    public boolean isPlanActive() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Plan active", false);
    }

    /**
     * Session times are epoch ms; -1 from the getters means no session, which restartChallenge
     * checks.
     */
    public void setSessionStartTime(long startTime) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong("session_start_time_ms", startTime).apply();
    }

    public void showTrendsTab() {
        // The trends are on the home tab: a link that opened no screen of its own gets the home tab.
        bottomNavigation.setCurrentItem(0, false);
        // The false argument above moves the tab highlight without firing the selection listener,
        // so no new home is built there. Pending transactions run first so a fragment just queued
        // by displayFragment is seen; an empty frame gets a home added synchronously with
        // commitNow so showTrends can run on it at once, and any other screen in the frame is left
        // alone.
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        if (fm.findFragmentById(R.id.content_frame) == null) {
            homeFragment = new HomeFragment();
            fm.beginTransaction().add(R.id.content_frame, homeFragment, "HomeFragment").commitNow();
        }
        if (fm.findFragmentById(R.id.content_frame) instanceof HomeFragment) {
            ((HomeFragment) fm.findFragmentById(R.id.content_frame)).showTrends();
        }
    }

    /**
     * Stores both values together; callers pass a scheduled challenge's group notification id, or
     * the id carried by the reschedule intent.
     */
    public void setChallenge(Challenge challenge, Integer notificationId) {
        this.challenge = challenge;
        this.notificationId = notificationId;
    }

    /**
     * Replaces the content frame with the given fragment when credentials are saved; otherwise
     * stores the tag as the destination after sign-in and opens the sign-in screen. Nothing is
     * committed once the state has been saved, since a commit at that point throws
     * IllegalStateException. After a commit any fragment tagged "dialog" is removed and the
     * toolbar updated; in every case the floating menu collapses when a home screen exists.
     */
    public void displayFragmentWithAnim(Fragment fragment, String fragKey, boolean addToBackStack, int animIn, int animOut) {
        if (isAppReady()) {
            FragmentManager fm = getSupportFragmentManager();
            if (!fm.isStateSaved()) {
                // Every entry added here uses the name "root fragment", the name this pop looks
                // up; the pop is queued ahead of the replace.
                fm.popBackStack("root fragment", 0);
                FragmentTransaction transaction = fm.beginTransaction()
                        .setCustomAnimations(animIn, animOut)
                        .replace(R.id.content_frame, fragment, fragKey);
                if (addToBackStack) {
                    transaction.addToBackStack("root fragment");
                }
                transaction.commit();

                // Keeps homeFragment pointing at the shown home so refreshCurrentFragment reaches
                // it.
                if (fragKey.equals("HomeFragment")) {
                    homeFragment = (HomeFragment) fragment;
                }

                Fragment dialog = fm.findFragmentByTag("dialog");
                if (dialog != null) {
                    FragmentTransaction removal = fm.beginTransaction();
                    removal.remove(dialog);
                    removal.commit();
                }
                // Runs after the commit; it executes pending transactions, so it sees the new
                // fragment.
                updateToolbarForFragment();
            }
        } else {
            setDestinationAfterAuth(fragKey);
            startActivity(new Intent(this, AuthenticateActivity.class));
        }
        if (homeFragment != null) {
            FloatingActionsMenu menuView = fabMenu;
            if (menuView != null) {
                menuView.collapse();
            }
        }
    }

    /**
     * isDatabaseEmpty defaults to true, so until this runs onCreate keeps starting the full set of
     * user-data downloads; it is called right after they are started, not after they finish.
     */
    public void markDatabaseNotEmpty() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("database empty", false).apply();
    }

    /** The log menu's camera item: takes a photo, then opens the meal log with it (onActivityResult). */
    public void takeMealPhoto() {
        // Each request replaces any earlier launcher, so the result is always read from the most
        // recent one.
        mealPhotoLauncher = new CameraLauncher(this);
        mealPhotoLauncher.takePhoto();
    }

    /**
     * displayFragmentWithAnim stores the requested fragment tag here when no credentials are
     * saved.
     */
    public void setDestinationAfterAuth(String dest) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("dest after auth", dest)
                .apply();
    }

    /**
     * Shows a "!" badge on position 4, the profile tab; an empty string clears it. onResume calls
     * this with whether a firmware download is ready.
     */
    public void updateBottomBarBadge(boolean showBadge) {
        AHNotification badge = new AHNotification.Builder()
                .setText("!")
                .setBackgroundColor(Color.parseColor("#e24a6f"))
                .build();

        if (showBadge) {
            bottomNavigation.setNotification(badge, 4);
        } else {
            bottomNavigation.setNotification("", 4);
        }
    }

    /**
     * Writes placeholder texts for the device address and firmware version and -1 as the device
     * id.
     */
    public void resetBleDevice() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("BLE device address", "Bluetooth address not set").putInt("BLE device ID", -1)
                .putString("fw_version", "Device firmware not set").apply();
    }

    // Unpairing puts the device name back to the placeholder the settings screen checks.
    public void setDevicePaired(boolean paired) {
        // Pairing (true) writes nothing.
        if (!paired) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString("BLE device name", "Device name not set").apply();
        }
    }

    /**
     * Written after a food download is stored and read by downloadFoods on the next creation.
     */
    public void setFoodDbVersion(int version) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("food_db_version", version)
                .apply();
    }

    /**
     * Selects which walkthrough onResume resumes (cases exist for 1, 2, 4 to 8, 10 and 11); 0 by
     * default, and -1 is written to end one.
     */
    public int getUserProgress() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("User progress", 0);
    }

    public void showHomeTab() {
        bottomNavigation.setCurrentItem(0);
    }

    /**
     * Step counter shared by every walkthrough except the breath tutorial, which uses "stage of
     * walkthrough"; -1, the default, is a value no show method draws.
     */
    public int getWalkthroughSteps() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("6wp walkthrough steps", -1);
    }

    /**
     * Toggled by the admin menu items, which reload the daily cards afterwards.
     */
    public void setDemoMode(Boolean inDemoMode) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("in demo mode", inDemoMode)
                .apply();
    }

    /**
     * -1 when no reading has been stored; getBatteryReadingTime uses the same sentinel.
     */
    public float getDeviceBatteryPercentage() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getFloat("Device Battery Percentage", -1.0F);
    }

    public void setCustomChallenge(boolean isCustomChallenge) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("is custom challenge", isCustomChallenge).apply();
    }

    public long getBatteryReadingTime() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("Time Device Battery was taken at ", -1L);
    }

    /**
     * Toggled by the admin items; turbo mode switches getTotalTimeMinutes and loadChallengeTests
     * to their alternative option arrays.
     */
    public void setTurboMode(boolean enableTurboMode) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("is turbo mode", enableTurboMode)
                .apply();
    }

    /**
     * Index 1 is the microbiome page, 2 stress and 3 sleep, as in getBlogTitle and
     * getBlogImageUrl; any other index, and any page not yet fetched, gives null.
     */
    public String getBlogDescription(int blog) {
        if (blog == 1) {
            return microbiomeBlogDescription;
        }
        if (blog == 2) {
            return stressBlogDescription;
        }
        if (blog == 3) {
            return sleepBlogDescription;
        }
        return null;
    }

    /**
     * Separate from "6wp walkthrough steps": this key drives only the breath tutorial's stages 0
     * to 3.
     */
    public void setWalkthroughStage(int stage) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("stage of walkthrough", stage).apply();
    }

    /**
     * Card selection treats a non-null image as a fetched page: cards 13, 14 and 15 wait for
     * images 1, 2 and 3 respectively.
     */
    public String getBlogImageUrl(int blog) {
        if (blog == 1) {
            return microbiomeBlogImage;
        }
        if (blog == 2) {
            return stressBlogImage;
        }
        if (blog == 3) {
            return sleepBlogImage;
        }
        return null;
    }

    /**
     * Clears the flag maybeShowBreathTutorial checks, ending the breath tutorial, and also clears
     * the new-feature dialog flag.
     */
    public void dismissBreathTutorialPrompts() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("breath tutorial tap target", false).apply();
        pref.edit().putBoolean("New feature dialog", false).apply();
    }

    public String getBlogTitle(int blog) {
        if (blog == 1) {
            return microbiomeBlogTitle;
        }
        if (blog == 2) {
            return stressBlogTitle;
        }
        if (blog == 3) {
            return sleepBlogTitle;
        }
        return null;
    }

    /**
     * Read by the unlogged-photo card rule, which while a plan runs returns that card only when
     * this flag is set.
     */
    public void setQuickLogBreadcrumb(boolean shouldShow) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Should show quick log breadcrumb", shouldShow)
                .apply();
    }

    /**
     * Minutes for the chosen total-time option, taken from the serving array in turbo mode;
     * challenge must be set, because getTotalTimeOptionIndex reads its food id.
     */
    public int getTotalTimeMinutes() {
        if (isTurboMode()) {
            return TimeOptionsFragment.servingOptions[getTotalTimeOptionIndex()];
        }
        return TimeOptionsFragment.timeOptions[getTotalTimeOptionIndex()];
    }

    public long getSessionEndTime() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("session_end_time_ms", -1L);
    }

    public String getChallengeLabel() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("challenge label", "not set");
    }

    public long getSessionStartTime() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("session_start_time_ms", -1L);
    }

    /**
     * Pending transactions run first so a fragment committed moments ago is the one reported; an
     * empty frame gives "" so callers can compare without a null check.
     */
    public String getCurrentFragmentTag() {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment f = fm.findFragmentById(R.id.content_frame);
        return f != null ? f.getTag() : "";
    }

    public String getBleDeviceName() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("BLE device name", "");
    }

    /**
     * Sets bar visibility and the selected tab from the fragment in the content frame. The filter
     * and info items start hidden each time. An active symptom log hides both bars and the
     * floating menu when navigation hiding is on, else leaves them as they were; the filter,
     * mixing guide and weekly report screens always hide them; any other screen shows them,
     * selects its tab without firing the listener, and reveals filter on home or info on the
     * challenge tab.
     */
    public void updateToolbarForFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment f = fm.findFragmentById(R.id.content_frame);
        if (f != null) {
            String last = f.getTag();
            if (menu != null) {
                menu.findItem(R.id.action_filter).setVisible(false);
                menu.findItem(R.id.action_info).setVisible(false);
            }
            if (last.equals("SymptomLogFragment") && AppUtils.isSymptomLogActive(getApplicationContext())) {
                if (AppUtils.shouldHideNavigation()) {
                    bottomNavigation.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    if (fabMenu != null) {
                        fabMenu.setVisibility(View.GONE);
                    }
                }
            } else if (!last.equals("DailyCardFilterFragment") && !last.equals("MixingGuideFragment")
                    && !last.equals("WeeklyReportFragment")) {
                bottomNavigation.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                if (fabMenu != null) {
                    fabMenu.setVisibility(View.VISIBLE);
                }
                switch (last) {
                    case "HomeFragment":
                        bottomNavigation.setCurrentItem(0, false);
                        if (menu != null) {
                            menu.findItem(R.id.action_filter).setVisible(true);
                        }
                        break;
                    case "ChallengeTabFragment":
                        bottomNavigation.setCurrentItem(1, false);
                        if (menu != null) {
                            menu.findItem(R.id.action_info).setVisible(true);
                        }
                        break;
                    case "oldSettingsFragment":
                        bottomNavigation.setCurrentItem(4, false);
                        break;
                    default:
                        break;
                }
            } else {
                bottomNavigation.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                if (fabMenu != null) {
                    fabMenu.setVisibility(View.GONE);
                }
            }
        }
    }

    // Returns the id of the digestive tip card to show, or -1 if none is pending
    public int getNextDigestiveTipId() {
        // No card is chosen during an active challenge, while the breath tutorial is pending,
        // under the test flag, or for the one study name checked here.
        if (isChallengeActive() || isBreathTutorialTapTarget() || isEspressoTest()
                || AppUtils.getStudyName().equals("GASSI Study")) {
            return -1;
        }

        // Starts the blog fetch at most once per instance; it runs in the background, so this call
        // still sees null images and the blog cards can only be chosen on a later call.
        if (!hasFetchedBlogs && getBlogImageUrl(1) == null) {
            hasFetchedBlogs = true;
            new BlogFetchTask().execute(MICROBIOME_BLOG_URL, STRESS_BLOG_URL, SLEEP_BLOG_URL);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stored in the photos field for getPhotos.
        photos = new MealDatabase(this).getUnloggedPhotos();

        // Weekly report has the highest priority
        PlanDataStore planDataStore = new PlanDataStore(this);
        // The plan state comes from the started_on of the first progress row returned; with no
        // rows there is no state and the plan counts as not running.
        List<PlanProgress> progressList = planDataStore.getAllProgress();
        Test latest = null;
        PlanState planState;
        if (progressList.size() > 0) {
            planState = planDataStore.getStateByStartedOn(progressList.get(0).started_on);
        } else {
            planState = null;
        }

        boolean planRunning;
        if (planState != null) {
            planRunning = !planState.is_completed && !planState.is_paused;
            PlanProgress weekProgress = planDataStore.getLatestProgressByCount(7);
            // Weekly report card 19 needs the first row's count above 8, the shown flag unset and
            // a progress row with count 7; for example a count of 9 with a count-7 row returns 19.
            if (progressList.get(0).progress_count > 8
                    && !pref.getBoolean("Weekly report for week 1 has been shown", false)
                    && weekProgress != null) {
                return 19;
            }
        } else {
            planRunning = false;
        }

        // Unlogged photos give card 18, except while a plan runs, where the breadcrumb flag must
        // also be set; when it is not, the method returns -1 at once and no later card is
        // considered.
        if (photos.size() > 0) {
            if (planRunning) {
                if (shouldShowQuickLogBreadcrumb()) {
                    return 18;
                }
                return -1;
            }
            return 18;
        }

        // High-score path: takes the first test returned for the past hour (3,600,000 ms).
        if (pref.getBoolean("digestive assistant high score", false)) {
            long start = System.currentTimeMillis() - 3600000L;
            List<Test> tests = new BreathTestRepository(this).getTestsInRange(getUserId(), start, System.currentTimeMillis());
            if (tests != null && !tests.isEmpty()) {
                latest = tests.get(0);
            }
            // f_score divided by 10 must be at least 6.7, so a score of 70 (7.0) qualifies and 60
            // (6.0) does not. A qualifying test with no meal from five hours before it until now
            // gives card 1 and clears the breath flag while the high-score flag stays set, so the
            // check repeats next call; otherwise the high-score flag is cleared.
            if (latest != null && !(latest.f_score / 10.0F < 6.7F)) {
                // Look for a meal in the five hours before the high test
                long mealStart = latest.test_created_on - 18000000L;
                LinkedHashMap<Long, MealLog> meals = new MealDatabase(this).queryMealLogs(getUserId(), mealStart, System.currentTimeMillis());
                if (meals == null || meals.isEmpty()) {
                    pref.edit().putBoolean("digestive assistant breath amm", false).apply();
                    return 1;
                }
            }
            pref.edit().putBoolean("digestive assistant high score", false).apply();
        }

        // now is milliseconds since today's start and today is that start in epoch ms; the
        // hour-of-day checks below use now, the day windows are offsets from today.
        long now = AppUtils.getElapsedMsToday();
        long today = AppUtils.startOfDay(System.currentTimeMillis());
        // Card 8 needs at least three tests in the past seven days (604,800,000 ms) and a non-zero
        // multiple of three tests today: 3 or 6 today qualify, 4 does not. A failed check clears
        // the flag, so once the 4th test fails it, the 6th no longer returns 8.
        if (pref.getBoolean("digestive assistant breath amm", false)) {
            BreathTestRepository trs = new BreathTestRepository(this);
            boolean enoughTestsThisWeek = trs.countTestsInRange(getUserId(), today - 604800000L, System.currentTimeMillis(), true) >= 3;
            int testsToday = trs.countTestsInRange(getUserId(), today, System.currentTimeMillis(), false);
            if (enoughTestsThisWeek && testsToday > 0 && testsToday % 3 == 0) {
                return 8;
            }
            pref.edit().putBoolean("digestive assistant breath amm", false).apply();
        }

        // Sleep blog card 13 needs its flag, fewer than three showings, more than three days
        // (259,200,000 ms) since the blog card was dismissed, a study other than the named one,
        // sleep on at least three days from three days to one day before today, and the microbiome
        // image. If only the inner checks fail the flag is cleared; if an outer check fails the
        // sleep-trend check runs instead.
        long blogDismiss = pref.getLong("digestive assistant blog dismiss time", -1L);
        if (pref.getBoolean("digestive assistant sleep blog card", false)
                && pref.getInt("digestive assistant show sleep blog count", 0) < 3
                && System.currentTimeMillis() - blogDismiss > 259200000L
                && !AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
            if (new SleepScoreAdapter(this).countDays(getUserId(), today - 259200000L, today - 86400000L, true) >= 3
                    && getBlogImageUrl(1) != null) {
                return 13;
            }
            pref.edit().putBoolean("digestive assistant sleep blog card", false).apply();
        } else if (pref.getBoolean("digestive assistant sleep trend", false)) {
            // Sleep trend card 6: sleep logged on three or more days from seven days to one day
            // before today.
            if (new SleepScoreAdapter(this).countDays(getUserId(), today - 604800000L, today - 86400000L, true) >= 3) {
                return 6;
            }
            pref.edit().putBoolean("digestive assistant sleep trend", false).apply();
        }

        if (pref.getBoolean("digestive assistant stress trend", false)) {
            // Stress trend card 7: stress logged on three or more days in the six days
            // (518,400,000 ms) before today's start.
            if (new StressScoreAdapter(this).countDays(getUserId(), today - 518400000L, today, true) >= 3) {
                return 7;
            }
            pref.edit().putBoolean("digestive assistant stress trend", false).apply();
        }

        if (pref.getBoolean("digestive assistant poop average", false)) {
            SymptomDao symptomLogRepository = new SymptomDao(this);
            new BreathTestRepository(this);
            // Poop average card 12: symptom entries on three or more days from seven days before
            // today's start until now.
            if (symptomLogRepository.countDays(getUserId(), today - 604800000L, System.currentTimeMillis(), true) >= 3) {
                return 12;
            }
            pref.edit().putBoolean("digestive assistant poop average", false).apply();
        }

        // A missing dismiss time reads as -1, which makes every "more than six hours since
        // dismissal" check pass.
        long tipDismissTime = pref.getLong("digestive assistant dismiss time", -1L);
        long factDismissTime = pref.getLong("digestive assistant fact dismiss time", -1L);
        long breakfastDismissTime = pref.getLong("digestive assistant breakfast dismiss time", -1L);
        long nextChallengeTime = getNextScheduledChallengeTime(getUserId());
        // New means created within the last three days (259,200,000 ms).
        boolean isNewUser = System.currentTimeMillis() - getUserCreatedOn() <= 259200000L;

        long lastQuestionnaire = pref.getLong("last jh questionnaire", 0L);
        // For the study name checked here, card 17 appears once the day passes 20:00 (72,000,000
        // ms) if the last questionnaire was opened before today's start; the questionnaire route
        // in onCreate stores that time.
        if (AppUtils.getStudyName().equals("Johns Hopkins Medicine") && lastQuestionnaire < today && now > 72000000L) {
            return 17;
        }

        // Sleep tracking blog card 15, not for new users or the named study: no sleep logged from
        // three days to one day before today, the sleep page's image fetched and fewer than three
        // showings; otherwise the flag is cleared.
        if (!isNewUser && pref.getBoolean("digestive assistant sleep tracking blog card", false)
                && !AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
            if (new SleepScoreAdapter(this).countDays(getUserId(), today - 259200000L, today - 86400000L, true) == 0
                    && getBlogImageUrl(3) != null
                    && pref.getInt("digestive assistant show sleep tracking blog count", 0) < 3) {
                return 15;
            }
            pref.edit().putBoolean("digestive assistant sleep tracking blog card", false).apply();
        }

        // Stress blog card 14 mirrors card 15 with stress scores up to today's start and the
        // stress page's image.
        if (!isNewUser && pref.getBoolean("digestive assistant stress blog card", false)
                && !AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
            if (new StressScoreAdapter(this).countDays(getUserId(), today - 259200000L, today, true) == 0
                    && getBlogImageUrl(2) != null
                    && pref.getInt("digestive assistant show stress blog count", 0) < 3) {
                return 14;
            }
            pref.edit().putBoolean("digestive assistant stress blog card", false).apply();
        }

        // Challenge preparation card 9 when the next scheduled challenge is less than 18 hours
        // away, or already past, and the preparation flag is unset. With no scheduled challenges
        // the next time is twice the current time, so the difference equals the current epoch time
        // and never falls under 18 hours.
        if (nextChallengeTime - System.currentTimeMillis() < 64800000L
                && !pref.getBoolean("digestive assistant challenge preparation", false)) {
            return 9;
        }

        // More than six hours (21,600,000 ms) after the last tip dismissal, card 4 appears after
        // 18:00 when today has no stress score (-1 sentinel), else card 3 between 06:00 and 12:00
        // when yesterday has no sleep score. Within six hours of dismissal, card 5 appears between
        // 06:00 and 12:00 when no meal is logged from today's start to noon and breakfast was last
        // dismissed over six hours ago.
        if (System.currentTimeMillis() - tipDismissTime > 21600000L) {
            Calendar calendar = Calendar.getInstance();
            float stress = new StressScoreAdapter(this).getLatestScore(getUserId(), calendar, -1.0F);
            if (now > 64800000L && stress == -1.0F && !AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
                return 4;
            }
            // The same Calendar is moved back one day after the stress query, so the sleep query
            // reads yesterday.
            calendar.add(Calendar.DATE, -1);
            float sleep = new SleepScoreAdapter(this).getScoreForDay(getUserId(), calendar, -1.0F);
            if (now > 21600000L && now < 43200000L && sleep == -1.0F
                    && !AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
                return 3;
            }
        } else if (now > 21600000L && now < 43200000L
                && new MealDatabase(this).queryMealLogs(getUserId(), today, today + 43200000L).entrySet().size() == 0
                && System.currentTimeMillis() - breakfastDismissTime > 21600000L) {
            return 5;
        }

        // Review card 10 while asking is flagged and fewer than three requests were made.
        if (pref.getBoolean("ask for review", false)
                && pref.getInt("ask for review count", 0) < 3) {
            return 10;
        }

        if (System.currentTimeMillis() - factDismissTime > 21600000L
                && !AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
            int factsLength = getResources().getStringArray(R.array.facts).length;
            String factIndex = AppUtils.getStoredValue(this, 3);
            if (factIndex.equals("")) {
                factIndex = "0";
                AppUtils.setFactIndex(this, 3, "0");
            } else if (factIndex.equals("")) {
                factIndex = "1";
                AppUtils.setFactIndex(this, 3, "1");
            }
            // Integer.parseInt throws on a non-numeric stored value. A stored -1 ends the search
            // with no card; otherwise card 16 appears while the index is inside the facts array
            // and fact cards are enabled, as they are by default; with 20 facts, index 4 qualifies
            // and index 20 does not.
            int factId = Integer.parseInt(factIndex);
            if (factId == -1) {
                return -1;
            }
            boolean shouldShowFacts = pref.getBoolean("digestive assistant show fact cards", true);
            if (factsLength > factId && shouldShowFacts) {
                return 16;
            }
        }
        return -1;
    }

    public String getFirmwareVersion() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("fw_version", "not set");
    }

    public int getFoodDbVersion() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("food_db_version", -1);
    }

    public boolean isTurboMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is turbo mode", false);
    }

    /**
     * Queries the window from three hours ago to one hour ago and returns null when no entry there
     * qualifies.
     */
    public Symptom getRecentSymptom() {
        long end = System.currentTimeMillis() - 3600000L;
        long start = System.currentTimeMillis() - 10800000L;
        LinkedHashMap<Long, Symptom> symptoms = new SymptomDao(this).getSymptomsMap(getUserId(), start, end, true);
        for (Long time : symptoms.keySet()) {
            long timeValue = time;
            if (timeValue != Symptom.POOP) {
                return symptoms.get(timeValue);
            }
        }
        return null;
    }

    /**
     * Earliest scheduled_on among the stored scheduled challenges; with none, twice the current
     * epoch time, later than any real schedule. For example schedules at t+5 h and t+2 h return
     * t+2 h. The userId argument goes to the store's constructor, while getChallenges receives
     * getUserId().
     */
    public long getNextScheduledChallengeTime(int userId) {
        ArrayList<ScheduledChallenge> challenges = new ScheduledChallengeStore(this, userId).getChallenges(getUserId());
        long lowestTime = System.currentTimeMillis() * 2L;
        if (challenges.size() != 0) {
            for (int i = 0; i < challenges.size(); i++) {
                long scheduledOn = challenges.get(i).scheduled_on;
                if (scheduledOn < lowestTime) {
                    lowestTime = scheduledOn;
                }
            }
        }
        return lowestTime;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    @Override
    public void onDownloadComplete() {
        refreshCurrentFragment();
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * One database helper per user, named "user" followed by the stored uid.
     */
    @Override
    public DatabaseHelper getSession() {
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }

    /**
     * Count of the first progress row returned, or -1 with no plan data; onResume compares it with
     * 1.
     */
    public int getPlanProgressCount() {
        List<PlanProgress> progressList = new PlanDataStore(this).getAllProgress();
        return progressList.size() > 0 ? progressList.get(0).getProgress_count() : -1;
    }

    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Same as displayFragmentWithAnim with 0 for both animations, meaning no custom animation.
     */
    @Override
    public void displayFragment(Fragment fragment, String fragKey, boolean addToBackStack) {
        displayFragmentWithAnim(fragment, fragKey, addToBackStack, 0, 0);
    }

    @Override
    public Challenge getChallenge() {
        return challenge;
    }

    public boolean shouldShowQuickLogBreadcrumb() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Should show quick log breadcrumb", false);
    }

    /**
     * -1 until loadChallengeTests or other code stores a count.
     */
    public int getTestsRemaining() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("tests_remaining", -1);
    }

    // Recounts the breath tests still due in the running challenge, as BreathActivity does after each test;
    // after a restart no challenge is set yet and the count BreathActivity stored stands
    public void loadChallengeTests() {
        if (!isChallengeActive() || challenge == null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Clamps the stored gap index using minuteOptions' length for both tables, picks the gap
        // from the turbo or normal table, and stores ceil(remaining minutes / gap), never below 0.
        // For example 180 total minutes, 25 elapsed and a 15-minute gap give 155 / 15 = 10.33,
        // stored as 11; once the session is over the count is 0.
        int gapIndex = Math.min(pref.getInt("shared preference notification gap", 0), SchedulingConstants.minuteOptions.length - 1);
        int gapMinutes = isTurboMode() ? SchedulingConstants.optionIds[gapIndex] : SchedulingConstants.minuteOptions[gapIndex];
        float minutesElapsed = (System.currentTimeMillis() - getSessionStartTime()) / 60000f;
        pref.edit().putInt("tests_remaining", (int) Math.ceil(Math.max(0, (getTotalTimeMinutes() - minutesElapsed) / gapMinutes)))
                .apply();
    }

    /**
     * Returns stored stages 1 to 4 as they are; 0, a missing value or any other number gives 0.
     */
    public int getSixWpSetStage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getInt("Timeline for 6wp set stage", 0) == 1) {
            return 1;
        }
        if (pref.getInt("Timeline for 6wp set stage", 0) == 2) {
            return 2;
        }
        if (pref.getInt("Timeline for 6wp set stage", 0) == 3) {
            return 3;
        }
        if (pref.getInt("Timeline for 6wp set stage", 0) == 4) {
            return 4;
        }
        return 0;
    }

    /**
     * Reads the stored total-time option index, defaulting to 0 when the challenge's food id is
     * -11 and to 1 otherwise, capped at the last timeOptions index; challenge must be set, since
     * its food id is read.
     */
    public int getTotalTimeOptionIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (challenge.food_id == -11) {
            return Math.min(pref.getInt("shared preference index of TotalTimeFragment.total_time_options",
                    0), TimeOptionsFragment.timeOptions.length - 1);
        }
        return Math.min(pref.getInt("shared preference index of TotalTimeFragment.total_time_options",
                1), TimeOptionsFragment.timeOptions.length - 1);
    }

    /**
     * Expects a DialogFragment under the tag "dialog" and dismisses it.
     */
    @Override
    public void refresh() {
        ((DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
    }

    public String getUserAlias() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("alias", "not set");
    }

    /**
     * Replaces the local food catalogue: everything is cleared, then foods, combos, recipes and
     * custom foods are saved in that order, storeNutrientMaxima runs after all saves, and the
     * version is recorded last, only after every save has returned.
     */
    @Override
    public void onFoodsDownloaded(List<Food> foods, List<CustomFood> customFoods, List<Combo> combos, List<ComboContent> comboContents,
            List<Recipe> recipes, List<RecipeContent> recipeContents, List<RecipeStep> recipeSteps, List<RecipeTag> recipeTags,
            List<RecipeTagMap> recipeTagMaps, int version) {
        FoodSearchAdapter foodRepository = new FoodSearchAdapter(this, false);
        foodRepository.clearFoods();
        foodRepository.saveFoods(foods);
        foodRepository.saveCombos(combos, comboContents);
        foodRepository.saveRecipes(recipes, recipeContents, recipeSteps, recipeTags, recipeTagMaps);
        foodRepository.saveCustomFoods(customFoods, true);
        foodRepository.storeNutrientMaxima();
        setFoodDbVersion(version);
    }

    @Override
    public void onDownloadFinished() {
        refreshCurrentFragment();
    }

    /**
     * "not set" is the default onCreate treats as signed out.
     */
    public String getUserEmail() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "not set");
    }

    /**
     * 0 by default, the stage whose prompt targets the menu button for logging a meal.
     */
    public int getWalkthroughStage() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("stage of walkthrough", 0);
    }

    public boolean isInDemoMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("in demo mode", false);
    }

    /**
     * -1 when no uid is stored; the per-user stores and the database name are built from this
     * value.
     */
    @Override
    public int getUserId() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("uid", -1);
    }

    /**
     * Sign-out: cancels every scheduled notification, deletes the scheduled challenges, clears all
     * preferences while writing "onboarding 1st time" as false, clears the user's tables, and
     * opens the sign-in screen while finishing this one.
     */
    public void logoutAndReset() {
        // Cancel all scheduled notifications
        for (Integer id : new NotificationAdapter(this).getAllNotificationIds()) {
            ScheduledNotification.cancel(this, id);
        }

        // Cancel any scheduled challenges as well
        ScheduledChallengeStore scheduledChallengeStore = new ScheduledChallengeStore(this, getUserId());
        // Runs before the preferences are cleared, while getUserId still returns the stored uid.
        for (ScheduledChallenge scheduled : scheduledChallengeStore.getChallenges(getUserId())) {
            scheduledChallengeStore.deleteChallenge(scheduled.notification_id);
        }

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear()
                .putBoolean("onboarding 1st time", false).apply();
        DatabaseHelper.getInstance(this, "user" + getUserId()).clearAllTables();

        startActivity(new Intent(this, AuthenticateActivity.class));
        finish();
    }

    /**
     * Starts the chosen challenge once the pre-baseline dialog is confirmed; challenge must be
     * set. The end time uses the total-time index stored before it is reset to 1, in int
     * arithmetic, exact up to 35,791 minutes: 180 minutes put the end 10,800,000 ms after the
     * start. The challenge is stamped with the start, saved to preferences and the store, its
     * scheduled entry removed when it came from a notification, then guidance or the test opens.
     */
    @Override
    public void onPreBaselineConfirmed() {
        long sessionStartTime = System.currentTimeMillis();
        long sessionEndTime = getTotalTimeMinutes() * 60 * 1000 + sessionStartTime;
        AppUtils.clearChallengeState(this);
        setTotalTimeOptionIndex(1);
        setSessionStartTime(sessionStartTime);
        setSessionEndTime(sessionEndTime);

        // Reset high baseline count
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("high baseline reading count", 0).apply();

        Challenge activeChallenge = challenge;
        activeChallenge.challenge_created_on = sessionStartTime;
        saveChallengePrefs(activeChallenge);

        // notificationId holds the group id stored by setChallenge, which is what the scheduled
        // challenge store deletes by.
        if (notificationId != null) {
            new ScheduledChallengeStore(this, getUserId()).deleteChallenge(notificationId);
        }
        ChallengeStore store = new ChallengeStore(this);
        store.insertChallenge(challenge);
        store.syncChallenges();

        if (AppUtils.shouldShowBreathGuidance(this)) {
            startActivity(new Intent(this, BreathGuidanceActivity.class));
        } else {
            AppUtils.openBreathTest(this);
        }
    }

    public boolean isAdmin() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_admin", false);
    }

    /**
     * Every result is first posted on the EventBus as an ActivityResult, so listeners there also
     * see request codes this method does not handle, such as the barcode scan's. Request 1 returns
     * home, stores step 22 when "User progress" is 7 and, on success, notifies the review
     * prompter; the photo result opens the meal log with the photo; a delete result moves the
     * daily cards to the deleted meal's time. The cards are reloaded in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBus.getInstance().post(new ActivityResult(resultCode, data, requestCode));
        if (requestCode == 1) {
            returnToHome();
            if (getUserProgress() == 7) {
                setWalkthroughSteps(22);
            }
            if (resultCode == RESULT_OK) {
                ReviewPrompter.getInstance(this).onAppOpened();
                // The breath test follows a logged meal only for the study name checked here, when
                // the meal log reports is_food_logged.
                if (data.getBooleanExtra("is_food_logged", false) && AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
                    AppUtils.openBreathTest(this);
                }
            }
        } else if (requestCode == 1337 && resultCode == RESULT_OK && mealPhotoLauncher != null) {
            // the log menu's camera item: the meal log logs the photo just taken
            startActivityForResult(new Intent(this, MealLogActivity.class).putExtra("is_quick_log", true)
                    .putExtra("photo", mealPhotoLauncher.getImageUri().toString()), 1);
        } else if (requestCode == 1341 && resultCode == RESULT_OK && data != null) {
            // -1 means no meal was deleted; otherwise the daily cards of the current home move to
            // that meal's time.
            long mealLoggedOn = data.getLongExtra("delete_meal_logged_on", -1L);
            if (mealLoggedOn != -1L) {
                HomeFragment home = homeFragment;
                if (home != null) {
                    DailyCardsFragment dailyFragment = home.dailyFragment;
                    if (dailyFragment != null) {
                        dailyFragment.setMealTime(mealLoggedOn);
                    }
                }
            }
        }
        refreshCurrentFragment();
    }

    /**
     * With back stack entries, the normal back handling pops one, home is shown if no fragments
     * remain, and the toolbar is updated. On an empty stack the first press ends any walkthrough
     * by resetting "User progress" and "6wp walkthrough steps" to -1 and shows the exit toast; a
     * second press within 2 seconds finishes this activity and those below it in the task.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        if (fm.getBackStackEntryCount() != 0) {
            super.onBackPressed();

            if (fm.getFragments().size() == 0) {
                returnToHome();
            }

            updateToolbarForFragment();
        } else {
            if (exitPending) {
                super.onBackPressed();
                finishAffinity();
                return;
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            pref.edit().putInt("User progress", -1).apply();
            pref.edit().putInt("6wp walkthrough steps", -1).apply();

            exitPending = true;
            Toast.makeText(this, R.string.toast_back_to_exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.exitPending = false;
                }
            }, 2000L);
        }
    }

    /**
     * Order matters: layout and toolbar first, then the food download and plan notification
     * refresh on every creation, the signed-out redirect, routing by intent (notification id, then
     * action, then "frag to load", then a plain first start), notification scheduling when signed
     * in, and finally the daily sync check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs before the sign-in check, so it also runs on the creation that redirects to the
        // sign-in screen.
        downloadFoods();
        refreshPlanIfActive();
        if (savedInstanceState != null) {
            inPermissionsWorkflow = savedInstanceState.getBoolean("com.prirovo.healthcare.in_permissions_workflow", false);
        }

        // A missing or "not set" email sends the user to sign in and finishes this activity; the
        // early return skips all routing, so bottomNavigation and fabMenu stay null on that path.
        String email = getUserEmail();
        if (!email.equals("not set") && !email.isEmpty()) {
            setupBottomNavigation();
            if (isAppReady()) {
                String alias = getUserAlias();
                alias.substring(0, 1).toUpperCase();
                alias.substring(1).toLowerCase();
            }
        } else {
            startActivity(new Intent(this, AuthenticateActivity.class));
            finish();
            return;
        }

        Intent intent = getIntent();
        // A high-FODMAP info dialog opens when the launching intent asks for it, with -10 as the
        // fallback challenge id.
        if (intent.getBooleanExtra("Show high FODMAP dialog", false)) {
            AppUtils.showDialog(this, FodmapInfoDialog.newInstance(intent.getIntExtra("Challenge FODMAP ID", -10)));
        }
        // restartChallenge does nothing unless a session start time is stored.
        if (intent.getBooleanExtra("restart challenge", false)) {
            restartChallenge();
        }

        String action = intent.getAction();
        String fragToLoad = intent.getStringExtra("frag to load");
        int dayOffset = intent.getIntExtra("frag day offset", 0);
        boolean hasScheduledChallenge;
        if (intent.hasExtra("notification id")) {
            notificationId = intent.getIntExtra("notification id", 0);
            // A scheduled challenge is stored with the id of its group of notifications; the tapped one is one of them.
            ScheduledChallenge scheduled = null;
            // Every stored scheduled challenge is checked, so when several groups contain the
            // tapped id the last match wins; setChallenge then replaces notificationId with that
            // group's id.
            for (ScheduledChallenge sc : new ScheduledChallengeStore(this, getUserId()).getChallenges(getUserId())) {
                if (new DiscoveryNotificationStore(this, getUserId()).getNotificationIds(sc.notification_id).contains(notificationId)) {
                    scheduled = sc;
                }
            }
            if (scheduled != null) {
                setChallenge(scheduled.toChallenge(), scheduled.notification_id);
                hasScheduledChallenge = true;
            } else {
                hasScheduledChallenge = false;
            }
        } else {
            notificationId = null;
            hasScheduledChallenge = false;
        }

        // Named actions other than MAIN are routed first; a plain launch falls through to the
        // "frag to load" extra, and only a launch with neither, on first creation, builds the
        // default home.
        if (action != null && !action.equals("android.intent.action.MAIN") && !email.equals("not set")) {
            switch (action) {
                case "FoodSearchActivity":
                    displayFragment(new FoodTabsFragment(), "FoodTabFragment", true);
                    break;
                case "MixingGuideFragment":
                    displayFragment(new MixingGuideFragment(), "MixingGuideFragment", false);
                    showTrendsTab();
                    break;
                case "SymptomLogFragment":
                    AppUtils.openLogScreen(this, 8, 0);
                    showTrendsTab();
                    break;
                case "GoalsFragment":
                    displayFragment(new GoalsFragment(), "GoalsFragment", false);
                    showTrendsTab();
                    break;
                case "take photo":
                    showTrendsTab();
                    startActivityForResult(new Intent(this, MealLogActivity.class), 1);
                    break;
                case "BreathActivity":
                    AppUtils.openBreathTest(this);
                    break;
                default:
                    break;
            }
        } else if (fragToLoad != null) {
            HashMap<String, Object> properties = new HashMap<>();
            Bundle params = new Bundle();
            // Each case names one destination; several also call showTrendsTab, which selects the
            // home tab and shows its trends, and the reminder cases log a "Pressed Notification"
            // event with the reminder type before opening the log screen.
            switch (fragToLoad) {
                case "DigestiveProfile":
                    displayFragment(new DigestiveProfileFragment(), "DigestiveProfile", true);
                    break;
                case "MixingGuideFragment":
                    displayFragment(MixingGuideFragment.newInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getInt("chosen FODMAP challenge", -1)), "MixingGuideFragment", true);
                    break;
                case "MealsListFragment":
                    displayFragment(MealListFragment.newInstance(dayOffset), "MealsListFragment", true);
                    break;
                case "SymptomLogFragment":
                    // shouldSkipSymptomReload is true while the stored value is 0, its default, so
                    // the symptom log opens here only after other code has stored a non-zero
                    // value.
                    if (shouldSkipSymptomReload()) {
                        break;
                    }
                    AppUtils.openSymptomLog(this, dayOffset, intent.getStringExtra("Previous destination"));
                    showTrendsTab();
                    break;
                case "jhquestionnaire":
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putLong("last jh questionnaire", System.currentTimeMillis()).apply();
                    break;
                case "jhpoop":
                    AppUtils.openLogScreen(this, 6, 0);
                    break;
                // The same string is passed to NotificationFactory by onStressLogButtonClick; this
                // route clears the step, sets the tutorial flow flag and opens stress logging.
                case "Stress6WPTutorial":
                    setWalkthroughSteps(-1);
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putBoolean("tutorial flow boolean", true).apply();
                    startActivity(new Intent(this, LogStress6WPActivity.class));
                    break;
                case "RescheduleFragment": {
                    // The challenge to reschedule arrives as a Parcelable extra; without it the
                    // current challenge is kept.
                    Parcelable activeChallenge = getIntent().getParcelableExtra("active_challenge");
                    int activeChallengeId = getIntent().getIntExtra("active_challenge_id", -1);
                    if (activeChallenge != null) {
                        setChallenge((Challenge) activeChallenge, activeChallengeId);
                    }
                    displayFragment(new ChallengeScheduleFragment2(), "RescheduleFragment", true);
                    break;
                }
                case "ProtectionGuidelinesFragment":
                    displayFragment(new ProtectionGuidelinesFragment(true), "ProtectionGuidelinesFragment", true);
                    break;
                case "SleepLogFragment":
                    properties.put("type", "VITALS");
                    properties.put("title", "Log sleep reminder");
                    params.putString("type", "VITALS");
                    params.putString("title", "Log food reminder");
                    IntercomClient.getInstance(getApplication()).logEventWithData("Pressed Notification", properties);
                    AnalyticsLogger.logEventWithParams("pressed_notification", params);
                    showTrendsTab();
                    AppUtils.openLogScreen(this, 3, 0);
                    break;
                case "ChallengeTabFragment": {
                    int pageToLoad = intent.getIntExtra("page_to_load", 0);
                    displayFragment(new ChallengesFragment(pageToLoad), "ChallengeTabFragment", true);
                    bottomNavigation.setCurrentItem(1, false);
                    break;
                }
                case "GoalsFragment":
                    displayFragment(new GoalsFragment(), "GoalsFragment", false);
                    showTrendsTab();
                    break;
                case "StressLogMenu":
                    properties.put("type", "VITALS");
                    properties.put("title", "Log stress reminder");
                    params.putString("type", "VITALS");
                    params.putString("title", "Log food reminder");
                    IntercomClient.getInstance(getApplication()).logEventWithData("Pressed Notification", properties);
                    AnalyticsLogger.logEventWithParams("pressed_notification", params);
                    showTrendsTab();
                    AppUtils.openLogScreen(this, 4, 0);
                    break;
                // The come-back reminder scheduled below passes "MainActivity" too; this route
                // adds a home screen with add rather than replace.
                case "MainActivity":
                    properties.put("type", "COMEBACK");
                    properties.put("title", "");
                    params.putString("type", "COMEBACK");
                    params.putString("title", "");
                    IntercomClient.getInstance(getApplication()).logEventWithData("Pressed Notification", properties);
                    AnalyticsLogger.logEventWithParams("pressed_notification", params);
                    homeFragment = new HomeFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.content_frame, homeFragment, "HomeFragment").commit();
                    break;
                case "oldSettingsFragment":
                    displayFragment(new SettingsFragment(), "oldSettingsFragment", true);
                    bottomNavigation.setCurrentItem(4);
                    break;
                case "PrepChecklistFragment":
                    properties.put("type", "CHALLENGE");
                    properties.put("title", "");
                    params.putString("type", "VITALS");
                    params.putString("title", "Log food reminder");
                    IntercomClient.getInstance(getApplication()).logEventWithData("Pressed Notification", properties);
                    AnalyticsLogger.logEventWithParams("pressed_notification", params);
                    // The checklist opens only when the tapped notification belongs to a stored
                    // scheduled challenge; otherwise home is shown.
                    if (hasScheduledChallenge) {
                        displayFragment(PrepChecklistFragment.newInstance(false), "PrepChecklistFragment", true);
                        break;
                    }
                    returnToHome();
                    break;
                case "FoodLogFragment": {
                    properties.put("type", "VITALS");
                    properties.put("title", "Log food reminder");
                    params.putString("type", "VITALS");
                    params.putString("title", "Log food reminder");
                    IntercomClient.getInstance(getApplication()).logEventWithData("Pressed Notification", properties);
                    AnalyticsLogger.logEventWithParams("pressed_notification", params);
                    showTrendsTab();
                    Intent mealLogIntent = new Intent(this, MealLogActivity.class);
                    mealLogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(mealLogIntent, 1);
                    break;
                }
                case "RecipeFragment":
                    displayFragment(new FoodTabsFragment(1), "FoodTabFragment", true);
                    break;
                default:
                    Log.e("", "MainActivity.onCreate: Invalid Fragment choice");
                    break;
            }
        } else if (savedInstanceState == null) {
            // First start without routing: new sign-ups get default preferences, then a home
            // screen is added.
            if (getIntent().getBooleanExtra("just signed up", false)) {
                initializeNewUserData();
            }
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, homeFragment, "HomeFragment").commit();
            if (isAppReady()) {
                boolean justLoggedIn = getIntent().getBooleanExtra("just logged in", false);
                boolean databaseEmpty = isDatabaseEmpty();
                // After a fresh login, or while the database is still marked empty, all fifteen
                // user-data downloads are started, each with its own task; the empty flag is
                // cleared right after they are started.
                if (justLoggedIn || databaseEmpty) {
                    downloadUserData("get_user_prefs.php", new UserPrefsDownloadTask(this));
                    downloadUserData("get_plan_progress.php", new PlanProgressDownloadTask(this));
                    downloadUserData("get_all_test_data.php", new TestsDownloadTask(this));
                    downloadUserData("get_notes.php", new NotesDownloadTask(this));
                    downloadUserData("get_all_meal_data.php", new MealDownloadTask(this));
                    downloadUserData("get_symptoms.php", new SymptomsDownloadTask(this));
                    downloadUserData("get_symptom_entries.php", new SymptomLogDownloadTask(this));
                    downloadUserData("get_period_logs.php", new PeriodLogDownloadTask(this));
                    downloadUserData("get_sleep_scores.php", new SleepScoresDownloadTask(this));
                    downloadUserData("get_stress_scores.php", new StressScoresDownloadTask(this));
                    downloadUserData("get_challenges.php", new ChallengesDownloadTask(this));
                    downloadUserData("get_challenge_results.php", new ChallengeResultsDownloadTask(this));
                    downloadUserData("get_reminders.php", new RemindersDownloadTask(this));
                    downloadUserData("get_answers.php", new AnswerDownloadTask(this));
                    downloadUserData("get_problem_foods.php", new DownloadProblemFoodsTask(this));
                    markDatabaseNotEmpty();
                }
            } else {
                startActivity(new Intent(this, AuthenticateActivity.class));
            }
            // The pending tutorial picks a guided activity; for 2 and 3 the tutorial flow flag is
            // also set, which later steps read to continue the guided sequence instead of
            // returning home.
            if (shouldShowTutorial()) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int pendingTutorial = getPendingTutorial();
                if (pendingTutorial == 2) {
                    pref.edit().putBoolean("tutorial flow boolean", true).apply();
                    startActivity(new Intent(this, LogSleep6WPPart1Activity.class));
                } else if (pendingTutorial == 3) {
                    pref.edit().putBoolean("tutorial flow boolean", true).apply();
                    startActivity(new Intent(this, LogSuggestedMeal6WPActivity.class));
                } else if (pendingTutorial == 8) {
                    startActivity(new Intent(this, ResetWeek6WPActivity.class));
                } else if (pendingTutorial == 12) {
                    startActivity(new Intent(this, Reset6WPScheduleChallengeActivity.class));
                } else if (pendingTutorial == 15) {
                    startActivity(new Intent(this, DiscoveryStage6WPActivity.class));
                }
            }
        }

        // Signed-in only: pending come-back reminders are cancelled and a new one is scheduled
        // seven days (604,800,000 ms) from now, so each creation pushes that reminder back by a
        // week. The study-specific reminders are scheduled only if none of their type is pending.
        if (isAppReady()) {
            List<Integer> comeBackIds = new NotificationAdapter(this).getIdsByType(NotificationType.COME_BACK);
            if (!comeBackIds.isEmpty()) {
                for (Integer id : comeBackIds) {
                    ScheduledNotification.cancel(this, id);
                }
            }
            NotificationAdapter adapter = new NotificationAdapter(this);
            if (AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
                NotificationType type = NotificationType.JOHNS_HOPKINS_QUESTIONNAIRE;
                if (adapter.getIdsByType(type).size() == 0) {
                    // First delivery at 20:00 today: now minus today's elapsed time gives today's
                    // start, plus 72,000,000 ms.
                    ScheduledNotification notification = NotificationFactory.createWithMessage(type,
                            getString(R.string.notification_title_johns_hopkins_questionnaire),
                            getString(R.string.notification_johns_hopkins_questionnaire), "jhquestionnaire", 14400000L,
                            System.currentTimeMillis() - AppUtils.getElapsedMsToday() + 72000000L);
                    notification.setTrigger(new NextJHQuestionaire());
                    notification.setExit(new Delete());
                    notification.schedule(this);
                }
            }
            if (AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
                NotificationType type = NotificationType.JOHNS_HOPKINS_POOP;
                if (adapter.getIdsByType(type).size() == 0) {
                    ScheduledNotification notification = NotificationFactory.createWithMessage(type,
                            getString(R.string.notification_title_johns_hopkins_poop),
                            getString(R.string.notification_johns_hopkins_poop), "", 14400000L,
                            72000000L + (System.currentTimeMillis() - AppUtils.getElapsedMsToday()));
                    notification.setTrigger(new MissedPoopLog(0));
                    notification.setExit(new Delete());
                    notification.schedule(this);
                }
            }
            // Remind the user to come back after a week without opening the app
            ScheduledNotification notification = NotificationFactory.createWithMessage(NotificationType.COME_BACK,
                    getString(R.string.notification_title_we_miss_you),
                    getString(R.string.notification_text_we_miss_you), "MainActivity", 99999999999L,
                    604800000L + System.currentTimeMillis());
            notification.setTrigger(new AlwaysTrigger());
            notification.setExit(new Delete());
            notification.schedule(this);
        }
        // Runs on every creation, but syncs at most once per 24 hours.
        syncIfStale();
    }

    /**
     * Keeps the menu, wires the filter and info action views, and for admins shows the debug items
     * and whichever turbo and demo toggle applies. updateToolbarForFragment runs again here
     * because the item visibility it sets needs the menu. The filter prompt appears only when the
     * usage score is above 10 and the fragment manager holds no fragments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        getMenuInflater().inflate(R.menu.main_menu, optionsMenu);
        this.menu = optionsMenu;

        filterText = (TextView) optionsMenu.findItem(R.id.action_filter).getActionView();
        filterText.setText(R.string.daily_cards_filter);
        filterText.setTextColor(getResources().getColor(R.color.white));
        filterText.setBackgroundColor(1);
        filterText.setPadding(0, 0, 32, 0);
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.displayFragmentWithAnim(
                        new DailyCardFilterFragment(),
                        "DailyCardFilterFragment",
                        true,
                        R.anim.slide_up,
                        R.anim.cwac_cam2_fade_out);
            }
        });

        infoButton = (ImageButton) optionsMenu.findItem(R.id.action_info).getActionView();
        infoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_question_white));
        infoButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        infoButton.setPadding(0, 0, 32, 0);
        infoButton.setOnClickListener(view -> onInfoButtonClick(view));

        if (isAdmin()) {
            newFeatureText = (TextView) optionsMenu.findItem(R.id.action_new_feature).getActionView();
            newFeatureText.setText("6WP Features");
            newFeatureText.setTextColor(getResources().getColor(R.color.white));
            newFeatureText.setBackgroundColor(1);
            newFeatureText.setPadding(0, 0, 32, 0);
            newFeatureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.showDialog(MainActivity.this, new NewFeatureDialog());
                }
            });

            optionsMenu.findItem(R.id.action_reset_state).setVisible(true);
            optionsMenu.findItem(R.id.action_debug_info).setVisible(true);
            optionsMenu.findItem(R.id.action_browse_local_database).setVisible(true);
            optionsMenu.findItem(R.id.action_foodscanner).setVisible(true);

            if (!isTurboMode()) {
                optionsMenu.findItem(R.id.action_enable_turbo_FODMAP_test_mode).setVisible(true);
                optionsMenu.findItem(R.id.action_disable_turbo_FODMAP_test_mode).setVisible(false);
            } else {
                optionsMenu.findItem(R.id.action_disable_turbo_FODMAP_test_mode).setVisible(true);
                optionsMenu.findItem(R.id.action_enable_turbo_FODMAP_test_mode).setVisible(false);
            }

            if (isInDemoMode()) {
                optionsMenu.findItem(R.id.action_enable_demo_mode).setVisible(false);
                optionsMenu.findItem(R.id.action_disable_demo_mode).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.action_disable_demo_mode).setVisible(false);
                optionsMenu.findItem(R.id.action_enable_demo_mode).setVisible(true);
            }
        }

        updateToolbarForFragment();

        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("app usage score", 0) > 10
                && getSupportFragmentManager().getFragments().size() == 0) {
            showDailyCardFilterPrompt();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirmwareUpdater.dismissDialogs();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        refreshCurrentFragment();
    }

    /**
     * Only the Up button returns true directly; every other item, handled or not, is passed on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_browse_local_database:
                startActivity(new Intent(this, AndroidDatabaseManager.class));
                break;

            case R.id.action_debug_info:
                Toast.makeText(this, AppUtils.buildDebugInfo(this, getUserEmail(), getBleDeviceName()), Toast.LENGTH_LONG).show();
                break;

            case R.id.action_disable_demo_mode:
                setDemoMode(Boolean.FALSE);
                refreshCurrentFragment();
                menu.findItem(R.id.action_enable_demo_mode).setVisible(true);
                menu.findItem(R.id.action_disable_demo_mode).setVisible(false);
                break;

            case R.id.action_disable_turbo_FODMAP_test_mode:
                setTurboMode(false);
                menu.findItem(R.id.action_enable_turbo_FODMAP_test_mode).setVisible(true);
                menu.findItem(R.id.action_disable_turbo_FODMAP_test_mode).setVisible(false);
                break;

            case R.id.action_enable_demo_mode:
                setDemoMode(Boolean.TRUE);
                refreshCurrentFragment();
                menu.findItem(R.id.action_disable_demo_mode).setVisible(true);
                menu.findItem(R.id.action_enable_demo_mode).setVisible(false);
                break;

            case R.id.action_enable_turbo_FODMAP_test_mode:
                setTurboMode(true);
                menu.findItem(R.id.action_disable_turbo_FODMAP_test_mode).setVisible(true);
                menu.findItem(R.id.action_enable_turbo_FODMAP_test_mode).setVisible(false);
                break;

            case R.id.action_foodscanner:
                Log.e("", "Starting bar scanner");
                AnalyticsLogger.logEvent("Clicked barcode scan button in MealLogActivity");
                AnalyticsLogger.logEvent("pressed_barcode_button");
                // The scan result reaches listeners only through the EventBus post in
                // onActivityResult.
                startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), 216);
                break;

            case R.id.action_reset_state:
                // Resetting clears every preference and opens onboarding without finishing this
                // activity.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().apply();
                startActivity(new Intent(this, OnboardActivity.class));
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the permission result on the EventBus as a ValueHolder so listeners there receive it,
     * then leaves the permissions workflow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EventBus.getInstance().post(new ValueHolder(requestCode, permissions, grantResults));
        inPermissionsWorkflow = false;
    }

    /**
     * A missing id reads as 0 and becomes null, so an id of 0 cannot be restored; the challenge is
     * null when none was saved.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int notificationIdState = savedInstanceState.getInt("notification id state");
        if (notificationIdState != 0) {
            notificationId = notificationIdState;
        } else {
            notificationId = null;
        }
        challenge = (Challenge) savedInstanceState.getParcelable("chosen challenge state");
    }

    /**
     * Runs on every return to the screen: upgrade and firmware dialogs and the badge, a pending
     * condensation or storage warning, a home screen if the frame is empty, the breath tutorial
     * 1.5 s later, the baseline summary, the walkthrough selected by "User progress", and any
     * requested settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UpgradeDialog.showUpgradeDialog(this);
        FirmwareUpdater.showUpdateDialogIfAvailable(this);
        updateBottomBarBadge(FirmwareUpdater.isDownloadReady());
        fabMenu.collapse();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        setQuickLogBreadcrumb(!shouldShowQuickLogBreadcrumb());
        refreshCurrentFragment();

        if (!AppUtils.getStudyName().equals("Johns Hopkins Medicine")) {
            // At most one of the two warnings appears per resume, the condensation warning first;
            // each flag is cleared before its dialog shows, and both are skipped for the named
            // study.
            if (pref.getBoolean("Should show condensation dialog", false) && getPlanProgressCount() != 1) {
                // So we don't show this again if screen is rotated
                pref.edit().putBoolean("Should show condensation dialog", false).apply();
                AppUtils.showDialog(this, CondensationWarningDialog.newInstance(CondensationWarningDialog.WarningType.warning));
                AnalyticsLogger.logEvent("Condensation Warning Shown");
            } else if (pref.getBoolean("Should show storage dialog", false)) {
                pref.edit().putBoolean("Should show storage dialog", false).apply();
                AppUtils.showDialog(this, CondensationWarningDialog.newInstance(CondensationWarningDialog.WarningType.storage));
                AnalyticsLogger.logEvent("Condensation Warning Shown");
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        // An empty content frame, after pending transactions run, gets a fresh home screen.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            homeFragment = new HomeFragment();
            fm.beginTransaction().replace(R.id.content_frame, homeFragment, "HomeFragment").commit();
        }

        updateToolbarForFragment();

        new Handler().postDelayed(this::maybeShowBreathTutorial, 1500L);
        pref.edit().putBoolean(String.valueOf(true), true).apply();

        // The overlays start hidden, and the walkthrough switch below decides which to show.
        LinearLayout promptScreen = findViewById(R.id.log_meal_part_2);
        FrameLayout footer = findViewById(R.id.log_meal_part2_footer);
        FrameLayout header = findViewById(R.id.log_meal_part2_header);
        footer.setVisibility(View.GONE);
        header.setVisibility(View.GONE);

        // The baseline summary opens on every resume while the plan runs, its count is not 1, the
        // day is past 06:00 and it was last dismissed no later than yesterday's start; a missing
        // dismiss time (-1) always passes. Dismissed at 09:00 today, it returns the day after
        // tomorrow after 06:00, since tomorrow's check compares today's start with 09:00 today.
        long now = AppUtils.getElapsedMsToday();
        PlanDataStore planDataStore = new PlanDataStore(this);
        List<PlanProgress> progressList = planDataStore.getAllProgress();
        if (progressList.size() > 0) {
            PlanState state = planDataStore.getStateByStartedOn(progressList.get(0).started_on);
            if (Objects.nonNull(state) && progressList.size() > 0 && !state.is_paused && !state.is_completed
                    && getPlanProgressCount() != 1 && now > 21600000L
                    && AppUtils.startOfDay(System.currentTimeMillis()) - 86400000L
                    >= pref.getLong("baseline overview dismiss time", -1L)) {
                startActivity(new Intent(this, BaselineSummary6WPActivity.class));
            }
        }

        // Cases 2 and 5 reset "User progress" to -1, so they run once; the others keep their value
        // and resume the same walkthrough on every resume until a prompt resets it. Case 7 only
        // reveals the header and footer overlays, and values without a case hide all three overlay
        // parts.
        switch (getUserProgress()) {
            case 1:
                showCurrentWalkthroughStep();
                break;
            case 2:
                pref.edit().putInt("User progress", -1).apply();
                showSymptomWalkthrough();
                break;
            case 4:
                showMealLogWalkthrough();
                break;
            case 5:
                promptScreen.setVisibility(View.GONE);
                showMealLogWalkthrough();
                pref.edit().putInt("User progress", -1).apply();
                break;
            case 6:
                promptScreen.setVisibility(View.GONE);
                showWalkthroughForStep();
                break;
            case 7:
                footer.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);
                break;
            case 8:
                showStressWalkthrough();
                break;
            case 10:
                showPostLogTutorial();
                break;
            case 11:
                showFoodSectionPrompt();
                break;
            default:
                promptScreen.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                break;
        }

        // A one-shot request: the key is reset to -1 before the screen opens. Case 1 selects the
        // profile tab with its listener, so the settings screen is shown and then replaced by
        // reminders; the other cases select the tab silently before opening their screen.
        int fragToOpen = pref.getInt("open requested fragment", -1);
        switch (fragToOpen) {
            case 1:
                pref.edit().putInt("open requested fragment", -1).apply();
                bottomNavigation.setCurrentItem(4);
                displayFragment(new ReminderTabFragment(), "ReminderTabFragment", true);
                break;
            case 2:
                pref.edit().putInt("open requested fragment", -1).apply();
                bottomNavigation.setCurrentItem(4, false);
                displayFragment(new ReminderTabFragment2(1), "TutorialsFragment", true);
                break;
            case 3:
                pref.edit().putInt("open requested fragment", -1).apply();
                bottomNavigation.setCurrentItem(4, false);
                displayFragment(new ReminderTabFragment2(0), "TutorialsFragment", true);
                break;
            case 4:
                pref.edit().putInt("open requested fragment", -1).apply();
                bottomNavigation.setCurrentItem(4, false);
                displayFragment(new DigestiveProfileFragment(), "UserFragment", true);
                break;
            default:
                break;
        }
    }

    /**
     * Written before calling super; null fields are left out, and onRestoreInstanceState maps the
     * missing id back to null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("com.prirovo.healthcare.in_permissions_workflow", inPermissionsWorkflow);
        Challenge savedChallenge = challenge;
        if (savedChallenge != null) {
            outState.putParcelable("chosen challenge state", savedChallenge);
        }
        Integer savedNotificationId = notificationId;
        if (savedNotificationId != null) {
            outState.putInt("notification id state", savedNotificationId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * True until markDatabaseNotEmpty runs, which makes onCreate start the first-login downloads.
     */
    public boolean isDatabaseEmpty() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("database empty", true);
    }

    @Override
    public void onDataChanged() {
        refreshCurrentFragment();
    }

    /**
     * Disconnected when no default device id (-1) is known or the stored address is the unset
     * placeholder.
     */
    public boolean isBleDisconnected() {
        return AppUtils.getDefaultDeviceId() == -1 || AppUtils.getBluetoothAddress().equals("Bluetooth address not set");
    }

    public boolean isEspressoTest() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("espresso test", false);
    }

    /**
     * Reloads only the daily cards of the current home screen; other screens are untouched, and
     * before a home exists nothing happens.
     */
    public void refreshCurrentFragment() {
        HomeFragment home = homeFragment;
        if (home != null) {
            DailyCardsFragment dailyFragment = home.dailyFragment;
            if (dailyFragment != null) {
                dailyFragment.reloadCards();
            }
        }
    }

    @Override
    public void onDataSynced() {
        refreshCurrentFragment();
    }

    public boolean isBreathTutorialTapTarget() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("breath tutorial tap target", false);
    }

    /**
     * True when the stored value is 0, its default.
     */
    public boolean shouldSkipSymptomReload() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("Returned from Symptom Log so do not reload.", 0) == 0;
    }

    // If user is in a Challenge, reset start/end times to current time
    public void restartChallenge() {
        // Logged even when no session exists, since the check comes after it.
        AnalyticsLogger.logEvent("restarted_challenge");
        long currentStartTime = getSessionStartTime();
        // -1 means no session; otherwise the challenge that started at that time is reloaded, and
        // it must exist because its fields are set below.
        if (currentStartTime == -1L) {
            return;
        }
        // From here it repeats onPreBaselineConfirmed's steps without removing a scheduled entry
        // or offering breath guidance: the end time uses the index stored before the reset to 1,
        // the new start is stamped on the challenge, which is saved, stored and synced, and the
        // breath test opens.
        challenge = new ChallengeStore(this).findChallenge(currentStartTime);
        long sessionStartTime = System.currentTimeMillis();
        long sessionEndTime = getTotalTimeMinutes() * 60 * 1000 + sessionStartTime;
        AppUtils.clearChallengeState(this);
        setTotalTimeOptionIndex(1);
        setSessionStartTime(sessionStartTime);
        setSessionEndTime(sessionEndTime);

        Challenge activeChallenge = challenge;
        activeChallenge.challenge_created_on = sessionStartTime;
        saveChallengePrefs(activeChallenge);

        ChallengeStore store = new ChallengeStore(this);
        store.insertChallenge(challenge);
        store.syncChallenges();
        AppUtils.openBreathTest(this);
        Log.d("", "Restarted challenge, restarted on " + String.valueOf(currentStartTime));
    }

    @Override
    public void onDataLoaded() {
        refreshCurrentFragment();
    }

    /**
     * Shows a new home without a back stack entry and reloads its daily cards.
     */
    public void returnToHome() {
        homeFragment = new HomeFragment();
        displayFragment(homeFragment, "HomeFragment", false);
        refreshCurrentFragment();
        Log.d("", "\u25d8 Return to Main");
    }

    // The protection guide has been read: the breath flow does not show it again
    public void finishGuidelines() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("protection guide display state", 1).apply();
    }

    /**
     * The single step key shared by every walkthrough except the breath tutorial; -1 ends
     * whichever one is running.
     */
    public void setWalkthroughSteps(int step) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("6wp walkthrough steps", step).apply();
    }

    // return true if user is in challenge session
    public boolean isChallengeActive() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is challenge", false);
    }

    /**
     * Marks a challenge active and copies its units, label, amount and food id; "active challenge"
     * stores challenge_created_on, which both callers set to the session start first.
     */
    public void saveChallengePrefs(Challenge challenge) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("is challenge", true)
                .putBoolean("is custom challenge", challenge.isCustom()).putString("challenge units", challenge.units)
                .putString("challenge label", challenge.label).putFloat("challenge quantity", challenge.amount)
                .putLong("active challenge", challenge.challenge_created_on)
                .putInt("chosen FODMAP challenge", challenge.food_id).apply();
    }

    /**
     * Read by getTotalTimeOptionIndex; both challenge start paths reset it to 1 after computing
     * the end time.
     */
    public void setTotalTimeOptionIndex(int newIndex) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("shared preference index of TotalTimeFragment.total_time_options", newIndex);
        editor.apply();
    }

    public void setSessionEndTime(long endTime) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("session_end_time_ms", endTime)
                .apply();
    }

    // Taps on walkthrough overlays are swallowed
    private static void ignoreTapPart2Footer(View view) {}

    private static void ignoreTapPart2Header(View view) {}

    private static void ignoreTapLoggingOptions(View view) {}

    private static void ignoreTapLogSymptom(View view) {}

    private static void ignoreTapFoodPrompt(View view) {}

    private static void ignoreTapPhotoFooter(View view) {}

    private static void ignoreTapPhotoHeader(View view) {}

    private static void ignoreTapFoodSection(View view) {}

    @Override
    public View getPromptContainer() {
        return null;
    }

    /**
     * Downloads the user's challenge results. A failed request becomes an empty string, which like
     * any reply not starting with "[" is only logged; an array is parsed with Gson, stored for the
     * current user and followed by a card reload.
     */
    public class ChallengeResultsDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef;

        public ChallengeResultsDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download challenge results failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<ChallengeResult> results = Arrays.asList(new Gson().fromJson(jsonStr, ChallengeResult[].class));
                MainActivity activity = activityRef.get();
                new ChallengeResultStore(activity, MainActivity.this.getUserId()).insertUploadedResults(results);
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded challenge results inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading challenge results, indicates server-side error!");
            }
        }
    }

    /**
     * Same request and array check; the parsed period logs go to
     * PeriodLogAdapter.saveUploadedPeriods before a card reload.
     */
    public class PeriodLogDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public PeriodLogDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download period log failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<Period> periods = Arrays.asList(new Gson().fromJson(jsonStr, Period[].class));
                MainActivity activity = activityRef.get();
                new PeriodLogAdapter(activity).saveUploadedPeriods(periods);
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded period log entries inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading period log entries, indicates server-side error!");
            }
        }
    }

    /**
     * Symptom log entries, stored with SymptomDao.insertAll after the same array check.
     */
    public class SymptomLogDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public SymptomLogDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download symptom log failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<SymptomLogEntry> symptomLogEntries = Arrays.asList(new Gson().fromJson(jsonStr, SymptomLogEntry[].class));
                MainActivity activity = activityRef.get();
                new SymptomDao(activity).insertAll(symptomLogEntries);
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded symptom log entries inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading symptom log entries, indicates server-side error!");
            }
        }
    }

    /**
     * Symptom definitions, stored through a SymptomAdapter created with -1 after the same array
     * check.
     */
    public class SymptomsDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public SymptomsDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download symptoms failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<Symptom> symptoms = Arrays.asList(new Gson().fromJson(jsonStr, Symptom[].class));
                MainActivity activity = activityRef.get();
                new SymptomAdapter(activity, -1).saveSymptoms(symptoms);
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded symptoms inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading symptoms, indicates server-side error!");
            }
        }
    }

    /**
     * Reminders: local reminders are deleted only when the reply holds at least one, so an empty
     * array keeps them; then the downloaded ones are inserted, reloaded and rescheduled. This task
     * does not reload the cards.
     */
    public class RemindersDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public RemindersDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download reminders failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<Reminder> reminders = Arrays.asList(new Gson().fromJson(jsonStr, Reminder[].class));
                MainActivity activity = activityRef.get();
                ReminderAdapter adapter = new ReminderAdapter(activity, activity.getUserId());
                if (!reminders.isEmpty()) {
                    adapter.deleteAllReminders();
                }
                adapter.insertUploadedReminders(reminders);
                adapter.reloadReminders();
                adapter.rescheduleAll();
                Log.e("", "\u2665 Downloaded reminders inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading reminders, indicates server-side error!");
            }
        }
    }

    /**
     * Sleep scores, inserted with insertScores after the same array check.
     */
    public class SleepScoresDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public SleepScoresDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download sleep scores failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<SleepScore> scores = Arrays.asList(new Gson().fromJson(jsonStr, SleepScore[].class));
                new SleepScoreAdapter(activityRef.get()).insertScores(scores);
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded sleep scores inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading sleep scores, indicates server-side error!");
            }
        }
    }

    /**
     * Stress scores, stored with saveDownloadedScores after the same array check.
     */
    public class StressScoresDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public StressScoresDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download stress scores failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<StressScore> scores = Arrays.asList(new Gson().fromJson(jsonStr, StressScore[].class));
                new StressScoreAdapter(activityRef.get()).saveDownloadedScores(scores);
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded stress scores inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading stress scores, indicates server-side error!");
            }
        }
    }

    /**
     * Breath tests arrive as a JSON object, so the check looks for "{", and only fields carrying
     * Gson's Expose annotation are read. The tests are stored, the meta data array is stored when
     * present, and the empty-download mark is set when AppUtils already reports the download empty
     * and no tests came back.
     */
    public class TestsDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public TestsDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download tests failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("{")) {
                JsonResponses.AllTestsJSON allTestsJSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson(jsonStr, JsonResponses.AllTestsJSON.class);
                List<Test> tests = Arrays.asList(allTestsJSON.tests);
                if (AppUtils.isTestDownloadEmpty() && tests.size() == 0) {
                    AppUtils.markTestDownloadEmpty();
                }
                BreathTestRepository trs = new BreathTestRepository(activityRef.get());
                trs.insertUploadedTests(tests);
                MetaData[] metaDataArr = allTestsJSON.meta_data;
                if (metaDataArr != null) {
                    trs.insertUploadedMetaData(Arrays.asList(metaDataArr));
                }
                MainActivity.this.refreshCurrentFragment();
                Log.e("", "\u2665 Downloaded tests inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading tests, indicates server-side error!");
            }
        }
    }

    /**
     * Challenges, stored with insertAllUploaded after the array check; this task does not reload
     * the cards.
     */
    public class ChallengesDownloadTask extends AsyncTask<Map<String, String>, Void, String> {
        private WeakReference<MainActivity> activityRef = null;

        public ChallengesDownloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> data = params[0];
            String res;
            try {
                res = AppUtils.postToServer(data);
            } catch (IOException e) {
                Log.e("", " !!! HTTP POST to download challenges failed !!!");
                res = "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (jsonStr.trim().startsWith("[")) {
                List<Challenge> challenges = Arrays.asList(new Gson().fromJson(jsonStr, Challenge[].class));
                new ChallengeStore(activityRef.get()).insertAllUploaded(challenges);
                Log.e("", "\u2665 Downloaded challenges inserted");
            } else {
                Log.e("",
                        "\u263b Blank response or Invalid JSON from server when downloading challenges, indicates server-side error!");
            }
        }
    }

    /**
     * Fetches each given page with jsoup, one after another, reading the blog address preference
     * for every page and substituting it for the shared host prefix. Title, meta description and
     * og:image content fill the three fields of the constant the page matched; a missing meta tag
     * yields an empty string rather than null, while a failed page leaves its fields null and the
     * loop moves on.
     */
    private class BlogFetchTask extends AsyncTask<String, Void, Void> {
        BlogFetchTask() {}

        @Override
        protected Void doInBackground(String... urls) {
            for (String url : urls) {
                try {
                    String blogAddress = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .getString(BLOG_ADDRESS_PREF, AppUtils.DEFAULT_SERVER_ADDRESS);
                    Document document = org.jsoup.Jsoup.connect(url.replace("https://blog.example/", blogAddress)).get();
                    switch (url) {
                        case MICROBIOME_BLOG_URL:
                            MainActivity.this.microbiomeBlogTitle = document.title();
                            MainActivity.this.microbiomeBlogDescription = document.select("meta[name=description]").attr("content");
                            MainActivity.this.microbiomeBlogImage = document.select("meta[property=og:image]").attr("content");
                            break;
                        case STRESS_BLOG_URL:
                            MainActivity.this.stressBlogTitle = document.title();
                            MainActivity.this.stressBlogDescription = document.select("meta[name=description]").attr("content");
                            MainActivity.this.stressBlogImage = document.select("meta[property=og:image]").attr("content");
                            break;
                        case SLEEP_BLOG_URL:
                            MainActivity.this.sleepBlogTitle = document.title();
                            MainActivity.this.sleepBlogDescription = document.select("meta[name=description]").attr("content");
                            MainActivity.this.sleepBlogImage = document.select("meta[property=og:image]").attr("content");
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * After all pages are tried, logs the three results and reloads the daily cards.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.i("Blog AysncTask finished",
                    "title: " + MainActivity.this.microbiomeBlogTitle + " decription: " + MainActivity.this.microbiomeBlogDescription + " url: "
                    + MainActivity.this.microbiomeBlogImage);
            Log.i("Blog AysncTask finished",
                    "title: " + MainActivity.this.stressBlogTitle + " decription: " + MainActivity.this.stressBlogDescription + " url: "
                    + MainActivity.this.stressBlogImage);
            Log.i("Blog AysncTask finished",
                    "title: " + MainActivity.this.sleepBlogTitle + " decription: " + MainActivity.this.sleepBlogDescription + " url: "
                    + MainActivity.this.sleepBlogImage);
            MainActivity.this.refreshCurrentFragment();
        }
    }
}
