/*
 * Runs a three-page reminder setup with an intro video shown on the first page. The Next button
 * drives progress through onNextClicked. On page 1 it reads the user's meal plan from the stored
 * answer to question 23 and takes the typed times from that page's fields. It then saves them in
 * default shared preferences and schedules one alarm per meal, 15 minutes before the meal, through
 * ReminderAdapter. On the last page it either starts LogBreath6WPActivity, when the tutorial-flow
 * preference is set, or finishes. currentPage is shared by the page listener, Next handling and
 * Back handling, and the listener keeps it in step with the pager.
 */
package com.prirovo.healthcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YoutubePlayerSupportFragmentX;

import app.chart.AnalyticsLogger;

import app.data.AnswerRepository;
import data.DatabaseHelper;
import app.data.ReminderAdapter;

import app.dialogs.SkipTutorialFragment;

import app.ui2.HostActivity;
import app.ui2.ReminderFragment2;
import app.ui2.YouTubeKeys;

import app.util.ArrayHelper;

public class Reminders6WPActivity extends AppCompatActivity
        implements YouTubePlayer.PlayerStateChangeListener, HostActivity {

    /**
     * Page changes in this class come from setCurrentItem calls made by Next and Back handling.
     */
    private SwipeDisabledViewPager mViewPager;
    private Button nextButton;
    private LinearLayout youtubeContainer;
    /**
     * Stays null until onInitializationSuccess hands over the player, so page changes check it
     * before pausing.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * The true default is replaced in onCreate by the stored "tutorial flow boolean", which
     * defaults to false there.
     */
    private boolean tutorialFlow = true;
    /**
     * Ranges over 0 to 2; onPageSelected rewrites it on every page change, and the Next paths also
     * pre-increment it before calling setCurrentItem.
     */
    int currentPage = 0;

    /**
     * Supplies exactly three pages; position 0 becomes ReminderFragment2.newInstance(1), so the
     * fragments see 1-based page numbers.
     */
    public class ReminderPagerAdapter extends FragmentPagerAdapter {

        public ReminderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ReminderFragment2.newInstance(position + 1);
        }


        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Runs from the confirmation dialog's positive button and does the same save, schedule and
     * advance as the no-dialog path in onNextClicked. For each needed meal it clears the meal's
     * "not set" flag and stores the raw time text. It then schedules the alarms and moves to the
     * next page.
     */
    private void confirmReminders(boolean reminderNeeded, SharedPreferences sharedPreferences, EditText breakfastTime,
                                  boolean needReminderLunch, EditText lunchTime, boolean needReminderDinner,
                                  EditText dinnerTime, boolean needReminderSnack, EditText snackTime, DialogInterface dialog, int which) {
        if (reminderNeeded) {
            sharedPreferences.edit().putBoolean("breakfast reminder for 6wp not set", false).apply();
            sharedPreferences.edit().putString("breakfast reminder time for 6wp", breakfastTime.getText().toString()).apply();
        }
        if (needReminderLunch) {
            sharedPreferences.edit().putBoolean("lunch reminder for 6wp not set", false).apply();
            sharedPreferences.edit().putString("lunch reminder time for 6wp", lunchTime.getText().toString()).apply();
        }
        if (needReminderDinner) {
            sharedPreferences.edit().putBoolean("dinner reminder for 6wp not set", false).apply();
            sharedPreferences.edit().putString("dinner reminder time for 6wp", dinnerTime.getText().toString()).apply();
        }
        if (needReminderSnack) {
            sharedPreferences.edit().putBoolean("snack reminder for 6wp not set", false).apply();
            sharedPreferences.edit().putString("snack reminder time for 6wp", snackTime.getText().toString()).apply();
        }
        scheduleReminderNotifications(breakfastTime, lunchTime, dinnerTime, snackTime, reminderNeeded, needReminderLunch, needReminderDinner, needReminderSnack);
        mViewPager.setCurrentItem(++currentPage, true);
    }


    /**
     * Branch order matters: the tutorial hand-off on the last page is tested before the page-1
     * save, and a last page outside tutorial flow just finishes. Page 0 only advances.
     */
    private void onNextClicked(SharedPreferences sharedPreferences, View view) {
        if (currentPage >= 2 && tutorialFlow) {
            resetWalkthroughSteps();
            // Writes progress 3 before the next screen starts; onCreate of this screen had written
            // 12.
            sharedPreferences.edit().putInt("User progress", 3).apply();
            final Intent intent = new Intent(this, LogBreath6WPActivity.class);
            startActivity(intent);
        } else if (currentPage == 1) {
            AnswerRepository answerAdapter = new AnswerRepository(this);
            // getAnswerByQuestion may yield an answer whose text is split below; a missing answer
            // makes that split throw, and the catch supplies defaults.
            Answer q23_answer = answerAdapter.getAnswerByQuestion(getUserId(), 23);
            String[] mealsForCurrentPlan;
            try {
                // Splits on commas with any surrounding whitespace, e.g. "Breakfast , Lunch,Snack"
                // gives Breakfast, Lunch and Snack.
                mealsForCurrentPlan = q23_answer.answer.split("\\s*,\\s*");
            } catch (Exception e) {
                // The fallback plan covers three meals and no snack, so a failed lookup never
                // schedules a snack reminder.
                mealsForCurrentPlan = new String[]{"Breakfast", "Lunch", "Dinner"};
            }
            // Each flag decides whether that meal's time is saved, shown in the dialog and
            // scheduled.
            final boolean reminderNeeded = ArrayHelper.contains(mealsForCurrentPlan, "Breakfast");
            final boolean needReminderLunch = ArrayHelper.contains(mealsForCurrentPlan, "Lunch");
            final boolean needReminderDinner = ArrayHelper.contains(mealsForCurrentPlan, "Dinner");
            final boolean needReminderSnack = ArrayHelper.contains(mealsForCurrentPlan, "Snack");
            // The time fields are read from the view of the fragment shown for currentPage.
            final ReminderPagerAdapter pagerAdapter = (ReminderPagerAdapter) mViewPager.getAdapter();
            // instantiateItem returns the fragment already attached for this position, or queues
            // its attachment; finishUpdate commits any queued transaction before the view is read.
            final Fragment currentFragment = (Fragment) pagerAdapter.instantiateItem(mViewPager, currentPage);
            pagerAdapter.finishUpdate(mViewPager);
            final View viewPagerChild = currentFragment.getView();
            final EditText breakfastTime = viewPagerChild.findViewById(R.id.breakfast_reminder_time);
            final EditText lunchTime = viewPagerChild.findViewById(R.id.lunch_reminder_time);
            final EditText dinnerTime = viewPagerChild.findViewById(R.id.dinner_reminder_time);
            final EditText snackTime = viewPagerChild.findViewById(R.id.snack_reminder_time);

            // If any needed reminder was already set before, save without asking for confirmation
            if ((reminderNeeded && !sharedPreferences.getBoolean("breakfast reminder for 6wp not set", true)) ||
                    (needReminderLunch && !sharedPreferences.getBoolean("lunch reminder for 6wp not set", true)) ||
                    (needReminderDinner && !sharedPreferences.getBoolean("dinner reminder for 6wp not set", true)) ||
                    (needReminderSnack && !sharedPreferences.getBoolean("snack reminder for 6wp not set", true))) {
                // The four save blocks match confirmReminders step for step, including the
                // scheduling and the page advance.
                if (reminderNeeded) {
                    sharedPreferences.edit().putBoolean("breakfast reminder for 6wp not set", false).apply();
                    sharedPreferences.edit().putString("breakfast reminder time for 6wp", breakfastTime.getText().toString()).apply();
                }
                if (needReminderLunch) {
                    sharedPreferences.edit().putBoolean("lunch reminder for 6wp not set", false).apply();
                    sharedPreferences.edit().putString("lunch reminder time for 6wp", lunchTime.getText().toString()).apply();
                }
                if (needReminderDinner) {
                    sharedPreferences.edit().putBoolean("dinner reminder for 6wp not set", false).apply();
                    sharedPreferences.edit().putString("dinner reminder time for 6wp", dinnerTime.getText().toString()).apply();
                }
                if (needReminderSnack) {
                    sharedPreferences.edit().putBoolean("snack reminder for 6wp not set", false).apply();
                    sharedPreferences.edit().putString("snack reminder time for 6wp", snackTime.getText().toString()).apply();
                }
                scheduleReminderNotifications(breakfastTime, lunchTime, dinnerTime, snackTime, reminderNeeded, needReminderLunch, needReminderDinner, needReminderSnack);
                mViewPager.setCurrentItem(++currentPage, true);
            } else {
                // Assembles one line per needed meal; with only breakfast and dinner needed the
                // message reads "Are these times correct?\nBreakfast: 8:00 AM\nDinner: 6:30 PM\n".
                final String ultimateBreakfastTime;
                final String ultimateLunchTime;
                final String ultimateDinnerTime;
                final String ultimateSnackTime;
                if (reminderNeeded)
                    ultimateBreakfastTime = "Breakfast: " + breakfastTime.getText() + "\n";
                else
                    ultimateBreakfastTime = "";
                if (needReminderLunch)
                    ultimateLunchTime = "Lunch: " + lunchTime.getText() + "\n";
                else
                    ultimateLunchTime = "";
                if (needReminderDinner)
                    ultimateDinnerTime = "Dinner: " + dinnerTime.getText() + "\n";
                else
                    ultimateDinnerTime = "";
                if (needReminderSnack) {
                    ultimateSnackTime = "Snack: " + snackTime.getText() + "\n";
                } else {
                    ultimateSnackTime = "";
                }
                // Only a positive button is set, so dismissing the dialog leaves the page, the
                // preferences and the alarms as they were.
                new AlertDialog.Builder(this)
                        .setTitle("Are you sure?")
                        .setMessage("Are these times correct?\n" +
                                ultimateBreakfastTime +
                                ultimateLunchTime +
                                ultimateDinnerTime +
                                ultimateSnackTime)
                        .setPositiveButton(R.string.action_yes, (dialog, which) -> confirmReminders(reminderNeeded, sharedPreferences, breakfastTime, needReminderLunch, lunchTime, needReminderDinner, dinnerTime, needReminderSnack, snackTime, dialog, which))
                        .show();
            }
        } else if (currentPage >= 2) {
            // LEAVE EARLY
            finish();
        } else {
            // Page 0 advances without saving anything.
            ++currentPage;
            mViewPager.setCurrentItem(currentPage, true);
        }
    }

    /**
     * Each needed meal is scheduled here: breakfast, lunch, dinner, and the snack as a FOOD
     * reminder.
     */
    private void scheduleReminderNotifications(EditText breakfastTime,
                                               EditText lunchTime, EditText dinnerTime, EditText snackTime,
                                               boolean needReminderBreakfast, boolean needReminderLunch,
                                               boolean needReminderDinner, boolean needReminderSnack) {
        // For each needed meal, cancelAlarmsOfType is called for its category before addReminder,
        // and the offset is the parsed meal time minus 15 minutes. For example, "8:00 AM" parses
        // to 480, so 465 is passed.
        final ReminderAdapter reminderAdapter = new ReminderAdapter(this, getUserId());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (needReminderBreakfast) {
            NotificationType category = NotificationType.BREAKFAST;
            reminderAdapter.cancelAlarmsOfType(category);
            final String breakfastTimeString = breakfastTime.getText().toString();
            int breakfastTimeMinutes = parseTimeToMinutes(breakfastTimeString);
            // "9:55 PM" parses to 1315 minutes and gives 1300; "12:10 AM" parses to 10 and gives
            // -5.
            reminderAdapter.addReminder(category, 1, breakfastTimeMinutes - 15);
        }
        if (needReminderLunch) {
            NotificationType category = NotificationType.LUNCH;
            reminderAdapter.cancelAlarmsOfType(category);
            final String lunchTimeString = lunchTime.getText().toString();
            int lunchTimeMinutes = parseTimeToMinutes(lunchTimeString);
            reminderAdapter.addReminder(category, 1, lunchTimeMinutes - 15);
        }
        if (needReminderDinner) {
            NotificationType category = NotificationType.DINNER;
            reminderAdapter.cancelAlarmsOfType(category);
            final String dinnerTimeString = dinnerTime.getText().toString();
            int dinnerTimeMinutes = parseTimeToMinutes(dinnerTimeString);
            reminderAdapter.addReminder(category, 1, dinnerTimeMinutes - 15);
        }
        if (needReminderSnack) {
            NotificationType category = NotificationType.FOOD;
            reminderAdapter.cancelAlarmsOfType(category);
            final String snackTimeString = snackTime.getText().toString();
            int snackTimeMinutes = parseTimeToMinutes(snackTimeString);
            reminderAdapter.addReminder(category, 1, snackTimeMinutes - 15);
        }
    }

    /**
     * @param time formatted as e.g. "9:55 PM"
     */
    private static int parseTimeToMinutes(String time) {
        int parsedHours = 0;
        int parsedMinutes = -1;
        if (time.length() == "12:34 PM".length() && time.charAt("12".length()) == ':') {
            parsedHours = Integer.parseInt(time.substring(0, "12".length()));
            parsedMinutes = Integer.parseInt(time.substring("12".length() + 1, "12".length() + 3));
        } else if (time.length() == "1:34 PM".length() && time.charAt("1".length()) == ':') {
            parsedHours = Integer.parseInt(time.substring(0, "1".length()));
            parsedMinutes = Integer.parseInt(time.substring("1".length() + 1, "1".length() + 3));
        }
        int finalHours = parsedHours;
        // Hours of 12 or more are never shifted forward, so "12:34 PM" gives 12 * 60 + 34 = 754. A
        // string shorter than 2 characters throws at this charAt.
        if (finalHours < 12)
            if ('P' == time.charAt(time.length() - "PM".length()))
                finalHours += 12;
        // Midnight hour: "12:05 AM" keeps 12 through the PM step, drops to 0 here and returns 5.
        if (finalHours == 12 && 'A' == time.charAt(time.length() - "AM".length()))
            finalHours = 0;
        return finalHours * 60 + parsedMinutes;
    }

    /**
     * Marks the 6WP walkthrough steps as finished.
     */
    public void resetWalkthroughSteps() {
        // Stores -1 under "6wp walkthrough steps", the value written on leaving through the
        // tutorial hand-off.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("6wp walkthrough steps", -1).apply();
    }

    @Override
    public DatabaseHelper getSession() {
        // Each user gets a database named "user" plus the stored uid; with no uid stored this
        // becomes "user-1".
        String dbName = "user" + getUserId();
        return DatabaseHelper.getInstance(this, dbName);
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }

    @Override
    public void onVideoEnded() {
        // Returns the player to the start when the video ends.
        youTubePlayer.seekToMillis(0);
    }

    @Override
    public int getUserId () {
        // Reads through the application context, so the value does not depend on this activity's
        // lifecycle.
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // -1 means no "uid" has been stored.
        return  prefs.getInt("uid", -1);
    }

    @Override
    public void onBackPressed() {
        // On later pages Back moves one page left; onPageSelected then updates currentPage.
        if (currentPage != 0) {
            mViewPager.setCurrentItem(currentPage - 1, true);
        } else {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // On the first page Back stores 12 under "Tutorial ended" and opens the skip dialog
            // instead of leaving the screen.
            sharedPreferences.edit().putInt("Tutorial ended", 12).apply();
            SkipTutorialFragment skipTutorialFragment = new SkipTutorialFragment();
            AppUtils.showDialog(this, skipTutorialFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_6wp);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read once here, before any click, so onNextClicked sees the value stored at launch.
        tutorialFlow = sharedPreferences.getBoolean("tutorial flow boolean", false);
        nextButton = (Button) findViewById(R.id.btn_next);
        youtubeContainer = findViewById(R.id.youtube_container);
        final ReminderPagerAdapter mReminderPagerAdapter =
                new ReminderPagerAdapter(getSupportFragmentManager());
        mViewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mReminderPagerAdapter);
        mViewPager.setCurrentItem(currentPage);
        // Marks progress 12 each time this screen is created.
        sharedPreferences.edit().putInt("User progress", 12).apply();

        final YoutubePlayerSupportFragmentX youTubePlayerFragment =
                (YoutubePlayerSupportFragmentX) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment_intro);
        final YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                youTubePlayer.setPlayerStateChangeListener(Reminders6WPActivity.this);
                // loadVideo starts playback once the video loads; this listener later receives
                // onVideoEnded.
                youTubePlayer.loadVideo("3GydwGWKzDg");
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {

            }
        };
        youTubePlayerFragment.initialize(YouTubeKeys.getYouTubeApiKey(this.getApplication()), onInitializedListener);


        // One bundle is shared with the page listener, which overwrites its single key before each
        // log call.
        final Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "Reminder1");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPage equal to the shown page, including after Back navigation.
                currentPage = position;
                switch(currentPage) {
                    case 0:
                        bundle.putString("key_swdp_index_type", "Reminder1");
                        youtubeContainer.setVisibility(View.VISIBLE);
                        nextButton.setText("SET REMINDERS");
                        break;
                    case 1:
                        bundle.putString("key_swdp_index_type", "Reminder2");
                        nextButton.setText("NEXT");
                        youtubeContainer.setVisibility(View.GONE);
                        // Pages 1 and 2 pause the player only when onInitializationSuccess has
                        // set youTubePlayer.
                        if (youTubePlayer != null)
                            youTubePlayer.pause();
                        break;
                    case 2:
                        bundle.putString("key_swdp_index_type", "Reminder3");
                        nextButton.setText("LET'S GO");
                        youtubeContainer.setVisibility(View.GONE);
                        if (youTubePlayer != null)
                            youTubePlayer.pause();
                        break;
                    default:
                        break;
                }
                AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The preferences captured here are the ones onNextClicked reads and writes on every
        // click.
        nextButton.setOnClickListener(v -> onNextClicked(sharedPreferences, v));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
