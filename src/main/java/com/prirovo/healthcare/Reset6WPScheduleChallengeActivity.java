/*
 * Lets the user pick dates for four food challenges (fructose, lactose, inulin and sorbitol) on
 * the last of three pager pages. Next advances through the pages. On page 2 it calls
 * scheduleChallenges, which reads the four chosen times from the shown ChallengeScheduleFragment.
 * For each non-zero time it schedules notifications, saves their ids and inserts a scheduled
 * challenge. The content view is then swapped for a final screen, whose wording depends on the
 * "challenge has been scheduled" flag. The maybe-later button, shown only on page 2, opens the
 * final screen without scheduling anything.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.chart.AnalyticsLogger;

import data.DatabaseHelper;
import app.data.DiscoveryNotificationStore;
import app.data.ScheduledChallengeStore;

import app.dialogs.SkipTutorialFragment;

import app.firmware.UpgradeDialog;

import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import app.ui2.ChallengeScheduleFragment;
import app.ui2.HostActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Reset6WPScheduleChallengeActivity extends AppCompatActivity
        implements HostActivity {

    private SwipeDisabledViewPager mViewPager;
    int currentPage = 0;
    private Button nextButton;
    private Button maybeLaterButton;

    /**
     * Builds two notifications in the FODMAP_TEST category. One is a preparation notice at
     * breakTime pointing to "MainActivity". The other is at the challenge time and points to
     * "PrepChecklistFragment". The preparation notice is scheduled first so its id can be passed
     * to AppUtils.scheduleChallengeReminders. The returned value comes from saveNotifications over
     * all collected ids, and scheduleChallenge stores it as the challenge's notification id.
     */
    private int scheduleChallengeNotifications(long fructoseTime, long breakTime,
                                                SharedPreferences prefs,
                                                Challenge challenge) {
        // Cleared before any notification is built for this challenge.
        prefs.edit().putBoolean("digestive assistant challenge preparation", false).apply();
        NotificationType category = NotificationType.FODMAP_TEST;
        ScheduledNotification couldntHandleBreakNotification = NotificationFactory.createWithMessage(category,
                "Time to prepare for your Food Challenge",
                "Press for Low FODMAP meal ideas",
                "MainActivity", TimeUnit.MINUTES.toMillis(30), breakTime);
        ScheduledNotification breakFastNotification = NotificationFactory.createWithMessage(category,
                getString(R.string.notification_title_challenge),
                getString(R.string.notification_text_challenge),
                "PrepChecklistFragment", TimeUnit.MINUTES.toMillis(30), fructoseTime);
        couldntHandleBreakNotification.setTrigger(new AlwaysTrigger());
        couldntHandleBreakNotification.setExit(new Delete());
        int prepNotificationId = couldntHandleBreakNotification.schedule(this);
        // The id list ends up holding the reminder ids, then the preparation id, then the
        // challenge-time notification id.
        List<Integer> ids = new ArrayList<>(AppUtils.scheduleChallengeReminders(this, fructoseTime, prefs, challenge, prepNotificationId));
        breakFastNotification.setTrigger(new AlwaysTrigger());
        breakFastNotification.setExit(new Delete());
        ids.add(prepNotificationId);
        ids.add(breakFastNotification.schedule(this));
        DiscoveryNotificationStore discoveryNotificationStore = new DiscoveryNotificationStore(this);
        return discoveryNotificationStore.saveNotifications(ids);
    }

    /**
     * Returns true for every touch, so the pager's own touch handling never runs and pages change
     * only through the buttons.
     */
    private class TouchBlocker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Skips zero entries, which stand for challenges with no time, and formats the smallest
     * remaining epoch-millisecond value as "MMMM dd" in US month names with the default time zone,
     * e.g. "March 05". Callers reach it only after a non-zero time has been scheduled, so at least
     * one entry is non-zero.
     */
    private String formatEarliestDate(long[] reflectionDates) {
        long earliest = Long.MAX_VALUE;
        for (long date : reflectionDates) {
            if (date == 0) {
                // do nothing
            } else if (date < earliest) {
                earliest = date;
            }
        }
        final Date date = new Date(earliest);
        final SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", Locale.US);
        return sdf.format(date);
    }

    /**
     * Three pages; position 0 becomes ChallengeScheduleFragment.newInstance(1).
     */
    public class SchedulePagerAdapter extends FragmentPagerAdapter {

        public SchedulePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ChallengeScheduleFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Used by the maybe-later final screen; unlike finishToMainActivity it leaves "Tutorial ended"
     * unchanged.
     */
    private void openMainActivity(final View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Replaces the whole content view, so the pager and its buttons are no longer shown and the
     * final screen keeps its layout texts.
     */
    private void showDoneScreen(final View view) {
        final Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "PlanningDiscovery4None");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);
        setContentView(R.layout.fragment_6wp_reset_challenge_final_screen);
        ((Button) findViewById(R.id.btn_next2)).setOnClickListener(v -> openMainActivity(v));
    }

    /**
     * Stores -1 under "Tutorial ended" before opening the main screen.
     */
    private void finishToMainActivity(SharedPreferences prefs, final View view) {
        prefs.edit().putInt("Tutorial ended", -1).apply();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * On page 2 scheduling runs before the layout swap, because scheduleChallenges looks up the
     * fragment through the pager that setContentView then removes. On earlier pages Next only
     * advances.
     */
    private void onNextClicked(SharedPreferences preferences, View view) {
        if (currentPage >= 2) {
            scheduleChallenges();
            setContentView(R.layout.fragment_6wp_reset_challenge_final_screen);
            Button finishBtn = (Button) findViewById(R.id.btn_next2);
            finishBtn.setOnClickListener(v -> finishToMainActivity(preferences, v));
            final TextView finalScreenBody = (TextView) findViewById(R.id.screen4_body);
            final TextView finalScreenInvite = (TextView) findViewById(R.id.screen4_title);
            // The flag is read from preferences, so a true value written in an earlier session
            // also selects the scheduled wording.
            if (preferences.getBoolean("challenge has been scheduled", false)) {
                final Bundle bundle = new Bundle();
                bundle.putString("key_swdp_index_type", "PlanningDiscovery4Scheduled");
                AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);
                finalScreenInvite.setText(getResources().getString(R.string.schedule_challenges_screen4_title));
                finalScreenBody.setText(getResources().getString(R.string.schedule_challenges_screen4_body,
                        preferences.getString("challenge that is scheduled the earliest", "not set")));
                finishBtn.setText("DONE");
            }
        } else {
            ++currentPage;
            mViewPager.setCurrentItem(currentPage, true);
        }
    }

    private void scheduleChallenges() {
        // Guards against running from any page but the last, where the time pickers live.
        if (currentPage != 2) {
            return;
        }
        try {
            // FragmentPagerAdapter tags each page as "android:switcher:", the pager's view id, ":"
            // and the position.
            final String fragTag = "android:switcher:" + mViewPager.getId() + ":" + mViewPager.getCurrentItem();
            ChallengeScheduleFragment currentFrag =
                    (ChallengeScheduleFragment) getSupportFragmentManager().findFragmentByTag(fragTag);
            final long fructoseTime = currentFrag.getFructoseTime();
            final long lactoseTime = currentFrag.getLactoseTime();
            final long inulinTime = currentFrag.getInulinTime();
            final long sorbitolTime = currentFrag.getSorbitolTime();
            final long currentTime = System.currentTimeMillis();

            // Each challenge gets currentTime plus 0 to 3, so the four values differ even when
            // built within the same millisecond.
            final Challenge fructoseChallenge =
                    new Challenge(AppUtils.getUid(this),
                            currentTime, -10, "Fructose",
                            25, "grams");
            scheduleChallenge(fructoseTime, fructoseChallenge, currentFrag);

            final Challenge lactoseChallenge =
                    new Challenge(AppUtils.getUid(this),
                            currentTime + 1, -9, "Lactose",
                            25, "grams");
            scheduleChallenge(lactoseTime, lactoseChallenge, currentFrag);

            final Challenge inulinChallenge =
                    new Challenge(AppUtils.getUid(this),
                            currentTime + 2, -7, "Inulin",
                            10, "grams");
            scheduleChallenge(inulinTime, inulinChallenge, currentFrag);

            final Challenge sorbitolChallenge =
                    new Challenge(AppUtils.getUid(this),
                            currentTime + 3, -8, "Sorbitol",
                            10, "grams");
            scheduleChallenge(sorbitolTime, sorbitolChallenge, currentFrag);

            // The summed times are positive when at least one challenge was given a time, e.g.
            // lactose alone.
            if (fructoseTime + inulinTime + lactoseTime + sorbitolTime > 0) {
                Toast.makeText(this, R.string.schedule_challenge_toast, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure, such as the fragment lookup not returning a ChallengeScheduleFragment,
            // is logged and reported with a toast; challenges scheduled before the failure stay
            // scheduled.
            Log.e("FM", e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.unable_to_schedule_challenge_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the challenge name under "name_of_current_challenge" only while its notifications are
     * built, then clears it. It records the scheduled challenge with the id returned by
     * scheduleChallengeNotifications. It then refreshes the stored earliest date and the scheduled
     * flag.
     */
    private void scheduleChallenge(long prepTime, Challenge challenge, ChallengeScheduleFragment currentFrag) {
        if (prepTime == 0) return; // Don't schedule anything if there is a "not set"
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putString("name_of_current_challenge", challenge.label).apply();
        // The preparation notification goes out 18 hours before the challenge
        final int notificationId = scheduleChallengeNotifications(prepTime, prepTime - 64800000L, sharedPreferences, challenge);
        sharedPreferences.edit().putString("name_of_current_challenge", "").apply();
        new ScheduledChallengeStore(this, AppUtils.getUid(this))
                .insertChallenge(challenge.toScheduledChallenge(prepTime, notificationId));
        // Recomputed over all four picker times after each challenge, so after the loop the stored
        // text names the earliest set date.
        final String earliestDate = formatEarliestDate(new long[]{currentFrag.getFructoseTime(),
                currentFrag.getLactoseTime(), currentFrag.getInulinTime(), currentFrag.getSorbitolTime()});
        sharedPreferences.edit().putString("challenge that is scheduled the earliest", earliestDate)
                .apply();
        sharedPreferences.edit().putBoolean("challenge has been scheduled", true).apply();
    }

    @Override
    public DatabaseHelper getSession() {
        // Same per-user database naming as elsewhere: "user" plus the uid, or "user-1" when none
        // is stored.
        String dbName = "user" + getUserId();
        return DatabaseHelper.getInstance(this, dbName);
    }


    @Override
    public int getUserId () {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // -1 means no "uid" has been stored.
        return  prefs.getInt("uid", -1);
    }

    @Override
    public void onBackPressed() {
        if (currentPage == 0) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // On the first page Back stores 13 under "Tutorial ended" and opens the skip dialog
            // instead of leaving.
            sharedPreferences.edit().putInt("Tutorial ended", 13).apply();
            SkipTutorialFragment skipTutorialFragment = new SkipTutorialFragment();
            AppUtils.showDialog(this, skipTutorialFragment);
        } else {
            // Pre-decrements currentPage; onPageSelected then sets it again to the same value.
            mViewPager.setCurrentItem(--currentPage, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_6wp_reset_week_schedule);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Cleared as soon as this screen is created.
        sharedPreferences.edit().putBoolean("show tutorial boolean", false).apply();
        final SchedulePagerAdapter mSectionsPagerAdapter =
                new SchedulePagerAdapter(getSupportFragmentManager());
        nextButton = (Button) findViewById(R.id.btn_next);
        maybeLaterButton = (Button) findViewById(R.id.btn_maybe_later);
        // Hidden until page 2 is selected.
        maybeLaterButton.setVisibility(View.GONE);
        mViewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(currentPage);
        final Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "PlanningDiscovery1");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // A fresh bundle is built on each selection; page 2 shows the maybe-later button
                // and keeps the Next label "NEXT".
                Bundle bundle = new Bundle();
                switch(currentPage) {
                    case 1:
                        maybeLaterButton.setVisibility(View.GONE);
                        bundle.putString("key_swdp_index_type", "PlanningDiscovery2");
                        break;
                    case 2:
                        nextButton.setText("NEXT");
                        maybeLaterButton.setVisibility(View.VISIBLE);
                        bundle.putString("key_swdp_index_type", "PlanningDiscovery3");
                        break;
                    case 3:
                        nextButton.setText("DONE");
                        maybeLaterButton.setVisibility(View.GONE);
                        break;
                    case 4:
                        nextButton.setText("OK");
                        maybeLaterButton.setVisibility(View.GONE);
                        break;
                }
                AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Blocks touch-driven paging, leaving Next and Back as the only ways to move.
        mViewPager.setOnTouchListener(new TouchBlocker());

        maybeLaterButton.setOnClickListener(v -> showDoneScreen(v));

        nextButton.setOnClickListener(v -> onNextClicked(sharedPreferences, v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_onboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, including returns from the screens this one starts.
        UpgradeDialog.showUpgradeDialog(this);
    }
}
